package app.result

/** The outcome a resolve step reports. */
class ActionResult(val value: Any?)
