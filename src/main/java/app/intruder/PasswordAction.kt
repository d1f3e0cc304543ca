package app.intruder

import android.content.Intent
import android.hardware.Camera
import androidx.lifecycle.Lifecycle
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.lock.PasswordActivity

/**
 * Kind 0 (background): opens the front camera for the intruder selfie and starts its preview on the
 * lock screen's surface. Kind 1: after a correct code, opens the app with the link the lock was
 * handed, when the lock was shown on its own (from the splash screen) rather than over a screen of
 * the app.
 */
class PasswordAction(val activity: PasswordActivity, val kind: Int) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> openCamera()
            1 -> {
                if (!activity.isTaskRoot) return
                val intent = Intent(activity, MainActivity::class.java).setData(activity.intent.data).putExtras(activity.intent)
                intent.removeExtra("com.soltetix.messenger.EXTRA_UNLOCKING")
                intent.removeExtra("com.soltetix.messenger.EXTRA_MODE")
                activity.startActivity(intent)
            }
        }
    }

    private fun openCamera() {
        val camera = try {
            val info = Camera.CameraInfo()
            var id = -1
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i
                    break
                }
            }
            // Without a front camera the first one is used; without any camera there is no selfie.
            if (id < 0 && Camera.getNumberOfCameras() > 0) id = 0
            if (id < 0) return
            Camera.open(id)
        } catch (e: Exception) {
            AppUtils.logException("PasswordActivity.openCamera", e)
            return
        } ?: return
        activity.runOnUiThread {
            // The screen may have been paused (which releases the camera) while this one opened.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || activity.camera != null) {
                camera.release()
                return@runOnUiThread
            }
            activity.camera = camera
            try {
                camera.setPreviewDisplay(activity.binding.getSurfaceView().holder)
                camera.startPreview()
            } catch (e: Exception) {
                AppUtils.logException("PasswordActivity.startPreview", e)
            }
        }
    }
}
