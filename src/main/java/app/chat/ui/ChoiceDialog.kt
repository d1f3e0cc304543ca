/*
 * Shows a two-choice dialog: it inflates dialog_choice, keeps the two ProfileActionCallable
 * callbacks, and wires the primary and secondary buttons to BottomSheetActionListener with indexes
 * 0 and 1. The base dialog receives the activity only when it is a ChatHostActivity.
 */
package app.chat.ui

import android.app.Activity
import android.view.View
import android.widget.Button
import app.actions.ChatHostActivity
import app.contacts.ProfileActionCallable
import app.dispatch.BaseDialog
import com.soltetix.messenger.R

class ChoiceDialog(
    activity: Activity,
    val primaryCallback: ProfileActionCallable,
    val secondaryCallback: ProfileActionCallable
) : BaseDialog(if (activity is ChatHostActivity) activity else null) {

    /** The two callbacks under the names the buttons' listener reads. */
    @JvmField val primaryAction: ProfileActionCallable = primaryCallback
    @JvmField val secondaryAction: ProfileActionCallable = secondaryCallback

    val dialogView: View
    val dismissButton: Button

    init {
        // No parent is given, so layout parameters from the root element are not resolved against
        // a container.
        dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_choice, null)
        // These lookups are typed as non-null, so a layout missing either button throws
        // NullPointerException here.
        val primaryButton: Button = dialogView.findViewById(R.id.btnPrimary)
        val secondaryButton: Button = dialogView.findViewById(R.id.btnSecondary)
        dismissButton = dialogView.findViewById(R.id.btnDismiss)

        // The index passed to each listener is what distinguishes the primary button from the
        // secondary one.
        primaryButton.setOnClickListener(BottomSheetActionListener(this, 0))
        secondaryButton.setOnClickListener(BottomSheetActionListener(this, 1))
    }
}
