/*
 * Runnable tied to an AdManager, with two modes. Mode 0 calls showBannerAd on the view group that
 * currently holds the banner view, but only when that group's context is an Activity that is not
 * finishing. Any other mode invokes the manager's banner callback with null, if a callback is set.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import kotlin.jvm.functions.Function1;

public final class ViewRemover implements Runnable
{
    public final int mode;
    public final AdManager owner;

    public ViewRemover(AdManager owner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run()
    {
        switch (mode) {
            case 0: {
                AdManager owner = this.owner;
                View bannerView = owner.bannerView;
                ViewParent parent;
                ViewGroup group;
                if (bannerView != null) {
                    parent = bannerView.getParent();
                }
                else {
                    parent = null;
                }
                // A null banner, a banner with no parent, or a parent that is not a ViewGroup all
                // leave group null, and then nothing happens.
                if (parent instanceof ViewGroup) {
                    group = (ViewGroup)parent;
                }
                else {
                    group = null;
                }
                if (group != null) {
                    Context context = group.getContext();
                    Activity activity2;
                    if (context instanceof Activity) {
                        activity2 = (Activity)context;
                    }
                    else {
                        activity2 = null;
                    }
                    // A context that is not itself an Activity, such as a wrapper, or an activity
                    // that is finishing skips the call.
                    if (activity2 != null && !activity2.isFinishing()) {
                        owner.showBannerAd(group);
                    }
                }
                return;
            }
            default: {
                Function1 callback = owner.bannerCallback;
                if (callback != null) {
                    callback.invoke(null);
                }
            }
        }
    }
}
