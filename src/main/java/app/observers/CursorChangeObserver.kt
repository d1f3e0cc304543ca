package app.observers

import android.database.DataSetObserver
import app.ui.CursorRecyclerAdapter

/**
 * Keeps a cursor adapter in step with its cursor: a changed cursor is valid again, an invalidated
 * one shows no rows. kind 1 is the only kind: it observes a CursorRecyclerAdapter.
 */
class CursorChangeObserver(val adapter: CursorRecyclerAdapter, val kind: Int) : DataSetObserver() {
    override fun onChanged() {
        adapter.dataValid = true
        adapter.notifyDataSetChanged()
    }

    override fun onInvalidated() {
        adapter.dataValid = false
        adapter.notifyDataSetChanged()
    }
}
