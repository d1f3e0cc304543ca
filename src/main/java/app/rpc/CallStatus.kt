package app.rpc

/** The outcome of a remote call: a code and a description. */
class CallStatus(val code: Int, val description: String?)
