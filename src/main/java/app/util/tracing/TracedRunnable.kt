package app.util.tracing

import android.os.Trace
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import androidx.work.Operation

/**
 * Runs a traced task that reports its outcome. (Its second kind, the OIDC key fetch of the
 * Facebook SDK, calls a member the SDK does not publish and is left out.)
 */
class TracedRunnable :
    Runnable {

    /**
     * Selects the branch in run: 0 comes from the task constructor.
     * The shared fields are cast back in run.
     */
    val kind: Int
    val source: Any?
    val label: String
    val payload: Any?
    val state: Any?
    val completion: Any?

    constructor(
        taskLauncher: Operation,
        label: String,
        action: () -> Unit,
        liveData: MutableLiveData<Operation.State>,
        future: CallbackToFutureAdapter.Completer<Operation.State.SUCCESS>
    ) {
        kind = 0
        source = taskLauncher
        this.label = label
        payload = action
        state = liveData
        completion = future
    }

    override fun run() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val action = payload as () -> Unit
                @Suppress("UNCHECKED_CAST")
                val liveData = state as MutableLiveData<Operation.State>
                @Suppress("UNCHECKED_CAST")
                val future = completion as CallbackToFutureAdapter.Completer<Operation.State.SUCCESS>
                // Read once so that beginSection and endSection stay paired.
                val sectionsEnabled: Boolean = Trace.isEnabled()
                try {
                    if (sectionsEnabled) {
                        // Section names are limited to 127 characters.
                        Trace.beginSection(label.take(127))
                    }
                    // Any Throwable becomes a FailureState and a failed future instead of
                    // escaping. The outer finally still ends the section.
                    try {
                        action.invoke()
                        // The success value goes to the live data first, then completes the
                        // future.
                        val success = Operation.SUCCESS
                        liveData.postValue(success)
                        future.set(success)
                    } catch (e: Throwable) {
                        liveData.postValue(Operation.State.FAILURE(e))
                        future.setException(e)
                    }
                } finally {
                    if (sectionsEnabled)
                        Trace.endSection()
                }
            }
        }
    }
}
