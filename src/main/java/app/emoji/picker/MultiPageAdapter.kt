/*
 * Supplies ViewPager pages in one of three modes chosen by constructor: emoji category lists,
 * intruder record details, or sticker sets for a StickerTabsFragment's tabs. The host holds what
 * each mode reads, and count, items and ids are read from it on every call.
 */
package app.emoji.picker

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.intruder.IntruderDetailFragment
import app.sticker.StickerSetFragment
import app.sticker.StickerTabsFragment
import app.util.ContextUtils
import com.google.gson.Gson
import com.soltetix.messenger.R
import com.soltetix.messenger.lock.IntruderActivity

class MultiPageAdapter : FragmentPagerAdapter {

    val type: Int
    /**
     * An EmojiListFragment for type 0, an IntruderActivity for 1 and a StickerTabsFragment for 2;
     * every cast below depends on this pairing.
     */
    val host: Any
    /** Type 0: the recent-emoji page, shown at position 0. */
    val recentFragment: Any get() = host

    constructor(tabs: StickerTabsFragment, fm: FragmentManager) : super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        type = 2
        host = tabs
    }

    constructor(fm: FragmentManager) : super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {
        type = 0
        // The recent-emoji page is built once here and reused at position 0 instead of being
        // created in getItem.
        val args = Bundle()
        args.putInt("ARG_EMOJI_TYPE", 0)
        val emojiListView = EmojiListFragment()
        emojiListView.arguments = args
        host = emojiListView
    }

    constructor(activity: IntruderActivity, fm: FragmentManager) : super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {
        type = 1
        host = activity
    }

    override fun getCount(): Int =
        when (type) {
            0 -> {
                // Animated emoji support adds one page, and getItem's type offset relies on this
                // count.
                if (ContextUtils.appContext.resources.getBoolean(R.bool.animated_emoji_supported)) 10 else 9
            }
            1 -> (host as IntruderActivity).records!!.size
            else -> (host as StickerTabsFragment).tabs!!.size
        }

    override fun getItemPosition(`object`: Any): Int =
        when (type) {
            // POSITION_NONE makes the pager rebuild every record page on notifyDataSetChanged, so
            // removed or reordered records do not keep stale pages.
            1 -> POSITION_NONE
            else -> super.getItemPosition(`object`)
        }

    override fun getItem(position: Int): Fragment {
        when (type) {
            0 -> {
                val emojiAdapter: Fragment
                if (position == 0) {
                    emojiAdapter = host as EmojiListFragment
                } else {
                    val args = Bundle()
                    // Without animated support, type 1 is skipped: position 1 gets type 2, up to
                    // position 8 with type 9. With support, position p gets type p, up to 9.
                    args.putInt("ARG_EMOJI_TYPE", position + (if (ContextUtils.appContext.resources.getBoolean(R.bool.animated_emoji_supported)) 0 else 1))
                    emojiAdapter = EmojiListFragment()
                    emojiAdapter.arguments = args
                }
                return emojiAdapter
            }
            1 -> {
                val a = host as IntruderActivity
                val record = a.records!![position]
                val args = Bundle()
                args.putString("intruder", Gson().toJson(record))
                val detailFragment = IntruderDetailFragment()
                detailFragment.arguments = args
                return detailFragment
            }
            else -> {
                val emojiAdapter = StickerSetFragment()
                val args = Bundle()
                val id = (host as StickerTabsFragment).tabs!![position].id
                args.putLong("setId", id)
                emojiAdapter.arguments = args
                return emojiAdapter
            }
        }
    }

    override fun getItemId(position: Int): Long =
        when (type) {
            // Ids come from each record's time or each sticker set's id, so saved fragments are
            // matched by these values rather than by position; time must be non-null.
            1 -> (host as IntruderActivity).records!![position].time!!
            2 -> {
                (host as StickerTabsFragment).tabs!![position].id
            }
            else -> {
                super.getItemId(position)
            }
        }
}
