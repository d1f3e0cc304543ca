/*
 * Stores the subscription id of the SIM bound at construction as the subscriptionId preference
 * whenever its switch changes, then posts a SimAdapter refresh so the rows redraw against the new
 * selection. The checked state is ignored, so unchecking also selects this SIM.
 */
package app.contacts;

import android.telephony.SubscriptionInfo;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.actions.Prefs;

public final class SubscriptionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SimAdapter adapter;
    public final SubscriptionInfo subscriptionInfo;
    public final SwitchCompat switchView;
    public final Prefs settings;

    public SubscriptionToggleListener(Prefs prefs, SubscriptionInfo subscriptionInfo, SwitchCompat switchCompat, SimAdapter simAdapter) {
        this.settings = prefs;
        this.subscriptionInfo = subscriptionInfo;
        this.switchView = switchCompat;
        this.adapter = simAdapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Taken from the SubscriptionInfo captured for this row, not from the switch.
        int subscriptionId = this.subscriptionInfo.getSubscriptionId();
        this.settings.prefs.edit().putInt("subscriptionId", subscriptionId).apply();
        // Posted so the adapter refresh runs after the check-change callback has returned.
        this.switchView.post(new NotifyAdapterRunnable(this.adapter, 0));
    }
}
