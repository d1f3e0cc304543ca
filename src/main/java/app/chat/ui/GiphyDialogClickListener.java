/*
 * Handles Giphy-related clicks, with kind choosing the effect. Kind 0 toggles panel 4 on the
 * hosting ChatHostActivity, and kind 1 has no visible effect. Kind 2 and every other kind pass the
 * view to one of two Giphy dialog-view helpers.
 */
package app.chat.ui;

import android.content.Context;
import android.view.View;

import app.actions.ChatHostActivity;
import app.ui.UiConfig;

import com.giphy.sdk.ui.views.dialogview.GiphyDialogViewExtConfirmationKt;
import com.giphy.sdk.ui.views.dialogview.GiphyDialogViewExtVideoKt;

public final class GiphyDialogClickListener implements android.view.View.OnClickListener {
    public final int kind;

    public GiphyDialogClickListener(int i) {
        this.kind = i;
    }

    @Override
    public void onClick(View view) {
        final int i = this.kind;
        switch (i) {
            case 0:
                Context context = view.getContext();
                // Only works when the view's context is the activity itself; a wrapped context
                // fails the instanceof check and the tap is ignored.
                ChatHostActivity host = context instanceof ChatHostActivity ? (ChatHostActivity) context : null;
                if (host != null) {
                    // Toggles between panels: mode 4 switches to 0, and any other mode, for
                    // example 2, switches to 4.
                    host.showPanel(host.getChatMode() == 4 ? 0 : 4);
                }
                break;
            case 1:
                int defaultMode = UiConfig.DEFAULT_MODE;
                break;
            case 2:
                GiphyDialogViewExtConfirmationKt.b(view);
                break;
            default:
                GiphyDialogViewExtVideoKt.c(view);
                break;
        }
    }
}
