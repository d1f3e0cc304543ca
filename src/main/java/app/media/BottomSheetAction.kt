/*
 * Room insertion adapter that writes WorkManager Preference rows. A row whose key already exists
 * is replaced, so each key keeps one value.
 */
package app.media

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.work.impl.model.Preference

/** Inserts or replaces WorkManager preferences (key and long value). */
class BottomSheetAction(database: RoomDatabase, private val kind: Int) : EntityInsertionAdapter<Preference>(database) {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)"

    override fun bind(statement: SupportSQLiteStatement, entity: Preference) {
        statement.bindString(1, entity.key)
        val value = entity.value
        // A missing long value is stored as SQL NULL rather than as a number.
        if (value == null) statement.bindNull(2) else statement.bindLong(2, value)
    }
}
