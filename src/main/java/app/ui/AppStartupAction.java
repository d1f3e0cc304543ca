/*
 * Kotlin no-argument function that acts on whatever activity the App currently reports. Mode 0
 * opens the profile screen through ProfileLauncher, but only when that activity is a BaseActivity.
 * Any other mode shows MediaUtils' confirm dialog on any non-null activity. Both paths return Unit
 * and do nothing when no suitable activity is present.
 */
package app.ui;

import android.app.Activity;

import app.actions.BaseActivity;
import app.launch.ProfileLauncher;
import app.media2.MediaUtils;

import com.soltetix.messenger.App;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AppStartupAction implements Function0
{
    public final int mode;
    public final App app;

    public AppStartupAction(App app, int mode)
    {
        this.mode = mode;
        this.app = app;
    }

    @Override
    public Object invoke()
    {
        Unit unit = Unit.INSTANCE;
        App app = this.app;
        switch (mode) {
            case 0: {
                Activity activity = app.getCurrentActivity();
                BaseActivity activity2;
                // An activity of any other type is handled the same as no activity, so the profile
                // launch is skipped.
                if (activity instanceof BaseActivity) {
                    activity2 = (BaseActivity)activity;
                }
                else {
                    activity2 = null;
                }
                if (activity2 != null) {
                    ProfileLauncher.launch(activity2);
                }
                return unit;
            }
            default: {
                final Activity activity = app.getCurrentActivity();
                if (activity != null) {
                    MediaUtils.showConfirmDialog(activity);
                }
                return unit;
            }
        }
    }
}
