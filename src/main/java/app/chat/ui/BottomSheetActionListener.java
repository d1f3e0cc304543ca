/*
 * Handles clicks on the two buttons of a ChoiceDialog bottom sheet. Kind 0 runs the owner's
 * primaryAction and any other kind runs its secondaryAction, each after first dismissing the
 * sheet.
 */
package app.chat.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetActionListener implements View.OnClickListener {

    public final int kind;
    public final ChoiceDialog owner;

    public BottomSheetActionListener(ChoiceDialog dialog, int i) {
        this.kind = i;
        this.owner = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChoiceDialog owner = this.owner;
                // owner.dialog must be a BottomSheetDialog or null. When it is null the dismiss is
                // skipped, but the action still runs.
                BottomSheetDialog homeScreenDialog = (BottomSheetDialog) owner.dialog;
                if (homeScreenDialog != null) {
                    homeScreenDialog.dismiss();
                }
                // The action runs only after dismiss, so it executes once the sheet is already
                // closing.
                owner.primaryAction.invoke();
                break;
            default:
                ChoiceDialog owner2 = this.owner;
                BottomSheetDialog notDefaultDialog = (BottomSheetDialog) owner2.dialog;
                if (notDefaultDialog != null) {
                    notDefaultDialog.dismiss();
                }
                owner2.secondaryAction.invoke();
                break;
        }
    }
}
