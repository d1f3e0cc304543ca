package app.work2

/** Stops a running work spec for a reason (WorkManager's StopWorkRunnable). */
typealias StartWorkCommand = androidx.work.impl.utils.StopWorkRunnable
