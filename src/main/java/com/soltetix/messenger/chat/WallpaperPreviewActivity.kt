package com.soltetix.messenger.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.actions.BaseActivity
import app.chat.ui.VideoWallpaperCallback
import app.chat.ui.WallpaperPreviewClickListener
import app.chat.ui.WallpaperResultHandler
import app.chat.ui.WallpaperTask
import com.bumptech.glide.Glide
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import java.io.File

/**
 * Shows a wallpaper before it is applied to one chat (EXTRA_PHONE_NUMBER) or to all chats (empty
 * number). Index 0 is the default wallpaper, a positive index a preset, and -1 a custom image
 * (from the gallery, or the camera with EXTRA_CAMERA) or, with EXTRA_VIDEO, a custom video. The
 * apply button (WallpaperPreviewClickListener) stores it and finishes with RESULT_OK.
 */
class WallpaperPreviewActivity : BaseActivity() {

    /** The views of the screen; the decoded custom image goes into the same view the apply button saves from. */
    class Binding(val root: View) {
        val preview: ImageView = root.findViewById(R.id.preview)
        val image: ImageView = preview
        val surface: SurfaceView = root.findViewById(R.id.video_surface)
        val progress: ProgressBar = root.findViewById(R.id.progress)
        val leftButton: Button = root.findViewById(R.id.left_button)
        val rightButton: Button = root.findViewById(R.id.right_button)
    }

    lateinit var binding: Binding
    var number: String = ""
    var wallpaperIndex: Int = 0
    var videoUri: Uri? = null
    private var cameraUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Binding(layoutInflater.inflate(R.layout.activity_wallpaper_preview, null))
        setContentView(binding.root)
        number = intent.getStringExtra(EXTRA_PHONE_NUMBER) ?: ""
        wallpaperIndex = intent.getIntExtra(EXTRA_WALLPAPER_INDEX, 0)
        cameraUri = savedInstanceState?.getParcelable<Uri>(KEY_CAMERA_URI)
        binding.leftButton.setOnClickListener(WallpaperPreviewClickListener(this, 0))
        binding.rightButton.setOnClickListener(WallpaperPreviewClickListener(this, 1))
        when {
            wallpaperIndex == 0 -> binding.preview.setImageResource(R.drawable.wallpaper_default)
            wallpaperIndex > 0 -> Glide.with(this).load(presetUrl(wallpaperIndex)).into(binding.preview)
            savedInstanceState != null -> {}
            intent.getBooleanExtra(EXTRA_VIDEO, false) ->
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_VIDEO)
            intent.getBooleanExtra(EXTRA_CAMERA, false) -> {
                val uri = FileProvider.getUriForFile(this, "com.soltetix.hide.sms.fileprovider", File(cacheDir, "wallpaper-camera.jpg"))
                cameraUri = uri
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_IMAGE)
            }
            else -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_CAMERA_URI, cameraUri)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data ?: cameraUri
        // Nothing picked: there is nothing to preview.
        if (resultCode != RESULT_OK || uri == null) {
            finish()
            return
        }
        if (requestCode == REQUEST_VIDEO) {
            videoUri = uri
            binding.preview.visibility = View.GONE
            binding.surface.visibility = View.VISIBLE
            binding.surface.holder.addCallback(VideoWallpaperCallback(this, uri, 1))
        } else {
            App.runInBackground(WallpaperTask(this, uri, 0), WallpaperResultHandler(this, 0))
        }
    }

    /** The preview's wallpaper index, as the preset handler calls it. */
    val index: Int get() = wallpaperIndex

    /** Shows an interstitial ad, then finishes when [callAction] is set (showInterstitial). */
    fun finishPreview(callAction: Boolean, action: (() -> Unit)?) = showInterstitial(callAction, action)

    /** Where a wallpaper file is stored (getWallpaperFile). */
    fun getStorageFile(fileName: String): File = getWallpaperFile(fileName)

    /** The clockwise rotation the image's EXIF data asks for, in degrees. */
    fun getExifRotation(uri: Uri): Float =
        contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees.toFloat() } ?: 0f

    /** Preset NN of the current theme on the app's web folder. */
    private fun presetUrl(index: Int) = String.format(
        "%swallpapers/wallpaper-%s%02d.png", getString(R.string.web), getString(R.string.theme_name), index
    )

    companion object {
        const val EXTRA_PHONE_NUMBER = "com.soltetix.messenger.chat.EXTRA_PHONE_NUMBER"
        const val EXTRA_WALLPAPER_INDEX = "com.soltetix.messenger.chat.EXTRA_WALLPAPER_INDEX"
        const val EXTRA_VIDEO = "com.soltetix.messenger.chat.EXTRA_VIDEO"
        const val EXTRA_CAMERA = "com.soltetix.messenger.chat.EXTRA_CAMERA"
        private const val REQUEST_IMAGE = 1
        private const val REQUEST_VIDEO = 2
        private const val KEY_CAMERA_URI = "camera_uri"
    }
}
