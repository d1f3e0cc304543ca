/*
 * Shows the sticker store screen. It inflates the layout, checks that the ad container and toolbar
 * exist, sets the toolbar as the action bar with up navigation, and hands the ad container to the
 * base class only when ads are not removed.
 */
package com.soltetix.messenger.sticker

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.actions.BaseActivity
import app.views.ViewBindingUtils
import app.util.ContextUtils
import com.soltetix.messenger.R

class StickerStoreActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = layoutInflater.inflate(R.layout.activity_sticker_store, null, false)

        // Looks up a required child of the inflated layout and fails with its resource name when absent
        @Suppress("UNCHECKED_CAST")
        fun <T : View> requireView(id: Int): T {
            val child: View? = ViewBindingUtils.findChildViewById(id, view)
            return child as T?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }

        // Both lookups throw, naming the missing resource, before any content is set.
        val adView: FrameLayout = requireView(R.id.ad_container)
        val toolbar: Toolbar = requireView(R.id.toolbar)
        setContentView(view as ConstraintLayout)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // When the ads_removed flag is true, this code never assigns adContainer.
        if (!ContextUtils.appContext.resources
                .getBoolean(R.bool.ads_removed)
        ) adContainer = adView
    }
}
