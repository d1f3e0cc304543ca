package app.wifidirect

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.ContextCompat
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.SimpleLottieValueCallback
import com.soltetix.messenger.R

/**
 * Colour filter for the AirMsg animations (kind 0 in the AirMsg chat, 1 in the main screen's
 * header): green while [active], else the plain icon colour of that screen.
 */
class LottieListener(private val context: Context, private val active: Boolean, private val kind: Int) :
    SimpleLottieValueCallback<ColorFilter> {

    override fun getValue(frameInfo: LottieFrameInfo<ColorFilter>): ColorFilter {
        val colorRes = if (active) R.color.lightGreen else if (kind == 1) R.color.white else R.color.colorDarkAccent
        return PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_ATOP)
    }
}
