/*
 * Long-click handler on the profile screen that shows diagnostic information. Mode 0 builds a text
 * report from five ad slot counters, the ad manager's error list and the stored log entries, and
 * shows it in a dialog; any other mode opens the Google Mobile Ads ad inspector. Both branches
 * return true, so the long click is consumed.
 */
package app.contacts;

import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.soltetix.messenger.R;
import com.soltetix.messenger.main.ProfileActivity;

import app.actions.BaseActivity;

import androidx.appcompat.app.AlertDialog;

import app.listener.MultiCallback;

import app.ui.AdManager;

import app.ui.CounterState;


public final class ProfileLongClickListener implements View.OnLongClickListener {
    public final ProfileActivity activity;
    public final int mode;

    public ProfileLongClickListener(ProfileActivity profileActivity, int mode) {
        this.mode = mode;
        this.activity = profileActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        String str;
        BaseActivity profileActivity = this.activity;
        switch (mode) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(profileActivity);
                AdManager adManager = profileActivity.getApp().getAdManager();
                // Requires slotStats to hold at least five entries; indexes 0 to 4 are printed in
                // that order under the labels Ban, Int, Rew, Nat and AOp.
                CounterState[] counterStateArr = adManager.slotStats;
                CounterState counterState = counterStateArr[0];
                CounterState counterState2 = counterStateArr[1];
                CounterState counterState3 = counterStateArr[2];
                CounterState counterState4 = counterStateArr[3];
                CounterState counterState5 = counterStateArr[4];
                // Each counter is written through its own toString, on its own line after its
                // label.
                StringBuilder sb = new StringBuilder();
                sb.append("Ban ");
                sb.append(counterState);
                sb.append("\nInt ");
                sb.append(counterState2);
                sb.append("\nRew ");
                sb.append(counterState3);
                sb.append("\nNat ");
                sb.append(counterState4);
                sb.append("\nAOp ");
                sb.append(counterState5);
                sb.append("\n");
                // Errors and then log entries follow one per line; an empty list joins to an empty
                // string, leaving only a blank line.
                sb.append(TextUtils.join("\n", adManager.errors));
                sb.append("\n");
                sb.append(TextUtils.join("\n", profileActivity.getApp().getPrefs().getLogs()));
                str = sb.toString();
                builder.setMessage(str);
                // The close button has no listener, so clicking it only dismisses the dialog.
                builder.setPositiveButton(R.string.OneSignal_CLOSE, null);
                builder.show();
                return true;
            }
            default: {
                // MultiCallback(10) is passed as the inspector's callback.
                MobileAds.openAdInspector(profileActivity, new MultiCallback(10));
                return true;
            }
        }
    }
}
