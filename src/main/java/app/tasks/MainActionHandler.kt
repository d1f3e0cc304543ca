package app.tasks

/** Runs one of the main screen's actions (TaskRunnable kind 18 asks for action 8). */
fun interface MainActionHandler {
    fun handle(action: Int, data: Any?)
}
