package views

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.soltetix.messenger.utils.ImeEditText

/**
 * Views of the chat input bar (layout view_chat_input), named by their job. The input fragment
 * and the chat screen also reach some of them by their layout names; those are listed below.
 */
class InputBinding(
    val root: ConstraintLayout,
    /** Opens the GIF picker. */
    val giphyButton: Button,
    /** Closes the open panel; shown while the field is empty. */
    val mediaButton: ImageButton,
    val emojiButton: ImageButton,
    /** Offers speech to text or a voice message. */
    val speechButton: ImageButton,
    val sendButton: ImageButton,
    /** Sends the recorded voice message with its effect; shown once a recording exists. */
    val recordedActions: ImageButton,
    /** Switches to the next SIM; shown with text and more than one SIM. */
    val simButton: ImageButton,
    /** Opens and closes the sticker panel. */
    val recordButton: ImageButton,
    /** Translates the typed text; shown with text when translation is on. */
    val translateButton: ImageButton,
    /** Opens the attach panel; shown while the field is empty. */
    val attachButton: Button,
    val inputField: ImeEditText,
    val stickerButton: ImageView,
    val avatarView: ImageView,
    /** The voice recording bar above the input, shown with the voice panel. */
    val layoutVoice: FrameLayout,
    val inputContainer: ConstraintLayout,
    /** SMS length and part count of the typed text. */
    val counterText: TextView,
    /** "Hold to record" and the other voice hints. */
    val textVoiceHint: TextView,
    /** Shown while a voice message is being recorded. */
    val recordingIndicator: View
) {
    // The same views under their layout names.
    val galleryButton: ImageButton get() = mediaButton
    val pickerButton: ImageButton get() = sendButton
    val menuButton: ImageButton get() = recordedActions
    val subscriptionButton: ImageButton get() = simButton
    val attachmentButton: ImageButton get() = translateButton
    val buttonAttach: Button get() = attachButton
    val input: ImeEditText get() = inputField
    val messageInput: ImeEditText get() = inputField
}
