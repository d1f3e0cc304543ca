package wifidirect

import android.view.View
import com.soltetix.messenger.airmsg.AirMsgActivity

/**
 * Clicks of the AirMsg radar screen. Kind 0, the on/off animation: starts AirMsg when it is off
 * and stops it otherwise. Kind 1, the Start/Stop button: toggleAirMsg. Kind 2, the stop button
 * shown while searching or connecting: stops AirMsg.
 */
class BottomSheetAction(private val activity: AirMsgActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val airMsg = activity.app.airMsg
        when (kind) {
            0 -> if (airMsg.status == 0) activity.startAirMsg() else airMsg.reset()
            1 -> activity.toggleAirMsg()
            else -> airMsg.reset()
        }
    }
}
