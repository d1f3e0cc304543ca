/*
 * Stores -1 as the subscriptionId preference on any change of the switch, whatever the new checked
 * state, and then posts a SimAdapter refresh.
 */
package app.contacts;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.actions.Prefs;

public final class SimSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SimAdapter adapter;
    public final SwitchCompat switchView;
    public final Prefs settings;

    public SimSwitchListener(Prefs prefs, SwitchCompat switchCompat, SimAdapter simAdapter) {
        this.settings = prefs;
        this.switchView = switchCompat;
        this.adapter = simAdapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.settings.prefs.edit().putInt("subscriptionId", -1).apply();
        // Posted to the switch's message queue instead of run now, so the refresh happens after
        // this callback returns.
        this.switchView.post(new NotifyAdapterRunnable(this.adapter, 1));
    }
}
