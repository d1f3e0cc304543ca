package app.jobs

/** A cancellable background job (kotlinx.coroutines Job), under the name TaskRunnable kind 21 uses. */
typealias BackgroundJob = kotlinx.coroutines.Job
