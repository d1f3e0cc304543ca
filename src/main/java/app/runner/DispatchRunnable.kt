package app.runner

/** The dispatching runnable (app.dispatch.ActionRunnable) under the name the backup restore uses. */
typealias DispatchRunnable = app.dispatch.ActionRunnable
