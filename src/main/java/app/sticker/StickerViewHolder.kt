package app.sticker

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.R

/** A row of "my stickers": pressing its handle hands the row to startDrag. */
@SuppressLint("ClickableViewAccessibility")
class StickerViewHolder(view: View, startDrag: (Any?) -> Any?) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.title)
    val icon: ImageView = view.findViewById(R.id.icon)
    val container: View = view.findViewById(R.id.container)

    init {
        view.findViewById<View>(R.id.handle).setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) startDrag(this)
            false
        }
    }
}

/** The same row holder under the name the store adapter uses. */
typealias HistoryItem = StickerViewHolder
