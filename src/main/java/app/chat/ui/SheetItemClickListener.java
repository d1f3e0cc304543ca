/*
 * One click listener class serves every item of an OptionsDialog bottom sheet. Action 0 to 4 maps
 * to callback code 1 to 5, and any other action maps to 6. Each branch first dismisses the sheet
 * if its dialog field is set, then invokes the callback. The callback therefore still runs when
 * the dialog is null, with nothing dismissed.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class SheetItemClickListener implements View.OnClickListener {
    public final int action;
    public final OptionsDialog sheet;

    public SheetItemClickListener(OptionsDialog optionsDialog, int action) {
        this.action = action;
        this.sheet = optionsDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                OptionsDialog optionsDialog = sheet;
                // The dialog field is read as a BottomSheetDialog; a null field skips dismissal
                // but not the callback.
                DialogInterface dialogInterface = (BottomSheetDialog) optionsDialog.dialog;
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
                // The code passed is always action plus one for actions 0 to 4, so this first item
                // sends 1.
                optionsDialog.callback.invoke(1);
                return;
            case 1:
                OptionsDialog optionsDialog2 = sheet;
                DialogInterface dialogInterface2 = (BottomSheetDialog) optionsDialog2.dialog;
                if (dialogInterface2 != null) {
                    dialogInterface2.dismiss();
                }
                // Second item: dismisses if present, then sends code 2.
                optionsDialog2.callback.invoke(2);
                return;
            case 2:
                OptionsDialog optionsDialog3 = sheet;
                DialogInterface dialogInterface3 = (BottomSheetDialog) optionsDialog3.dialog;
                if (dialogInterface3 != null) {
                    dialogInterface3.dismiss();
                }
                // Third item sends code 3 after the same dismissal step.
                optionsDialog3.callback.invoke(3);
                return;
            case 3:
                OptionsDialog optionsDialog4 = sheet;
                DialogInterface dialogInterface4 = (BottomSheetDialog) optionsDialog4.dialog;
                if (dialogInterface4 != null) {
                    dialogInterface4.dismiss();
                }
                // Fourth item sends code 4.
                optionsDialog4.callback.invoke(4);
                return;
            case 4:
                OptionsDialog optionsDialog5 = sheet;
                DialogInterface dialogInterface5 = (BottomSheetDialog) optionsDialog5.dialog;
                if (dialogInterface5 != null) {
                    dialogInterface5.dismiss();
                }
                // Fifth item sends code 5.
                optionsDialog5.callback.invoke(5);
                return;
            // Covers action 5 and any value not matched above, all of which send code 6.
            default:
                OptionsDialog optionsDialog6 = sheet;
                DialogInterface dialogInterface6 = (BottomSheetDialog) optionsDialog6.dialog;
                if (dialogInterface6 != null) {
                    dialogInterface6.dismiss();
                }
                optionsDialog6.callback.invoke(6);
        }
    }
}
