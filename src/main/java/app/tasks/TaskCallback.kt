package app.tasks

/** A callback handed a task's result (a translation's success handler ...), under the name CallbackAdapter kind 16 uses. */
typealias TaskCallback = (Any?) -> Any?
