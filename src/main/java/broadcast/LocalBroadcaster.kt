package broadcast

import android.content.BroadcastReceiver
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** In-app broadcasts: LocalBroadcastManager. */
typealias LocalBroadcaster = LocalBroadcastManager

/** Registers [receiver] for in-app broadcasts matching [filter]. */
fun LocalBroadcastManager.register(receiver: BroadcastReceiver, filter: IntentFilter) = registerReceiver(receiver, filter)

/** Stops [receiver] from getting in-app broadcasts. */
fun LocalBroadcastManager.unregister(receiver: BroadcastReceiver) = unregisterReceiver(receiver)
