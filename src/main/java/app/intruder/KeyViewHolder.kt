package app.intruder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** One key of the lock keypad or of the calculator; the item view is the key itself. */
class KeyViewHolder(view: View) : RecyclerView.ViewHolder(view)
