/*
 * Tracks which activities are resumed and when the app comes to the foreground, as lifecycle
 * callbacks holding the App. Resume appends a weak reference to app.activityRefs and pause removes
 * it, both under a lock on that list. Start increments app.startedActivities and, only while it is
 * zero, broadcasts a foreground action and hands the launching intent's data and extras to
 * DeepLinkHandler. Stop posts TaskRunnable(app, 1) one second later, and SplashActivity is skipped
 * by both start and stop.
 */
package app.actions

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.links.DeepLinkHandler
import app.media2.MediaUtils
import app.tasks.TaskRunnable
import com.soltetix.messenger.App
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.bubble.BubbleActivity
import com.soltetix.messenger.lock.PasswordActivity
import java.lang.ref.WeakReference

class ActivityTracker(private val app: App) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        // Locks the same list object as onActivityResumed, so removals and appends to activityRefs
        // never overlap.
        synchronized(app.activityRefs) {
            // Drop the paused activity and any references that were already cleared
            for (index in app.activityRefs.size - 1 downTo 0) {
                // The walk runs backwards so removeAt never shifts an index still to be visited;
                // with [A, cleared, B] and B paused, index 2 drops B and index 1 drops the cleared
                // entry, leaving [A].
                val current = app.activityRefs.get(index).get()
                if (current == null || current == activity) {
                    app.activityRefs.removeAt(index)
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        synchronized(app.activityRefs) {
            app.activityRefs.add(WeakReference(activity))
            // A size of one right after the add means the list was empty before, so only that case
            // calls sendRemoveThreadIntent with 0L.
            if (app.activityRefs.size == 1) {
                MediaUtils.sendRemoveThreadIntent(activity, 0L)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        // SplashActivity neither counts toward startedActivities nor schedules the delayed task when it
        // stops.
        if (activity is SplashActivity) {
            return
        }

        // The foreground broadcast and deep-link handling run only while startedActivities is zero. The
        // increment below keeps them from repeating on later starts.
        if (app.startedActivities == 0) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_FOREGROUNDED"))
            if (activity !is PasswordActivity && activity !is BubbleActivity) {
                DeepLinkHandler.handle(activity, activity.getIntent().getData(), activity.getIntent().getExtras())
            }
        }

        app.startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is SplashActivity) {
            return
        }
        // Each non-splash stop posts its own runnable to the main looper one second later, so
        // several quick stops queue several runs.
        Handler(Looper.getMainLooper()).postDelayed(TaskRunnable(app, 1), 1000L)
    }
}
