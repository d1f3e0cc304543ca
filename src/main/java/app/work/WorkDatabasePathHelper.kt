package app.work

import app.util.tracing.Logger

internal object WorkDatabasePathHelper {
    val tag = Logger.tagWithPrefix("WrkDbPathHelper")
    /**
     * SQLite side files, named by appending these to the database file name.
     */
    val suffixes: Array<String> = arrayOf("-journal", "-shm", "-wal")
}
