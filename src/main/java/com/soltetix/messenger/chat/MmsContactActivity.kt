/*
 * Displays a contact card received as vCard text in an intent extra. onCreate checks and binds the
 * required views and wires the button to an ActionClickListener. It then parses the first vCard
 * into the public vcard property, shows its formatted name, and attaches a linear list backed by
 * an ItemAdapter.
 */
package com.soltetix.messenger.chat

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionClickListener
import app.actions.BaseActivity
import app.media.RegisterViews
import app.views.ViewLookup
import app.wifidirect.ItemAdapter
import com.soltetix.messenger.R
import ezvcard.Ezvcard
import ezvcard.VCard

class MmsContactActivity : BaseActivity() {

    private lateinit var binding: RegisterViews
    /**
     * Assigned in onCreate from the intent; because it is lateinit, reading it before then throws.
     */
    lateinit var vcard: VCard

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_mms_contact, null, false)
        // missingId tracks the view being looked up so the final throw can name whichever one is
        // absent. The icon is checked for presence but not kept.
        var missingId = R.id.button
        val button = ViewLookup.findChildViewById(missingId, view) as Button?
        if (button != null) {
            missingId = R.id.icon
            if ((ViewLookup.findChildViewById(missingId, view) as ImageView?) != null) {
                missingId = R.id.recycler
                val recycler = ViewLookup.findChildViewById(missingId, view) as RecyclerView?
                if (recycler != null) {
                    missingId = R.id.name_view
                    val nameView = ViewLookup.findChildViewById(missingId, view) as TextView?
                    if (nameView != null) {
                        missingId = R.id.toolbar
                        val toolbar = ViewLookup.findChildViewById(missingId, view) as Toolbar?
                        if (toolbar != null) {
                            val root = view as ConstraintLayout
                            binding = RegisterViews(root, button, recycler, nameView, toolbar)
                            setContentView(root)
                            setSupportActionBar(binding.toolbar)
                            supportActionBar?.setDisplayHomeAsUpEnabled(true)

                            // The listener is attached before vcard is parsed, but clicks can only
                            // arrive after onCreate returns, by which time vcard is set.
                            binding.button.setOnClickListener(ActionClickListener(this, 7))

                            // Only the first vCard in the extra's text is kept; any further cards
                            // are ignored.
                            vcard = Ezvcard.parse(intent.getStringExtra(EXTRA_VCARD)).first()
                            // A vCard without a formatted-name property leaves formattedName null,
                            // and the name view is then left empty.
                            binding.nameView.text = vcard.formattedName?.value

                            binding.recycler.layoutManager = LinearLayoutManager(this)
                            binding.recycler.adapter = ItemAdapter(this, 1)
                            return
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    companion object {
        /** The VCard string to parse. */
        const val EXTRA_VCARD = "com.soltetix.messenger.chat.EXTRA_VCARD"
    }
}
