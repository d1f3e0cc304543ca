package app.dispatch

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.media.MultiTypeHolder

/** Builds the splash overlay container for a MultiTypeHolder of kind 8 (its payload is the activity). */
class ChatHost(private val holder: MultiTypeHolder, private val kind: Int) : () -> ViewGroup {
    override fun invoke(): ViewGroup =
        LayoutInflater.from(holder.payload as Context)
            .inflate(androidx.core.splashscreen.R.layout.splash_screen_view, null) as ViewGroup
}
