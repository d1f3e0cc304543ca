package app.data

/** A data document could not be read. */
class DataException(message: String) : Exception(message)
