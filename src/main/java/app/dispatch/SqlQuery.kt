package app.dispatch

import androidx.room.RoomSQLiteQuery

/** Room's pooled query, taken with its argument count first. */
object SqlQuery {
    @JvmStatic
    fun acquire(argumentCount: Int, sql: String): RoomSQLiteQuery = RoomSQLiteQuery.acquire(sql, argumentCount)
}
