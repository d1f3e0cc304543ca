/*
 * Handles the two buttons of WalkingModeDialog. Action 0 behaves like the back key. Any other
 * action records that walking mode was shown, finishes with result -1 (Activity.RESULT_OK) and
 * closes.
 */
package app.chat.ui;

import android.view.View;

import com.soltetix.messenger.chat.WalkingModeDialog;

public final class WalkingModeClickListener implements View.OnClickListener {
    public final int action;
    public final WalkingModeDialog dialog;

    public WalkingModeClickListener(WalkingModeDialog walkingModeDialog, int action) {
        this.action = action;
        this.dialog = walkingModeDialog;
    }

    @Override
    public final void onClick(View view) {
        WalkingModeDialog walkingModeDialog = this.dialog;
        switch (action) {
            case 0:
                walkingModeDialog.onBackPressed();
                return;
            default:
                // apply updates the preferences in memory at once and writes to disk in the
                // background, so the flag is set before finish runs.
                walkingModeDialog.getApp().getPreferences().sharedPreferences.edit().putBoolean("walkingModeShown", true).apply();
                walkingModeDialog.setResult(-1);
                walkingModeDialog.finish();
        }
    }
}
