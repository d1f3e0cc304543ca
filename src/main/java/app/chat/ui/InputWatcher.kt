/*
 * Reacts to edits in two text fields, chosen by mode. Mode 0 treats target as a chat input
 * fragment and, after each change, re-lays out its buttons, SMS counter, line limits, translation
 * and Telegram typing status. Any other mode treats target as a recipient picker and filters its
 * contact list. Only afterTextChanged does work, and a target of the wrong type for the mode
 * throws ClassCastException.
 */
package app.chat.ui

import android.telephony.SmsMessage
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import app.actions.BaseActivity
import app.actions.TelegramResultHandler
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.RecipientInputActivity
import org.drinkless.tdlib.TdApi

internal class InputWatcher(private val target: Any?, private val mode: Int) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        when (mode) {
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (mode) {
        }
    }

    override fun afterTextChanged(s: Editable?) {
        when (mode) {
            0 -> {
                s!!
                val fragment = target as ChatInputFragment
                val binding = fragment.binding
                if (binding == null) {
                    return
                }

                // Returns without changes if the binding is gone or the activity is not a
                // BaseActivity, so the buttons keep their previous states.
                val app = (fragment.activity as? BaseActivity)?.app
                    ?: return
                val chatActivity = fragment.activity as? ChatActivity

                // A chat counts as Telegram only when the client is configured and the activity
                // has a Telegram user id. Such chats get no SMS counter but do send typing status.
                val isTelegramChat = app.telegram.isConfigured && chatActivity?.telegramUserId != null

                binding.attachButton.visibility = if (s.length == 0) View.VISIBLE else View.GONE

                binding.translateButton.visibility = if (s.length != 0 && app.prefs.prefs.getBoolean("translate", true)) View.VISIBLE else View.GONE

                // The SIM picker shows only for non-empty text, with more than one subscription
                // and no fixed subscription in prefs (-1 means none is fixed).
                binding.simButton.visibility = if (s.length == 0 || fragment.subscriptions.size <= 1 || app.prefs.subscriptionId != -1) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                binding.sendButton.visibility = if (s.length == 0) View.GONE else View.VISIBLE

                // SmsMessage.calculateLength returns parts, units used, units remaining and
                // encoding. On failure an empty array makes the counter blank.
                val charLength = try {
                    SmsMessage.calculateLength(s, false)
                } catch (_: Exception) {
                    intArrayOf()
                }

                // Part count and remaining characters, shown for multi-part or nearly full SMS
                val counter = if (!isTelegramChat && charLength.size >= 4) {
                    // Example: 150 GSM characters give 1 part with 10 left, shown as "10/1". 170
                    // characters need 2 parts of 153 with 136 left, shown as "136/2". 100
                    // characters leave 60 and show nothing.
                    if (charLength[0] > 1 || charLength[2] <= 20) {
                        "${charLength[2]}/${charLength[0]}"
                    } else {
                        ""
                    }
                } else {
                    ""
                }
                binding.counterText.text = counter

                binding.stickerButton.visibility = if (s.length == 0 && app.stickerManager.isAvailable()) View.VISIBLE else View.GONE

                binding.mediaButton.visibility = if (s.length == 0) View.VISIBLE else View.GONE

                app.emojiHelper.process(s)

                // An empty field is held to one ellipsized line, while any text lets it grow to
                // six lines.
                binding.input.maxLines = if (s.length == 0) 1 else 6
                binding.input.ellipsize = if (s.length == 0) TextUtils.TruncateAt.END else null

                fragment.updateButtonTints()

                val text = s.toString()
                // A translation survives only while the field still equals its text or
                // translatedText; any other edit drops it.
                if (text != fragment.translation?.text && text != fragment.translation?.translatedText) {
                    fragment.translation = null
                }

                if (isTelegramChat) {
                    // The refresh task is rescheduled on every edit. Cleared text runs it at once,
                    // and any other edit pushes it 2.5 s past the latest keystroke, so it fires
                    // once typing pauses.
                    binding.root.removeCallbacks(fragment.refreshTask)
                    if (s.length == 0) {
                        fragment.refreshTask.run()
                    } else {
                        // Typing status is sent at most every two seconds
                        if (System.currentTimeMillis() - fragment.lastTypingTime > 2000L) {
                            app.telegram.send(
                                TdApi.SendChatAction(
                                    chatActivity!!.telegramUserId!!,
                                    0L,
                                    null,
                                    TdApi.ChatActionTyping()
                                ),
                                TelegramResultHandler(2)
                            )
                            // The timestamp moves only when an action is actually sent, so steady
                            // typing sends about one every two seconds.
                            fragment.lastTypingTime = System.currentTimeMillis()
                        }
                        binding.root.postDelayed(fragment.refreshTask, 2500L)
                    }
                }
            }

            else -> {
                val fragment = target as RecipientInputActivity
                // Each edit passes the field's full text as the search term, then refreshes the
                // activity's buttons.
                fragment.contactListFragment.setSearchTerm((fragment.binding.g as EditText).text.toString())
                fragment.updateButtons()
            }
        }
    }
}
