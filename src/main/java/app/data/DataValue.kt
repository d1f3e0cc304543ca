package app.data

/** A value of a structured data document. */
interface DataValue
