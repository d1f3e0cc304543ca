package app.ui;

import android.view.View;

import app.dialog.Dialog2;
import app.media.DialogHolder;

public final class DismissClickListener implements View.OnClickListener
{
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
        // must be a Dialog2 or null.
        switch (index) {
            case 0: {
                Dialog2 dialog = (Dialog2)dialogHolder.dialog;
                if (dialog != null) {
                    dialog.cancel();
                }
                return;
            }
            default: {
                Dialog2 dialog = (Dialog2)dialogHolder.dialog;
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        }
    }
}
