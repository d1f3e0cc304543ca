package app.data

/** One key and its value in a data document. */
interface DataEntry {
    @Throws(DataException::class)
    fun getKey(): DataValue

    @Throws(DataException::class)
    fun getValue(): DataValue
}
