package app.executors

/** An executor that background work is handed to (WorkManager's task executor role). */
typealias TaskExecutor = java.util.concurrent.Executor
