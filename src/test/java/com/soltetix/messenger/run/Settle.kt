package com.soltetix.messenger.run

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (frames and delayed posts too) in [stepMs] steps until [done], for up to 20 s: background tasks post their results. */
fun settle(stepMs: Long = 200, done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + 20000
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < deadline)
    error("not settled")
}
