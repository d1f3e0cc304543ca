/*
 * Watches in-app update install progress and, once the status is DOWNLOADED, asks the activity's
 * update manager to finish installing; every other status is ignored.
 */
package app.contacts

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.soltetix.messenger.main.MainActivity

class InstallUpdateListener(private val activity: MainActivity) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            activity.appUpdateManager.completeUpdate()
        }
    }
}
