package app.launch

import android.content.Intent
import app.actions.BaseActivity
import com.soltetix.messenger.main.ProfileActivity

/**
 * Opens the profile and settings screen from the given screen.
 */
object ProfileLauncher {
    @JvmStatic
    fun launch(activity: BaseActivity) {
        activity.startActivity(Intent(activity, ProfileActivity::class.java))
    }
}
