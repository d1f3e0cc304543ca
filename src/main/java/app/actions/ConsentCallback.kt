package app.actions

/** ActionHandler (kind 0, the consent form's result) under the name MultiTask uses. */
typealias ConsentCallback = ActionHandler
