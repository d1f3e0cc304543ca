package app.work

/** A worker's progress values: WorkManager's Data, under the name ActionTask uses. */
typealias ProgressData = androidx.work.Data
