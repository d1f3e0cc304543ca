package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.SearchWatcher
import com.soltetix.messenger.R

/**
 * Adapter wrapper that adds a search query header to an existing RecyclerView adapter.
 *
 * This class wraps a [CursorRecyclerAdapter] and prepends a search header item at position 0.
 * The header displays a search input field; changes of the query are reported through
 * [onQueryChanged].
 *
 * @param adapter The underlying adapter to wrap with search functionality.
 * @param onQueryChanged Callback invoked whenever the search query text changes.
 */
open class SearchHeaderAdapter(
	val adapter: CursorRecyclerAdapter,
	val onQueryChanged: ((String?) -> Any?)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	/**
	 * Callback invoked when the close button in the search header is clicked.
	 */
	var onClose: (() -> Unit)? = null
	
	// The header view holder for the search input field
	var headerHolder : ComposerViewHolder? = null
	
	// The text watcher attached once to the header's search input field
	private var searchWatcher: SearchWatcher? = null
	
	// The current search query string
	var query: String? = ""
		set(value) {
			// Every assignment notifies the callback, even when the value is unchanged, then
			// rebinds the header.
			field = value
			// Notify the callback of the query change
			onQueryChanged?.invoke(value)
			// Update the header to reflect the new query
			notifyItemChanged(0)
		}
	
	/**
	 * Returns the total number of items including the search header at position 0.
	 * @return Total count of items in the adapter (wrapped adapter items + 1 for header).
	 */
	override fun getItemCount(): Int {
		// One extra row for the header, so an empty wrapped adapter still yields 1.
		return adapter.itemCount + 1
	}
	
	/**
	 * Returns a stable ID for the item at the given position.
	 * For the header (position 0, view type 3), returns 0.
	 * For other items, returns the ID from the wrapped adapter (position - 1).
	 *
	 * @param position The position of the item.
	 * @return The stable ID for the item.
	 */
	override fun getItemId(position: Int): Long {
		// The header always has ID 0; wrapped IDs come from position - 1.
		return if (getItemViewType(position) == 3) {
			0L
		} else {
			adapter.getItemId(position - 1)
		}
	}
	
	/**
	 * Returns the view type for the item at the given position.
	 * Position 0 is always the search header (view type 3).
	 * All other positions delegate to the wrapped adapter (position - 1).
	 *
	 * @param position The position of the item.
	 * @return The view type for the item.
	 */
	override fun getItemViewType(position: Int): Int {
		// Type 3 is reserved for the header. A wrapped row reporting 3 would be given the shared
		// header holder.
		return if (position == 0) {
			// Search header uses view type 3
			3
		} else {
			// Delegate to wrapped adapter for other items
			adapter.getItemViewType(position - 1)
		}
	}
	
	/**
	 * Binds data to the view holder at the given position.
	 * Position 0 binds the search header; all other positions delegate to the wrapped adapter.
	 *
	 * @param holder The view holder to bind data to.
	 * @param position The position of the item.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (getItemViewType(position) == 3) {
			val holder2 = this.headerHolder
			if (holder2 != null) {
				val editText = holder2.editText
				// Rewriting only on a difference avoids firing text watchers and resetting the
				// cursor when nothing changed.
				if (editText.text.toString() != this.query) {
					editText.setText(query)
				}
				if (searchWatcher == null) {
					val watcher = SearchWatcher(1, holder2, this)
					editText.addTextChangedListener(watcher)
					searchWatcher = watcher
				}
				// Restores the focus saved in onViewDetachedFromWindow.
				if (holder2.selected) {
					editText.requestFocus()
				}
				// The clear button shows only when there is text, and the close button only when
				// there is none, so exactly one is visible.
				var visibility = View.INVISIBLE
				if (editText.text?.isNotEmpty() == true) {
					visibility = View.VISIBLE
				}
				holder2.sendButton?.visibility = visibility
				holder2.sendButton?.setOnClickListener {
					editText.setText("")
				}
				visibility = View.VISIBLE
				if (editText.text?.isNotEmpty() == true) {
					visibility = View.GONE
				}
				holder2.attachButton?.visibility = visibility
				holder2.attachButton?.setOnClickListener {
					this.onClose?.invoke()
				}
				return
			}
			// Nothing is bound until onCreateViewHolder has created the header holder.
			return
		}
		// Shift back by one so the wrapped adapter sees its own positions.
		adapter.onBindViewHolder(holder, position - 1)
	}
	
	/**
	 * Creates a view holder for the given view type.
	 * For view type 3 (search header), returns a ComposerViewHolder.
	 * For other types, delegates to the wrapped adapter.
	 *
	 * @param parent The ViewGroup into which the new View will be added.
	 * @param viewType The view type of the new View.
	 * @return A new view holder.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		if (viewType == 3) {
			// A single header holder is created once and returned for every type-3 request.
			if (this.headerHolder == null) {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.view_top_search_bar, parent, false)
				this.headerHolder = ComposerViewHolder(this, view)
			}
			return this.headerHolder!!
		}
		return adapter.onCreateViewHolder(parent, viewType)
	}
	
	/**
	 * Called when a view holder is detached from the window.
	 * Tracks the focus state of the search input field.
	 *
	 * @param holder The view holder that was detached.
	 */
	override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
		// Saves the focus state before detaching so the next bind can restore it.
		if (holder is ComposerViewHolder) {
			val composerHolder = this.headerHolder
			holder.selected = composerHolder?.editText?.hasFocus() ?: false
		}
		super.onViewDetachedFromWindow(holder)
	}
}
