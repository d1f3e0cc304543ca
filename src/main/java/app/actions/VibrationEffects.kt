package app.actions

import android.os.VibrationEffect

/** Vibrations of the app's buttons. */
object VibrationEffects {
    /** A short tick (35 ms at the default strength). */
    @JvmStatic
    fun defaultEffect(): VibrationEffect = VibrationEffect.createOneShot(35L, VibrationEffect.DEFAULT_AMPLITUDE)
}
