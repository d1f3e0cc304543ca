/*
 * Routes clicks from many screens through one View.OnClickListener, picking a branch by the
 * integer kind given at construction. Each branch casts target and payload to the types it
 * expects, so the creator must pair every kind with matching objects or the click throws
 * ClassCastException. Branches cover Wi-Fi Direct peer connection, chat input and panels, dialogs,
 * the lock screens, ringtone and contact selection, sticker and game screens and in-app updates.
 * Most branches dismiss a dialog or update preferences and then start an activity or invoke a
 * callback, and the order of those steps differs between branches.
 */
package app.wifidirect

import app.actions.BaseActivity
import app.actions.ChatHostActivity
import app.actions.MessengerCallback
import app.actions.VibrationEffects
import app.chat.ui.ChatActionCallback
import app.chat.ui.ChatActionHandler
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChoiceDialog
import app.chat.ui.ClickHandler
import app.chat.ui.ColorSwatchHolder
import app.achievement.Achievement2
import app.achievement.AchievementViewHolder
import androidx.core.content.ContextCompat
import app.contacts.ChatListFragment
import app.contacts.ContactViewHolder
import app.contacts.InstallUpdateListener
import app.contacts.ProfileActionCallable
import app.contacts.RingtonePickerFragment
import app.contacts.SettingsViewHolder
import app.databinding.ChatBindingHolder
import app.databinding.InputBinding
import app.db.message.Message2
import androidx.appcompat.app.AlertDialog
import app.listener.CallbackAdapter
import app.media.MediaProgress
import app.tasks.TaskRunnable
import app.ui.ActionSheetDialog
import app.ui.ComposerViewHolder
import app.ui.SearchHeaderAdapter
import app.ui.StickerEmojiPanel
import app.util.buildProgressNotification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.soltetix.messenger.App.AnalyticsEvent as AppEvent
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.bubble.ChatHeadService
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.chat.WallpaperColourActivity
import com.soltetix.messenger.emoji.EmojiTextView
import com.soltetix.messenger.games.Games
import com.soltetix.messenger.games.GamesActivity
import com.soltetix.messenger.lock.CalculatorActivity
import com.soltetix.messenger.lock.PasswordActivity
import com.soltetix.messenger.lock.PasswordResetActivity
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.main.SettingsRingtoneActivity
import com.soltetix.messenger.premium.InviteFriendsActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.sticker.StickerSet
import com.soltetix.messenger.sticker.StickerSetActivity
import com.soltetix.messenger.sticker.StickerStoreFragment
import com.soltetix.messenger.utils.QuickReplyView

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

/**
 * Holds no state beyond the three constructor values, so one instance can be attached to a view
 * and fire any number of times; target and payload are untyped, and each kind reads them in its
 * own way.
 */
class ClickActionListener(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : View.OnClickListener {

    /**
     * Runs the branch for kind; kinds without their own branch fall to else, which expects a
     * Snackbar target and a View.OnClickListener payload.
     */
    override fun onClick(view: View) {
        when (kind) {

    // Connects to the AirMsgPeer in payload: it records the peer, finds the discovered device
    // advertising that peer's token, closes any open server socket and runs a connect step.
    0 -> {
                val activity = this.target as AirMsgActivity
                val manager = activity.app.airMsg
                val peer = this.payload as AirMsgPeer
                // The peer is stored as connectedPeer before the null checks below, so it stays
                // recorded even when the connection is abandoned.
                manager.connectedPeer = peer
                val peerId = peer.token
                if (peerId == null) return
                val wifiDirect = manager.p2pSession ?: return
                AppUtils.logDebug("WifiDirectManager.connect", "INFO: userId = $peerId")
                // A null token returns silently above, but an empty token throws.
                if (peerId.isEmpty()) {
                    throw IllegalArgumentException("User id is empty")
                }
                // Moves the session state from DISCOVER to CONNECTED before a device address is
                // found, so a later return leaves the state changed.
                wifiDirect.changeState("connect", ConnectionState.DISCOVER, ConnectionState.CONNECTED)
                val discovery = wifiDirect.discovery ?: return
                // Device address of the first discovered peer advertising this user id
                val address = discovery.peers
                    .filter { (it.value as Map<*, *>)["id"] == peerId }
                    .keys
                    .firstOrNull() ?: return
                val message = "connecting to user: $peerId"
                val task = SessionTask(wifiDirect, address, 0)
                val serverSocket = wifiDirect.serverSocket
                // Any close failure is swallowed by runCatching, and the field is cleared either
                // way so the session step starts with no server socket.
                if (serverSocket != null) {
                    runCatching { (serverSocket as java.net.ServerSocket).close() }
                }
                wifiDirect.serverSocket = null
                // The same message text is the step label and is also passed into the step.
                wifiDirect.runStep(message, SessionStep(wifiDirect, message, false, task))
            }

    // The stored chatHeadX picks which text view toggles: 0 selects the primary one, any other
    // value the secondary one.
    1 -> {
                val activity = this.target as App
                val chatHeadX = activity.prefs.prefs.getInt("chatHeadX", 0)
                val chatHeadService = this.payload as ChatHeadService
                val tv = if (chatHeadX == 0) chatHeadService.primaryTextView else chatHeadService.secondaryTextView
                if (tv == null) return
                tv.setVisibility(if (tv.getVisibility() == View.VISIBLE) View.GONE else View.VISIBLE)
                val badge = chatHeadService.unreadCountView
                if (badge != null) {
                    // The badge is set opposite to the text view, so exactly one of them shows; a
                    // visible text view turns gone and the badge becomes visible.
                    badge.setVisibility(if (tv.getVisibility() == View.GONE) View.VISIBLE else View.GONE)
                }
            }

    // The bottom sheet closes before the profile action runs; a null dialog is skipped and the
    // action still runs.
    2 -> {
                val holder = this.target as ChoiceDialog
                val dialog = holder.dialog as BottomSheetDialog?
                dialog?.dismiss()
                val onClick = this.payload as ProfileActionCallable
                onClick.invoke()
            }

    3 -> {
                val f = this.target as ChatInputFragment
                val activity = f.getActivity()
                // The activity is used only if it is a ChatHostActivity; otherwise both values are
                // null and the click is ignored.
                val (chatHostActivity, act) = when (activity) {
                    is ChatHostActivity -> Pair(activity, activity)
                    else -> Pair(null, null)
                }
                if (act == null) return
                // Mode 2 is the emoji panel; leaving it switches back to mode 1
                val mode = if (chatHostActivity!!.mode == 2) {
                    1
                } else {
                    // Only opening the panel logs ChatEmojiOpen, using the context of the View
                    // passed as payload.
                    val view = this.payload as View
                    val context = view.getContext()
                    AppUtils.logEvent(context, AppEvent.ChatEmojiOpen)
                    2
                }
                chatHostActivity.setMode(mode)
            }

    4 -> {
                val binding = this.target as InputBinding
                // A null or empty input field ends the click, so nothing is sent.
                if (binding.inputField.getText()?.isNotEmpty() != true) return
                val composer = this.payload as ChatInputFragment
                val activity = composer.getActivity()
                val (chatBase, act) = when (activity) {
                    is ChatBaseActivity -> Pair(activity, activity)
                    else -> Pair(null, null)
                }
                // Sending needs a ChatBaseActivity host; the text is read from the fragment, not
                // from the binding checked above.
                if (act == null) return
                val text = composer.getInputText()
                chatBase!!.sendText(text)
            }

    5 -> {
                val holder = this.target as ChatBindingHolder
                // The button stays disabled while the panel toggles and the camera permission is
                // requested; a TaskRunnable with code 10 is posted on the root view one second
                // later.
                holder.freeCoinsButton.setEnabled(false)
                val activity = this.payload as ChatActivity
                activity.togglePanel()
                activity.requestCameraPermission()
                val r = TaskRunnable(holder, 10)
                holder.rootView.postDelayed(r, 1000L)
            }

    // Builds a colour picker from the chat's saved colour index and wires each swatch in its grid.
    6 -> {
                val app = this.payload as App
                val colorIndex = app.prefs.getChatColorIndex((this.target as ChatActivity).query)
                val actionHandler = ChatActionHandler(app, this.target as ChatActivity, view)
                val vh = ColorSwatchHolder(this.target as ChatActivity, colorIndex, actionHandler)
                val grid = vh.grid
                val rootView = vh.root
                val count = grid.childCount
                for (i in 0 until count) {
                    val child = grid.getChildAt(i)
                    // mutate keeps the tint from reaching other views sharing the same background
                    // drawable.
                    val drawable = child.background.mutate()
                    // Each swatch's colour id is bubble_friend_first offset by its child index, so
                    // child 0 uses bubble_friend_first and child 3 uses bubble_friend_first + 3.
                    drawable.setColorFilter(ContextCompat.getColor(rootView.context, R.color.bubble_friend_first + i), PorterDuff.Mode.SRC_IN)
                    child.background = drawable
                    child.setOnClickListener(ClickHandler(i, 0, vh))
                }
                // The current selection is applied before the picker is shown.
                vh.select(vh.selectedIndex)
                vh.show(rootView, false, null)
            }

    // The dialog closes before the callback runs.
    7 -> {
                (this.target as AlertDialog).dismiss()
                (this.payload as ChatActionCallback).invoke()
            }

    // Flips the chat's blocked flag and refreshes the input and menu from the new value; the
    // snackbar appears only when the chat is now blocked, not when it is unblocked.
    8 -> {
                (this.target as AlertDialog).dismiss()
                val activity = this.payload as ChatActivity
                activity.app.prefs.setChatBlocked(activity.query, !activity.app.prefs.isChatBlocked(activity.query))
                activity.chatInputFragment?.setAttachVisible(activity.app.prefs.isChatBlocked(activity.query))
                activity.menuFragment?.updateBlockButton(activity)
                if (activity.app.prefs.isChatBlocked(activity.query)) {
                    val msg = activity.getString(R.string.chat_blocked)
                    activity.showSnackbar(msg)
                }
            }

    // Opens the chat for the clicked message when the image view sits in a BaseActivity, passing
    // the thread id as an extra and the address as the target.
    9 -> {
                val imageView = this.target as ImageView
                val context = imageView.getContext()
                val (base, act) = when (context) {
                    is BaseActivity -> Pair(context, context)
                    else -> Pair(null, null)
                }
                if (act == null) return
                val msg = this.payload as Message2
                val address = msg.address!!
                val extras = Bundle()
                extras.putLong("com.soltetix.messenger.chat.EXTRA_THREAD_ID", msg.threadId)
                base!!.openChat(extras, address)
            }

    10 -> {
                // The colour is read from the IntRef at click time, so it reflects the latest
                // value written to it, not the value when the listener was built.
                val intent = Intent().putExtra("com.soltetix.messenger.chat.EXTRA_COLOUR", (this.payload as Ref.IntRef).element)
                val activity = this.target as WallpaperColourActivity
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }

    // Builds a progress notification for the achievement's type and clears its listener when one
    // is returned.
    11 -> {
                val root = (this.target as AchievementViewHolder).root
                val context = root.context
                val notification = buildProgressNotification(context, (this.payload as Achievement2).type)
                notification?.setListener(null)
            }

    // Starts GamesActivity with the category's enum name as an extra.
    12 -> {
                val button = this.target as Button
                val context = button.getContext()
                val intent = Intent(context, GamesActivity::class.java)
                    .putExtra("com.soltetix.messenger.GamesActivity.EXTRA_CATEGORY", (this.payload as Games.Category).name)
                button.getContext().startActivity(intent)
            }

    // Requests the messaging token asynchronously; only on success is the result passed through
    // CallbackAdapter code 5 to a MessengerCallback with code 17, the game and the view, and
    // failures get no listener.
    13 -> {
                val task = FirebaseMessaging.getInstance().getToken()
                val game = this.target as Games.Game
                val v = this.payload as View
                val cb = MessengerCallback(17, game, v)
                task.addOnSuccessListener(CallbackAdapter(cb, 5))
            }

    14 -> {
                val activity = this.target as CalculatorActivity
                val vibrator = activity.getSystemService("vibrator") as Vibrator
                // API 26 and later take a VibrationEffect; older versions vibrate for a fixed 35
                // ms.
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffects.defaultEffect())
                } else {
                    vibrator.vibrate(35L)
                }
                // The key string is forwarded only after the vibration has started.
                activity.onKeyPressed(this.payload as String)
            }

    // Sets a reset deadline ten minutes ahead: at time t it stores t + 600000 ms, then closes the
    // dialog and swaps this screen for PasswordResetActivity.
    15 -> {
                val activity = this.target as PasswordActivity
                activity.app.prefs.setPasswordReset(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10))
                (this.payload as AlertDialog).dismiss()
                activity.finish()
                activity.startActivity(Intent(activity, PasswordResetActivity::class.java))
            }

    // A target of 0 or more sends that digit as text; -1 sends a delete key only when the entered
    // password is not empty; null and other negative values do nothing.
    16 -> {
                val number = this.target as Int?
                val activity = this.payload as PasswordActivity
                if (number != null && number >= 0) {
                    activity.onKeyPressed(number.toString())
                } else if (number != null && number == -1) {
                    if (activity.enteredPassword.length > 0) activity.onKeyPressed("\u232b")
                }
            }

    // The intent is built from the payload context and started through the fragment.
    17 -> {
                val context = this.payload as Context
                val intent = Intent(context, RecipientInputActivity::class.java)
                (this.target as ChatListFragment).startActivity(intent)
            }

    // Passes the payload string to the holder's adapter callback.
    18 -> {
                val holder = this.target as SettingsViewHolder
                holder.adapter.invoke(this.payload as String)
            }

    // Logs the event, saves the offered version code under lastInappUpdateLaunchVersionCode and
    // hides the tip before starting the update.
    19 -> {
                val activity = this.target as MainActivity
                AppUtils.logEvent(activity, AppEvent.UpdateNewVersion)
                val prefs = activity.app.prefs
                val info = this.payload as AppUpdateInfo
                val versionCode = info.availableVersionCode()
                prefs.prefs.edit().putInt("lastInappUpdateLaunchVersionCode", versionCode).apply()
                activity.binding.tipContainer.visibility = View.GONE
                // The install listener is registered before the flow starts, so it already
                // receives that flow's progress.
                activity.appUpdateManager.registerListener(InstallUpdateListener(activity))
                activity.appUpdateManager.startUpdateFlowForResult(
                    info,
                    if (!info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE,
                    activity,
                    0
                )
            }

    // Deletes the ringtone's notification entry, drops it from the saved custom list and clears
    // the selection if it was selected; the list reloads even when the host is not a
    // SettingsRingtoneActivity.
    20 -> {
                val fragment = this.target as RingtonePickerFragment
                val activity = fragment.getActivity() as? SettingsRingtoneActivity
                if (activity != null) {
                    val ringtone = this.payload as Ringtone
                    activity.getContentResolver().delete(ringtone.getNotificationUri()!!, null, null)
                    val prefs = activity.app.prefs
                    if (ringtone.uri != null && !ringtone.name.isNullOrEmpty()) {
                        val customRingtones = prefs.musicRingtones
                        // Preferences are rewritten as JSON only when the ringtone was actually in
                        // the list, so a missing entry causes no write.
                        if (customRingtones.remove(ringtone)) {
                            prefs.prefs.edit().putString("musicRingtones", Gson().toJson(customRingtones)).apply()
                        }
                    }
                    if (activity.selectedRingtone == ringtone.uri) {
                        activity.selectedRingtone = null
                    }
                }
                fragment.loadRingtones()
            }

    // Toggles the clicked contact's item id in the selection set; with no adapter the id falls
    // back to 0L.
    21 -> {
                val activity = this.target as InviteFriendsActivity
                val id = (activity.binding.recyclerView as RecyclerView).getAdapter()?.getItemId((activity.binding.recyclerView as RecyclerView).getChildAdapterPosition((this.payload as ContactViewHolder).itemView)) ?: 0L
                val selected = activity.selectedContactIds
                if (selected.contains(id)) {
                    selected.remove(id)
                } else {
                    selected.add(id)
                }
                (activity.binding.recyclerView as RecyclerView).getAdapter()?.notifyDataSetChanged()
                activity.updateSelectionUi()
            }

    22 -> {
                val context = view.context
                val intent = Intent(context, StickerSetActivity::class.java)
                    .putExtra("StickerSetActivity.EXTRA_STICKER_SET_ID", (this.payload as StickerSet).id)
                val fragment = this.target as StickerStoreFragment
                val activity = fragment.getActivity()
                // The host activity's send-finishes flag is passed on to the sticker set screen,
                // defaulting to false when there is no activity, intent or extra; the result comes
                // back with request code 1.
                val sendFinishes = activity?.getIntent()?.getBooleanExtra("StickerSetActivity.EXTRA_SEND_FINISHES", false) ?: false
                fragment.startActivityForResult(intent.putExtra("StickerSetActivity.EXTRA_SEND_FINISHES", sendFinishes), 1)
            }

    // The callback runs before the progress dialog closes, and a null dialog is skipped.
    23 -> {
                (this.target as () -> Unit).invoke()
                val dialog = (this.payload as MediaProgress).dialog as AlertDialog?
                dialog?.dismiss()
            }

    24 -> {
                val container = this.target as ViewGroup
                val context = (this.payload as View).getContext()
                // PremiumActivity is started from the container's context, while the intent is
                // built from the payload view's context.
                container.getContext().startActivity(Intent(context, PremiumActivity::class.java))
            }

    // The action sheet closes before the action runs.
    25 -> {
                (this.target as ActionSheetDialog).dismiss()
                (this.payload as () -> Unit).invoke()
            }

    // Passes the emoji text view's current text to the reply listener, if one is set.
    26 -> {
                (this.target as QuickReplyView).clickListener?.invoke((this.payload as EmojiTextView).getText().toString())
            }

    // Reads the ObjectRef at click time and passes its string, which may be null, to onEmoji.
    27 -> {
                (this.target as StickerEmojiPanel).onEmoji?.invoke((this.payload as Ref.ObjectRef<*>).element as String?)
            }

    // Closes the search header before logging VoiceSearch with the composer row's context.
    28 -> {
                (this.target as SearchHeaderAdapter).onClose?.invoke()
                val composer = this.payload as ComposerViewHolder
                val context = composer.itemView.context
                AppUtils.logEvent(context, AppEvent.VoiceSearch)
            }

    else -> {
                (this.payload as View.OnClickListener).onClick(view).also { (this.target as Snackbar).dismiss() }
            }

        }
    }
}
