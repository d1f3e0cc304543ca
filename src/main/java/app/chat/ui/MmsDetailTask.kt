/*
 * Runnable that, when run, refreshes the detail screen's progress for action 0 and resets its
 * image zoom to 1.0 for any other action.
 */
package app.chat.ui

import com.soltetix.messenger.chat.MmsDetailActivity

class MmsDetailTask(val activity: MmsDetailActivity, val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                activity.updateProgress()
            }
            else -> {
                activity.binding.imageView.setZoom(1.0f)
            }
        }
    }
}
