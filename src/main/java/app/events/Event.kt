package app.events

/** One event for the listeners of a list (ActionRunnable's last kind): its payload. */
class Event(@JvmField val payload: Any?)
