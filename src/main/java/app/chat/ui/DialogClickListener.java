/*
 * One click listener class serves every tappable view of a ColorDialog, with action choosing the
 * outcome. Action 0 cancels with no callback. Actions 1 and 2 dismiss the dialog and pass 1 to the
 * callback. Action 3 and any other value dismiss it and pass 2.
 */
package app.chat.ui;

import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final ColorDialog dialog;

    public DialogClickListener(ColorDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                dialog.cancel();
                return;
            case 1:
                ColorDialog colorDialog = dialog;
                // Dismisses before invoking the callback, so the dialog is already closed when the
                // chosen action runs.
                colorDialog.dismiss();
                colorDialog.callback.invoke(1);
                return;
            case 2:
                ColorDialog colorDialog2 = dialog;
                colorDialog2.dismiss();
                colorDialog2.callback.invoke(1);
                return;
            case 3:
                ColorDialog colorDialog3 = dialog;
                colorDialog3.dismiss();
                colorDialog3.callback.invoke(2);
                return;
            default:
                ColorDialog colorDialog4 = dialog;
                colorDialog4.dismiss();
                colorDialog4.callback.invoke(2);
                return;
        }
    }
}
