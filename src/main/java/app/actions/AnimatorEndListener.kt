package app.actions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.media.MultiTypeHolder
import app.ui.InsetsStub

/** Once the fade-out of a dialog's container ended (MultiCallback.fadeOut), the container is removed. */
class AnimatorEndListener(val provider: InsetsStub) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        (provider.impl as MultiTypeHolder).removeFromParent()
    }
}
