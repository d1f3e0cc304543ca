package app.actions

/** MessengerCallback under the name CallbackAdapter kind 5 casts to. */
typealias SuccessAction = MessengerCallback
