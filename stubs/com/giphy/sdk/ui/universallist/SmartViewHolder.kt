// Stand-in for the Giphy UI SDK (com.giphy.sdk.ui.universallist): a cell of the GIF grid.
package com.giphy.sdk.ui.universallist

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class SmartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
