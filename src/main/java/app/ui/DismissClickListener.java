/*
 * Click handler that cancels the AlertDialog held by a DialogHolder. The index chooses a switch
 * branch, but both branches do the same thing.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.media.DialogHolder;

public final class DismissClickListener implements View.OnClickListener
{
    /**
     * Index 0 takes the first branch. Any other value, including a negative one, takes the default
     * branch.
     */
    public final int index;
    public final DialogHolder dialogHolder;

    public DismissClickListener(DialogHolder dialogHolder, int index)
    {
        this.index = index;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void onClick(View v)
    {
        // Every index cancels the held dialog, and a null dialog is ignored. dialogHolder.dialog
        // must be an AlertDialog or null.
        switch (index) {
            case 0: {
                AlertDialog dialog = dialogHolder.getDialog();
                if (dialog != null) {
                    dialog.cancel();
                }
                // Unlike dismiss, cancel also fires the dialog's cancel listener before the dialog
                // closes.
                return;
            }
            default: {
                AlertDialog dialog = dialogHolder.getDialog();
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }
    }
}
