package app.actions

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.work.impl.model.WorkProgress
import androidx.work.impl.model.WorkProgressDao

// ActionTask's default kind is WorkManager's own progress writer (library code); it reaches the
// database and insert adapter of Room's generated DAO, which have no public accessor.

/** The Room database behind the generated DAO. */
internal val WorkProgressDao.database: RoomDatabase
    get() = javaClass.getDeclaredField("__db").apply { isAccessible = true }.get(this) as RoomDatabase

/** The generated DAO's insert adapter for WorkProgress rows. */
@Suppress("UNCHECKED_CAST")
internal val WorkProgressDao.insertAdapter: EntityInsertionAdapter<WorkProgress>
    get() = javaClass.getDeclaredField("__insertionAdapterOfWorkProgress").apply { isAccessible = true }.get(this) as EntityInsertionAdapter<WorkProgress>
