/*
 * Runs one of four dismiss behaviours chosen by action, casting obj to match: 0 calls an optional
 * callback, 1 finishes the premium screen, 2 clears a shared reference, and any other action calls
 * an optional DialogClickListener.
 */
package app.actions

import android.content.DialogInterface
import app.dialog.DialogClickListener
import com.soltetix.messenger.premium.PremiumActivity
import kotlin.jvm.internal.Ref

class DismissListener(val obj: Any?, val action: Int) : DialogInterface.OnDismissListener {

    @Suppress("UNCHECKED_CAST")
    override fun onDismiss(dialog: DialogInterface) {
        when (action) {
            0 -> {
                val callback = obj as (() -> Unit)?
                if (callback != null) {
                    callback()
                }
            }
            1 -> (obj as PremiumActivity).finish()
            2 -> (obj as Ref.ObjectRef<Any?>).element = null
            else -> {
                val listener = obj as DialogClickListener?
                if (listener != null) {
                    listener.invoke()
                }
            }
        }
    }
}
