/*
 * Runs a delayed profile action. Mode 0 taps the sharing item. Any other mode advances the avatar
 * shortcut pager by one page, wrapping to the start, and schedules the next step.
 */
package app.contacts

import com.soltetix.messenger.main.ProfileActivity

class ProfileActionRunnable(val activity: ProfileActivity, val mode: Int) : Runnable {
    override fun run() {
        when (this.mode) {
            0 -> {
                this.activity.binding.sharingItem.performClick()
                return
            }
        }
        // The auto-scroll stops when the activity is finishing or has fewer than 2 pages, since
        // the next step is only scheduled inside this check.
        if (!activity.isFinishing) {
            val adapter = activity.binding.shortcutPager.adapter
            val xPhotos = adapter?.count ?: 0
            if (xPhotos >= 2) {
                var nextPosition = activity.binding.shortcutPager.currentItem + 1
                // The page wraps around; with 3 pages, a current item of 2 gives 3, which resets
                // to 0.
                if (nextPosition >= xPhotos) {
                    nextPosition = 0
                }
                activity.binding.shortcutPager.setCurrentItem(nextPosition)
                activity.scheduleAvatarAutoScroll()
            }
        }
    }
}
