/*
 * Supplies the cells of one emoji picker grid, whose list is chosen by an integer category when
 * the adapter is built and again on every notifyDataSetChanged call. Each cell is an EmojiTextView
 * sized and styled by that category, and clicks go to a ClickHandler that carries the position and
 * this adapter.
 */
package app.emoji.picker

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.emoji.EmojiTextView

import app.chat.ui.ClickHandler

class EmojiGridAdapter(
    val context: Context,
    val emojiType: Int?,
) : BaseAdapter() {
    val emojiSettings = AppUtils.getApp(context).prefs
    val inflater: LayoutInflater = LayoutInflater.from(context)
    var items: List<String>? = null

    init {
        loadItems()
    }

    /**
     * Maps the category to its list. A null category, or any value outside 0 to 9, leaves items
     * null, and getCount reports that as an empty grid.
     */
    fun loadItems() {
        items = when (emojiType) {
            0 -> emojiSettings.recentlyUsedEmoji
            1 -> AppUtils.getApp(context).emojiHelper.animatedEmojis
            2 -> AppComponent.smileys
            3 -> AppComponent.animals
            4 -> AppComponent.food
            5 -> AppComponent.sports
            6 -> AppComponent.travel
            7 -> AppComponent.objects
            8 -> AppComponent.symbols
            9 -> AppComponent.flags
            else -> null
        }
    }

    override fun getCount(): Int {
        return items.orEmpty().size
    }

    override fun getItem(position: Int): String? {
        return items?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // Reuses a recycled cell when one is given and otherwise inflates a new one. Every
        // property is then reset, so a reused cell never keeps another category's size or text.
        // Sizes are converted from dp: at density 2.0 a type 1 cell is 120 px square and any other
        // type is 90 px.
        return ((view ?: inflater.inflate(R.layout.emoji_grid_item, parent, false)) as EmojiTextView).apply {
            this.typeface = AppUtils.getApp(this@EmojiGridAdapter.context).emojiHelper.typeface
            this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (emojiType == 1) 40f else 30f)
            this.layoutParams.width = (context.resources.displayMetrics.density * (if (emojiType == 1) 60 else 45)).toInt()
            this.layoutParams.height = (context.resources.displayMetrics.density * (if (emojiType == 1) 60 else 45)).toInt()
            this.isAnimated = emojiType == 0 || emojiType == 1
            this.text = items?.get(position)
            this.setOnClickListener(ClickHandler(position, 2, this@EmojiGridAdapter))
        }
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Reloads before notifying, so getCount and getView already see the fresh list, such as an
     * updated recently used set.
     */
    override fun notifyDataSetChanged() {
        loadItems()

        super.notifyDataSetChanged()
    }
}
