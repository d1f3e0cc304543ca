package app.work

/** WorkManager's processor of running work. */
typealias WorkProcessor = androidx.work.impl.Processor
