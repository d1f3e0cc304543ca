/*
 * Builds a dialog from an inflated layout with a title, a message and a vertical list of tappable
 * text rows, each with an optional tinted start icon. Callers construct it, add rows through
 * addItem or addItemView, and then call show. Each show also gives the window a transparent
 * background and, for non-premium users, refills the layout's ad container with a freshly loaded
 * ad.
 */
package app.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.wifidirect.ClickActionListener
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R

class ActionSheetDialog(context: Context, title: String, message: String) : AlertDialog(context, 0) {

    val contentView: View
    /**
     * Rows are appended here in call order, so items appear in the order they were added.
     */
    val itemsContainer: LinearLayout

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.action_sheet_dialog, null)
        itemsContainer = contentView.findViewById<View>(R.id.items) as LinearLayout

        (contentView.findViewById<View>(R.id.title) as TextView).text = title
        (contentView.findViewById<View>(R.id.message) as TextView).text = message
        
        setView(contentView)
    }

    /**
     * A resource id of 0 means no icon or no tint; the resolved drawable and color are passed on
     * to addItemView.
     */
    fun addItem(iconRes: Int, colorRes: Int, text: String, action: (() -> Any?)?) {
        val drawable = if (iconRes != 0) ResourcesCompat.getDrawable(context.resources, iconRes, null) else null
        val color = if (colorRes != 0) ResourcesCompat.getColor(context.resources, colorRes, null) else null

        addItemView(drawable, color, text, action)
    }

    fun addItemView(drawable: Drawable?, color: Int?, text: String, action: (() -> Any?)?) {
        val itemView = TextView(context)
        itemView.text = text
        itemView.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorDarkGray))
        itemView.textSize = 17f
        // The padding is 10dp above and below, converted to pixels; at density 2.75 that is 27.5,
        // truncated to 27.
        itemView.setPadding(0, 
            (10 * itemView.context.resources.displayMetrics.density).toInt(), 
            0, 
            (10 * itemView.context.resources.displayMetrics.density).toInt())
        itemView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // mutate gives this row its own drawable state, so the tint set below does not reach other
        // users of the same icon resource.
        itemView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable?.mutate(), null, null, null)
        if (drawable != null) {
            val drawables = itemView.compoundDrawablesRelative
            // Index 0 of the relative drawables is the start icon; a null color clears any filter
            // and leaves the icon's own colors.
            drawables[0].colorFilter = if (color != null) PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) else null
        }
        itemView.compoundDrawablePadding = (8 * itemView.context.resources.displayMetrics.density).toInt()
        // Resolving the theme attribute yields the resource id of the theme's selectable
        // background, which gives the row its pressed feedback.
        itemView.setBackgroundResource(TypedValue().apply {
            itemView.context.theme.resolveAttribute(R.attr.selectableItemBackground, this, true)
        }.resourceId)
        itemView.setOnClickListener(ClickActionListener(25, this, action))
        itemsContainer.addView(itemView)
    }

    override fun show() {
        super.show()
        // A color of 0 is fully transparent, so no window background is drawn behind the layout.
        window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        if (!AppUtils.getApp(contentView.context).prefs.isPremium) {
            val adContainer = contentView.findViewById<View>(R.id.ad_container) as ViewGroup
            // A height above 800dp counts as large; for example, 2400 px at density 3 is exactly
            // 800 and so is not large.
            val isLarge = contentView.context.let { 
                it.resources.displayMetrics.heightPixels / it.resources.displayMetrics.density > 800 
            }
            val adHolder = AdViewHolder(adContainer, isLarge)
            adHolder.loadAd()
            adHolder.collapse()
            // Clearing the container first means a repeated show replaces the earlier ad instead
            // of adding a second one.
            adContainer.apply {
                removeAllViews()
                addView(adHolder.itemView)
            }
        }
    }
}
