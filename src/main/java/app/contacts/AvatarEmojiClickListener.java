/*
 * Toggles the emojiAvatar boolean preference on each click and then asks the settings avatar
 * activity to refresh its switches from the same Prefs. Both switch branches run identical steps,
 * so the mode value does not change the outcome.
 */
package app.contacts;

import android.content.SharedPreferences;
import android.view.View;

import app.actions.Prefs;

import app.core.StringUtils;

import com.soltetix.messenger.main.SettingsAvatarActivity;

public final class AvatarEmojiClickListener implements View.OnClickListener {
    public final SettingsAvatarActivity activity;
    public final int mode;
    public final Prefs settings;

    public AvatarEmojiClickListener(Prefs prefs, SettingsAvatarActivity settingsAvatarActivity, int mode) {
        this.mode = mode;
        this.settings = prefs;
        this.activity = settingsAvatarActivity;
    }

    @Override
    public final void onClick(View view) {
        Prefs settings = this.settings;
        SettingsAvatarActivity activity = this.activity;
        switch (mode) {
            case 0:
                SharedPreferences prefs = settings.prefs;
                boolean isChecked = prefs.getBoolean("emojiAvatar", false);
                boolean newValue = !isChecked;
                // Turning on passes newValue, which is true here, to StringUtils.putBoolean;
                // turning off removes the key instead of storing false, and that reads back the
                // same because getBoolean defaults to false.
                if (!isChecked) {
                    StringUtils.putBoolean(prefs, "emojiAvatar", newValue);
                } else {
                    prefs.edit().remove("emojiAvatar").apply();
                }
                // Runs after the write, and SharedPreferences updates its in-memory values at once
                // even with apply, so the activity sees the new state.
                activity.syncEmojiAvatarSwitches(settings);
                return;
            default:
                SharedPreferences prefs2 = settings.prefs;
                boolean isChecked2 = prefs2.getBoolean("emojiAvatar", false);
                boolean newValue2 = !isChecked2;
                if (!isChecked2) {
                    StringUtils.putBoolean(prefs2, "emojiAvatar", newValue2);
                } else {
                    prefs2.edit().remove("emojiAvatar").apply();
                }
                activity.syncEmojiAvatarSwitches(settings);
                return;
        }
    }
}
