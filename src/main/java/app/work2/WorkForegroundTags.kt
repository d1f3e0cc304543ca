/*
 * Builds the WorkManager logger tag used for foreground-runnable log output.
 */
package app.work2

import androidx.work.Logger

object WorkForegroundTags {

    val TAG = Logger.tagWithPrefix("WorkForegroundRunnable")

}
