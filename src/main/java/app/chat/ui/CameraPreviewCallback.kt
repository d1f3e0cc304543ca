package app.chat.ui

import android.view.SurfaceHolder
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.chat.ChatActivity
import java.io.IOException

class CameraPreviewCallback(
    private val activity: ChatActivity
) : SurfaceHolder.Callback {
    /**
     * The preview is restarted on the resized surface.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Stopping can fail when no preview is running, so that exception is ignored.
        try {
            activity.camera?.stopPreview()
        } catch (_: Exception) {
        }
        val camera = activity.camera
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder)
                camera.startPreview()
            } catch (e: IOException) {
                AppUtils.logException("ChatActivity.startCameraPreview", e)
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val camera = activity.camera
        // Without an open camera there is nothing to preview.
        if (camera == null) return
        try {
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: IOException) {
            AppUtils.logException("ChatActivity.startCameraPreview", e)
        }
    }

    /**
     * Preview teardown is not handled here.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
