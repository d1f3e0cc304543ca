/*
 * Adapts a database Cursor to a RecyclerView. swapCursor installs or clears the cursor, item
 * counts and ids come from it, and each bind moves the shared cursor to the row before handing it
 * to the subclass's bindView. Stable ids are always on and come from the "_id" column.
 */
package app.ui

import android.content.Context
import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView
import app.observers.CursorChangeObserver

abstract class CursorRecyclerAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val changeObserver = CursorChangeObserver(this, 1)
    var cursor: Cursor? = null
    /**
     * Only true while a non-null cursor is installed; when it is false, the adapter reports zero
     * items.
     */
    var dataValid = false
    var rowIdColumn = -1

    init {
        cursor?.registerDataSetObserver(changeObserver)
        super.setHasStableIds(true)
    }

    abstract fun bindView(holder: RecyclerView.ViewHolder, cursor: Cursor)

    /**
     * This moves the one shared cursor, so the returned cursor stays positioned on this row only
     * until the next move.
     */
    open fun getItem(position: Int): Cursor? =
        if (cursor?.moveToPosition(position) == true) cursor else null

    fun swapCursor(cursor: Cursor?) {
        changeObserver.let {
            // Swapping in the same cursor returns early with no change notification.
            if (cursor === this.cursor) return
            // The old cursor is detached from the observer but not closed.
            this.cursor?.apply {
                if (it != null) {
                    unregisterDataSetObserver(it)
                }
            }
            this.cursor = cursor
            cursor?.apply {
                if (it != null) {
                    registerDataSetObserver(it)
                }
                // getColumnIndex gives -1 when there is no "_id" column, and then every item id is
                // 0.
                rowIdColumn = getColumnIndex("_id")
                dataValid = true
                notifyDataSetChanged()
            } ?: run {
                rowIdColumn = -1
                dataValid = false
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Declaring this final and always passing true keeps ids stable whatever a caller passes.
     */
    final override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(true)
    }

    override fun getItemCount() = if (dataValid) {
        cursor?.count ?: 0
    } else {
        0
    }

    override fun getItemId(position: Int) =
        if (!dataValid || cursor == null
            || rowIdColumn == -1
            || cursor?.moveToPosition(position) != true
        ) 0L else {
            cursor?.getLong(rowIdColumn) ?: 0L
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding without a valid cursor, or at a row the cursor cannot reach, throws
        // IllegalStateException.
        check(dataValid) { "this should only be called when the cursor is valid" }
        checkNotNull(getItem(position)) { "couldn't move cursor to position $position" }.apply {
            bindView(holder, this)
        }
    }
}
