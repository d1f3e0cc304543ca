package app.tasks

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches the activity that TaskRunnable kind 0 recreates on API 26/27: once the old instance is
 * destroyed without having been started again, its pending stop is queued by hand
 * (ActivityRecreateHelper.queueOnStopIfNecessary).
 */
class RecreateLifecycleCallbacks(activity: Activity) : Application.ActivityLifecycleCallbacks {
    /** Set on the main thread just before the relaunch (DelayedInvoke kind 0). */
    var currentlyRecreatingToken: Any? = null
    private var activity: Activity? = activity
    private val activityHash = activity.hashCode()
    private var starting = false
    private var destroyed = false
    private var stopQueued = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        if (this.activity === activity) starting = true
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {
        if (destroyed && !stopQueued && !starting &&
            ActivityRecreateHelper.queueOnStopIfNecessary(currentlyRecreatingToken, activityHash, activity)
        ) {
            stopQueued = true
            currentlyRecreatingToken = null
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity === activity) {
            this.activity = null
            destroyed = true
        }
    }
}
