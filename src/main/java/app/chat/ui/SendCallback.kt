package app.chat.ui

import android.net.Uri
import app.actions.ContextTask
import app.db.message.Message2
import app.telegram.TelegramManager
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import org.drinkless.tdlib.TdApi

/**
 * One class serves as two callbacks. kind 0 handles the result of storing an SMS and kind 1
 * deletes a Telegram message; only the fields set by the matching constructor are valid.
 */
internal class SendCallback : (Any?) -> Unit, (Int, Uri?) -> Unit, kotlin.jvm.internal.FunctionBase<Unit> {

    private val kind: Int
    private val flag: Boolean
    private val state: Any?
    private val payload: Any?

    /**
     * Deletes [message] from the Telegram chat whose id is passed to [invoke];
     * [revoke] is handed on to TDLib.
     */
    constructor(telegram: TelegramManager, message: Message2, revoke: Boolean) {
        this.kind = 1
        this.flag = revoke
        this.state = telegram
        this.payload = message
    }

    /**
     * Receives the provider Uri of a stored SMS. When [flag] is set the message is
     * only stored and reported; otherwise its parts are sent.
     */
    constructor(flag: Boolean, task: SmsSendTask, callback: ((Int, Uri?) -> Unit)?) {
        this.kind = 0
        this.flag = flag
        this.state = task
        this.payload = callback
    }

    /**
     * The result of a text sent from [activity]'s chat (kind 2): 0 sent (logged), 1 the app is not
     * the default SMS app (asked to become it), other codes (no SIM, nothing to send) are logged.
     */
    constructor(activity: ChatBaseActivity, kind: Int) {
        this.kind = 2
        this.flag = false
        this.state = activity
        this.payload = kind
    }

    /**
     * Kotlin's casts to a function type check this arity: the chat's send result (kind 2) is the
     * (code, Uri) callback that SmsSendTask hands on, the other kinds take one value.
     */
    override val arity: Int get() = if (kind == 2) 2 else 1

    override fun invoke(status: Int, uri: Uri?) {
        val activity = state as ChatBaseActivity
        when (status) {
            0 -> AppUtils.logEvent(activity, App.AnalyticsEvent.MessageSent, "transport", "SMS", "type", "text/plain")
            1 -> activity.app.requestDefaultSmsApp(activity, 5)
            else -> AppUtils.logDebug("ChatActivity.sendText", "Not sent, code $status")
        }
    }

    override fun invoke(arg1: Any?) {
        when (kind) {
            0 -> {
                // The Uri comes from the provider insert. Null means the row was not stored.
                val uri = arg1 as Uri?
                val task = state as SmsSendTask
                val callback = payload as ((Int, Uri?) -> Unit)?
                if (flag) {
                    val ctx = task.context
                    AppUtils.getApp(ctx).runInBackground(ContextTask(ctx, 0), null)
                    callback?.invoke(0, uri)
                } else if (uri != null) {
                    task.sendParts(task.message, uri, callback)
                } else {
                    AppUtils.logException("SendMessageTask.sendSmsMessage", Exception("Failed to insert message to provider (null)"))
                }
                return Unit
            }

            else -> {
                // arg1 must be a Long chat id here; any other type throws ClassCastException.
                val conversationId = arg1 as Long
                val deleteMessages = TdApi.DeleteMessages(
                    conversationId,
                    listOf(
                        (payload as Message2).systemId
                    ).toLongArray(),
                    flag
                )
                (state as TelegramManager).send(deleteMessages, null)
                return Unit
            }
        }
    }
}
