package app.intruder

import android.hardware.Camera
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.lock.IntruderRecord
import com.soltetix.messenger.lock.PasswordActivity

/**
 * The selfie taken on a wrong code: the record (time and last known location, 0,0 without one) is
 * added to "intruderRecords" and the photo is written as intruder<time>.jpeg in the background.
 */
class IntruderPictureCallback(val activity: PasswordActivity) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        val time = System.currentTimeMillis()
        val location = activity.lastLocation
        val prefs = activity.app.prefs
        val records = prefs.intruderRecords
        records.add(IntruderRecord(time, location?.latitude ?: 0.0, location?.longitude ?: 0.0))
        prefs.prefs.edit().putString("intruderRecords", Gson().toJson(records)).apply()
        App.runInBackground(SavePhotoAction(activity, time, data), null)
        // Taking a picture stops the preview; it is restarted for the next wrong code.
        try {
            camera?.startPreview()
        } catch (e: Exception) {
            AppUtils.logException("PasswordActivity.onPictureTaken", e)
        }
    }
}
