/*
 * Runs the chat screen for one phone number taken from an sms, smsto, mms or mmsto intent URI,
 * with the thread id from an extra or the system thread table. onCreate builds the views and the
 * menu fragment, then onPostCreate wires the input and message fragments, starts the contact
 * loader and handles launch extras. Text is offered to Telegram first and falls back to SMS in its
 * callback; attachments go to Telegram with a MediaSendCallback, and sendMms stores a Message2
 * before sending it. The camera, media player, broadcast receiver and overlay stack are tied to
 * the lifecycle methods and to the back key.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.content.BroadcastReceiver
import android.database.Cursor
import android.hardware.Camera
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SubscriptionInfo
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.actions.ActionTask
import app.actions.MessageActionTask
import app.actions.MessengerCallback
import app.actions.MultiActionReceiver
import app.chat.ui.CameraPreviewCallback
import app.chat.ui.ChatActionCallback
import app.chat.ui.ChatActivityRunnable
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChatButtonListener
import app.chat.ui.ChatEventHandler
import app.chat.ui.MediaSendCallback
import app.chat.ui.SelectionListener
import app.chat.ui.SendCallback
import app.chat.ui.SmsSendTask
import app.db.message.Message2
import app.db.message.MessageMedia
import app.dispatch.ActionRunnable
import com.google.android.material.snackbar.Snackbar
import com.klinker.android.send_message.Message
import com.klinker.android.send_message.Settings
import com.klinker.android.send_message.Transaction
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.ConversationContactCache
import com.soltetix.messenger.utils.QuickReplyView
import java.io.File

/**
 * The chat screen for one address, opened with smsto:<number>: messages above, the input bar and
 * its panels below, the chat menu panel under the toolbar and overlays over the whole screen.
 */
open class ChatActivity : ChatBaseActivity(), LoaderManager.LoaderCallbacks<Cursor>, SelectionListener {
    companion object {
        const val DEFAULT_MODE = 0
    }

    /**
     * Each view is looked up once by id; every property is non-null, so a layout without one of
     * these ids fails when the Binding is built.
     */
    class Binding(val root: View) {
        val toolbar: Toolbar = root.findViewById(R.id.toolbar)
        val backgroundImage: ImageView = root.findViewById(R.id.background_image)
        val videoSurface: SurfaceView = root.findViewById(R.id.video_surface)
        val cameraSurface: SurfaceView = root.findViewById(R.id.camera_surface)
        val menuContainer: FrameLayout = root.findViewById(R.id.menu_container)
        val sendingProgress: ProgressBar = root.findViewById(R.id.sending_progress)
        val quickReplyBar: View = root.findViewById(R.id.quick_reply_bar)
        val quickReplyList: QuickReplyView = root.findViewById(R.id.quick_reply_list)
        val quickReplyClose: ImageButton = root.findViewById(R.id.quick_reply_close)
        val keyboardContainer: FrameLayout = root.findViewById(R.id.keyboard_container)
        val overlayContainer: FrameLayout = root.findViewById(R.id.overlay_container)
    }

    /**
     * Set at the top of onCreate, before the address check, so methods reading it still work if
     * onCreate finishes early.
     */
    lateinit var binding: Binding
    /** The message list fragment, under the name the panel runnables use. */
    fun getMessagesFragment() = chatMessagesFragment

    /** The toolbar's action bar, under the name the Telegram code uses. */
    val actionBarController: androidx.appcompat.app.ActionBar?
        get() = supportActionBar
    /**
     * 0 means send now; the date and time pickers set it, and sendText reads it and then resets it
     * to 0.
     */
    var sendTime = 0L
    /**
     * Starts empty, becomes a placeholder with the number as both fields in onCreate, and is
     * replaced when the contact lookup finds a row.
     */
    var contact = ConversationContactCache.Contact()
    /**
     * Stays 0 until the PhoneLookup cursor returns a row.
     */
    var contactId = 0L
    var accentColor = 0
    /**
     * Null until the Telegram lookup finds a user; sendText and sendAttachment pass it on as it
     * is.
     */
    var telegramUserId: Long? = null
    // Telegram gives a private chat the id of its user, so the typing cancel (TaskRunnable 9) goes to that chat.
    val telegramChatId: Long? get() = telegramUserId
    /**
     * Registered in onPostCreate and unregistered in onDestroy.
     */
    var telegramListener: BroadcastReceiver? = null
    /**
     * Opened by startCameraPreview and released in onPause, so the null check there stops a second
     * open while one is held.
     */
    var camera: Camera? = null
    var mediaPlayer2: MediaPlayer? = null
    /**
     * Added to the surface holder only once, so repeated preview starts do not stack callbacks.
     */
    var surfaceCallback: SurfaceHolder.Callback? = null
    /**
     * Looked up in onPrepareOptionsMenu; null until the menu's views exist.
     */
    var actionButton: View? = null
    @JvmField var secretButton: View? = null
    /**
     * Held while the storage permission (request 2) is asked for; saveAttachment clears it.
     */
    var pendingAttachment: MessageMedia? = null
    /**
     * A stack in step with overlayContainer's children: the last entry is the top overlay, and
     * back removes it first.
     */
    val overlayViews = ArrayList<View>()

    /**
     * Null when the container is empty or holds another fragment type.
     */
    val menuFragment: ChatMenuFragment?
        get() = supportFragmentManager.findFragmentById(R.id.menu_container) as? ChatMenuFragment

    /** True while the chat menu panel under the toolbar is open. */
    val isPanelShown: Boolean
        get() = binding.menuContainer.visibility == View.VISIBLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent; setContentView then gives the root its layout params.
        binding = Binding(layoutInflater.inflate(R.layout.activity_chat, null))
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val data = intent.data
        // Any other scheme, or no data, means there is no address, so the screen closes before
        // anything depends on query.
        if (data == null || data.scheme !in arrayOf("sms", "smsto", "mms", "mmsto")) {
            AppUtils.logDebug("ChatActivity.onCreate", "Intent missing address in URI $data")
            finish()
            return
        }
        // The part after the scheme, e.g. "smsto:12345" gives "12345"; a missing part gives an
        // empty query.
        query = data.schemeSpecificPart ?: ""
        contact = ConversationContactCache.Contact(query, query)
        supportActionBar?.title = query
        binding.toolbar.setOnClickListener(ChatButtonListener(this, 5))
        accentColor = ContextCompat.getColor(this, R.color.accent)
        keyboardContainer = binding.keyboardContainer
        // After recreation the fragment manager restores the menu fragment, so one is added only
        // when none is there.
        if (supportFragmentManager.findFragmentById(R.id.menu_container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.menu_container, ChatMenuFragment()).commitNow()
        }
        binding.quickReplyList.clickListener = { sendText(it) }
        binding.quickReplyClose.setOnClickListener(ChatButtonListener(this, 1))
        // An explicit thread id wins; otherwise the system thread for the number is looked up or
        // created, and a failure leaves 0.
        if (intent.hasExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID")) {
            pendingTime = intent.getLongExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", 0L)
        } else {
            pendingTime = try {
                Telephony.Threads.getOrCreateThreadId(this, query)
            } catch (e: Exception) {
                AppUtils.logException("ChatActivity.getThreadId", e)
                0L
            }
        }
        updateBackground()
    }

    /** The fragments of the layout have their views from here on. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        messageInput = chatInputFragment?.inputField
        chatInputFragment?.tintColor = accentColor
        chatInputFragment?.updateButtonTints()
        chatMessagesFragment?.setContact(contact)
        // The toolbar gets this colour back when the message selection ends.
        chatMessagesFragment?.adapter?.defaultBackgroundColor = ContextCompat.getColor(this, R.color.colorPrimary)
        // With thread id 0, from a failed lookup or an extra of 0, no messages are loaded here.
        if (pendingTime > 0) chatMessagesFragment?.reloadMessages(pendingTime)
        // Loader id 1 runs onCreateLoader's contact lookup; its result arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(1, null, this)
        // Telegram turned on or off: the chat looks its contact and Telegram user up again (MultiActionReceiver 5).
        telegramListener = MultiActionReceiver(this, 5).also { androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(it, android.content.IntentFilter("com.soltetix.messenger.ACTION_TELEGRAM_ONOFF")) }
        // Only on first creation, so shared content and deep links are not handled again after a
        // configuration change.
        if (savedInstanceState == null) handleLaunchExtras()
    }

    /** Shared text or media and the deep-link panels, on first creation only. */
    private fun handleLaunchExtras() {
        // EXTRA_TEXT is read first; the sms_body extra is used only when it is absent.
        val text = intent.getCharSequenceExtra("android.intent.extra.TEXT") ?: intent.getStringExtra("sms_body")
        var stream: Uri? = intent.getParcelableExtra("android.intent.extra.STREAM")
        if (stream == null) {
            // A multiple-item share sends only its first stream.
            stream = intent.getParcelableArrayListExtra<Parcelable>("android.intent.extra.STREAM")?.firstOrNull() as Uri?
        }
        // A stream wins: when both are present the text is not used.
        if (stream != null) {
            sendMultimedia(stream)
        } else if (text != null) {
            binding.root.postDelayed(ActionRunnable(10, this, text), 300L)
        }
        val handler = Handler(Looper.getMainLooper())
        // Only the value 3 opens the keyboard; any other value, including the default 0, does
        // nothing.
        if (intent.getIntExtra("com.soltetix.messenger.chat.EXTRA_OPEN_KEYBOARD", 0) == 3) {
            handler.postDelayed(ChatActivityRunnable(this, 1), 300L)
        }
        // Maps the deep-link name to a ChatActivityRunnable mode; -1 means no panel, e.g. "gif"
        // gives 10 and an unknown name gives -1.
        val kind = when (intent.getStringExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION")) {
            "chatAttachment" -> 0
            "stickers" -> 2
            "voice" -> 3
            "animatedEmoji" -> 4
            "secretChat" -> 5
            "gif" -> 10
            "walkingMode" -> {
                // Walking mode uses its own runnable and returns -1, so no panel runnable is
                // posted for it.
                handler.postDelayed(ActionRunnable(11, this, handler), 500L)
                -1
            }
            else -> -1
        }
        if (kind >= 0) handler.postDelayed(ChatActivityRunnable(this, kind), 500L)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        // The secret item is hidden when the feature is off, and its icon shows this thread's
        // state when it is on.
        val secretChat = app.secretChat
        val secretItem = menu.findItem(R.id.action_secret_chat)
        secretItem.isVisible = secretChat.secretChatEnabled
        if (secretChat.secretChatEnabled) {
            secretItem.setIcon(if (secretChat.isSecretChat(pendingTime)) secretChat.activeIconRes else secretChat.inactiveIconRes)
        }
        menu.findItem(R.id.action_walking_mode).isChecked = app.prefs.isWalkingMode
        return true
    }

    /**
     * Each handled item returns true; unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_menu -> togglePanel()
            // The menu fragment is the action mode callback; without one, search does nothing but
            // still reports the item handled.
            R.id.action_search -> startSupportActionMode(menuFragment ?: return true)
            R.id.action_secret_chat -> ChatButtonListener(this, 4).onClick(binding.toolbar)
            R.id.action_walking_mode -> ChatActionCallback(this, 0).invoke()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu's action views are found by the menu item ids, after the menu has been laid
        // out.
        secretButton = findViewById(R.id.action_secret_chat)
        actionButton = findViewById(R.id.action_menu)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Back closes the top overlay first, then the open panel, then a chat mode above 1 by
        // going to panel 0, and only then leaves.
        when {
            overlayViews.isNotEmpty() -> replaceOverlay(false)
            isPanelShown -> togglePanel()
            chatMode > 1 -> showPanel(0)
            else -> super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Released on every pause; onResume opens it again only in walking mode.
        camera?.release()
        camera = null
        mediaPlayer2?.pause()
    }

    override fun onResume() {
        super.onResume()
        if (app.prefs.isWalkingMode) startCameraPreview()
        mediaPlayer2?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onPostCreate.
        telegramListener?.let { androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        // Released only here; onPause merely pauses it, so onResume can start it again.
        mediaPlayer2?.release()
        mediaPlayer2 = null
    }

    /** Opens or closes the chat menu panel. */
    fun togglePanel() {
        binding.menuContainer.visibility = if (isPanelShown) View.GONE else View.VISIBLE
    }

    /**
     * Empty text is dropped before any send or UI change.
     */
    override fun sendText(text: String) {
        if (text.isEmpty()) return
        // The SIM and send time are read before the asynchronous Telegram call, because sendTime
        // is reset below before its callback can run.
        val subscription = selectedSubscription()
        val time = sendTime
        // Telegram answers (null, null) when the user can't be reached there; the text then goes by SMS.
        app.telegram.sendMessageToChat(telegramUserId, query, pendingTime, text, null, null) { result, _ ->
            if (result == null) runOnUiThread {
                // Without a chosen SIM (none readable, or none in the device) the default one (-1) sends it.
                if (subscription != null && time == 0L) ActionTask(this, 3, text, subscription).invoke()
                else SmsSendTask(this, threadId, address, text, subscription?.subscriptionId ?: -1, time).send(SendCallback(this, 1))
            }
        }
        // The sound, input clearing and reset run at once, whichever transport ends up sending the
        // text.
        playSound(R.raw.sent)
        chatInputFragment?.setInputText("")
        sendTime = 0L
        updateQuickReplyVisibility()
        chatMessagesFragment?.scrollAfterDelay(200L)
    }

    override fun sendAttachment(name: String?, mimeType: String, data: ByteArray) {
        playSound(R.raw.sent)
        // The progress bar stays shown until sendMms hides it.
        binding.sendingProgress.visibility = View.VISIBLE
        app.telegram.sendMessageToChat(telegramUserId, query, pendingTime, null, mimeType, data, MediaSendCallback(this, name ?: "", mimeType, data))
    }

    /** Sends one attachment as an MMS to address. Runs off the main thread. */
    fun sendData(subId: Int, address: String, data: ByteArray, mimeType: String) {
        // The MMS has empty text and carries only this attachment.
        val message = Message("", address)
        message.addMedia(data, mimeType)
        sendTransaction(subId, message)
    }

    /** Stores one attachment as an MMS of this chat's thread, off the main thread, then sends the stored message. */
    fun sendMms(subId: Int, name: String, data: ByteArray, mimeType: String) {
        // Row id 0 and the current time; the only part is the attachment.
        val message = Message2(0, threadId, query, System.currentTimeMillis(), "", 1, subId = subId, parts = listOf(MessageMedia(mimeType, data, null)))
        App.runInBackground(MessageActionTask(this, message, MessageActionTask.MODE_LOAD_PARTS_IF_NEEDED)) {
            binding.sendingProgress.visibility = View.GONE
            MessengerCallback(6, this, message).invoke(it)
        }
    }

    /**
     * Send failures are logged and not rethrown, so callers get no error.
     */
    private fun sendTransaction(subId: Int, message: Message) {
        try {
            val settings = Settings()
            settings.subscriptionId = subId
            Transaction(this, settings).sendNewMessage(message, pendingTime)
            // The event records the first part's content type, or an empty string when there are
            // no parts.
            AppUtils.logEvent(this, App.AnalyticsEvent.MessageSent, "transport", "MMS", "type", message.parts.firstOrNull()?.contentType ?: "")
        } catch (e: Exception) {
            AppUtils.logException("ChatActivity.sendMms", e)
        }
    }

    /** The SIM chosen in the input bar, or null for the non-SIM (Telegram) entry. */
    private fun selectedSubscription(): SubscriptionInfo? {
        // Returns null without the input fragment, or when no listed subscription has the selected
        // id.
        val fragment = chatInputFragment ?: return null
        return fragment.subscriptions.firstOrNull { it?.subscriptionId == fragment.selectedSubscriptionId }
    }

    /** Opens the send-time picker; the chosen time is used by the next send. */
    override fun onScheduleClicked() {
        // The date dialog opens first; the time dialog opens only after a date is chosen.
        showPanel(0)
        val now = java.util.Calendar.getInstance()
        android.app.DatePickerDialog(this, { _, y, m, d ->
            android.app.TimePickerDialog(this, { _, h, min ->
                val time = java.util.Calendar.getInstance()
                // Month indexes are zero-based in both the dialog and Calendar, so they pass
                // through unchanged; seconds become 0 while milliseconds keep their current value.
                time.set(y, m, d, h, min, 0)
                sendTime = time.timeInMillis
                onPickerClosed()
            }, now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE), true).show()
        }, now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH)).show()
    }

    /** Shows the scheduled send time, if any, on the input bar's send button. */
    override fun onPickerClosed() {
        // A time already past shows state 1, though sendTime keeps it until the next send.
        updateSendButton(if (sendTime > System.currentTimeMillis()) 2 else 1)
    }

    /** 1 plain send, 2 scheduled send; the send button shows which. */
    fun updateSendButton(state: Int) {
        val button = chatInputFragment?.binding?.pickerButton ?: return
        button.setImageResource(if (state == 2) R.drawable.ic_pending else R.drawable.ic_sent)
    }

    override fun setRecordingState(state: Int) {
        // Any state other than 0 shows attachment menu 5; state 0 returns to the current chat
        // mode.
        updateAttachmentMenu(if (state == 0) chatMode else 5)
    }

    /**
     * Copies the text of the selected messages, oldest first, one a line. With forward false (the
     * plain copy, or "Exclude" in the copy dialog) Telegram messages are left out.
     */
    override fun onSelectionAction(messageIds: List<*>, enabled: Boolean) {
        // Each id is queried on its own; missing rows and null bodies are dropped, e.g. three ids
        // with one deleted copy two lines ordered by date.
        App.runInBackground({
            messageIds.mapNotNull { id ->
                contentResolver.query(android.content.ContentUris.withAppendedId(com.soltetix.messenger.db.Provider.messageUri, id as Long), null, null, null, null)
                    ?.use { if (it.moveToFirst()) Message2(it) else null }
            }.filter { enabled || it.transportType != 4 }.sortedBy { it.date }.mapNotNull { it.body }.joinToString("\n")
        }) { text ->
            if (!isDestroyed) {
                getSystemService(android.content.ClipboardManager::class.java).setPrimaryClip(android.content.ClipData.newPlainText(null, text as String))
                Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** The copy action of the message list's selection mode. */
    fun onSelectionChanged(messageIds: LongArray, forward: Boolean) = onSelectionAction(messageIds.toList(), forward)

    fun updateQuickReplyVisibility() {
        val last = chatMessagesFragment?.lastMessage
        // Shown only when the quickReply setting is on (default true), the last message has type 1
        // and the input is empty.
        val show = app.prefs.prefs.getBoolean("quickReply", true) && last != null && last.type == 1 &&
            chatInputFragment?.inputText.isNullOrEmpty()
        val visibility = if (show) View.VISIBLE else View.GONE
        binding.quickReplyBar.visibility = visibility
        binding.quickReplyList.visibility = visibility
        binding.quickReplyClose.visibility = visibility
    }

    fun showSnackbar(text: String) {
        Snackbar.make(binding.root, text, Snackbar.LENGTH_SHORT).show()
    }

    fun showNoNetwork() {
        showNoInternetDialog()
    }

    /** Asked after walking mode is turned off: rate the app (ChatActionCallback 1). */
    fun showRateDialog() {
        // Once ratedApp is true the dialog is never shown again.
        if (app.prefs.prefs.getBoolean("ratedApp", false)) return
        AlertDialog.Builder(this)
            .setMessage(R.string.rate_app_message)
            .setPositiveButton(R.string.rate_app) { _, _ -> ChatActionCallback(this, 1).invoke() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Wallpaper of this chat: colour "0x<hex>", a video, an image file or none; walking mode shows the camera. */
    fun updateBackground() {
        // Presets are stored once per theme, e.g. wallpaper-dark03.png.
        val fileName = app.prefs.getWallpaperFileName(query, getString(R.string.theme_name))
        // The video surface is hidden first; only the video branch can show it again.
        binding.videoSurface.visibility = View.GONE
        when {
            // Walking mode takes precedence over any stored wallpaper.
            app.prefs.isWalkingMode -> {
                binding.backgroundImage.setImageDrawable(null)
                startCameraPreview()
            }
            fileName == null -> binding.backgroundImage.setImageDrawable(null)
            fileName.startsWith("0x") -> {
                binding.backgroundImage.setImageDrawable(null)
                // "0xFF2196F3" parses as 4280391411 and becomes that ARGB int; an unparseable
                // value gives 0.
                binding.backgroundImage.setBackgroundColor(fileName.substring(2).toLongOrNull(16)?.toInt() ?: 0)
            }
            fileName.startsWith("video:") -> ActionRunnable(12, this, getWallpaperFile(fileName)).run()
            else -> {
                val file = getWallpaperFile(fileName)
                // A missing file leaves the image view unchanged.
                if (file.exists()) binding.backgroundImage.setImageURI(Uri.fromFile(file))
            }
        }
    }

    /** Walking mode: the back camera's preview behind the messages. */
    fun requestCameraPermission() {
        // 0 is PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 0) {
            startCameraPreview()
        } else {
            // Request code 3 is answered in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 3)
        }
    }

    private fun startCameraPreview() {
        // Returns when a camera is already held or the permission is missing, so it can be called
        // from several places.
        if (camera != null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != 0) return
        try {
            camera = Camera.open()
            binding.cameraSurface.visibility = View.VISIBLE
            if (surfaceCallback == null) {
                surfaceCallback = CameraPreviewCallback(this).also { binding.cameraSurface.holder.addCallback(it) }
            }
        } catch (e: Exception) {
            AppUtils.logException("ChatActivity.startCameraPreview", e)
        }
    }

    /**
     * A denial does nothing; for request 2 the attachment stays pending.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            2 -> {
                val media = pendingAttachment
                if (media != null && grantResults.firstOrNull() == 0) saveAttachment(media)
            }
            3 -> if (grantResults.firstOrNull() == 0) startCameraPreview()
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun saveAttachment(media: MessageMedia) {
        // Writes on the calling thread into the public Downloads folder.
        val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        // An unknown MIME type gives ".bin"; the name is the current time in milliseconds.
        val extension = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(media.mimeType) ?: "bin"
        File(dir, "${System.currentTimeMillis()}.$extension").writeBytes(media.data)
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        pendingAttachment = null
    }

    fun toggleSecretChat() {
        val secretChat = app.secretChat
        // The flag is stored per thread id as chatSecret<id>; with no prefs nothing is written,
        // yet the menu and messages still refresh.
        secretChat.prefs?.edit()?.putBoolean("chatSecret$pendingTime", !secretChat.isSecretChat(pendingTime))?.apply()
        // Rebuilds the menu so the secret icon shows the new state.
        invalidateOptionsMenu()
        chatMessagesFragment?.reloadMessages()
    }

    fun getCurrentOverlayView(): View? = overlayViews.lastOrNull()

    fun addOverlayView(view: View) {
        overlayViews.add(view)
        // Fills the container in both directions (-1 is MATCH_PARENT).
        binding.overlayContainer.addView(view, ViewGroup.LayoutParams(-1, -1))
        binding.overlayContainer.visibility = View.VISIBLE
    }

    /** Removes the top overlay; with keep, the container stays shown for the next one. */
    fun replaceOverlay(keep: Boolean) {
        val view = overlayViews.removeLastOrNull()
        if (view != null) binding.overlayContainer.removeView(view)
        // The container hides only when the stack is empty and keep is false.
        if (!keep && overlayViews.isEmpty()) binding.overlayContainer.visibility = View.GONE
    }

    /** Looks up the contact of this chat's number, then its Telegram user. */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The number is URI-encoded for the filter path; rows are sorted by display name and only
        // the first is read.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(query))
        return CursorLoader(this, uri, null, null, null, "display_name")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // With no row the placeholder contact and contactId 0 remain.
        if (data != null && data.moveToFirst()) {
            contactId = data.getLong(data.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID))
            contact = ConversationContactCache.Contact(
                query,
                data.getString(data.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)) ?: query,
                data.getString(data.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI))
            )
            supportActionBar?.title = contact.name
            chatMessagesFragment?.setContact(contact)
        }
        // The Telegram lookup starts after every load, whether or not a contact was found.
        loadTelegramUser(0)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    /** Attempt counts retries; ChatEventHandler retries after 2 s while the user id is unknown. */
    fun loadTelegramUser(attempt: Int) {
        // Attempts 0, 1 and 2 are allowed, so this method starts at most three lookups; nothing
        // runs without Telegram configured.
        if (!app.telegram.isConfigured || attempt > 2) return
        // The handler receives the next attempt number, which it passes back on a retry.
        val handler = ChatEventHandler(this, attempt + 1, 0)
        app.telegram.findUserId(query, contact.name) { handler(it) }
    }
}
