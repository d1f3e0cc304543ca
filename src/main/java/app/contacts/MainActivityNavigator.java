/*
 * Runnable that opens one of four screens from MainActivity, chosen by the mode fixed at
 * construction. Three modes use startActivityForResult with distinct request codes 3, 5 and 6,
 * which the activity's result handling has to match; the profile screen is opened without
 * expecting a result.
 */
package app.contacts;

import android.content.Intent;

import com.soltetix.messenger.DefaultSmsAppActivity;
import com.soltetix.messenger.lock.CalculatorActivity;
import com.soltetix.messenger.main.MainActivity;
import com.soltetix.messenger.main.ProfileActivity;
import com.soltetix.messenger.premium.PremiumActivity;

public final class MainActivityNavigator implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityNavigator(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                int noFlags = MainActivity.NO_FLAGS;
                // Request code 3 marks the result coming back from the premium screen.
                activity.startActivityForResult(new Intent(activity, PremiumActivity.class), 3);
                break;
            }
            case 1: {
                int noFlags = MainActivity.NO_FLAGS;
                // Passes freeMessages under EXTRA_OPEN to the profile screen.
                activity.startActivity(new Intent(activity, ProfileActivity.class)
                        .putExtra("com.soltetix.messenger.EXTRA_OPEN", "freeMessages"));
                break;
            }
            case 2: {
                int noFlags = MainActivity.NO_FLAGS;
                // Opens the calculator with EXTRA_MODE 0; its result returns under request code 5.
                activity.startActivityForResult(new Intent(activity, CalculatorActivity.class)
                        .putExtra("com.soltetix.messenger.EXTRA_MODE", 0), 5);
                break;
            }
            // Any mode other than 0, 1 or 2 lands here, with request code 6.
            default: {
                int noFlags = MainActivity.NO_FLAGS;
                activity.startActivityForResult(new Intent(activity, DefaultSmsAppActivity.class), 6);
                break;
            }
        }
    }
}
