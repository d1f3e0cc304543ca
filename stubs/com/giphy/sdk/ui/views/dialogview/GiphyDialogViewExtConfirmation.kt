// Stand-in for the Giphy UI SDK's dialog view (com.giphy.sdk.ui.views.dialogview): the "send this
// GIF?" confirmation panel.
package com.giphy.sdk.ui.views.dialogview

import android.view.View

/** The panel's cancel button: closes the confirmation panel it sits in. */
fun b(view: View) {
    (view.parent as? View)?.visibility = View.GONE
}
