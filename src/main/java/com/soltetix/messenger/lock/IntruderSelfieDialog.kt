/*
 * Inflates the intruder selfie dialog layout and checks that five child views exist by ID before
 * using them. It wraps the root, the close button and the view button in a MediaLoader, then shows
 * the layout on a transparent window. Both button clicks go to IntruderClickListener, with code 0
 * for the close button and 1 for the view button. If any lookup returns null, a
 * NullPointerException names the first missing ID.
 */
package com.soltetix.messenger.lock

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.actions.BaseActivity
import app.intruder.IntruderClickListener
import app.media.MediaLoader
import views.ViewLookup
import com.soltetix.messenger.R

class IntruderSelfieDialog : BaseActivity() {
    lateinit var binding: MediaLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.dialog_intruder_selfie, null, false)
        // id is set to each view's ID just before that view is looked up, so the exception at the
        // end names the first view that was not found.
        var id = R.id.btnClose
        val closeButton = ViewLookup.findChildViewById(R.id.btnClose, view) as ImageButton?
        if (closeButton != null) {
            id = R.id.btnViewIntruders
            val button = ViewLookup.findChildViewById(R.id.btnViewIntruders, view) as Button?
            if (button != null) {
                id = R.id.image
                // The image, description and title views are only checked for presence; they are
                // not kept or passed on.
                if ((ViewLookup.findChildViewById(R.id.image, view) as ImageView?) != null) {
                    id = R.id.description
                    if ((ViewLookup.findChildViewById(R.id.description, view) as TextView?) != null) {
                        id = R.id.title
                        if ((ViewLookup.findChildViewById(R.id.title, view) as TextView?) != null) {
                            val root = view as ConstraintLayout
                            binding = MediaLoader(root, closeButton, button, 4)
                            setContentView(root)

                            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            // Touching outside the dialog's bounds does not finish this activity.
                            setFinishOnTouchOutside(false)

                            (binding.primary as ImageButton).setOnClickListener(IntruderClickListener(this, 0))
                            (binding.secondary as Button).setOnClickListener(IntruderClickListener(this, 1))
                            return
                        }
                    }
                }
            }
        }
        // This is reached only when one of the nested lookups returned null.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }
}
