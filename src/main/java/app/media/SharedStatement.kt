package app.media

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

/** Deletes the tags of one work spec (its id is the statement's argument). */
class SharedStatement(database: RoomDatabase, private val kind: Int) : SharedSQLiteStatement(database) {
    override fun createQuery(): String = "DELETE FROM worktag WHERE work_spec_id=?"
}
