package app.actions

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The end of one task in a race of two (Crashlytics' CrashlyticsTasks.race, MultiTask.then kind 5):
 * the first result or failure completes [source]; once both were cancelled, [token] is cancelled.
 */
internal fun raceStep(source: TaskCompletionSource<Any?>, otherCancelled: AtomicBoolean, token: CancellationTokenSource, task: Task<Any?>): Task<Void?> {
    val error = task.exception
    if (task.isSuccessful) {
        source.trySetResult(task.result)
    } else if (error != null) {
        source.trySetException(error)
    } else if (otherCancelled.getAndSet(true)) {
        token.cancel()
    }
    return Tasks.forResult(null)
}
