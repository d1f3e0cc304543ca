/*
 * Registers the device's Firebase Cloud Messaging token with Telegram when the token task
 * succeeds, and also serves as a TDLib result handler that passes every result to onUpdate.
 */
package app.telegram

import app.actions.AuthUpdateHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

class PushTokenHandler(private val telegramService: TelegramManager) : OnCompleteListener<String>, Client.ResultHandler {
    override fun onComplete(task: Task<String>) {
        // A failed token task does nothing; a successful one registers the token with encryption
        // requested and an empty list of other user ids.
        if (task.isSuccessful) {
            val deviceToken = task.result as String
            val request = TdApi.RegisterDevice(
                TdApi.DeviceTokenFirebaseCloudMessaging(deviceToken, true), longArrayOf())
            telegramService.send(request, AuthUpdateHandler(7))
        }
    }

    override fun onResult(obj: TdApi.Object) {
        telegramService.onUpdate(obj)
    }
}
