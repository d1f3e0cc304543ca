package app.compat

/** androidx ContextCompat (registerReceiver with its export flags), under the name ActionTask uses. */
typealias ReceiverCompat = androidx.core.content.ContextCompat
