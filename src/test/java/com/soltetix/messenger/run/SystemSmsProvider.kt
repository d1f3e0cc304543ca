/*
 * Stands in for the device's message store: each call turns its uri into a table, a row filter and
 * the values an insert must carry (target), merges that filter with the caller's selection, and
 * runs it on one SQLite database. Threads come from threadIdFor, which serves both the mms-sms
 * threadID query and sms inserts that name no thread. MMS parts other than text and SMIL keep
 * their bytes in cache files named by the row's _data; openFile and the stream suppliers of
 * directPartStreams both reach those files. directPartStreams needs the provider that install
 * returns, since its suppliers read that provider's part rows.
 */
package com.soltetix.messenger.run

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import com.android.internal.telephony.ISms
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.lang.reflect.Proxy

/**
 * The device's SMS/MMS store for tests (authorities sms, mms and mms-sms), which Robolectric lacks:
 * one in-memory SQLite database with the platform's tables and column names. [install] registers it,
 * with the radio's SMS service that SmsManager.getDefault() asks for the SIM to send on.
 */
class SystemSmsProvider : ContentProvider() {
    /**
     * Set in onCreate, which attachInfo runs, so a provider that was never installed throws on its
     * first call.
     */
    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so each install starts empty and nothing
        // outlives the provider.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, type INTEGER DEFAULT 1, status INTEGER DEFAULT -1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT, error_code INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, subject TEXT, service_center TEXT, protocol INTEGER, reply_path_present INTEGER)")
        db.execSQL("CREATE TABLE pdu(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, creator TEXT)")
        db.execSQL("CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)")
        db.execSQL("CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
        db.execSQL("CREATE TABLE threads(_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE canonical_addresses(_id INTEGER PRIMARY KEY, address TEXT)")
        return true
    }

    /** The table of a uri, the row filter it implies, and the values an insert into it takes. */
    private class Target(val table: String, val where: String?, val fixed: ContentValues = ContentValues())

    private fun target(uri: Uri): Target {
        val s = uri.pathSegments
        val id = s.lastOrNull()?.toLongOrNull()
        return when (uri.authority) {
            "sms" -> when {
                id != null -> Target("sms", "_id=$id")
                s.isNotEmpty() && boxes.containsKey(s[0]) -> Target("sms", "type=${boxes[s[0]]}", ContentValues().apply { put("type", boxes[s[0]]) })
                else -> Target("sms", null)
            }
            "mms" -> when {
                // These checks come before the id check, because a message id in the first segment
                // must not send the uri to pdu.
                s.size >= 2 && s[1] == "part" -> Target("part", "mid=${s[0]}", ContentValues().apply { put("mid", s[0].toLong()) })
                s.size >= 2 && s[1] == "addr" -> Target("addr", "msg_id=${s[0]}", ContentValues().apply { put("msg_id", s[0].toLong()) })
                s.firstOrNull() == "part" -> Target("part", id?.let { "_id=$it" })
                id != null -> Target("pdu", "_id=$id")
                s.isNotEmpty() && boxes.containsKey(s[0]) -> Target("pdu", "msg_box=${boxes[s[0]]}", ContentValues().apply { put("msg_box", boxes[s[0]]) })
                else -> Target("pdu", null)
            }
            else -> when (s.firstOrNull()) {
                "canonical-addresses", "canonical-address" -> Target("canonical_addresses", id?.let { "_id=$it" })
                else -> Target("threads", id?.let { "_id=$it" })
            }
        }
    }

    /**
     * Wraps each filter in parentheses so an OR in the caller's selection stays inside its own
     * group; and("type=1", null) is "(type=1)", and two nulls give null, meaning no WHERE.
     */
    private fun and(a: String?, b: String?) = listOfNotNull(a, b).joinToString(" AND ") { "($it)" }.ifEmpty { null }

    /** The thread of these recipients, created with their canonical addresses when new. */
    @Synchronized
    fun threadIdFor(recipients: List<String>): Long {
        // Each address is looked up or added once; sorting the ids makes the key independent of
        // recipient order: addresses with ids 2 and 1 give "1 2" either way. A repeated address
        // repeats its id, which gives a different key.
        val ids = recipients.map { address ->
            db.query("canonical_addresses", arrayOf("_id"), "address=?", arrayOf(address), null, null, null).use {
                if (it.moveToNext()) it.getLong(0) else db.insert("canonical_addresses", null, ContentValues().apply { put("address", address) })
            }
        }.sorted().joinToString(" ")
        // A thread matches only on the exact id string, so the same recipients always map to one
        // row.
        return db.query("threads", arrayOf("_id"), "recipient_ids=?", arrayOf(ids), null, null, null).use {
            if (it.moveToNext()) it.getLong(0) else db.insert("threads", null, ContentValues().apply { put("recipient_ids", ids) })
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Answers with a one-row cursor holding the thread of every "recipient" parameter, made if
        // new.
        if (uri.authority == "mms-sms" && uri.pathSegments.firstOrNull() == "threadID") {
            return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadIdFor(uri.getQueryParameters("recipient")))) }
        }
        val t = target(uri)
        return db.query(t.table, projection, and(t.where, selection), selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val t = target(uri)
        // Copies the caller's values, then lays the uri's fixed values over them, so an insert
        // into sms/inbox is stored with type 1 whatever type it names.
        val v = ContentValues(values ?: ContentValues()).apply { putAll(t.fixed) }
        // An sms row without a thread is filed under the thread of its own address, as on a
        // device.
        if (t.table == "sms" && !v.containsKey("thread_id")) v.put("thread_id", threadIdFor(listOf(v.getAsString("address") ?: "")))
        if (t.table == "sms" && !v.containsKey("date")) v.put("date", System.currentTimeMillis())
        // Text and SMIL parts keep their data in the row; others get a file
        if (t.table == "part" && v.getAsString("ct") != "text/plain" && v.getAsString("ct") != "application/smil") v.put("_data", File(context!!.cacheDir, "part-${System.nanoTime()}").path)
        // SQLite returns -1 when the row can't be stored; the caller then gets null.
        val id = db.insert(t.table, null, v)
        return if (id == -1L) null else ContentUris.withAppendedId(Uri.parse("content://${uri.authority}" + if (t.table == "part") "/part" else ""), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        // Only the filter is merged here; the uri's fixed values are not added to an update.
        return db.update(t.table, values, and(t.where, selection), selectionArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        // Deleting rows leaves their part files in place.
        return db.delete(t.table, and(t.where, selection), selectionArgs)
    }

    /**
     * A part with no row or no _data still gets a file path of its own, so a stream supplier
     * always has a file to open.
     */
    private fun partFile(id: Long) = File(db.query("part", arrayOf("_data"), "_id=?", arrayOf(id.toString()), null, null, null)
        .use { if (it.moveToNext()) it.getString(0) else null } ?: File(context!!.cacheDir, "no-part-$id").path)

    /** Part data lives in the file that its _data names. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // The last path segment is the part id; text parts, which have no _data, and unknown ids
        // give null.
        val path = db.query("part", arrayOf("_data"), "_id=?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToNext()) it.getString(0) else null } ?: return null
        // MODE_CREATE is added to the mode the caller asks for, so a part can be written before
        // its file exists.
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    /**
     * Returns null for every uri, so no MIME type comes from this store.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Box names of the uri mapped to the platform's numbers for sms type and mms msg_box;
         * "draft" and "drafts" are the same box.
         */
        private val boxes = mapOf("inbox" to 1, "sent" to 2, "draft" to 3, "drafts" to 3, "outbox" to 4, "failed" to 5, "queued" to 6)

        /** A new, empty store registered for sms, mms and mms-sms. */
        fun install(): SystemSmsProvider {
            val provider = SystemSmsProvider()
            // attachInfo runs onCreate, so the database exists once this returns.
            provider.attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = "sms;mms;mms-sms" })
            // One instance serves all three authorities, so sms, mms and thread rows share a
            // database and its ids.
            for (authority in listOf("sms", "mms", "mms-sms")) ShadowContentResolver.registerProviderInternal(authority, provider)
            return provider
        }

        /**
         * Closing a ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17: with this, the MMS part
         * streams (content://mms/part/N) that the MMS library and the program open go to the part files directly.
         */
        fun directPartStreams(provider: SystemSmsProvider) {
            val resolver = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            // Only part ids 1 to 32 get these streams; each supplier asks partFile for the path
            // when a stream is opened, not at registration, so it sees rows inserted later.
            for (id in 1L..32L) {
                val uri = ContentUris.withAppendedId(Uri.parse("content://mms/part"), id)
                resolver.registerOutputStreamSupplier(uri) { java.io.FileOutputStream(provider.partFile(id)) }
                resolver.registerInputStreamSupplier(uri) { java.io.FileInputStream(provider.partFile(id)) }
            }
        }

        /** The SMS service of a device whose preferred SIM for SMS is [subId]; it answers no other question. */
        fun radio(subId: Int) {
            // Every other method gets a value by its return type: false for boolean, 0 for int,
            // null for anything else, void included.
            val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
                when (method.name) {
                    "asBinder" -> Binder()
                    "getPreferredSmsSubscription" -> subId
                    else -> mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0)[method.returnType]
                }
            } as ISms
            // Registered under the service name "isms", replacing whatever service that name held
            // before.
            ShadowServiceManager.addBinderService("isms", ISms::class.java, service)
        }
    }
}
