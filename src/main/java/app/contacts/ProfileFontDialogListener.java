/*
 * Dialog click listener for the profile screen that dismisses the dialog and stores the picked
 * item index in preferences, under fontSize in mode 0 and under nightMode in any other mode.
 */
package app.contacts;

import android.content.DialogInterface;

import app.actions.BaseActivity;

import androidx.appcompat.app.AppCompatDelegate;

import com.soltetix.messenger.main.ProfileActivity;

public final class ProfileFontDialogListener implements DialogInterface.OnClickListener {
    public final ProfileActivity activity;
    public final int mode;

    public ProfileFontDialogListener(ProfileActivity profileActivity, int mode) {
        this.mode = mode;
        this.activity = profileActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseActivity profileActivity = this.activity;
        switch (mode) {
            case 0: {
                dialogInterface.dismiss();
                // The chosen index is stored under the key fontSize.
                profileActivity.getApp().getPrefs().prefs.edit().putInt("fontSize", which).apply();
                break;
            }
            default: {
                dialogInterface.dismiss();
                profileActivity.getApp().getPrefs().prefs.edit().putInt("nightMode", which).apply();
                // Reads the value back through getNightMode instead of reusing which, then maps
                // it: 0 becomes 2 (MODE_NIGHT_YES), 1 stays 1 (MODE_NIGHT_NO), and anything else
                // becomes -1 (MODE_NIGHT_FOLLOW_SYSTEM).
                int nightMode = profileActivity.getApp().getPrefs().getNightMode();
                int delegateMode = -1;
                if (nightMode != 0) {
                    if (nightMode == 1) {
                        delegateMode = 1;
                    }
                } else {
                    delegateMode = 2;
                }
                // Applies to every AppCompat activity in the process and can recreate ones already
                // started.
                AppCompatDelegate.setDefaultNightMode(delegateMode);
                break;
            }
        }
    }
}
