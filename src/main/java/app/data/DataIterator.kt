package app.data

/** Reads a data document's values one after the other. */
interface DataIterator {
    @Throws(DataException::class)
    fun next(): DataValue
}
