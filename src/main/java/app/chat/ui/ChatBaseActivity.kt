/*
 * Base chat screen that turns picked, captured or chosen content into outgoing messages through
 * the abstract sendAttachment and sendText. Picker, camera, contact and location results come back
 * through onActivityResult under request codes 1 to 4. sendMultimedia then routes each result by
 * its type into vCard text, raw bytes or a downscaled bitmap. Giphy picks enter through
 * onGifSelected and are downloaded on a shared executor. The lifecycle keeps the pending camera
 * URI across recreation, keeps the notify receiver registered only between onResume and onPause,
 * and frees the sound player on destroy, while createFragment and updateAttachmentMenu build and
 * reflect the input panel tabs 2 to 5.
 */
package app.chat.ui

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.actions.ChatHostActivity
import app.actions.MultiActionReceiver
import app.db.message.MessageMedia
import app.download.FileDownloader
import app.emoji.picker.EmojiTabsFragment
import app.sticker.StickerTabsFragment
import app.tasks.DelayedInvoke
import app.util.ContextUtils
import app.util.tracing.StreamUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.drawables.ImageFormat
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.ChatMessagesFragment
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.parameter.EmailType
import ezvcard.parameter.TelephoneType
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

abstract class ChatBaseActivity : ChatHostActivity(), ChatContainer, GiphyDialogFragment.GifSelectionListener {
    /**
     * Registered in onResume and unregistered in onPause, so it only receives the notify broadcast
     * while this screen is in the foreground.
     */
    val notifyReceiver = MultiActionReceiver(this, 6)

    /**
     * Target of the pending camera capture. It is set in launchCamera, read and cleared under
     * request code 2 in onActivityResult, and saved in onSaveInstanceState so it survives if the
     * activity is recreated while the camera app is open.
     */
    var cameraImageUri: Uri? = null
    var pendingTime = 0L
    /**
     * One player is reused for every in-app sound. playSound creates it lazily and onDestroy
     * releases it.
     */
    var mediaPlayer: MediaPlayer? = null
    var query = ""

    /** The open chat's thread id and address, under the names the send and menu code use. */
    val threadId: Long get() = pendingTime
    val address: String get() = query

    companion object {
        /**
         * Serves as the 0.0 default for missing location extras.
         */
        const val NONE = 0
    }

    /** Sends a multimedia message with the given attachment. */
    abstract fun sendAttachment(name: String?, mimeType: String, data: ByteArray)

    /** Sends a text message. */
    abstract fun sendText(text: String)

    /**
     * The result arrives in onActivityResult under request code 1 and is sent through
     * sendMultimedia.
     */
    open fun pickVideo() {
        val video = Intent("android.intent.action.PICK").setType("video/*")
        startActivityTimed(video, 1)
    }

    fun showGiphyDialog() {
        val settings = GPHSettings().apply {
            // Preference value 1 maps to the light theme and 0 to the dark theme; any other value
            // follows the system.
            theme = when (app.prefs.nightMode) {
                1 -> {
                    GPHTheme.Light
                }
                0 -> {
                    GPHTheme.Dark
                }
                else -> {
                    GPHTheme.Automatic
                }
            }
            // Restricts the picker to GIF content, and the chosen item comes back through
            // onGifSelected.
            mediaTypeConfig = arrayOf(GPHContentType.gif)
            imageFormat = ImageFormat.GIF
        }
        GiphyDialogFragment.newInstance(settings)
            .show(supportFragmentManager, "giphy_dialog")
    }

    /**
     * Looked up on each access, so it is null whenever the fragment is not in the layout, and
     * callers must handle that.
     */
    val chatInputFragment: ChatInputFragment?
        get() = supportFragmentManager.findFragmentById(R.id.chat_input_fragment) as? ChatInputFragment

    val chatMessagesFragment: ChatMessagesFragment?
        get() = supportFragmentManager.findFragmentById(R.id.chat_messages_fragment) as? ChatMessagesFragment

    /**
     * Creates an empty target under the app's files/images folder and hands the camera a content
     * URI for it. The photo is therefore written there rather than returned in the result intent.
     */
    fun launchCamera() {
        val filesDir = filesDir
        val imagesDir = File(filesDir, "images")
        if (!imagesDir.exists()) imagesDir.mkdirs()
        // The name is a random UUID plus .jpg, so repeated captures do not overwrite each other.
        var fileName = UUID.randomUUID().toString()
        val fileEnd = ".jpg"
        val fileEnd2 = if (fileEnd.startsWith(".")) fileEnd else ".$fileEnd"
        fileName += fileEnd2
        val file = File(imagesDir, fileName)
        cameraImageUri = FileProvider.getUriForFile(
            this,
            "com.soltetix.hide.sms.fileprovider",
            file
        )
        // Request code 2 ties the result to the camera branch of onActivityResult.
        val camIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra("android.intent.extra.screenOrientation", 1)
            .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
        startActivityTimed(camIntent, 2)
    }

    @Suppress("DEPRECATION")
    fun playSound(resId: Int) {
        // Does nothing when in-app sounds are turned off in preferences.
        if (!app.prefs.isInappSounds) {
            return
        }
        // MediaPlayer.create returns a player that is already prepared. The reuse path must reset
        // the player and call prepare itself before start.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, resId)
        } else {
            mediaPlayer!!.reset()
            // Offset and length are needed because a raw resource sits inside the APK rather than
            // in a file of its own.
            resources.openRawResourceFd(resId).use { afd ->
                mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                mediaPlayer?.prepare()
            }
        }
        mediaPlayer?.start()
    }

    /** A voice recording starts (state other than 0: the recorder panel, 5) or ends (0: back to chatMode). */
    open fun setRecordingState(state: Int) {
        updateAttachmentMenu(if (state == 0) chatMode else 5)
    }

    open fun sendMultimedia(data: Any) {
        // A contact card is serialized as vCard 2.1 text, encoded as UTF-8, and sent with the
        // contact's formatted name as the attachment name.
        if (data is VCard) {
            val vcardString = Ezvcard.write(data)
                .version(VCardVersion.V2_1)
                .go()
            val bytes = vcardString.toByteArray(Charsets.UTF_8)
            sendAttachment(data.formattedName.value, "text/x-vcard", bytes)
        } else if (data is Uri) {
            val mime = when (data.scheme) {
                "content" -> contentResolver.getType(data) ?: "image/xyz"
                "android.resource" -> "image/png"
                else -> "image/" + File(data.path!!).extension
            }
            // Non-images and GIFs are sent byte for byte, which keeps GIF animation intact; every
            // other image goes through Glide.
            if (!mime.startsWith("image/") || mime == "image/gif") {
                contentResolver.openAssetFileDescriptor(data, "r")?.createInputStream()?.use { stream ->
                    val bytes = StreamUtils.readBytes(stream)
                    sendAttachment(null, mime, bytes)
                }
            } else {
                // Decodes with no memory or disk caching and downsamples in power-of-two steps
                // until the larger side is at most 1024 px. For example, 4000×3000 becomes
                // 1000×750. The result is handed to BitmapSaveListener together with the mime
                // type.
                val target = Glide.with(this).asBitmap().load(data)
                    .apply(
                        RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(1024, 1024)
                            .downsample(DownsampleStrategy.AT_MOST)
                    )
                    .listener(BitmapSaveListener(mime, this))
                // submit starts the load asynchronously and does not block this call.
                target.submit()
            }
        } else if (data is MessageMedia) {
            // Already-encoded media is passed through with its own type and bytes.
            sendAttachment(null, data.mimeType, data.data)
        } else {
            // Any other type is only logged, and nothing is sent.
            val tag = "ChatBaseActivity.sendMultimediaMessage"
            val message = "Unsupported data type ${data::class.simpleName}"
            AppUtils.logDebug(tag, message)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Request code 1 comes from pickVideo and 2 from launchCamera, while 3 and 4 carry contact
        // and location picks. Any other code falls through to the superclass.
        when (requestCode) {
            // picked video
            1 -> {
                val videoUri = resultData?.data
                // -1 is RESULT_OK. A cancelled pick or a missing URI sends nothing.
                if (resultCode == -1 && videoUri != null) {
                    sendMultimedia(videoUri)
                }
            }
            // camera photo
            2 -> {
                // The camera's result intent is ignored because the photo was written to
                // cameraImageUri. The URI is cleared only after a successful capture, so a
                // cancelled capture leaves it set.
                val camUri = cameraImageUri
                if (camUri != null && resultCode == -1) {
                    sendMultimedia(camUri)
                    cameraImageUri = null
                }
            }
            // picked contact
            3 -> {
                val contactUri = resultData?.data
                if (resultCode == -1 && contactUri != null) {
                    try {
                        // The first query reads the picked contact's id and display name, and only
                        // its first row is used.
                        contentResolver.query(
                            contactUri,
                            arrayOf(
                                ContactsContract.RawContacts._ID,
                                ContactsContract.PhoneLookup.DISPLAY_NAME
                            ),
                            null,
                            null,
                            null
                        )?.use {
                            if (it.moveToFirst()) {
                                val vCard = VCard()
                                val colIdx = it.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                                vCard.setFormattedName(it.getString(colIdx))
                                val colIdx2 = it.getColumnIndex(ContactsContract.RawContacts._ID)
                                val contactId = it.getLong(colIdx2)
                                // Every phone row of that contact is added. Home and work numbers
                                // keep their type, and any other type becomes cell.
                                contentResolver.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    arrayOf(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.CommonDataKinds.Phone.TYPE
                                    ),
                                    "contact_id=?",
                                    arrayOf(contactId.toString()),
                                    null
                                )?.use { c2 ->
                                    while (c2.moveToNext()) {
                                        val colIdx3 = c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                        val number = c2.getString(colIdx3)
                                        val colIdx4 = c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                                        val type = c2.getInt(colIdx4)
                                        val phoneType = when (type) {
                                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> {
                                                TelephoneType.HOME
                                            }
                                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> {
                                                TelephoneType.WORK
                                            }
                                            else -> {
                                                TelephoneType.CELL
                                            }
                                        }
                                        vCard.addTelephoneNumber(number, phoneType)
                                    }
                                }
                                // Emails follow the same pattern, with unmatched types added as
                                // internet addresses.
                                contentResolver.query(
                                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    arrayOf(
                                        ContactsContract.CommonDataKinds.Email.DATA,
                                        ContactsContract.CommonDataKinds.Email.TYPE
                                    ),
                                    "contact_id=?",
                                    arrayOf(contactId.toString()),
                                    null
                                )?.use { c2e ->
                                    while (c2e.moveToNext()) {
                                        val colIdx5 = c2e.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                                        val emailAddress = c2e.getString(colIdx5)
                                        val colIdx6 = c2e.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)
                                        val type = c2e.getInt(colIdx6)
                                        val emailType = when (type) {
                                            ContactsContract.CommonDataKinds.Email.TYPE_HOME -> {
                                                EmailType.HOME
                                            }
                                            ContactsContract.CommonDataKinds.Email.TYPE_WORK -> {
                                                EmailType.WORK
                                            }
                                            else -> {
                                                EmailType.INTERNET
                                            }
                                        }
                                        vCard.addEmail(emailAddress, emailType)
                                    }
                                }
                                // The card is sent only when the contact row was found. Any
                                // exception in these lookups is logged, and nothing is sent.
                                sendMultimedia(vCard)
                            }
                        }
                    } catch (e: Exception) {
                        AppUtils.logException("ChatActivity.sendMmsContact", e)
                    }
                }
            }
            // picked location
            4 -> {
                if (resultCode == -1 && resultData != null) {
                    // A missing extra reads as 0.0, so an incomplete result still sends the
                    // coordinates 0,0.
                    val lat = resultData.getDoubleExtra("com.soltetix.messenger.chat.EXTRA_LAT", NONE.toDouble())
                    val lng = resultData.getDoubleExtra("com.soltetix.messenger.chat.EXTRA_LNG", NONE.toDouble())
                    // The coordinates go out as a text message formatted by the location_info
                    // string, not as an attachment.
                    val textToSend = getString(R.string.location_info, lat, lng)
                    sendText(textToSend)
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, resultData)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores a camera target saved before recreation, so a photo taken while the activity
        // was gone still gets sent.
        cameraImageUri = savedInstanceState?.getParcelable("ChatBaseActivity.KEY_CAMERA_URI")
        // Giphy is configured on every create, before showGiphyDialog can open the picker.
        Giphy.configure(this, ContextUtils.appContext.getString(R.string.gify_key))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the native player, and nulling the field makes a later playSound create
        // a fresh one.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    final override fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType) {
        var url: String? = null
        var mime: String? = null
        // Renditions are tried in this order: small MP4, original GIF, fixed-height GIF, then
        // downsampled fixed-height GIF, and the first one below 512000 bytes wins. A missing
        // rendition counts as Int.MAX_VALUE and is skipped. For example, an MP4 of 600000 and an
        // original GIF of 400000 picks the original as image/gif. If every rendition is too large,
        // nothing is downloaded.
        val maxSize = 512000
        val smallSize = media.images.downsizedSmall?.mp4Size ?: Int.MAX_VALUE
        if (smallSize < maxSize) {
            url = media.images.downsizedSmall?.mp4Url
            mime = "video/mp4"
        } else {
            val origSize = media.images.original?.gifSize ?: Int.MAX_VALUE
            if (origSize < maxSize) {
                url = media.images.original?.gifUrl
                mime = "image/gif"
            } else {
                val fixSize = media.images.fixedHeight?.gifSize ?: Int.MAX_VALUE
                if (fixSize < maxSize) {
                    url = media.images.fixedHeight?.gifUrl
                    mime = "image/gif"
                } else {
                    val fixDownSize = media.images.fixedHeightDownsampled?.gifSize ?: Int.MAX_VALUE
                    if (fixDownSize < maxSize) {
                        url = media.images.fixedHeightDownsampled?.gifUrl
                        mime = "image/gif"
                    }
                }
            }
        }
        if (url != null && mime != null) {
            // Bound to the calling thread's looper and passed to the download callback.
            val handler = Handler()
            val downloader = FileDownloader(url)
            val callback = GifDownloadCallback(mime, url, handler, this)
            // The executor is a shared static field, created on first use and reused for later
            // downloads.
            if (FileDownloader.executor == null) {
                FileDownloader.executor = Executors.newCachedThreadPool()
            }
            FileDownloader.executor.execute(DelayedInvoke(downloader, 4, callback, false))
        }
    }

    override fun onPickerClosed() {
    }

    final override fun didSearchTerm(term: String) {
    }

    final override fun onDismissed(selectedContentType: GPHContentType) {
    }

    override fun onPause() {
        // Must mirror the registration in onResume, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(notifyReceiver)
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code 1 is the camera permission request. The permission is checked again instead
        // of reading grantResults, and the camera opens only if it is granted, which is 0.
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 0) {
                launchCamera()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, notifyReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with the read in onCreate under the same key.
        outState.putParcelable("ChatBaseActivity.KEY_CAMERA_URI", cameraImageUri)
    }

    override fun createFragment(tabPosition: Int): Fragment? {
        // Tab positions match updateAttachmentMenu and setRecordingState: 2 is emoji, 3 stickers,
        // 4 the attachment menu and 5 the voice recorder. Any other position gets no fragment.
        when (tabPosition) {
            2 -> {
                val deeplink = intent.getStringExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION")
                val fragment = EmojiTabsFragment()
                val bundle = Bundle()
                // Animated emoji are shown only when the launch intent's deeplink action is
                // exactly animatedEmoji; a missing extra gives false.
                bundle.putBoolean("showAnimated", deeplink == "animatedEmoji")
                fragment.setArguments(bundle)
                return fragment
            }
            3 -> {
                val fragment = StickerTabsFragment()
                return fragment
            }
            4 -> {
                val fragment = AttachMenuFragment()
                return fragment
            }
            5 -> {
                val fragment = VoiceRecordKeyboardFragment()
                return fragment
            }
            else -> {
                return null
            }
        }
    }

    override fun updateAttachmentMenu(tabPosition: Int) {
        // Returns without any change when the input fragment or its view binding is absent.
        val chatInput = chatInputFragment ?: return
        val inputBinding = chatInput.binding ?: return
        // The attach button is turned 45 degrees only while the attachment menu tab is shown.
        inputBinding.buttonAttach.rotation = when (tabPosition) {
            4 -> 45.0f
            else -> 0.0f
        }
        val visibility = inputBinding.layoutVoice
        when (tabPosition) {
            5 -> {
                // The values 0, 4 and 8 are View.VISIBLE, INVISIBLE and GONE.
                visibility.visibility = 0
                val hostActivity = chatInput.activity as? ChatHostActivity
                val voiceFrag = hostActivity?.getFragment(tabPosition) as? VoiceRecordKeyboardFragment
                if (voiceFrag != null) {
                    // A finished recording takes priority over an active one in the hint. With
                    // neither, the hint asks the user to hold to record.
                    val hint = when {
                        voiceFrag.hasRecording() -> chatInput.getString(R.string.swipe_left_to_cancel)
                        voiceFrag.isRecording() -> chatInput.getString(R.string.swipe_left_to_stop)
                        else -> chatInput.getString(R.string.hold_to_record)
                    }
                    inputBinding.textVoiceHint.text = hint
                    inputBinding.recordingIndicator.visibility = when {
                        voiceFrag.isRecording() -> 0
                        else -> 8
                    }
                    // INVISIBLE rather than GONE keeps the recorded-action buttons' space reserved
                    // when there is no recording.
                    inputBinding.recordedActions.visibility = when {
                        voiceFrag.hasRecording() -> 0
                        else -> 4
                    }
                }
            }
            else -> {
                visibility.visibility = 8
            }
        }
        // Runs for every tab once the binding exists, so the button tints follow the new tab.
        chatInput.updateButtonTints()
    }
}
