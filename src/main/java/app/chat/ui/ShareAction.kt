package app.chat.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.actions.BaseActivity
import app.actions.MessageShareAction
import app.db.message.Message2
import app.files.AttachmentFileHelper
import app.util2.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.RecipientInputActivity
import java.io.BufferedOutputStream
import java.io.FileOutputStream

/**
 * Mode 0 shares through a system chooser. Mode 1 saves the draft media after a storage permission
 * request. Any other mode forwards to RecipientInputActivity. The three-argument constructor
 * always uses mode 1.
 */
class ShareAction : () -> Unit {
    private val context: Context
    private val draft: ChatDraft
    private val content: Message2
    private val mode: Int

    constructor(
        activityContext: Context,
        draft: ChatDraft,
        message: Message2
    ) {
        mode = 1
        context = activityContext
        this.draft = draft
        content = message
    }

    constructor(message: Message2, draft: ChatDraft, context: Context, mode: Int) {
        this.mode = mode
        this.context = context
        this.draft = draft
        content = message
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                // When the message has media but the draft holds none yet, its parts are loaded
                // first and passed to MessageShareAction.
                if (content.hasMedia()) {
                    val media = draft.media
                    if (media != null) {
                        // If the context is not a BaseActivity, nothing is shared.
                        val baseActivity = context as? BaseActivity
                        if (baseActivity != null) {
                            val mimeType = media.mimeType
                            val intent = Intent("android.intent.action.SEND").setType(mimeType)
                            val file = AttachmentFileHelper(context).getFile(mimeType)
                            // The bytes are flushed and the stream closed before the chooser
                            // starts, so the receiving app reads a complete file.
                            BufferedOutputStream(FileOutputStream(file)).use { buffer ->
                                buffer.write(media.data)
                                buffer.flush()
                            }
                            // The authority must match a FileProvider declared for the app, or
                            // getUriForFile throws IllegalArgumentException.
                            val uri = FileProvider.getUriForFile(
                                context,
                                "com.soltetix.hide.sms.fileprovider",
                                file
                            )
                            val chooser = Intent.createChooser(
                                intent.putExtra("android.intent.extra.STREAM", uri),
                                context.getString(R.string.message_send)
                            )
                            baseActivity.startActivityTimed(chooser, null)
                        }
                    } else {
                        content.loadPartsThen(context, MessageShareAction(context, 2))
                    }
                } else {
                    val baseActivity = context as? BaseActivity
                    if (baseActivity != null) {
                        val chooser = Intent.createChooser(
                            Intent("android.intent.action.SEND").setType("text/plain")
                                .putExtra("android.intent.extra.TEXT", content.body),
                            context.getString(R.string.message_send)
                        )
                        baseActivity.startActivityTimed(chooser, null)
                    }
                }
            }
            1 -> {
                val chatActivity = context as? ChatActivity
                if (chatActivity != null) {
                    val media = draft.media
                    if (media != null) {
                        // The media is stored on the activity before the permission request. If
                        // the context is not a ChatActivity or there is no media, nothing happens.
                        chatActivity.pendingAttachment = media
                        AppUtils.requestPermissionWithRationale(
                            chatActivity,
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            2,
                            chatActivity.getString(R.string.copy_rationale_1) + " \uD83D\uDE18",
                            MessageActionListener(content, draft, 4)
                        )
                    }
                }
            }
            else -> {
                val contextVal = context
                if (content.hasMedia()) {
                    val media = draft.media
                    if (media != null) {
                        // Media is forwarded by its existing URI, without writing a copy.
                        contextVal.startActivity(
                            Intent(contextVal, RecipientInputActivity::class.java)
                                .putExtra("android.intent.extra.STREAM", media.uri)
                        )
                    } else {
                        content.loadPartsThen(contextVal, MessageShareAction(contextVal, 3))
                    }
                } else {
                    contextVal.startActivity(
                        Intent(contextVal, RecipientInputActivity::class.java)
                            .putExtra("android.intent.extra.TEXT", content.body)
                    )
                }
            }
        }
    }
}
