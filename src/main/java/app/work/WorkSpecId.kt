package app.work

/** WorkManager's token for one start of a work spec. */
typealias WorkSpecId = androidx.work.impl.StartStopToken
