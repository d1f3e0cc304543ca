/*
 * Forwards Firebase events to the TDLib client, but only once it is configured. A push payload
 * under data key "p" goes to ProcessPushNotification. A new token is registered through
 * RegisterDevice.
 */
package com.soltetix.messenger

import app.actions.AuthUpdateHandler
import com.google.firebase.messaging.RemoteMessage
import org.drinkless.tdlib.TdApi

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService()
{
    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        val telegram = AppUtils.getApp(this@FirebaseMessagingService).telegram
        if (telegram.isConfigured && remoteMessage.data.containsKey("p"))
            telegram.send(TdApi.ProcessPushNotification(remoteMessage.data["p"]), null)
    }

    override fun onNewToken(token: String)
    {
        val telegram = AppUtils.getApp(this@FirebaseMessagingService).telegram
        if (telegram.isConfigured)
            // No other user ids are sent. The registration result goes to AuthUpdateHandler(0).
            telegram.send(TdApi.RegisterDevice(TdApi.DeviceTokenFirebaseCloudMessaging(token, true), LongArray(0)), AuthUpdateHandler(0))
    }
}
