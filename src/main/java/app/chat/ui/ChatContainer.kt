package app.chat.ui

/** Screen that the attach menu's schedule option reports to. */
interface ChatContainer {
    fun onScheduleClicked()
}
