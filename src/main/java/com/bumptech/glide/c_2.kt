package com.bumptech.glide

import android.content.Context
import android.util.Log
import app.util.ContextUtils

/** Shared static helpers under the name the code uses; as a class it also names the ImageDecoder-for-bitmaps experiment. */
object c_2 {
    /** The application context. */
    @JvmStatic
    val b: Context get() = ContextUtils.appContext

    /** Whether this build variant uses the tablet layouts (ContextUtils.isTabletLayout). */
    @JvmStatic
    fun m(): Boolean = ContextUtils.isTabletLayout()

    /** Reports an error that has no one left to handle it. */
    @JvmStatic
    fun s(error: Throwable) {
        Log.e("Messenger", "Undeliverable error", error)
    }
}
