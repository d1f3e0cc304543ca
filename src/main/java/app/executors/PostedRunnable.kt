package app.executors

/** The dispatching runnable (app.dispatch.ActionRunnable) under the name ActionTask posts. */
typealias PostedRunnable = app.dispatch.ActionRunnable
