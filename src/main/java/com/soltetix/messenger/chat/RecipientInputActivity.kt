/*
 * Lets the user pick or type a recipient for a new conversation, or skips all UI when the
 * launching intent already names one. With an address from a SENDTO URI or a SEND "address" extra
 * it calls openChat and finishes at once. Otherwise it builds the binding, hosts a
 * ContactListFragment in mode 1, and wires three buttons and a text watcher to the search input.
 * updateButtons picks which buttons show from the input's text and input type, and permission or
 * activity results restart SyncService and refresh the list.
 */
package com.soltetix.messenger.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.databinding.SharedViewBinding
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.ContextUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.SyncService
import actions.BaseActivity
import app.wifidirect.CallbackDispatcher
import app.contacts.ContactListFragment
import app.tasks.TaskRunnable
import app.chat.ui.InputWatcher
import app.chat.ui.RecipientInputClickListener
import views.ViewFinder

class RecipientInputActivity : BaseActivity() {
    lateinit var binding: SharedViewBinding
    lateinit var contactListFragment: ContactListFragment

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Example: data "smsto:5551234" has scheme-specific part "5551234", which is opened
        // directly without inflating the layout.
        if (intent.action == Intent.ACTION_SENDTO && intent.data?.schemeSpecificPart != null) {
            val address = intent.data!!.schemeSpecificPart
            openChat(null, address)
            finish()
            return
        }

        // The elvis applies before the comparison, so a missing "address" counts as length 0 and
        // falls through; otherwise all extras are passed on with the address.
        if (intent.action == Intent.ACTION_SEND && intent.getStringExtra("address")?.length ?: 0 > 0) {
            val address = intent.getStringExtra("address")!!
            openChat(intent.extras, address)
            finish()
            return
        }

        val view = layoutInflater.inflate(R.layout.activity_recipient_input, null, false)

        // Looks up a required child view and fails with its resource name when it is missing
        fun requireView(id: Int): View =
            ViewFinder.findChildViewById(id, view)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val container = requireView(R.id.adContainer) as FrameLayout
        // Views that are looked up but not kept are still required, so a layout without them fails
        // here rather than later.
        requireView(R.id.barrierInput) as Barrier
        val button = requireView(R.id.btnClear) as ImageButton
        val secondButton = requireView(R.id.btnDialpad) as ImageButton
        val thirdButton = requireView(R.id.btnKeyboard) as ImageButton
        val input = requireView(R.id.editSearch) as EditText
        val fragmentContainer = requireView(R.id.content_fragment) as FrameLayout
        requireView(R.id.imageSearchIcon) as ImageView
        val childView = requireView(R.id.viewInputLine)
        requireView(R.id.toolbar) as Toolbar
        val root = view as ConstraintLayout
        binding = SharedViewBinding(root, container, button, secondButton, thirdButton, input, fragmentContainer, childView)
        setContentView(root)

        // The toolbar is fetched again from the window after setContentView because the binding is
        // not given it.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is given mode 1 through its arguments and reports counts to this activity
        // via a CallbackDispatcher with code 1.
        contactListFragment = ContactListFragment()
            .apply {
                arguments = Bundle().apply { putInt("ARG_MODE", 1) }
                countListener = CallbackDispatcher(this@RecipientInputActivity, 1)
            }

        supportFragmentManager.beginTransaction()
            .replace(R.id.content_fragment, contactListFragment)
            .commit()

        (binding.c as ImageButton).setOnClickListener(RecipientInputClickListener(this, 0))

        (binding.f as ImageButton).setOnClickListener(RecipientInputClickListener(this, 1))

        (binding.d as ImageButton).setOnClickListener(RecipientInputClickListener(this, 2))

        (binding.g as EditText).addTextChangedListener(InputWatcher(this, 1))

        // Sets the initial button state for the empty input before any text change reaches the
        // watcher.
        updateButtons()

        if (!ContextUtils.appContext.resources.getBoolean(R.bool.tablet)) {
            // rootView is only assigned on configurations where the tablet resource is false.
            rootView = binding.a as FrameLayout
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 with RESULT_OK starts the sync and refreshes the list; every result
        // still reaches the base class.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startService(Intent(this, com.soltetix.messenger.db.SyncService::class.java))
            contactListFragment.onVisible()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Success is judged by app.hasAllPermissions() rather than grantResults, so the refresh
        // happens only when every permission the app checks is held.
        if (requestCode == 2 && app.hasAllPermissions()) {
            startService(Intent(this, com.soltetix.messenger.db.SyncService::class.java))
            contactListFragment.onVisible()
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        (binding.g as EditText).post(TaskRunnable(this, 12))
    }

    /**
     * The first back press clears typed text, for example "Ann" becomes empty, and only a back
     * press on an empty input leaves the screen.
     */
    override fun handleBack() {
        if (!TextUtils.isEmpty((binding.g as EditText).text)) {
            (binding.g as EditText).setText(null)
        } else {
            onBackPressed()
        }
    }

    /**
     * With any text only binding.c shows; with none, binding.c hides and exactly one of binding.f
     * and binding.d shows, binding.d when the input type is exactly TYPE_CLASS_PHONE and binding.f
     * otherwise.
     */
    fun updateButtons() {
        val length = (binding.g as EditText).text.toString().length
        if (length > 0) {
            (binding.c as ImageButton).visibility = View.VISIBLE
            (binding.f as ImageButton).visibility = View.GONE
            (binding.d as ImageButton).visibility = View.GONE
        } else {
            (binding.c as ImageButton).visibility = View.GONE
            (binding.f as ImageButton).visibility = if ((binding.g as EditText).inputType == InputType.TYPE_CLASS_PHONE) View.GONE else View.VISIBLE
            (binding.d as ImageButton).visibility = if ((binding.g as EditText).inputType == InputType.TYPE_CLASS_PHONE) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
