/*
 * Room insertion adapter that binds each WorkTag's tag and work spec id into one insert statement.
 */
package app.media

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.work.impl.model.WorkTag

/** Inserts WorkManager work tags, ignoring ones already stored. */
class EntityAdapter(database: RoomDatabase, private val kind: Int) : EntityInsertionAdapter<WorkTag>(database) {
    /**
     * On a uniqueness conflict the new row is dropped silently instead of raising an error.
     */
    override fun createQuery(): String = "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)"

    override fun bind(statement: SupportSQLiteStatement, entity: WorkTag) {
        statement.bindString(1, entity.tag)
        statement.bindString(2, entity.workSpecId)
    }
}
