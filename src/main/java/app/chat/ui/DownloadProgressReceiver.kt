/*
 * A broadcast receiver acts on a ChatMessagesFragment in one of two ways, chosen by kind. Kind 0
 * reloads the messages once one of two resource downloads finishes. Any other kind resets the
 * fragment's scroll when the broadcast's thread id equals the host activity's pendingTime.
 */
package app.chat.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soltetix.messenger.chat.ChatMessagesFragment

public class DownloadProgressReceiver(
    val fragment: ChatMessagesFragment,
    val kind: Int
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (this.kind) {
            0 -> {
                // Reloads only when the action is the download-progress one, the resource is
                // either the emoji font or the animated archive, and the progress extra is exactly
                // 100. A missing progress extra reads as -1 and is ignored.
                if (intent != null && !("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS" != intent.action || ("emojione_android.ttf" != intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") && "animated.zip" != intent.getStringExtra(
                        "com.soltetix.messenger.EXTRA_RES"
                    )) || -1 == intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", -1)
                            || 100 != intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", -1)
                                )
                ) {
                    this.fragment.reloadMessages()
                }
            }

            else -> {
                val activity = this.fragment.activity
                // A missing thread_id extra reads as 0L. The check is skipped when the fragment
                // has no activity or is hosted by another activity type.
                if (activity is ChatBaseActivity && intent!!.getLongExtra(
                        "thread_id",
                        0L
                    ) == activity.pendingTime
                ) {
                    fragment.resetScroll()
                }
            }
        }
    }
}
