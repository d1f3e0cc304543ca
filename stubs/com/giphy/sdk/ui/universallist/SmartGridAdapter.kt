// Stand-in for the Giphy UI SDK (com.giphy.sdk.ui.universallist): the GIF grid; a long press on a
// cell reports the cell's position.
package com.giphy.sdk.ui.universallist

import android.view.View

class SmartGridAdapter {
    var itemLongPressListener: ((Int) -> Unit)? = null

    companion object {
        /** Long press on [holder]'s cell of [adapter]. */
        @JvmStatic
        fun g(holder: SmartViewHolder, adapter: SmartGridAdapter, view: View): Boolean {
            adapter.itemLongPressListener?.invoke(holder.bindingAdapterPosition)
            return true
        }
    }
}
