package permissions

import android.app.Activity
import app.util2.AppUtils

/** Runtime permissions under the name the MMS viewer uses. */
object PermissionUtils {
    /**
     * Runs [onGranted] at once when [permission] is held; otherwise asks for it with request code
     * [requestCode], first explaining why with [rationale] when the system suggests it.
     */
    @JvmStatic
    fun requestPermissionWithRationale(activity: Activity, permission: String, requestCode: Int, rationale: String, onGranted: () -> Any?) {
        AppUtils.requestPermissionWithRationale(activity, permission, requestCode, rationale) { onGranted() }
    }
}
