package app.media

import androidx.work.impl.utils.taskexecutor.TaskExecutor

/** Runs [command] on WorkManager's task thread. */
internal fun TaskExecutor.execute(command: Runnable) = executeOnTaskThread(command)
