package app.wifidirect

import android.content.Context
import android.location.Address
import app.chat.ui.ChatBaseActivity
import app.secretchat.SecretChatDeleteScheduler
import com.google.android.gms.maps.model.LatLng
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.chat.LocationActivity

// Members that the posted steps (ActionRunnable) call in another form than the classes declare.

/** The scheduler's context (the app). */
internal val SecretChatDeleteScheduler.context: Context get() = app

/** Sends an attachment whose type may be unknown, as plain binary data then. */
internal fun ChatBaseActivity.sendAttachment(name: String?, mimeType: String?, data: ByteArray) =
    sendAttachment(name, mimeType ?: "application/octet-stream", data)

/** The text typed so far. */
internal fun ChatInputFragment.getInputText(): String = inputText

/** Shows the address found for a point of the location picker. */
internal fun LocationActivity.showLocation(latLng: LatLng, addresses: List<*>) =
    showAddress(latLng, addresses.filterIsInstance<Address>())
