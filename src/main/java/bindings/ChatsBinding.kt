package bindings

import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ui.ScreenBinding
import com.soltetix.messenger.emoji.EmojiTextView

/** Views of the lock keypad screen (activity_password), read by PasswordActivity and MediaLoader. */
class ChatsBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val frameLayout: FrameLayout,
    @JvmField val actionView: ImageButton,
    override val recyclerView: RecyclerView,
    override val surfaceView: SurfaceView,
    @JvmField val messageView: TextView,
    override val emojiTextView: EmojiTextView,
    @JvmField val forgotLink: TextView,
    override val titleView: TextView
) : ScreenBinding {
    /** The status line under the name the calculator screen uses. */
    val statusView: TextView get() = messageView
}
