package app.data

/** A string value of a structured data document. */
class ChatDraft(val asString: String) : DataValue
