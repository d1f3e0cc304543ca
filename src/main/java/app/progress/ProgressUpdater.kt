package app.progress

import androidx.work.impl.WorkDatabase

/**
 * The WorkManager database that a worker's progress goes to, for ActionTask's default kind (the
 * body of WorkManager's own progress updater, library code).
 */
class ProgressUpdater(val workDatabase: WorkDatabase) {
    companion object {
        const val TAG = "WM-WorkProgressUpdater"
    }
}
