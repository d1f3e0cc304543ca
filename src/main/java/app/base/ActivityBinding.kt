package app.base

/**
 * WorkManager's time limiter (library code, ActionRunnable kind 24): [secondary] is the work
 * launcher that stops a work item whose time ran out.
 */
class ActivityBinding(@JvmField val secondary: Any?)
