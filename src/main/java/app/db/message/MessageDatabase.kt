/*
 * Opens the app's private SQLite file and brings its message table schema up to version 4 before
 * any use. The constructor runs upgrade inside one transaction only when the stored version is
 * below 4, then sets the version and commits. A failed step therefore rolls back everything, and
 * the next construction retries. Write-ahead logging is switched on afterwards. getInstance keeps
 * a single instance per process, built from the application context.
 */
package app.db.message

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.actions.Prefs
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils

class MessageDatabase(val context: Context) {

    val database = context.openOrCreateDatabase("launcher.db", Context.MODE_PRIVATE, null)

    init {
        if (database.version < 4) {
            database.beginTransaction()

            try {
                upgrade(database)

                database.version = 4
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }

        database.enableWriteAheadLogging()
    }

    /**
     * Steps are cumulative because database.version is raised only after upgrade returns. A new
     * file at version 0 runs all four blocks, while a file at version 2 runs just the last two.
     */
    fun upgrade(database: SQLiteDatabase) {
        if (database.version == 0) {
            database.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, date INTEGER, thread_id INTEGER, body TEXT, address TEXT)")
            database.execSQL("CREATE INDEX message_thread_id_date ON message (thread_id, date)")
            database.execSQL("CREATE INDEX message_date_address ON message (date, address)")
        }

        if (database.version <= 1) {
            database.execSQL("ALTER TABLE message ADD type INTEGER DEFAULT 2")
            database.execSQL("ALTER TABLE message ADD status INTEGER DEFAULT 0")

            database.execSQL("ALTER TABLE message ADD transport_type INTEGER DEFAULT 0")
            database.execSQL("ALTER TABLE message ADD creator TEXT")
            // The old address value is copied to creator before address is cleared, so these two
            // statements must keep their order.
            database.execSQL("UPDATE message SET creator=address")
            database.execSQL("UPDATE message SET address=NULL")

            database.execSQL("ALTER TABLE message ADD read INTEGER DEFAULT 1")
            database.execSQL("ALTER TABLE message ADD system_id INTEGER DEFAULT 0")

            database.execSQL("DROP INDEX message_date_address")
            database.execSQL("CREATE INDEX message_transport_type_date_creator ON message (transport_type, date, creator)")
            database.execSQL("CREATE INDEX message_read ON message (read)")
            database.execSQL("CREATE INDEX message_thread_id_read ON message (thread_id, read)")
            database.execSQL("CREATE INDEX message_transport_type_system_id ON message (transport_type, system_id)")
        }

        if (database.version <= 2) {
            database.execSQL("ALTER TABLE message ADD favourite INTEGER NOT NULL DEFAULT 0")
            database.execSQL("CREATE INDEX message_thread_id_favourite ON message (thread_id, favourite)")
        }

        if (database.version <= 3) {
            // At version 3 or below, every stored row is deleted before sub_id and mms_type are
            // added.
            database.execSQL("DELETE FROM message")

            database.execSQL("ALTER TABLE message ADD sub_id INTEGER NOT NULL DEFAULT -1")
            database.execSQL("ALTER TABLE message ADD mms_type TEXT")

            AppUtils.logDebug("Database.onUpdate", "Clearing contact cache reload timestamp")
            val sharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE)
            Prefs(context, sharedPreferences)
            sharedPreferences.edit().putLong("conversationContactCacheReloaded181031", 0L).apply()
        }
    }

    companion object {
        var instance: MessageDatabase? = null

        /** This companion, which getInstance holds while it opens the database. */
        val lock get() = this

        /** The one open database of the process, shared by the provider and the sync. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MessageDatabase =
            instance ?: MessageDatabase(context.applicationContext).also { instance = it }
    }

}
