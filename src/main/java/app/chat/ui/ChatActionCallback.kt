/*
 * Runs one chat-screen action chosen by an integer code, as an Invokable that other classes hand
 * to dialogs and background runners. Codes 0 to 7 act on the ChatActivity through preferences,
 * views, dialogs or launched requests, and return Unit. Any other code, such as the 8 used by
 * ChatButtonListener, returns the value of ContextUtils.createAvatarBitmap for the current contact
 * instead. For that reason invoke is typed Any?.
 */
package app.chat.ui

import app.core.StringUtils
import app.telegram.ActivityRequest
import app.util.ContextUtils
import app.util.tracing.StreamUtils
import callback.Invokable
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import strings.StringFormatter

class ChatActionCallback(
    val activity: ChatActivity,
    val action: Int
) : Invokable {

    override fun invoke(): Any? {
        val unit = Unit
        when (action) {
            0 -> {
                val app = activity.app
                val prefs = app.prefs
                // This toggles walking mode by writing the opposite of the stored value.
                // SharedPreferences.apply updates memory at once, so the re-read below already
                // sees the new value. For example, false becomes true and logs the activation,
                // while true becomes false and shows the rate dialog.
                val walkingMode = !prefs.isWalkingMode
                prefs.prefs.edit().putBoolean("walkingMode", walkingMode).apply()
                activity.updateBackground()
                if (prefs.isWalkingMode) {
                    AppUtils.logEvent(activity, App.AnalyticsEvent.WalkingModeActivated)
                } else {
                    activity.showRateDialog()
                }
                // The options menu is rebuilt so its items match the new mode.
                activity.invalidateOptionsMenu()
                return unit
            }

            1 -> {
                AppUtils.logEvent(activity, App.AnalyticsEvent.RateUsFromDialog)
                StreamUtils.rateApp(activity)
                return unit
            }

            2 -> {
                // This turns quick reply off persistently and hides its three views (8 is
                // View.GONE). ChatButtonListener code 2 hides the same views without touching the
                // preference.
                StringUtils.putBoolean(activity.app.prefs.prefs, "quickReply", false)
                activity.binding.quickReplyList.setVisibility(8)
                activity.binding.quickReplyBar.setVisibility(8)
                activity.binding.quickReplyClose.setVisibility(8)
                return unit
            }

            3 -> {
                activity.replaceOverlay(false)
                return unit
            }

            4 -> {
                val menuFragment = activity.menuFragment
                if (menuFragment != null) {
                    menuFragment.callContact()
                }
                return unit
            }

            5 -> {
                // Request code 5 lets the activity identify the default-SMS-app result.
                activity.app.requestDefaultSmsApp(activity, 5)
                return unit
            }

            6 -> {
                val request = ActivityRequest(activity)
                // ChatUiCallback code 3 is handed to the request to run later.
                val appCallback = ChatUiCallback(activity, 3)
                request.start(appCallback)
                return unit
            }

            7 -> {
                val chatInputFragment = activity.chatInputFragment
                if (chatInputFragment != null) {
                    val appContext = ContextUtils.appContext
                    // The one-element vararg fills the download link into the invite_message
                    // format.
                    val os = arrayOfNulls<Any>(1)
                    os[0] = appContext.getString(R.string.download_link)
                    val content = StringFormatter.format(activity, R.string.invite_message, *os)
                    // The invite text is put in the input only when an input fragment exists.
                    chatInputFragment.setInputText(content)
                }
                return unit
            }

            else -> {
                // The contact is read twice, for its name and its photo URI, and both go with the
                // query into the avatar bitmap.
                val contact = activity.contact
                val name = contact.name
                val query = activity.query
                val contact2 = activity.contact
                val photoUri = contact2.photoUri
                return ContextUtils.createAvatarBitmap(activity, name, query, photoUri)
            }
        }
    }
}
