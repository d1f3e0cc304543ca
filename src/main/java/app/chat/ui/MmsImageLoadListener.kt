package app.chat.ui

import app.image.error.LoadException
import app.image.request.LoadListener
import app.image.source.DataOrigin
import app.image.target.ImageTarget
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.MmsDetailActivity

class MmsImageLoadListener(private val activity: MmsDetailActivity) : LoadListener {

    override fun onLoadFailed(
        e: LoadException?,
        model: Any?,
        target: ImageTarget,
        isFirstResource: Boolean
    ): Boolean {
        // On failure, the unknown-file icon replaces the image and the zoom is reset to 1.
        activity.binding.image.setImageResource(R.drawable.ic_file_unknown_types)
        activity.binding.image.setZoom(1.0f)
        return false
    }

    override fun onResourceReady(
        resource: android.graphics.drawable.Drawable,
        model: Any,
        target: ImageTarget?,
        dataSource: DataOrigin,
        isFirstResource: Boolean
    ): Boolean {
        // The task is queued on the view's thread instead of running inside the load callback.
        activity.binding.image.post(MmsDetailTask(activity, 1))
        return false
    }
}
