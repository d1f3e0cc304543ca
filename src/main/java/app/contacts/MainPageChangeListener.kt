/*
 * Reacts to page selection in MainActivity's pager. It may post a delayed action for settings
 * pages, then records the new position. It refreshes the menu, title, banner and analytics for the
 * shown fragment, restarts the icon pulses and hides the keyboard.
 */
package app.contacts

import android.content.Context
import android.widget.TextView
import android.view.inputmethod.InputMethodManager
import androidx.viewpager.widget.ViewPager
import app.actions.DelayedAction
import com.soltetix.messenger.R
import com.soltetix.messenger.AppUtils.logEvent
import com.soltetix.messenger.main.MainActivity

class MainPageChangeListener(private val activity: MainActivity) : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        val adapter = activity.binding.viewPager.adapter as FragmentListPagerAdapter
        // pendingRequestCode still holds the previously selected position here, so DelayedAction
        // gets the old page: moving from page 0 to a settings tab posts it with 0. Reselecting the
        // same position posts nothing.
        if (adapter.getFragmentAt(position) is SettingsTabFragment && position != activity.pendingRequestCode) {
            activity.binding.root.post(DelayedAction(activity.pendingRequestCode, 4, activity))
        }
        activity.pendingRequestCode = position
        activity.updateOptionsMenu(position)
        activity.apply {
            val adapter = binding.viewPager.adapter as FragmentListPagerAdapter
            val f = adapter.getFragmentAt(binding.viewPager.currentItem)
            if (f != null) {
                binding.toolbar.findViewById<TextView>(R.id.toolbarTitle)?.text = getString(f.layoutRes)
                updateBannerVisibility(f)
                logEvent(this, f.config)
            }
        }
        activity.startIconPulseAnimations()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.binding.viewPager.windowToken, 0)
    }
}
