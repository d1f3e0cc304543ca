package app.data

/** The values of a data document's table, by key. */
interface DataMap {
    operator fun get(key: String): DataValue
}
