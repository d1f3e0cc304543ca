package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The views of the lock screens (keypad, camera preview, password and title) that MediaLoader reads. */
interface ScreenBinding {
    val recyclerView: RecyclerView?
    val surfaceView: View?
    val emojiTextView: View?
    val titleView: View?
}
