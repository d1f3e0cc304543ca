package app.work.tasks

/** WorkManager's executor for its background tasks. */
typealias TaskExecutor = androidx.work.impl.utils.taskexecutor.TaskExecutor
