/*
 * Shows a panel for when there is no connection. At construction it reads the airplane mode
 * setting and shows either the single settings entry (airplane mode on) or the Wi-Fi and data
 * entries (off). Each entry gets a NoInternetClickListener built from the entry, this view and its
 * own index 0, 1 or 2.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import app.ui.NoInternetClickListener
import com.soltetix.messenger.R

class NoInternetView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    companion object {
        const val NO_FLAGS = 0
    }

    var onClickedAway: (() -> Unit)? = null

    init {
        inflate(context, R.layout.view_no_internet, this)
        setBackgroundResource(R.drawable.main_theme)
        orientation = VERTICAL
        val screenPadding = (24 * context.resources.displayMetrics.density).toInt()
        setPadding(2 * screenPadding, screenPadding, 2 * screenPadding, screenPadding)

        // The setting is read as an int that defaults to 0 when it is absent; any nonzero value
        // counts as on.
        val airplaneOn = Settings.System.getInt(
            context.contentResolver,
            Settings.System.AIRPLANE_MODE_ON,
            NO_FLAGS
        ) != NO_FLAGS

        // The visibility is decided once in init, so these entries don't follow later changes to
        // airplane mode.
        findViewById<View>(R.id.page_settings).apply {
            isVisible = airplaneOn
            setOnClickListener(NoInternetClickListener(this, this@NoInternetView, 0))
        }

        findViewById<View>(R.id.wifi_settings).apply {
            isVisible = !airplaneOn
            setOnClickListener(NoInternetClickListener(this, this@NoInternetView, 1))
        }

        findViewById<View>(R.id.data_settings).apply {
            isVisible = !airplaneOn
            setOnClickListener(NoInternetClickListener(this, this@NoInternetView, 2))
        }
    }
}
