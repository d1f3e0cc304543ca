package app.wifidirect

import android.location.Address
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.android.gms.maps.model.LatLng
import com.soltetix.messenger.chat.LocationActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Work posted to a thread, chosen by kind:
 * 4 (cancelled flag, completer, work) the work of a future built by CallbackHub.attachCompleter:
 * unless the future was cancelled first, it runs and its result or failure completes the future |
 * 6 (LocationActivity, point, addresses) shows the address found for a point of the location picker |
 * 8 (PremiumActivity, formatted price, product) the trial subscription's details arrived: they show
 * on the trial button, which buys that product (ActionRunnable kind 8).
 */
class TaskRunnable(
    private val target: Any?,
    private val kind: Int,
    private val first: Any?,
    private val second: Any?
) : Runnable {

    constructor(cancelled: AtomicBoolean, completer: CallbackToFutureAdapter.Completer<Any?>, work: Function0<*>) :
        this(cancelled, 4, completer, work)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            4 -> {
                if ((target as AtomicBoolean).get()) return
                val completer = first as CallbackToFutureAdapter.Completer<Any?>
                try {
                    completer.set((second as Function0<*>).invoke())
                } catch (t: Throwable) {
                    completer.setException(t)
                }
            }
            8 -> ActionRunnable(target, 8, first, second).run()
            else -> (target as LocationActivity).showAddress(first as LatLng, second as List<Address>)
        }
    }
}
