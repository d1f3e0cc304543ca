/*
 * A RecyclerView adapter with two modes chosen by constructor. The WallpaperColourActivity mode
 * draws a fixed 60-cell grid of swatches, each tinted from a base colour resource and an alpha
 * step, and gives each swatch a click listener holding that colour. In this mode count is the
 * swatch padding, not a size. The other mode shows count page dots and marks as selected the one
 * whose position equals the Int returned by the supplied function.
 */
package app.chat.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemViewHolder
import app.wifidirect.ClickActionListener
import app.wifidirect.SwatchViewHolder
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.WallpaperColourActivity
import kotlin.jvm.internal.Ref

class WallpaperAdapter2 : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    val kind: Int
    val count: Int
    val source: Any

    constructor(count: Int, source: Function0<*>) : super() {
        this.kind = 1
        this.count = count
        this.source = source
    }

    constructor(activity: WallpaperColourActivity, count: Int) : super() {
        this.kind = 0
        this.source = activity
        this.count = count
    }

    override fun getItemCount(): Int {
        return when (this.kind) {
            // The colour grid is always 60 cells: 15 base colours times 4 alpha steps.
            0 -> 60
            else -> this.count
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val source = this.source
        when (this.kind) {
            0 -> {
                // the click listener reads the colour through this reference
                val color = Ref.IntRef()
                val activity = source as WallpaperColourActivity
                // four shades per base colour, each with less alpha than the one before
                val colorRes = (position / 4) + R.color.bubble_friend_first
                val resolve = ResourcesCompat.getColor(activity.resources, colorRes, null)
                val index = 4 - (position % 4)
                // Alpha steps are 255, 191, 127 and 63 for position % 4 from 0 to 3. Position 6
                // uses base colour +1 with index 2 and alpha 127.
                val alpha = 255 * index / 4
                // Replaces the resolved colour's alpha byte and keeps its RGB.
                color.element = (alpha shl 24) or (resolve and 0xffffff)
                val imageView = holder.itemView as ImageView
                // SRC_IN paints the swatch drawable's shape in the computed colour.
                imageView.colorFilter = PorterDuffColorFilter(color.element, PorterDuff.Mode.SRC_IN)
                val itemView2 = holder.itemView
                itemView2.setOnClickListener(ClickActionListener(10, activity, color))
            }
            else -> (holder as ItemViewHolder).itemView.isSelected = position == (source as Function0<Int>).invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (this.kind) {
            0 -> {
                val activity = this.source as WallpaperColourActivity
                val imageView = ImageView(activity)
                imageView.setImageResource(R.drawable.wallpaper_swatch)
                val count = this.count
                // In colour mode, count is the padding in pixels on all four sides.
                imageView.setPadding(count, count, count, count)
                val outValue = TypedValue()
                // Was a numeric attr id (type byte 0x03): aapt 1 puts attr at 0x01, so it is named here.
                activity.theme.resolveAttribute(com.soltetix.messenger.R.attr.selectableItemBackgroundBorderless, outValue, true)
                // The theme's borderless selectable background becomes the swatch's background.
                imageView.setBackgroundResource(outValue.resourceId)
                return SwatchViewHolder(imageView)
            }

            else -> return ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_page_dot, parent, false)
            )
        }
    }
}
