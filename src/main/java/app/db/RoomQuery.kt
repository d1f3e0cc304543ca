package app.db

import androidx.room.RoomSQLiteQuery

/** Room's pooled query, taken with its argument count first. */
object RoomQuery {
    @JvmStatic
    fun acquire(argumentCount: Int, sql: String): RoomSQLiteQuery = RoomSQLiteQuery.acquire(sql, argumentCount)
}
