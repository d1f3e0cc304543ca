package app.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.actions.PermissionRequestListener
import com.soltetix.messenger.R

/**
 * Runs [action] at once when [permission] is granted; otherwise requests it with [requestCode],
 * first explaining why with [rationale] when the system says so. The caller's permission result
 * handler runs the action once granted. Shared storage needs no write permission from API 29 on.
 */
fun Activity.withPermission(permission: String, requestCode: Int, rationale: String, action: () -> Any?) {
    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
            || permission == "android.permission.WRITE_EXTERNAL_STORAGE" && Build.VERSION.SDK_INT >= 29) {
        action()
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(R.string.permission_ok, PermissionRequestListener(this, permission, requestCode))
            .show()
    } else {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }
}
