/*
 * Runs one of three deferred actions on a ChatMessagesFragment, chosen by kind. Kind 0 asks the
 * host activity to show panel 1. Kind 1 restores the saved scroll position, but only while the
 * fragment is still added, attached and has a binding and a view. Any other kind hands off to
 * scrollAfterDelay(0).
 */
package app.chat.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soltetix.messenger.chat.ChatMessagesFragment

import app.actions.ChatHostActivity

/**
 * Deferred actions posted by ChatMessagesFragment, chosen by [kind].
 */
class ChatScrollTask(val fragment: ChatMessagesFragment, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val host = fragment.activity as? ChatHostActivity
                host?.showPanel(1)
            }
            1 -> {
                // restore scroll position
                val f = fragment
                val b = f.binding
                if (b != null
                    && !f.isRemoving
                    && f.activity != null
                    && !f.isDetached
                    && f.isAdded
                    && f.view != null
                ) {
                    val position = f.scrollPosition
                    val recyclerView = b.recyclerView as RecyclerView
                    // A saved position of -1 jumps to the last row of the adapter's cursor; with
                    // no cursor nothing is scrolled.
                    if (position == -1) {
                        val count = f.adapter.cursor?.count
                        if (count != null) {
                            recyclerView.scrollToPosition(count - 1)
                        }
                    } else {
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        // The offset is measured from the list's top as height minus scrollOffset,
                        // so scrollOffset keeps the distance from the bottom edge: height 1000 and
                        // offset 200 place the item's top at 800.
                        layoutManager.scrollToPositionWithOffset(
                            f.scrollPosition,
                            recyclerView.height - f.scrollOffset,
                        )
                    }
                }
            }
            else -> {
                fragment.scrollAfterDelay(0L)
            }
        }
    }
}
