/*
 * Turns a click on a chat input control into the action picked by the code given at construction.
 * It reads and changes the shared state of ChatInputFragment and switches pages on the host
 * activity. Asynchronous results from the translator and the color dialog are routed through
 * ChatInputCallback. Each branch reaches the activity through a safe cast, so when the cast fails
 * the click does nothing.
 */
package app.chat.ui

import android.view.View
import app.actions.ActionHandler
import app.actions.BaseActivity
import app.actions.ChatHostActivity
import androidx.core.content.ContextCompat
import app.translate.Translator
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment

class ChatInputClickListener(
    private val fragment: ChatInputFragment,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val activity = fragment.activity as? ChatBaseActivity
                if (activity != null) {
                    try {
                        // Only a fragment found under 5 that is a VoiceRecordKeyboardFragment gets
                        // the preset, and any exception is logged rather than thrown.
                        val vkb = activity.findFragment(5)
                            as? VoiceRecordKeyboardFragment
                        vkb?.applyPreset(ActionHandler(activity, 3))
                    } catch (e: Exception) {
                        AppUtils.logException("ChatInputFragment.onSendVoice", e)
                    }
                }
            }
            1 -> {
                val hostActivity = fragment.activity as? ChatHostActivity
                if (hostActivity != null) {
                    // A click toggles the page: when mode is not 3 it logs the sticker-open event
                    // and shows page 3, and when mode is already 3 it shows page 1.
                    val target = if (hostActivity.mode != 3) {
                        AppUtils.logEvent(hostActivity, App.AnalyticsEvent.ChatStickerOpen)
                        3
                    } else {
                        1
                    }
                    hostActivity.showPage(target)
                }
            }
            2 -> {
                val hostActivity = fragment.activity as? ChatHostActivity
                hostActivity?.showPage(1)
            }
            3 -> {
                // Switch to the subscription that follows the currently selected one
                val subscriptions = fragment.subscriptions
                // A null entry stands for no subscription and matches only while the selected id
                // is -1. For [null, A, B] with nothing selected, i = 0 matches and (0+1) % 3 = 1
                // selects A. With B selected, (2+1) % 3 = 0 wraps back to the null entry. An empty
                // list selects nothing.
                for (i in subscriptions.indices) {
                    if (subscriptions[i] == null && fragment.selectedSubscriptionId == -1) {
                        val nextIndex = (i + 1) % fragment.subscriptions.size
                        fragment.selectSubscription(fragment.subscriptions[nextIndex], true)
                        break
                    }
                    val sub = subscriptions[i]
                    if (sub != null && sub.subscriptionId == fragment.selectedSubscriptionId) {
                        val nextIndex = (i + 1) % fragment.subscriptions.size
                        fragment.selectSubscription(fragment.subscriptions[nextIndex], true)
                        break
                    }
                }
            }
            4 -> {
                // The translator is built once from the input text at that moment and kept on the
                // fragment, so later clicks reuse it, and its result is written into the input by
                // ChatInputCallback action 0.
                if (fragment.translator == null) {
                    fragment.translator = Translator(fragment.inputText)
                }
                fragment.translator?.detectSourceLanguage(
                    view.context as BaseActivity,
                    { ChatInputCallback(fragment, 0).invoke(it) }
                )
            }
            5 -> {
                val activity = fragment.activity as? ChatBaseActivity
                activity?.showPage(0)
                val ctx = view.context
                val accentColor = if (fragment.activity is ChatActivity) {
                    (fragment.activity as ChatActivity).accentColor
                } else {
                    ContextCompat.getColor(view.context, R.color.accent)
                }
                // The dialog's result goes to ChatInputCallback action 1, where choice 1 starts
                // speech recognition and choice 2 shows page 5.
                ColorDialog(ctx, accentColor, ChatInputCallback(fragment, 1)).show()
            }
            else -> {
                val activity = fragment.activity as? ChatBaseActivity
                activity?.showPage(0)
            }
        }
    }
}
