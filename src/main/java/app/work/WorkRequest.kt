package app.work

/** The token of a started work item (WorkManager's StartStopToken), under the name the dispatching runnable uses. */
typealias WorkRequest = androidx.work.impl.StartStopToken
