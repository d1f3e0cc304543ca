/*
 * When the dialog is dismissed, this notifies the owner's host activity only if the owner's mode
 * is 1, passing that mode along. It then runs the optional dismiss callback. A null host or a null
 * listener skips that step.
 */
package app.ui;

import android.content.DialogInterface;

import app.actions.ChatHostActivity;
import app.actions.DismissCallback;
import app.dispatch.BaseDialog;

public final class DialogDismissListener implements DialogInterface.OnDismissListener
{
    public final BaseDialog owner;
    public final DismissCallback listener;

    public DialogDismissListener(BaseDialog owner, DismissCallback listener)
    {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        BaseDialog owner = this.owner;
        ChatHostActivity host = owner.getHost();
        // The host is notified before the listener runs.
        if (host != null && owner.getMode() == 1) {
            host.onDialogDismissed(owner.getMode());
        }
        DismissCallback listener = this.listener;
        if (listener != null) {
            listener.invoke();
        }
    }
}
