/*
 * ViewHolder for one message row: it looks up the row's widgets once, keeps per-row state such as
 * the audio and loading keys and the countdown color, and exposes alias properties so the adapter
 * and other callers can reach the same members under other names. showOptions builds an action
 * sheet whose items depend on the message's type, transport, media, body and resource flags.
 * startCountdown and updatePlayback each redraw one widget and, while their condition holds, post
 * a runnable that is due again after 1 s or 100 ms. Both need the adapter or app state to be
 * current when they run.
 */
package app.chat.ui

import android.graphics.drawable.Drawable
import android.provider.Telephony
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionTask
import app.actions.DismissCallback
import app.actions.MessageActionTask
import app.db.message.Message2 as Message
import app.db.message.MessageMedia
import app.dispatch.ActionRunnable
import app.emoji.EmojiUtils
import app.ui.ActionSheetDialog
import com.airbnb.lottie.LottieAnimationView
import app.util.ContextUtils
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.emoji.EmojiTextView
import java.text.DateFormat

/**
 * ViewHolder that holds widgets and other info about a message view
 */
class ChatDraft(
    view: View,
    val sentByMe: Boolean, val heartEmpty: Drawable, val heartFull: Drawable, val allowEditing: Boolean) :
    RecyclerView.ViewHolder(view) {
    var media: MessageMedia? = null

    /**
     * The color of the secret chat countdown timer
     */
    var countdownColor: Int = 0

    val titleText: TextView = view.findViewById(R.id.titleText)

    /**
     * Fields typed as nullable may be absent from some row layouts; findViewById then yields null.
     * The non-null fields (titleText, dateText, statusText, countdownText, menuButton) throw a
     * NullPointerException at construction if their id is missing from the inflated view.
     */
    val iconImage: ImageView? = view.findViewById(R.id.iconImage)

    val dateText: TextView = view.findViewById(R.id.dateText)

    val statusIcon: ImageView? = view.findViewById(R.id.statusIcon)

    val statusText: TextView = view.findViewById(R.id.statusText)

    val messageText: EmojiTextView? = view.findViewById(R.id.messageText)

    val avatarImage: ImageView? = view.findViewById(R.id.avatarImage)

    val animationView: LottieAnimationView? = view.findViewById(R.id.animationView)

    /**
     * Container view for the audio playback widgets
     */
    val audioView: View? = view.findViewById(R.id.audioView)

    /**
     * Text view for displaying the countdown when the message is part of a secret chat
     */
    val countdownText: TextView = view.findViewById(R.id.countdownText)

    val menuButton: ImageButton = view.findViewById(R.id.menuButton)

    /**
     * Key ("messageId/date") of the audio message this holder plays
     */
    var playingKey: String = ""

    var cachedText: String = ""

    /** Key ("messageId/date") of the message whose media parts are being loaded for this holder */
    var loadingText: String = ""

    // ConversationAdapter and the hubs reach the members above under these names.
    val isSent: Boolean get() = sentByMe
    val statusImage: ImageView? get() = statusIcon
    val headerText: TextView get() = dateText
    val timeText: TextView get() = statusText
    /**
     * Returns the same constructor flag as allowEditing, which also gates the reactions item in
     * showOptions.
     */
    val showDateHeader: Boolean get() = allowEditing
    val heartFullIcon: Drawable get() = heartFull
    val heartEmptyIcon: Drawable get() = heartEmpty
    /**
     * Binding a message here only runs the secret-chat countdown; no other widget is filled in.
     */
    fun bindMessage(message: Message) = startCountdown(message)
    fun bindAudio(adapter: ConversationAdapter, message: Message) = updatePlayback(adapter, message)

    /**
     * Shows a popup list of possible actions for the message, e.g. forward, share, etc.
     *
     * @param message the Message object for the ViewHolder
     */
    /** The message's action sheet, as the Java message callbacks call it. */
    fun handleMessageAction(adapter: ConversationAdapter, message: Message) = showOptions(adapter, message)

    fun showOptions(adapter: ConversationAdapter, message: Message) {
        val context = itemView.context
        val app = AppUtils.getApp(context)
        // Messages in a secret chat get no action sheet at all; the method returns before building
        // the dialog.
        if (app.secretChat.isSecretChat(message.threadId)) {
            return
        }
        val sendDate = message.date
        // A message counts as scheduled only when it is still queued and its date lies in the
        // future; a queued message whose date has already passed builds the non-scheduled sheet.
        val schedule = message.messageType == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_QUEUED && sendDate > System.currentTimeMillis()
        var dateString = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(sendDate)
        // Every non-inbox message gets its status text after a "○" separator; if getStatusText
        // returns null the separator is still appended, followed by an empty string.
        if (message.messageType != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) {
            val statusText = message.getStatusText(context)
            dateString = "$dateString ○ ${statusText ?: ""}"
        }
        // Transport type 4 adds the Bluetooth label as a further "○" segment, so a sent message
        // can read "date ○ status ○ Bluetooth".
        if (message.transportType == 4) {
            dateString += " ○ " + context.getString(R.string.bluetooth)
        }
        val prompt = if (schedule) R.string.scheduled else R.string.message
        val dialog = ActionSheetDialog(context, context.getString(prompt), dateString)
        val number = message.findPhoneNumber(context)
        // The call item is added only when findPhoneNumber finds a number; the number also fills
        // the item's label.
        if (number != null) {
            dialog.addItem(R.drawable.action_track_changes, R.color.icon_action_track_changes, context.getString(R.string.call_number, number),
                TextActionListener(context, number, 0))
        }
        var url: String? = null
        val messageBody = message.body
        if (messageBody != null) {
            // The link opened is the first match in the text, with its original letter case.
            val matcher = Message.URL_PATTERN.matcher(messageBody)
            if (matcher.find()) {
                url = matcher.group()
            }
        }
        if (url != null) {
            dialog.addItem(R.drawable.action_expand, R.color.icon_action_accent, context.getString(R.string.open_link),
                TextActionListener(context, url, 1))
        }
        // Scheduled messages get two extra items, one to change delivery and one to send now, each
        // added before the favourites item.
        if (schedule) {
            val editString = context.getString(R.string.change_delivery)
            val listener = MessageActionListener(this, message, 2)
            dialog.addItem(R.drawable.action_edit, 0, editString, listener)
            val cancelString = context.getString(R.string.send_now)
            val actionListener = MessageActionTask(context, message, 1)
            dialog.addItem(R.drawable.action_undo, 0, cancelString, actionListener)
        }
        // Throws UninitializedPropertyAccessException when ContextUtils.appContext is null. Each later resources
        // lookup does the same.
        val resources = (ContextUtils.appContext ?: throw UninitializedPropertyAccessException("lateinit property appContext has not been initialized")).resources
        // The favourites toggle needs the enableFavourites flag and any transport type except 3;
        // its color and label follow the current favourite state.
        if (resources.getBoolean(R.bool.enableFavourites) && message.transportType != 3) {
            val isFavourite = message.favourite
            val color = if (isFavourite) R.color.icon_action_accent else R.color.icon_action_border
            val favouriteString =
                context.getString(if (isFavourite) R.string.remove_favourites else R.string.add_favourites)
            val listener = MessageActionListener(this, message, 3)
            dialog.addItem(R.drawable.action_heart, color, favouriteString, listener)
        }
        val r = (ContextUtils.appContext ?: throw UninitializedPropertyAccessException("lateinit property appContext has not been initialized")).resources
        if (r.getBoolean(R.bool.textBasedEnabled)) {
            val r2 = (ContextUtils.appContext ?: throw UninitializedPropertyAccessException("lateinit property appContext has not been initialized")).resources
            // The reactions item needs both textBasedEnabled and enableReactions, and also the
            // allowEditing flag passed to the constructor.
            if (r2.getBoolean(R.bool.enableReactions) && allowEditing) {
                val reactionString = context.getString(R.string.show_in_chat)
                val reactionListener = MessageActionTask(context, message, 2)
                dialog.addItem(R.drawable.action_sentiment_satisfied, 0, reactionString, reactionListener)
            }
        }
        // Lottie animation messages skip every item in this block, including forward and the item
        // labelled share_message.
        if (message.mimeType != "application/json+lottie") {
            // Messages with media get the save item; the others get the optional translate item
            // and always get the copy item.
            if (message.hasMedia) {
                val shareString = context.getString(R.string.save_media)
                val shareListener = ItemActionListener(context, this, message)
                dialog.addItem(R.drawable.action_reply, R.color.icon_action_accent, shareString, shareListener)
            } else {
                val messageBody = message.body
                if (messageBody != null && messageBody.isNotEmpty()) {
                    // Translate is offered only when text remains after emojis are stripped, so a
                    // body made only of emojis gets no translate item but still gets copy.
                    val copyMessage = EmojiUtils.removeAllEmojis(message.body)
                    if (copyMessage.isNotEmpty()) {
                        val copyString = context.getString(R.string.translate_message)
                        val copyListener = ActionTask(adapter, message, context)
                        dialog.addItem(R.drawable.action_replay, R.color.icon_action_accent, copyString, copyListener)
                    }
                }
                val shareString = context.getString(R.string.copy_message)
                val listener = MessageActionTask(context, message, 3)
                dialog.addItem(R.drawable.action_share, 0, shareString, listener)
            }
            val forwardString = context.getString(R.string.forward_message)
            dialog.addItem(
                R.drawable.action_open,
                0,
                forwardString,
                ItemActionListener(message, this, context, 2)
            )
            val deleteString = context.getString(R.string.share_message)
            dialog.addItem(
                R.drawable.hexagon,
                0,
                deleteString,
                ItemActionListener(message, this, context, 0)
            )
        }
        // Mark as read needs selection enabled on the adapter, plus either a ConversationActivity
        // context or the app being the default SMS app.
        if (adapter.selectionEnabled) {
            if (context is ConversationActivity || AppUtils.getApp(context).isDefaultSmsApp()) {
                val markString = context.getString(R.string.mark_as_read)
                dialog.addItem(
                    R.drawable.action_eye,
                    0,
                    markString,
                    DismissCallback(7, adapter, message)
                )
            }
        }
        dialog.show()
    }

    /**
     * Shows the remaining secret chat time of the [Message] in seconds and refreshes it after
     * 1 second while the time is not 0; hides the countdown otherwise
     *
     * @param message the Message object for the ViewHolder
     */
    fun startCountdown(message: Message) {
        val context = itemView.context
        val secretChat = AppUtils.getApp(context).secretChat
        // The remaining time is read before the secret-chat check; a non-secret thread hides the
        // countdown whatever this value is.
        val timeRemaining = secretChat.getRemainingMillis(message.messageId)
        if (secretChat.isSecretChat(message.threadId) && timeRemaining != 0L) {
            countdownText.visibility = View.VISIBLE
            // Integer division truncates to whole seconds, so 2500 ms shows "2" and 999 ms shows
            // "0" while still counting as running.
            countdownText.text = (timeRemaining / 1000).toString()
            countdownText.setTextColor(countdownColor)
            // Schedules ActionRunnable with code 16 on the countdown view one second later.
            // Earlier posts are not removed here, so each call that finds time remaining adds one
            // more pending runnable.
            countdownText.postDelayed(ActionRunnable(16, this, message), 1000)
        } else {
            countdownText.visibility = View.GONE
        }
    }

    /**
     * Checks whether the [audioView] from the view holder is the same as the media being
     * played in order to update the image level
     *
     * @param message the Message object for the ViewHolder
     */
    fun updatePlayback(adapter: ConversationAdapter, message: Message) {
        val messageId = message.messageId
        // The key must match both id and date, for example messageId 42 with date 900 gives
        // "42/900"; a recycled holder with a stale key reads as not playing.
        val checkSame = playingKey == messageId.toString() + '/' + message.date
        // Playing also needs the adapter's current playingMessageId to equal this message's id;
        // otherwise the bar is reset to level 0.
        val playing = checkSame && adapter.playingMessageId == messageId
        val audioView = audioView
        if (audioView != null) {
            val imageView = audioView.findViewById<ImageView>(R.id.audio_seek_bar)
            if (imageView != null) {
                val level = imageView.drawable
                if (level != null) {
                    var current = 0
                    if (playing) {
                        val mediaPlayer = adapter.mediaPlayer
                        if (mediaPlayer != null) {
                            // Drawable levels run from 0 to 10000, so the position is scaled by
                            // 10000 over the duration; position 30000 of duration 120000 gives
                            // level 2500.
                            current = (mediaPlayer.currentPosition.toDouble() * 10000 / mediaPlayer.duration).toInt()
                        }
                    }
                    // Runs even when not playing, which clears any level left over from an earlier
                    // binding of this holder.
                    level.level = current
                }
            }
        }
        if (playing) {
            // While the message plays, a runnable from app.wifidirect with code 7 is posted 100 ms
            // later. The imported ActionRunnable is a different class. Once playing turns false,
            // no further post is made.
            itemView.postDelayed(app.wifidirect.ActionRunnable(adapter, 7, this, message), 100)
        }
    }

    /**
     * One pair of formatters is shared by every holder; both use the default locale as it was when
     * the companion object was first initialized.
     */
    companion object {
        /**
         * Short [java.text.DateFormat] for times
         */
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

        /**
         * Short [java.text.DateFormat] for dates
         */
        val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
    }
}
