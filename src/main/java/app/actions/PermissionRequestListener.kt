package app.actions

import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

/**
 * Positive button of a permission rationale dialog: asks for [permission] with [requestCode].
 */
class PermissionRequestListener(
    private val activity: Activity,
    private val permission: String,
    private val requestCode: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}
