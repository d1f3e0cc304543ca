package app.actions

import android.content.Intent
import android.location.Address
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ui.ChatBaseActivity
import com.google.android.gms.maps.model.LatLng
import com.soltetix.messenger.chat.ChatMessagesFragment
import com.soltetix.messenger.chat.LocationActivity

// Members that the hubs call in another form than the classes declare them.

/** Sends an in-app broadcast (LocalBroadcastManager.sendBroadcast). */
internal fun LocalBroadcastManager.send(intent: Intent): Boolean = sendBroadcast(intent)

/** The chat's message list (ChatBaseActivity.chatMessagesFragment) in getter form. */
internal fun ChatBaseActivity.getChatMessagesFragment(): ChatMessagesFragment? = chatMessagesFragment

/** Shows the geocoder's result, a list of addresses handed on untyped by the background task. */
internal fun LocationActivity.showAddress(latLng: LatLng, addresses: List<*>) =
    showAddress(latLng, addresses.filterIsInstance<Address>())

// A progress notification's bar (ProgressBuilder) as properties. The values are kept in the
// builder's extras under the notification's own progress keys, which build() writes again.

internal var NotificationCompat.Builder.max: Int
    get() = extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX, 0)
    set(value) {
        extras.putInt(NotificationCompat.EXTRA_PROGRESS_MAX, value)
        setProgress(value, progress, indeterminate)
    }

internal var NotificationCompat.Builder.progress: Int
    get() = extras.getInt(NotificationCompat.EXTRA_PROGRESS, 0)
    set(value) {
        extras.putInt(NotificationCompat.EXTRA_PROGRESS, value)
        setProgress(max, value, indeterminate)
    }

internal var NotificationCompat.Builder.indeterminate: Boolean
    get() = extras.getBoolean(NotificationCompat.EXTRA_PROGRESS_INDETERMINATE, false)
    set(value) {
        extras.putBoolean(NotificationCompat.EXTRA_PROGRESS_INDETERMINATE, value)
        setProgress(max, progress, value)
    }

// A row's optional icon (a view the row's layout may lack): the calls do nothing without it.

internal fun android.widget.ImageView?.setVisibility(visibility: Int) {
    this?.visibility = visibility
}

internal fun android.widget.ImageView?.setImageResource(resId: Int) {
    this?.setImageResource(resId)
}

/** Loads the chat's messages again (after Telegram was turned on or off). */
internal fun ChatMessagesFragment.refreshMessages() = reloadMessages((activity as? ChatBaseActivity)?.pendingTime ?: 0L)
