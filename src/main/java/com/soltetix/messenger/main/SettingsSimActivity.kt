/*
 * Shows the device's SIM subscriptions in a list. onCreate first requires the READ_PHONE_STATE
 * permission; when it is not granted, the activity finishes before any layout is inflated.
 * Otherwise it binds the required views and throws a NullPointerException naming the first one
 * missing. It then fills the RecyclerView through a SimAdapter built from app.simSubscriptions,
 * the activity and the app's Prefs.
 */
package com.soltetix.messenger.main

import app.actions.BaseActivity
import app.actions.Prefs
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.ContextUtils
import com.soltetix.messenger.R
import databinding.SettingsSimBinding
import app.contacts.SimAdapter

class SettingsSimActivity : BaseActivity() {
    lateinit var binding: SettingsSimBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissionCheck: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
        // The check runs after super.onCreate but before inflation, so a denied permission ends
        // the activity with no content set and binding never assigned.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }
        val view: View = layoutInflater.inflate(R.layout.activity_settings_sim, null, false)
        // Id of the view looked up last, reported when it is missing
        var id = R.id.adContainer
        // id tracks the view currently being looked up, so the exception message can name it.
        val layout = view.findViewById<View>(R.id.adContainer) as FrameLayout?
        if (layout != null) {
            id = R.id.recyclerView
            val recyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView?
            if (recyclerView != null) {
                id = R.id.toolbar
                val toolbar = view.findViewById<View>(R.id.toolbar) as Toolbar?
                if (toolbar != null) {
                    val root = view as ConstraintLayout
                    binding = SettingsSimBinding(root, layout, recyclerView, toolbar)
                    setContentView(root)
                    setSupportActionBar(binding.toolbar)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    val layoutManager: LinearLayoutManager = LinearLayoutManager(this)
                    binding.recyclerView.setLayoutManager(layoutManager)
                    val prefs: Prefs = app.prefs
                    // The list is vertical through a plain LinearLayoutManager, and the adapter
                    // gets the subscriptions together with this activity and Prefs.
                    val adapter: SimAdapter = SimAdapter(app.simSubscriptions, this, prefs)
                    binding.recyclerView.setAdapter(adapter)
                    if (!ContextUtils.appContext.resources.getBoolean(R.bool.twoPane)) {
                        rootView = binding.layout
                    }
                    return
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }
}
