package app.ui

import android.app.Activity

/** Runs work on an activity's UI thread. */
object ActivityRunner {
    @JvmStatic
    fun runOnUi(activity: Activity, task: () -> Any?) {
        activity.runOnUiThread { task() }
    }
}
