package app.media

/** The id of one run of a work item (WorkManager's WorkGenerationalId), under the name the dispatching runnable uses. */
typealias MediaItem = androidx.work.impl.model.WorkGenerationalId
