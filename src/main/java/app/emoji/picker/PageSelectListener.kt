/*
 * Reacts to ViewPager page changes according to type. The emoji keyboard refreshes its download
 * state, two screens redraw the list in their binding's primary RecyclerView, and the profile
 * screen redraws its avatar list and schedules its auto-scroll. Scroll and scroll-state events go
 * to private per-type hooks with empty bodies, so only page selection has an effect.
 */
package app.emoji.picker

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.soltetix.messenger.lock.CalculatorOnboardingActivity
import com.soltetix.messenger.lock.IntruderActivity
import com.soltetix.messenger.main.ProfileActivity

/**
 * Host must match type: 0 EmojiKeyboardFragment, 1 CalculatorOnboardingActivity, 2
 * IntruderActivity, and any other value ProfileActivity; otherwise the casts fail.
 */
class PageSelectListener(val host: Any, val type: Int) : ViewPager.OnPageChangeListener {

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollIdleA(pos: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollIdleB(pos: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollIdleC(pos: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollIdleD(pos: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollMoveA(v: Float, pos: Int, before: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollMoveB(v: Float, pos: Int, before: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollMoveC(v: Float, pos: Int, before: Int) {}

    @Suppress("UNUSED_PARAMETER")
    private fun onScrollMoveD(v: Float, pos: Int, before: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Types above 3 match no branch here, though onPageSelected still treats them as the
        // profile screen.
        when (type) {
            0 -> onScrollMoveA(positionOffset, position, positionOffsetPixels)
            1 -> onScrollMoveB(positionOffset, position, positionOffsetPixels)
            2 -> onScrollMoveC(positionOffset, position, positionOffsetPixels)
            3 -> onScrollMoveD(positionOffset, position, positionOffsetPixels)
        }
    }

    override fun onPageSelected(position: Int) {
        when (type) {
            0 -> {
                (host as EmojiKeyboardFragment).updateDownloadState()
            }
            1 -> {
                ((host as CalculatorOnboardingActivity).binding!!.primary as RecyclerView).adapter?.notifyDataSetChanged()
            }
            2 -> {
                ((host as IntruderActivity).binding!!.primary as RecyclerView).adapter?.notifyDataSetChanged()
            }
            else -> {
                val host = host as ProfileActivity
                host.binding!!.avatarList.adapter?.notifyDataSetChanged()
                host.scheduleAvatarAutoScroll()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        when (type) {
            0 -> onScrollIdleA(state)
            1 -> onScrollIdleB(state)
            2 -> onScrollIdleC(state)
            3 -> onScrollIdleD(state)
        }
    }

}
