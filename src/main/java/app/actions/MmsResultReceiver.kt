package app.actions

/** MultiActionReceiver (type 1, the MMS download result) under the name ActionTask registers. */
typealias MmsResultReceiver = MultiActionReceiver
