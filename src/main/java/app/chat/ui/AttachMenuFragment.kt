/*
 * Builds the attachment menu: it inflates a grid of seven buttons, checks that each one exists,
 * and keeps them in an AttachMenuBinding. Once the view exists, it gives each button an
 * AttachOptionClickListener with its own action code from 0 to 6. Two of the buttons depend on the
 * fragment arguments: the schedule button and the document button. onCreateView must run first,
 * because onViewCreated returns early while the binding is null. onDestroyView clears the binding
 * again.
 */
package app.chat.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.gridlayout.widget.GridLayout
import views.ViewFinder
import com.soltetix.messenger.R

class AttachMenuFragment : Fragment() {

    var binding: AttachMenuBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The fragment's own inflater is used instead of the inflater passed in, and attachToRoot
        // is false so the returned view can be handed to the fragment host.
        val view = getLayoutInflater().inflate(R.layout.keyboard_attach_menu, container, false)

        // Tracks the id of the view being looked up, for the error message.
        var missingId = R.id.btnSecondary
        // The lookups are nested in a fixed order, and missingId moves forward before each one, so
        // the exception names the first button that is absent. For example, if btnSecondary is
        // found but btnCamera is not, the message names btnCamera.
        val v4button = ViewFinder.findChildViewById(R.id.btnSecondary, view) as Button?
        if (v4button != null) {
            missingId = R.id.btnCamera
            val f4button = ViewFinder.findChildViewById(R.id.btnCamera, view) as Button?
            if (f4button != null) {
                missingId = R.id.btnGif
                val f9button = ViewFinder.findChildViewById(R.id.btnGif, view) as Button?
                if (f9button != null) {
                    missingId = R.id.btnPrimary
                    val h4button = ViewFinder.findChildViewById(R.id.btnPrimary, view) as Button?
                    if (h4button != null) {
                        missingId = R.id.btnLocation
                        val h6button = ViewFinder.findChildViewById(R.id.btnLocation, view) as Button?
                        if (h6button != null) {
                            missingId = R.id.btnSchedule
                            val i3button = ViewFinder.findChildViewById(R.id.btnSchedule, view) as Button?
                            if (i3button != null) {
                                missingId = R.id.btnDocument
                                val j6button = ViewFinder.findChildViewById(R.id.btnDocument, view) as Button?
                                if (j6button != null) {
                                    // The layout's root must be a GridLayout; any other root
                                    // throws ClassCastException here.
                                    val gridLayout = view as GridLayout
                                    binding = AttachMenuBinding(gridLayout, v4button, f4button, f9button, h4button, h6button, i3button, j6button)
                                    return gridLayout
                                }
                            }
                        }
                    }
                }
            }
        }

        // This is reached only when one of the seven lookups returned null.
        throw NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(missingId))
    }

    override fun onDestroyView() {
        // The button references are dropped with the view, so a null binding marks a fragment that
        // has no view.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = this.binding
        // Without a binding there are no buttons to wire, so nothing is set up.
        if (binding == null) return

        // These codes are the cases of the when in AttachOptionClickListener.onClick; changing a
        // number changes which action the button runs.
        val listener0 = AttachOptionClickListener(this, 0)
        binding.photoVideoButton.setOnClickListener(listener0)

        val listener1 = AttachOptionClickListener(this, 1)
        binding.cameraButton.setOnClickListener(listener1)

        val listener2 = AttachOptionClickListener(this, 2)
        binding.gifButton.setOnClickListener(listener2)

        val listener3 = AttachOptionClickListener(this, 3)
        binding.contactButton.setOnClickListener(listener3)

        val listener4 = AttachOptionClickListener(this, 4)
        binding.locationButton.setOnClickListener(listener4)

        val args = getArguments()
        val scheduleButton = binding.scheduleButton
        // With no arguments at all, the schedule option is shown. With arguments that lack
        // showSchedule, getBoolean returns false, so the button is set to GONE.
        if (args == null || args.getBoolean("showSchedule")) {
            scheduleButton.setOnClickListener(AttachOptionClickListener(this, 5))
        } else {
            scheduleButton.setVisibility(View.GONE)
        }

        val args2 = getArguments()
        // The document button is made visible only when showDocument is true; otherwise it keeps
        // whatever visibility the layout gives it. Its code 6 falls into the listener's else
        // branch.
        if (args2 != null && args2.getBoolean("showDocument")) {
            val documentButton = binding.documentButton
            documentButton.setVisibility(View.VISIBLE)
            documentButton.setOnClickListener(AttachOptionClickListener(this, 6))
        }
    }
}
