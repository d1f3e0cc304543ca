package com.soltetix.messenger.bubble

import chathead.ChatHeadTapListener
import chathead.ChatHeadTouchListener
import app.actions.ActionClickListener
import app.db.message.Message2 as Message
import androidx.core.app.NotificationCompat
import app.util2.AppUtils as ViewTint
import app.util.ContextUtils as AvatarLoader
import app.wifidirect.ClickActionListener
import android.app.Service
import android.content.ContentUris
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import kotlin.jvm.internal.Ref

/**
 * Foreground service that shows one floating chat head for the thread of a given message. A single
 * overlay view is kept and rebound on each start, so at most one head is on screen.
 */
class ChatHeadService : Service() {
    var chatHeadView: View? = null
    var layoutParams: WindowManager.LayoutParams? = null
    var primaryTextView: TextView? = null
    var secondaryTextView: TextView? = null
    var unreadCountView: TextView? = null
    /**
     * -1 until a message has been shown. It is compared against "threadId" in remove requests.
     */
    var currentThreadId = -1L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        if (chatHeadView != null) {
            try {
                // removeView throws if the view was never attached, as when addView failed below.
                // The error is swallowed so that stopForeground and super.onDestroy still run.
                val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
                windowManager.removeView(chatHeadView)
            } catch (_: Exception) {
            }
            chatHeadView = null
        }
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A remove request never shows anything. threadId 0 removes whatever is shown; any other
        // id stops the service only if it is the thread on screen, and other threads are ignored.
        if (intent?.getBooleanExtra("remove", false) == true) {
            val threadId = intent.getLongExtra("threadId", 0L)
            if (threadId == 0L || threadId == currentThreadId) {
                stopSelf()
                return START_NOT_STICKY
            }
            return START_NOT_STICKY
        }

        val notificationBuilder = NotificationCompat.Builder(this, "persistent")
            .setSmallIcon(R.drawable.stat_notification)
            .setContentTitle(getString(R.string.notification_permission))
            .setContentText(getString(R.string.chat_heads_warning))
        // -1 is the low notification priority, which keeps the persistent notification
        // unobtrusive.
        notificationBuilder.setPriority(-1)
        startForeground(6, notificationBuilder.build())

        // A missing "msgId" becomes 0. If the query finds no row, message stays null and the
        // service stops at the end.
        val messageId = intent?.getLongExtra("msgId", 0L) ?: 0L
        val contentResolver = contentResolver
        val cursor = contentResolver.query(ContentUris.withAppendedId(Provider.messagesUri, messageId), null, null, null, null)
        var message: Message? = null
        if (cursor != null && cursor.moveToNext()) {
            message = Message(cursor)
        }

        val app = AppUtils.getApp(this)
        // Secret-chat threads never get a chat head, and the service stops instead.
        if (message != null && !app.secretChat.isSecretChat(message.threadId)) {
            AppUtils.logDebug("ChatHeadService.onStartCommand", "Showing chat head for " + message.transportType + " " + message.messageId)
            currentThreadId = message.threadId

            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            var flagsValue: Int
            
            // The view is inflated and attached only once. Later messages reuse it and only
            // refresh texts, listeners and the count.
            if (chatHeadView == null) {
                chatHeadView = LayoutInflater.from(this).inflate(R.layout.item_chat_head, null)
                // Overlays on API 26+ must use TYPE_APPLICATION_OVERLAY; older releases use
                // TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flagsValue = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    flagsValue = WindowManager.LayoutParams.TYPE_PHONE
                }

                layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    flagsValue,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )
                // A stored chatHeadX of 0 docks the head to the start edge, any other value to the
                // end edge. x is always 0 from that edge, and y defaults to 100 px.
                layoutParams!!.gravity = (if (app.prefs.prefs.getInt("chatHeadX", 0) == 0) Gravity.START else Gravity.END) or Gravity.TOP
                layoutParams!!.x = 0
                layoutParams!!.y = app.prefs.prefs.getInt("chatHeadY", 100)

                try {
                    windowManager.addView(chatHeadView, layoutParams)
                } catch (e: Throwable) {
                    AppUtils.logException("ChatHeadService.onStartCommand", e)
                    stopSelf()
                }
            }

            val contact = app.conversationContactCache.getContact(currentThreadId)

            val firstText = chatHeadView?.findViewById<TextView>(R.id.text_h)
            if (firstText != null) {
                primaryTextView = firstText
                val name = contact?.name
                val snippet = message.getSnippet(this)
                firstText.text = "$name:\n$snippet"
                // The conversation's color index is an offset from the first color resource
                val colorResId = app.prefs.getChatColorIndex(message.address ?: "")
                ViewTint.setBackgroundTintRes(colorResId + R.color.color_primary, firstText)
                // Both text bubbles start hidden. The last argument, 0 or 1, tells the tap
                // listener which bubble was hit.
                firstText.visibility = View.GONE
                firstText.setOnClickListener(ChatHeadTapListener(this, message, 0))
            }

            val secondText = chatHeadView?.findViewById<TextView>(R.id.text_i)
            if (secondText != null) {
                secondaryTextView = secondText
                val name = contact?.name
                val snippet = message.getSnippet(this)
                secondText.text = "$name:\n$snippet"
                val colorResId = app.prefs.getChatColorIndex(message.address ?: "")
                ViewTint.setBackgroundTintRes(colorResId + R.color.color_primary, secondText)
                secondText.visibility = View.GONE
                secondText.setOnClickListener(ChatHeadTapListener(this, message, 1))
            }

            val imageView = chatHeadView?.findViewById<ImageView>(R.id.image)
            if (imageView != null) {
                val contactName = contact?.name
                var phoneNumber = contact?.number
                // Without a contact number the raw message address is used, or "" if that is null
                // too.
                if (phoneNumber == null) {
                    phoneNumber = message.address ?: ""
                }
                AvatarLoader.loadAvatar(null, imageView, contactName, phoneNumber, contact?.photoUri, null)

                imageView.setOnClickListener(ClickActionListener(1, app, this))

                val downX = Ref.FloatRef()
                val downY = Ref.FloatRef()
                val isDragging = Ref.BooleanRef()
                // The touch listener uses the system touch slop to tell a drag from a tap.
                val touchSlop = ViewConfiguration.get(this).scaledTouchSlop

                imageView.setOnTouchListener(ChatHeadTouchListener(downX, downY, isDragging, touchSlop, this, app, windowManager, displayMetrics))
            }

            val closeView = chatHeadView?.findViewById<View>(R.id.close_button)
            if (closeView != null) {
                closeView.setOnClickListener(ActionClickListener(this, 2))
            }

            // Counts unread messages across all threads, not just this one. A null or empty cursor
            // leaves the count at 0.
            val unreadCursor = contentResolver.query(Provider.messagesUri, arrayOf("COUNT(*) AS _count"), "read=0", null, null)
            var unreadCount = 0
            unreadCursor?.use {
                if (it.moveToNext()) {
                    unreadCount = it.getInt(0)
                }
            }

            val unreadTextView = chatHeadView?.findViewById<TextView>(R.id.unread_count)
            if (unreadTextView != null) {
                unreadCountView = unreadTextView
                unreadTextView.text = unreadCount.toString()
            }

            // Not sticky: if the process is killed, the service is not recreated without a new
            // intent.
            return START_NOT_STICKY
        }

        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        @JvmField
        val isAndroidR = Build.VERSION.SDK_INT >= 30

        /** From Android 11 chat heads are bubbles: no overlay permission and no head service needed. */
        val overlayOverride: Boolean get() = isAndroidR
    }
}
