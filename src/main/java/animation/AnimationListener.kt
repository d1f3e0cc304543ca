package animation

import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.LottieValueCallback
import com.airbnb.lottie.value.SimpleLottieValueCallback

/**
 * A Lottie value callback that asks [callback] for each frame's value, as Lottie's own
 * addValueCallback(keyPath, property, SimpleLottieValueCallback) wraps it.
 */
class AnimationListener<T>(private val callback: SimpleLottieValueCallback<T>, private val kind: Int) :
    LottieValueCallback<T>() {
    override fun getValue(frameInfo: LottieFrameInfo<T>): T = callback.getValue(frameInfo)
}
