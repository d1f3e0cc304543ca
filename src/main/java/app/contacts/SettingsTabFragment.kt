/*
 * The settings tab's fragment: it supplies the base class with 0, an analytics event, an icon and
 * a title resource, and shows an empty placeholder view built from the container's context.
 */
package app.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.soltetix.messenger.App.AnalyticsEvent
import com.soltetix.messenger.R

class SettingsTabFragment : SettingsTabFragment2(0) {
    override fun getConfig(): AnalyticsEvent {
        return AnalyticsEvent.TabSettings
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_tab_settings
    }

    override fun getLayoutRes(): Int {
        return R.string.tab_settings_title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The container must be non-null, because its context creates the placeholder view.
        return View(container!!.context)
    }
}
