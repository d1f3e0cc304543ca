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

/**
 * Hosts FavouritesFragment in its container under a toolbar with an up button.
 */
class FavouritesActivity : BaseActivity() {
  lateinit var binding: ActivityBinding
  var threadId: Long = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val view = layoutInflater.inflate(2131427365, null, false)
    // missingId names the view being looked up, so the exception reports the first absent one.
    var missingId = 2131230810
    val container = ViewLookup.findChildViewById(2131230810, view) as FrameLayout?
    if (container != null) {
      missingId = 2131231119
      val fragmentContainer = ViewLookup.findChildViewById(2131231119, view) as FrameLayout?
      if (fragmentContainer != null) {
        val toolbar = ViewLookup.findChildViewById(2131231737, view) as Toolbar?
        if (toolbar != null) {
          val layout = view as ConstraintLayout
          binding = ActivityBinding(layout, container, fragmentContainer, toolbar, 5)
          setContentView(layout)

          AppUtils.logEvent(this, App.AnalyticsEvent.FavouriteOpened)

          setSupportActionBar(binding.third as Toolbar)
          supportActionBar?.setDisplayHomeAsUpEnabled(true)
          (binding.third as Toolbar).setTitle(getString(2131820899))

          // Defaults to 0 when the intent has no thread_id.
          threadId = intent.getLongExtra("thread_id", 0)

          val fragmentTransaction = supportFragmentManager.beginTransaction()
          fragmentTransaction.add(2131231119, FavouritesFragment(), null)
          fragmentTransaction.commit()

          if (!ContextUtils.appContext.getResources().getBoolean(2130968583)) {
            this.rootView = binding.first as FrameLayout
            if (!ContextUtils.appContext.getResources().getBoolean(2130968583)) {
              updateBackInterstitial(null)
            }
          }
          return
        }
        // This is set only after the toolbar lookup fails, since the two earlier views were found.
        missingId = 2131231737
      }
    }
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: " + resourceName)
  }
}
