/*
 * Abstract base for the pages that FragmentListPagerAdapter serves; each page supplies an icon, a
 * layout and an analytics config, and may override its title, header visibility and the onVisible
 * hook.
 */
package app.contacts;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function1;

import com.soltetix.messenger.App;

public abstract class SettingsTabFragment2 extends Fragment {
    public Function1<Object, Object> listener;

    public SettingsTabFragment2() {
        // A layout id of 0 means Fragment inflates no content view itself.
        super(0);
    }

    /**
     * Defaults to the layout resource id, so a subclass needs to override this to give a real
     * title.
     */
    public int getPageTitleRes() {
        return getLayoutRes();
    }

    public boolean isHeaderVisible() {
        return false;
    }

    public void onVisible() {
    }

    public abstract App.AnalyticsEvent getConfig();

    public abstract int getIconRes();

    public abstract int getLayoutRes();

    public SettingsTabFragment2(int contentLayoutId) {
        super(contentLayoutId);
    }
}
