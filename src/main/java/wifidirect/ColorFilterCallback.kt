package wifidirect

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.ContextCompat
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgActivity

/**
 * Colour of the radar screen's animations: kind 0, the on/off switch, in white; kind 1, the
 * radar, in the AirMsg accent colour.
 */
class ColorFilterCallback(private val activity: AirMsgActivity, private val kind: Int) : SimpleLottieValueCallback<ColorFilter> {
    override fun getValue(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
        val color = ContextCompat.getColor(activity, if (kind == 0) R.color.white else R.color.airmsg_accent)
        return PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}
