package app.core

/** One stored progress row of a running work item: WorkManager's WorkProgress, under the name ActionTask uses. */
typealias ProgressEntry = androidx.work.impl.model.WorkProgress
