package app.ui

/** An action kept for later and run when its moment comes (TaskRunnable kind 25). */
fun interface PendingAction {
    fun perform()
}
