/*
 * Shows game categories in a grid. onCreate checks that the ad frame, list, toolbar, no-connection
 * view and label exist, keeps all of them except the no-connection view in RegisterViews, and sets
 * the toolbar as the action bar. The list gets a GamesAdapter over a category list that starts
 * empty, with two native ad positions taken from the ad manager for the grid's span count.
 * app.games.runWhenLoaded is given a DismissCallback holding that same list and this activity. The
 * ad frame becomes the ad container only when the pro_code resource is false.
 */
package com.soltetix.messenger.games

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import app.actions.DismissCallback
import app.games.GameSpanSizeLookup
import app.games.GamesAdapter
import app.media.RegisterViews
import app.view.ViewFinder
import app.util.ContextUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.NoInternetView
import com.soltetix.messenger.utils.OrientationGridLayoutManager

class GamesActivity : BaseActivity() {
    /**
     * Slots follow the constructor call in onCreate: firstView is the ad frame, secondView the
     * list, thirdView the toolbar and fourthView the label.
     */
    lateinit var binding: RegisterViews

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_games, null, false)
        // Id of the view looked up last, reported if it is missing
        var missingId = R.id.frameAd
        val frameLayout = ViewFinder.findChildViewById(R.id.frameAd, view) as FrameLayout?
        if (frameLayout != null) {
            missingId = R.id.recyclerView
            val recyclerView = ViewFinder.findChildViewById(R.id.recyclerView, view) as RecyclerView?
            if (recyclerView != null) {
                missingId = R.id.toolbar
                val toolbar = ViewFinder.findChildViewById(R.id.toolbar, view) as Toolbar?
                if (toolbar != null) {
                    missingId = R.id.noInternetView
                    // This view is only checked for presence; it is not stored in binding.
                    if ((ViewFinder.findChildViewById(R.id.noInternetView, view) as NoInternetView?) != null) {
                        missingId = R.id.label
                        val childView = ViewFinder.findChildViewById(R.id.label, view)
                        if (childView != null) {
                            val layout = view as ConstraintLayout
                            binding = RegisterViews(layout, frameLayout, recyclerView, toolbar, childView)
                            setContentView(layout)
                            setSupportActionBar(binding.thirdView as Toolbar)
                            supportActionBar?.setDisplayHomeAsUpEnabled(true)
                            val layoutManager = OrientationGridLayoutManager(this, 3, 6)
                            // The lookup is set before the layout manager is attached to the list,
                            // so the first layout pass already uses it.
                            layoutManager.spanSizeLookup = GameSpanSizeLookup(this, layoutManager, 0)
                            // The adapter and the DismissCallback below both receive this same
                            // list object, and it is still empty when the adapter is created.
                            val categories = ArrayList<Games.Category>()
                            (binding.secondView as RecyclerView).adapter =
                                GamesAdapter(
                                    categories,
                                    app.adManager.getNativeAdPosition(
                                        layoutManager.spanCount,
                                        "GamesCategory",
                                        false
                                    ),
                                    app.adManager.getNativeAdPosition(
                                        layoutManager.spanCount,
                                        "GamesCategory",
                                        true
                                    )
                                )
                            // Hands the shared category list and this activity to the load
                            // callback; the layout manager is attached only after this call.
                            app.games.runWhenLoaded(DismissCallback(13, categories, this))
                            (binding.secondView as RecyclerView).layoutManager = layoutManager
                            // When pro_code is true, adContainer is not set here, so the ad frame
                            // stays in the layout but is not handed over for ads.
                            if (!ContextUtils.appContext.resources.getBoolean(R.bool.pro_code)) {
                                adContainer = binding.firstView as FrameLayout
                            }
                            return
                        }
                    }
                }
            }
        }
        // Reached only when a lookup above returned null. missingId names that view; for example,
        // it gives label when every other view was found.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
}
