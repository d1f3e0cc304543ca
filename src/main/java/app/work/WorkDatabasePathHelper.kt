/*
 * Holds a log tag and the suffixes of SQLite's journal, shared-memory and write-ahead-log
 * companion files.
 */
package app.work

import androidx.work.Logger

internal object WorkDatabasePathHelper {
    val tag = Logger.tagWithPrefix("WrkDbPathHelper")
    val suffixes: Array<String> = arrayOf("-journal", "-shm", "-wal")
}
