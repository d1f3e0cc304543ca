/*
 * Hosts a FavouritesFragment under a toolbar with an up button and reads the thread id from the
 * launching intent. onCreate inflates the layout, requires three views, logs an analytics event,
 * and on non-tablet configurations sets the activity's root view and calls
 * updateBackInterstitial(null).
 */
package com.soltetix.messenger.chat

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import actions.BaseActivity
import binding.ActivityBinding
import app.chat.ui.FavouritesFragment
import views.ViewLookup
import app.util.ContextUtils
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R

class FavouritesActivity : BaseActivity() {
  lateinit var binding: ActivityBinding
  var threadId: Long = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = layoutInflater.inflate(R.layout.activity_favourites, null, false)
    // missingId follows the lookup in progress, so the exception at the end names the first
    // required view not found; the toolbar id is set only after its lookup fails.
    var missingId = R.id.adContainer
    val container = ViewLookup.findChildViewById(R.id.adContainer, view) as FrameLayout?
    if (container != null) {
      missingId = R.id.fragmentContainer
      val fragmentContainer = ViewLookup.findChildViewById(R.id.fragmentContainer, view) as FrameLayout?
      if (fragmentContainer != null) {
        val toolbar = ViewLookup.findChildViewById(R.id.toolbar, view) as Toolbar?
        if (toolbar != null) {
          val layout = view as ConstraintLayout
          binding = ActivityBinding(layout, container, fragmentContainer, toolbar, 5)
          setContentView(layout)

          AppUtils.logEvent(this, App.AnalyticsEvent.FavouriteOpened)

          setSupportActionBar(binding.third as Toolbar)
          supportActionBar?.setDisplayHomeAsUpEnabled(true)
          (binding.third as Toolbar).setTitle(getString(R.string.favourites))

          // A missing extra leaves threadId at 0.
          threadId = intent.getLongExtra("thread_id", 0)

          val fragmentTransaction = supportFragmentManager.beginTransaction()
          // The fragment is added without a tag, and commit schedules the transaction rather than
          // running it at once.
          fragmentTransaction.add(R.id.fragmentContainer, FavouritesFragment(), null)
          fragmentTransaction.commit()

          // The tablet check reads the application context's resources; on tablets both the root
          // view assignment and the interstitial call are skipped.
          if (!ContextUtils.appContext.getResources().getBoolean(R.bool.tablet)) {
            this.rootView = binding.first as FrameLayout
            if (!ContextUtils.appContext.getResources().getBoolean(R.bool.tablet)) {
              updateBackInterstitial(null)
            }
          }
          return
        }
        missingId = R.id.toolbar
      }
    }
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: " + resourceName)
  }
}
