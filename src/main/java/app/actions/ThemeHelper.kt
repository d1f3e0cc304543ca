package app.actions

import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.soltetix.messenger.R

/** The app's day and night theme, as a screen's menu offers it. */
class ThemeHelper(private val activity: BaseActivity) {

    /**
     * Offers dark, light and (from Android 10) the system setting over [fragment]; the choice is
     * stored as nightMode (0 dark, 1 light, 2 system, the order of the items) and applied at once.
     */
    fun applyTheme(fragment: Fragment) {
        val items = mutableListOf(activity.getString(R.string.brightnessDark), activity.getString(R.string.brightnessLight))
        if (Build.VERSION.SDK_INT >= 29) items.add(activity.getString(R.string.default_))
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.theme)
            .setSingleChoiceItems(items.toTypedArray(), activity.app.prefs.nightMode) { dialog, which ->
                dialog.dismiss()
                activity.app.prefs.prefs.edit().putInt("nightMode", which).apply()
                AppCompatDelegate.setDefaultNightMode(
                    when (which) {
                        0 -> AppCompatDelegate.MODE_NIGHT_YES
                        1 -> AppCompatDelegate.MODE_NIGHT_NO
                        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    }
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
