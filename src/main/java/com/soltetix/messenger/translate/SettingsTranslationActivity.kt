/*
 * Builds the translation settings screen. It inflates the layout, binds its required children into
 * a ChatListBinding and sets up the toolbar with an up button, a switch that shows the "translate"
 * preference, and a vertical list. The list's adapter is handed to a callback that runs only when
 * ML Kit reports which translation models are downloaded, so the list is filled asynchronously
 * after onCreate returns. On screens that are not large, the ad container becomes the base
 * activity's frameContainer.
 */
package com.soltetix.messenger.translate

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionClickListener
import app.actions.BaseActivity
import app.listener.CallbackAdapter
import app.media.ChatListBinding
import app.translate.UiCallback
import app.view.ViewFinder
import app.wifidirect.ItemAdapter
import app.util.ContextUtils
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.soltetix.messenger.R

class SettingsTranslationActivity : BaseActivity() {

    companion object {
        const val NO_REQUEST = 0
    }

    lateinit var binding: ChatListBinding

    val languages = ArrayList<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is inflated with no parent; setContentView below attaches its root.
        val view = layoutInflater.inflate(R.layout.activity_settings_translation, null, false)

        // Looks up a required child of the inflated layout and fails with its resource name when it is missing
        fun <T : View> requireChild(id: Int): T {
            @Suppress("UNCHECKED_CAST")
            return ViewFinder.findChildViewById(id, view) as T?
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }

        val frame: FrameLayout = requireChild(R.id.adContainer)
        val recyclerView: RecyclerView = requireChild(R.id.recyclerView)
        val switchCompat: SwitchCompat = requireChild(R.id.switchTranslate)
        val toolbar: Toolbar = requireChild(R.id.toolbar)
        // The cast requires the layout's root to be a ConstraintLayout; any other root throws
        // ClassCastException here.
        binding = ChatListBinding(view as ConstraintLayout, frame, recyclerView, switchCompat, toolbar)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The switch starts checked when the preference has never been written.
        val isOn = app.prefs.prefs.getBoolean("translate", true)
        binding.switchCompat.isChecked = isOn
        binding.switchCompat.setOnClickListener(ActionClickListener(this, 18))

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = ItemAdapter(this, 5)
        binding.recyclerView.adapter = adapter

        // Only a success listener is attached, so if the query fails nothing here updates the
        // list.
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener(
                        CallbackAdapter(UiCallback(this, adapter, 0), 12))


        // On large screens frameContainer is left as the base activity set it.
        if (!ContextUtils.appContext.resources.getBoolean(R.bool.large_screen)) {
            frameContainer = binding.container
        }
    }
}
