package app.wifidirect

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Primary button of an achievement or level-up popup (kind 4): closes the popup without releasing
 * the next one (pendingDismiss false), then opens the popup's card.
 */
class PopupClickListener(
    val pendingDismiss: Ref.BooleanRef,
    val kind: Int,
    val dialog: Dialog,
    val openCard: Ref.ObjectRef<() -> Unit>
) : View.OnClickListener {
    override fun onClick(view: View) {
        pendingDismiss.element = false
        dialog.dismiss()
        openCard.element?.invoke()
    }
}
