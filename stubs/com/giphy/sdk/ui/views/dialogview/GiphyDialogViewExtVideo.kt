// Stand-in for the Giphy UI SDK's dialog view (com.giphy.sdk.ui.views.dialogview): the clip preview.
package com.giphy.sdk.ui.views.dialogview

import android.view.View

/** A tap on the clip preview switches it between playing and paused. */
fun c(view: View) {
    view.isSelected = !view.isSelected
}
