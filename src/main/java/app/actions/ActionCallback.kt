package app.actions

/** ActionHandler under the name CallbackAdapter and LocationActivity use (kind 4 last location ...). */
typealias ActionCallback = ActionHandler
