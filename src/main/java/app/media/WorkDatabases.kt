package app.media

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.work.impl.WorkDatabase

/** Room checks that no suspending transaction is open on this thread. */
internal fun WorkDatabase.b() = assertNotSuspendingTransaction()

/** Runs [query] on the database. */
internal fun WorkDatabase.m(query: SupportSQLiteQuery): Cursor = query(query)
