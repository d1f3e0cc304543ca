/*
 * Handles emoji keyboard key clicks by mode. Mode 0 deletes in the focused text field, and any
 * other mode downloads a font when online or else shows a no-internet dialog.
 */
package app.emoji.picker

import android.view.KeyEvent
import android.view.View
import app.actions.BaseActivity
import app.tasks.TaskRunnable
import com.soltetix.messenger.AppUtils

class DeleteKeyClickListener(val host: EmojiKeyboardFragment, val mode: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val b = host
        when (mode) {
            0 -> {
                // The connection is cached from the view focused at the first click, and later
                // clicks reuse it even if focus has moved. With no activity or no focused view it
                // stays null, so the click does nothing.
                if (b.rootView == null) {
                    val activity = b.activity
                    b.rootView = if (activity != null) {
                        val editText = activity.currentFocus
                        if (editText != null) EditTextInputConnection(editText) else null
                    } else {
                        null
                    }
                }
                b.rootView?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            }
            else -> {
                val app = AppUtils.getApp(v.context)
                if (app.isNetworkConnected) {
                    com.soltetix.messenger.ResourceDownloadService.start(v.context, "emojione_android.ttf")
                    v.post(TaskRunnable(b, 14))
                } else {
                    // The dialog is shown only when the hosting activity is a BaseActivity;
                    // otherwise the click has no effect.
                    val activity = b.activity
                    (if (activity is BaseActivity) activity else null)?.showNoInternetDialog()
                }
            }
        }
    }
}
