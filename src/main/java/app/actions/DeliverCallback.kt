package app.actions

/** MessengerCallback (kind 1, a downloaded MMS) under the name MultiActionReceiver uses. */
typealias DeliverCallback = MessengerCallback
