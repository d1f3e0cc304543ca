package app.backup

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.facebook.login.LoginFragment
import com.google.android.gms.tasks.OnFailureListener
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener
import com.soltetix.messenger.AppUtils

class UploadListener(private val listener: (Any?) -> Unit) : MediaHttpUploaderProgressListener, ActivityResultCallback<ActivityResult>, OnFailureListener {
	override fun onActivityResult(result: ActivityResult) {
		// Left out: the Facebook SDK's own login result handler (LoginFragment.j), SDK-private, not callable.
	}

	/**
	 * Maps the upload fraction 0.0..1.0 onto 75..100, after the export has used 0..75. For
	 * example, 0.4 reports 85. States other than in-progress are not reported.
	 */
	override fun progressChanged(uploader: MediaHttpUploader) {
		if (uploader.uploadState == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS) {
			AppUtils.logDebug("BackupHelper.backup", "Uploaded " + (uploader.progress * 100).toInt() + "%")
			// Upload covers the last quarter of the overall progress (75..100)
			listener((uploader.progress * 25).toInt() + 75);
		}
	}

	/**
	 * Failure reaches the listener as an empty list instead of a progress number.
	 */
	override fun onFailure(it: Exception) {
		listener(emptyList<Any?>());
	}
}
