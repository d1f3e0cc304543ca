package app.actions

import android.os.VibrationEffect

/** The vibration of a wrong lock code: two short pulses, 500 ms in all like the pre-API-26 fallback. */
object VibrationPattern {
    @JvmStatic
    fun getPattern(): VibrationEffect = VibrationEffect.createWaveform(longArrayOf(0, 200, 100, 200), -1)
}
