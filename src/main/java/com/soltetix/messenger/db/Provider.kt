/*
 * Serves a local "message" table through content URIs and keeps the system SMS and MMS providers,
 * media files in filesDir and the telegram client in step with it. The companion's UriMatcher
 * turns each URI into a match code, and query, insert, update and delete switch on that code,
 * building SQL around threadFilter, which keeps only rows with a nonzero thread ID and an allowed
 * transport type. Local writes go through safeInsert, safeUpdate and safeDelete, which retry while
 * the database is locked. Most writes then notify threadsUri and the per-thread URI so registered
 * cursors reload. The framework's call to onCreate must come first because it sets db, which every
 * other method reads.
 */
package com.soltetix.messenger.db

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabaseLockedException
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import app.actions.MessengerCallback
import app.db.message.Message2 as Message
import app.db.message.MessageDatabase
import app.db.message.MessageObserver
import app.notify.MessageHelper
import app.chat.ui.SendCallback
import app.util.ContextUtils.appContext
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import java.io.File
import org.drinkless.tdlib.TdApi

class Provider : ContentProvider() {

    /**
     * Set only in onCreate; reading it before onCreate has set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: MessageDatabase
    /**
     * Three states: null means the sub_id probe in insert has not run yet, and true or false holds
     * its outcome, so later SMS inserts skip the probe.
     */
    var subIdSupported: Boolean? = null

    /**
     * Reads one row of the local table by _id through a bound argument and wraps the cursor in
     * Message; returns null when no row matches.
     */
    fun findMessage(messageId: Long): Message? {
        db.database.query("message",
            null, "_id=?", arrayOf(messageId.toString()),
            null, null, null).use { cursor ->
            if (cursor.moveToNext()) return Message(cursor)
        }
        return null
    }

    /**
     * Deletes matching local rows and makes at most five attempts while SQLite reports the
     * database locked, with a random pause of 0 to 49 ms between them. It returns the deleted row
     * count, or 0 after the fifth locked failure, so a 0 looks the same as "nothing matched". Any
     * other exception reaches the caller.
     */
    fun safeDelete(whereClause: String?, whereArgs: Array<String>?): Int {
        var retry = 0
        // The post-increment lets retry values 0 to 4 pass the check, which gives exactly five
        // attempts.
        while (retry++ < 5) {
            try {
                return db.database.delete(
                    "message",
                    whereClause,
                    whereArgs
                )
            } catch (e: SQLiteDatabaseLockedException) {
                AppUtils.logException("Provider.safeDelete", e)
                // Math.random() lies in [0, 1), so the pause is 0 to 49 ms once truncated; the
                // jitter keeps competing writers from retrying in lockstep.
                Thread.sleep((Math.random() * 50).toLong())
            }
        }
        return 0
    }

    /**
     * Follows the same five-attempt retry as safeDelete. SQLiteDatabase.insert returns the new row
     * ID or -1 on a non-lock failure, and this method returns 0 after five locked attempts, so a
     * caller can see either -1 or 0 for a missed insert.
     */
    fun safeInsert(values: ContentValues): Long {
        var retry = 0
        while (retry++ < 5) {
            try {
                return db.database.insert(
                    "message",
                    null, values
                )
            } catch (e: SQLiteDatabaseLockedException) {
                AppUtils.logException("Provider.safeInsert", e)
                Thread.sleep((Math.random() * 50).toLong())
            }
        }
        return 0
    }

    /**
     * Same retry pattern for updates; returns the number of rows changed, or 0 after five locked
     * attempts.
     */
    fun safeUpdate(values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int {
        var retry = 0
        while (retry++ < 5) {
            try {
                return db.database.update(
                    "message",
                    values,
                    whereClause, whereArgs
                )
            } catch (e: SQLiteDatabaseLockedException) {
                AppUtils.logException("Provider.safeUpdate", e)
                Thread.sleep((Math.random() * 50).toLong())
            }
        }
        return 0
    }

    /**
     * Returns false when there is no context yet, which leaves db unset. The MessageObserver gets
     * a main-looper Handler, so its change callbacks are posted to the main thread. A failed
     * registration is swallowed, so the provider still reports that it started.
     */
    override fun onCreate(): Boolean {
        val context = context ?: return false
        db = MessageDatabase.getInstance(context)
        try {
            context.contentResolver.registerContentObserver(
                MessageHelper.getConversationsUri(), false,
                MessageObserver(context, Handler(Looper.getMainLooper()))
            )
        } catch (ignored: Exception) {
        }
        return true
    }

    /**
     * Both flags are read from the URI's query string. String.toBoolean is true only for "true" in
     * any case, so "?deleteInTransport=0" turns remote deletion off. Without the parameter,
     * deleteInTransport is true and deleteForEveryone is false. Only the single-message branch
     * uses them.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val context = context ?: return 0
        val deleteDirect = (uri.getQueryParameter("deleteInTransport") ?: "true").toBoolean()
        val deleteForEveryone = (uri.getQueryParameter("deleteForEveryone") ?: "false").toBoolean()
        when (uriMatcher.match(uri)) {
            // Deleting a whole thread runs in this order: system MMS parts and rows, system SMS
            // rows, local media files, the remote telegram delete, and last the local rows. The
            // system and telegram IDs are read from the local rows, so deleting the local rows any
            // earlier would lose them.
            URI_MATCH_THREAD_ID -> {
                db.database.query(
                    "message",
                    arrayOf("system_id"),
                    "thread_id=" + uri.lastPathSegment + " AND transport_type=1",
                    null, null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // For transport 1, system_id is the row ID in the system MMS provider. Its
                        // parts are removed by mid, and then the MMS row itself is removed.
                        val systemId = Message(cursor).systemId
                        context.contentResolver
                            .delete(Uri.parse("content://mms/part"), "mid=" + systemId, null)
                        context.contentResolver.delete(
                            ContentUris.withAppendedId(
                                Telephony.Mms.CONTENT_URI, systemId
                            ),
                            null, null
                        )
                    }
                }
                // Deletes system SMS rows by thread_id using the local thread number, so this step
                // relies on local and system thread IDs being the same. A failure is only logged,
                // so file cleanup and the local delete still run.
                try {
                    context.contentResolver.delete(
                        Telephony.Sms.CONTENT_URI,
                        "thread_id=" + uri.lastPathSegment,
                        null
                    )
                } catch (e: Exception) {
                    AppUtils.logException("Provider.delete", e)
                }
                // Transport 3 rows that have an mms_type own a file in filesDir, named by
                // MessageHelper.getMmsFileName from the local message ID, and that file is removed
                // here.
                db.database.query(
                    "message",
                    arrayOf("_id"),
                    "thread_id=" + uri.lastPathSegment +
                            " AND transport_type=3 AND mms_type IS NOT NULL",
                    null, null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val message = Message(cursor)
                        val mediaFile = File(
                            context.filesDir,
                            MessageHelper.getMmsFileName(message.messageId)
                        )
                        if (mediaFile.exists()) mediaFile.delete()
                    }
                }
                // Collects the telegram system IDs of every transport 4 row in the thread and
                // takes the address only from the first row, so the whole batch goes to one
                // contact.
                val telegram_ids = ArrayList<Long>()
                var phone: String? = null
                db.database.query(
                    "message",
                    arrayOf("_id", "system_id", "address"),
                    "thread_id=" + uri.lastPathSegment + " AND transport_type=4",
                    null, null, null, null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val message = Message(cursor)
                        if (phone == null) phone = message.address
                        telegram_ids.add(message.systemId)
                        val mediaFile = File(
                            context.filesDir,
                            "telegram" + message.messageId + ".mms"
                        )
                        if (mediaFile.exists()) mediaFile.delete()
                    }
                }
                // The remote step runs only when the client is configured, an address was found
                // and at least one ID was collected. The ID list travels to findUserId inside a
                // MessengerCallback.
                AppUtils.getApp(context).telegram.also { telegram ->
                    val address = phone
                    if (telegram.isConfigured && address != null && telegram_ids.isNotEmpty()) {
                        telegram.findUserId(
                            address, address,
                            MessengerCallback(16, telegram, telegram_ids)
                        )
                    }
                }

                // The finally block sends the notifications even when safeDelete throws, and runs
                // after the return value has been computed. The value returned is the number of
                // local rows deleted.
                try {
                    return safeDelete(
                        "thread_id=" + uri.lastPathSegment,
                        null
                    )
                } finally {
                    context.contentResolver.notifyChange(threadsUri, null)
                    context.contentResolver.notifyChange(
                        Uri.withAppendedPath(threadUri, uri.lastPathSegment), null
                    )
                }
            }
            // Deletes one message by local _id. If no row matches, nothing is notified and the
            // method falls through to return 0.
            URI_MATCH_MESSAGE_ID -> {
                val message = findMessage(
                    uri.lastPathSegment?.toLong() ?: 0
                )
                if (message != null) {
                    val messageId = message.messageId
                    val threadId = message.threadId
                    // Read before the row is deleted, because afterwards it decides whether the
                    // favourites list must be notified.
                    val favourite = message.favourite
                    when (message.transportType) {
                        // An SMS row is removed from the system provider by its system ID.
                        0 -> {
                            context.contentResolver.delete(
                                ContentUris.withAppendedId(
                                    Telephony.Sms.CONTENT_URI, message.systemId
                                ),
                                null, null
                            )
                        }
                        1 -> {
                            context.contentResolver.delete(
                                Uri.parse("content://mms/part"),
                                "mid=" + message.systemId,
                                null
                            )
                            context.contentResolver.delete(
                                ContentUris.withAppendedId(
                                    Telephony.Mms.CONTENT_URI, message.systemId
                                ),
                                null, null
                            )
                        }
                        // Transport 3 exists only locally, so the only cleanup is its media file.
                        3 -> {
                            if (message.hasMedia) {
                                val mediaFile = File(
                                    context.filesDir,
                                    MessageHelper.getMmsFileName(messageId)
                                )
                                if (mediaFile.exists()) mediaFile.delete()
                            }
                        }
                        4 -> {
                            // The remote delete is skipped when the caller passed
                            // deleteInTransport other than "true" or when the row has no system
                            // ID. deleteForEveryone is handed to SendCallback unchanged.
                            if (deleteDirect && message.systemId != 0L) {
                                AppUtils.getApp(context).telegram.also { telegram ->
                                    if (telegram.isConfigured) {
                                        val phone = message.address
                                        phone?.let {
                                            telegram.findUserId(
                                                phone, phone,
                                                SendCallback(
                                                    telegram, message, deleteForEveryone
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            if (message.hasMedia) {
                                val mediaFile = File(
                                    context.filesDir,
                                    "telegram" + messageId + ".mms"
                                )
                                if (mediaFile.exists()) mediaFile.delete()
                            }
                        }
                    }
                    // The notifications fire even if safeDelete throws. getFavouritesUri(0L) is
                    // the same favourites URI that update notifies alongside the per-thread one.
                    try {
                        return safeDelete("_id=" + messageId, null)
                    } finally {
                        context.contentResolver.notifyChange(threadsUri, null)
                        context.contentResolver.notifyChange(
                            ContentUris.withAppendedId(threadUri, threadId), null
                        )
                        if (favourite) {
                            context.contentResolver.notifyChange(
                                MessageHelper.getFavouritesUri(0L), null
                            )
                        }
                    }
                }
            }
            // A bulk delete limited by threadFilter and by the caller's selection. It removes no
            // system rows or files and sends no notifications.
            URI_MATCH_MESSAGES -> {
                val where = threadFilter("message") +
                        if (selection != null) " AND ($selection)" else ""
                return safeDelete(where, selectionArgs)
            }
        }
        return 0
    }

    /**
     * Only the threadId lookup and single-message codes report an item type. Every other URI,
     * including one that does not match, gets the directory type.
     */
    override fun getType(uri: Uri): String {
        val match = uriMatcher.match(uri)
        return if (match == URI_MATCH_MESSAGE_THREAD_ID || match == URI_MATCH_MESSAGE_ID) {
            "vnd.android.cursor.item/vnd.com.messages.hide.sms.provider.message"
        } else "vnd.android.cursor.dir/vnd.com.messages.hide.sms.provider.message"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val context = context ?: return null
        if (values == null) return null
        when (uriMatcher.match(uri)) {
            // For a thread insert, transport_type picks the path. Type 0 writes to the system SMS
            // provider and leaves it to SyncService to bring the row into the local table. Types 3
            // and 4 write locally. Any other or missing type ends in the final return null.
            URI_MATCH_THREAD_ID -> {
                val threadId = uri.lastPathSegment?.toLong() ?: return null
                val type = values.getAsInteger("transport_type")
                when (type) {
                    0 -> {
                        // Only these keys are copied. "read" also fills "seen", and "date" is sent
                        // only when the caller gave one, so otherwise the system provider's own
                        // default applies.
                        val newValues = ContentValues(10).apply {
                            put("thread_id", threadId)
                            put("type", values.getAsInteger("type"))
                            put("address", values.getAsString("address"))
                            put("body", values.getAsString("body"))
                            if (values.containsKey("date")) {
                                put("date", values.getAsLong("date"))
                            }
                            if (values.containsKey("read")) {
                                put("read", values.getAsInteger("read"))
                                put("seen", values.getAsInteger("read"))
                            }
                        }
                        // Checks once whether the system SMS table has a sub_id column. It queries
                        // just that column, and the sort string "address LIMIT 1" keeps it to at
                        // most one row. Any exception marks the column as missing, and the result
                        // is cached only when a context was available.
                        var supported = true
                        val cached = subIdSupported
                        if (cached != null) {
                            supported = cached
                        } else {
                            // Probe once whether the SMS provider knows the sub_id column
                            val providerContext = this.context
                            if (providerContext != null) {
                                try {
                                    providerContext.contentResolver
                                        .query(
                                            Telephony.Sms.CONTENT_URI,
                                            arrayOf("sub_id"),
                                            null, null, "address LIMIT 1"
                                        )?.close()
                                } catch (e: Exception) {
                                    supported = false
                                }
                                subIdSupported = supported
                            }
                        }
                        if (supported) {
                            // A missing sub_id is stored as -1. When the probe failed, the same
                            // value goes to sim_id instead.
                            newValues.put("sub_id", values.getAsLong("sub_id") ?: -1L)
                        } else {
                            newValues.put("sim_id", values.getAsLong("sub_id") ?: -1L)
                        }
                        AppUtils.logDebug(
                            "Provider.insert",
                            "Setting subscription id to " + values.getAsLong("sub_id")
                        )
                        // If the system insert throws, the method returns null and does not sync
                        // or notify.
                        val uri = try {
                            context.contentResolver.insert(
                                Telephony.Sms.CONTENT_URI,
                                newValues
                            )
                        } catch (e: Exception) {
                            AppUtils.logException("Provider.insert", e)
                            return null
                        }
                        // The new system row ID is the last segment of the returned URI. A null
                        // URI gives 0, which skips the sync and notifications and ends in return
                        // null.
                        val systemId = uri?.lastPathSegment?.toLong() ?: 0L
                        if (systemId != 0L) {
                            // After the sync, findBySystemId maps the system ID back to a local
                            // row, looked up with transport 0. If it finds none, the caller gets
                            // null even though the SMS exists.
                            SyncService.syncThread(context, threadId)
                            context.contentResolver.notifyChange(threadsUri, null)
                            context.contentResolver.notifyChange(
                                ContentUris.withAppendedId(threadUri, threadId),
                                null
                            )
                            context.contentResolver.notifyChange(
                                MessageHelper.getUnreadUri(threadsUri), null
                            )
                            return MessageHelper.findBySystemId(
                                context,
                                0,
                                systemId
                            )?.let { message ->
                                ContentUris.withAppendedId(
                                    messageUri,
                                    message.messageId
                                )
                            }
                        }
                    }
                    // Transport 3 rows are stamped with the current time, which replaces any date
                    // the caller sent. A URI comes back only for a positive row ID.
                    3 -> {
                        values.put("thread_id", threadId)
                        values.put("date", System.currentTimeMillis())
                        val messageId = safeInsert(values)
                        context.contentResolver.notifyChange(threadsUri, null)
                        context.contentResolver.notifyChange(
                            ContentUris.withAppendedId(threadUri, threadId),
                            null
                        )
                        context.contentResolver.notifyChange(
                            MessageHelper.getUnreadUri(threadsUri), null
                        )
                        return if (messageId > 0L) {
                            ContentUris.withAppendedId(messageUri, messageId)
                        } else {
                            null
                        }
                    }
                    // Transport 4 keeps the caller's date. A result of -1 falls through to return
                    // null, while a 0 from the lock retries still produces a URI.
                    4 -> {
                        values.put("thread_id", threadId)
                        val messageId = safeInsert(values)
                        if (messageId != -1L) {
                            return ContentUris.withAppendedId(messageUri, messageId)
                        }
                    }
                }
            }

            // Restoring a message first creates its system row, an SMS for type 0 or an MMS for
            // type 1, and stores that row's ID as system_id. It then inserts all the caller's
            // values locally. Other or missing types get a null system_id.
            URI_MATCH_RESTORE -> {
                val type = values.getAsInteger("transport_type")
                // A null or nonzero type goes into this branch, and only type 1 builds an MMS;
                // type 0 alone takes the SMS branch below.
                val systemId: Long? = if (type == null || type != 0) {
                    if (type != null && type == 1) {
                        val newValues = ContentValues().apply {
                            put("thread_id", values.getAsLong("thread_id"))
                            put("msg_box", values.getAsInteger("type"))
                            // MMS dates are stored in seconds, so a local value of 1234567 ms is
                            // written as 1234.
                            put("date", values.getAsLong("date") / 1000)
                            put("read", values.getAsInteger("read"))
                            put("seen", values.getAsInteger("read"))
                            put("st", values.getAsInteger("status"))
                        }
                        val uri = context.contentResolver.insert(
                            Telephony.Mms.CONTENT_URI,
                            newValues
                        )
                        uri?.lastPathSegment?.toLongOrNull()
                    } else {
                        null
                    }
                } else {
                    val newValues = ContentValues().apply {
                        put("thread_id", values.getAsLong("thread_id"))
                        put("type", values.getAsInteger("type"))
                        put("address", values.getAsString("address"))
                        put("body", values.getAsString("body"))
                        put("date", values.getAsLong("date"))
                        put("read", values.getAsInteger("read"))
                        put("seen", values.getAsInteger("read"))
                        put("status", values.getAsInteger("status"))
                    }
                    val uri = context.contentResolver.insert(
                        Telephony.Sms.CONTENT_URI,
                        newValues
                    )
                    uri?.lastPathSegment?.toLongOrNull()
                }
                // The key is written even when systemId is null, so the local row stores NULL for
                // it.
                values.put("system_id", systemId)
                // The URI carries whatever safeInsert returned, so a failed insert gives a URI
                // ending in -1 or 0.
                return ContentUris.withAppendedId(messageUri, safeInsert(values))
            }
        }
        return null
    }

    /**
     * Every branch runs inside one try, so any exception is logged and turns into a null cursor.
     * The thread, unread and favourites branches set a notification URI, so the notifyChange calls
     * in the write methods refresh them.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val context = context ?: return null
        try {
            var cursor: Cursor
            when (uriMatcher.match(uri)) {
                // Finds the newest message of each thread. m1 is left-joined to any later m2 in
                // the same thread, and only m1 rows with no later m2 are kept. For a thread with
                // dates 10 and 20, the row at 10 has a match and is dropped, and the row at 20 is
                // kept. Two rows sharing the latest date both survive. Filtering m2 as well keeps
                // a hidden later message from hiding the newest visible one.
                URI_MATCH_THREADS -> {
                    val t2_exclude = threadFilter("m2")
                    val t1_filter = threadFilter("m1")
                    val string = ("SELECT m1.*" +
                            " FROM message m1" +
                            " LEFT JOIN message m2" +
                            " ON m1.thread_id=m2.thread_id" +
                            " AND m1.date<m2.date" +
                            " AND " + t2_exclude +
                            " WHERE m2._id IS NULL AND " + t1_filter +
                            (if (selection != null) " AND m1." + selection else "") +
                            " ORDER BY m1.date DESC")
                    cursor = db.database.rawQuery(string, selectionArgs)
                    cursor.setNotificationUri(context.contentResolver, uri)
                    return cursor
                }

                // Counts unread visible messages per thread and address. The three result columns
                // are passed as one projection string, which query places into the SELECT list as
                // it stands.
                URI_MATCH_THREADS_UNREAD -> {
                    val threadFilter = threadFilter("message")
                    cursor = db.database.query(
                        "message",
                        arrayOf(
                            "thread_id, address, COUNT(_id) AS _count"
                        ),
                        "read=0 AND " + threadFilter,
                        null,
                        "thread_id, address",
                        null, null
                    )
                    cursor.setNotificationUri(context.contentResolver, uri)
                    return cursor
                }

                // Returns the thread ID for an address as a one-column cursor, or an empty cursor
                // if none is found. It first looks for the newest local row with that address.
                // When MessageHelper.parseAddress recognises the address, the match is a prefix
                // match on its token.
                URI_MATCH_MESSAGE_THREAD_ID -> {
                    val matrixCursor = MatrixCursor(arrayOf("_id"))
                    val address = uri.lastPathSegment ?: return null
                    val dstAddress = MessageHelper.parseAddress(address)
                    var threadId = db.database.query(
                        "message",
                        arrayOf("thread_id"),
                        "address" +
                                if (dstAddress != null) " LIKE ?" else "=?",
                        arrayOf(if (dstAddress != null) dstAddress.token + "%" else address),
                        null, null, "date DESC", "1"
                    ).use { cursor1 ->
                        if (cursor1.moveToNext()) cursor1.getLong(0) else 0L
                    }
                    // When no local row exists, a plain address gets its ID from the system
                    // Telephony threads table. A parsed address gets the next ID in the local
                    // range.
                    if (threadId == 0L) {
                        if (dstAddress == null) {
                            threadId = Telephony.Threads.getOrCreateThreadId(context, address)
                        } else {
                            // Next free thread ID in the custom range, at least 65536
                            threadId = db.database.query(
                                "message",
                                arrayOf("MAX(thread_id)"),
                                "thread_id>=65536", null, null, null, null
                            ).use { threadIdCursor ->
                                if (threadIdCursor.moveToNext()) threadIdCursor.getLong(0) + 1L else 0L
                            }
                            if (threadId < 65536L) {
                                threadId = 65536L
                            }
                            AppUtils.logDebug("Provider.query", "Using highest thread ID $threadId")
                        }
                    }
                    // Last resort: take the thread of the oldest system SMS with exactly this
                    // address. The "date LIMIT 1" sort string limits it to one row.
                    if (threadId == 0L) {
                        threadId = context.contentResolver.query(
                            Telephony.Sms.CONTENT_URI,
                            arrayOf(Telephony.Sms.THREAD_ID),
                            "address=?",
                            arrayOf(address),
                            "date LIMIT 1"
                        )?.use { cursor12 ->
                            if (cursor12.moveToNext()) cursor12.getLong(0) else null
                        } ?: 0L
                    }
                    if (threadId != 0L) {
                        matrixCursor.newRow()
                            .add(threadId)
                    }
                    return matrixCursor
                }

                // Both shapes put the thread ID at a fixed place from the end. For
                // message/thread/42/favourites the segments are [message, thread, 42, favourites],
                // so the size of 4 minus 2 gives index 2, which is "42". Results are sorted by
                // date unless a sort order is given.
                URI_MATCH_THREAD_ID, URI_MATCH_THREAD_FAVOURITES -> {
                    val pathSegments = uri.pathSegments
                    val threadId = pathSegments[pathSegments.size -
                            if (uriMatcher.match(uri) == URI_MATCH_THREAD_ID) 1 else 2]
                    cursor = db.database.query(
                        "message", projection,
                        "thread_id=" + threadId + " AND " +
                                (if (uriMatcher.match(uri) == URI_MATCH_THREAD_FAVOURITES) "favourite=1 AND " else "") +
                                threadFilter("message") +
                                if (selection != null) " AND ($selection)" else "",
                        selectionArgs, null, null,
                        sortOrder ?: "date"
                    )
                    cursor.setNotificationUri(context.contentResolver, uri)
                    return cursor
                }

                // Single message by _id, still limited by threadFilter. No notification URI is
                // set, so this cursor does not reload on changes.
                URI_MATCH_MESSAGE_ID -> {
                    return db.database.query(
                        "message", projection,
                        "_id=" +
                                uri.lastPathSegment +
                                " AND " + threadFilter("message") +
                                if (selection != null) " AND ($selection)" else "",
                        selectionArgs, null, null, sortOrder
                    )
                }

                // All visible messages, with the caller's projection, selection and order passed
                // through and no notification URI.
                URI_MATCH_MESSAGES -> {
                    val where = threadFilter("message") +
                            if (selection != null) " AND ($selection)" else ""
                    return db.database.query(
                        "message", projection, where,
                        selectionArgs, null, null, sortOrder
                    )
                }

                // Favourite messages across every visible thread, sorted by date unless a sort
                // order is given.
                URI_MATCH_FAVOURITES -> {
                    cursor = db.database.query(
                        "message", projection,
                        "favourite=1 AND " +
                                threadFilter("message") + (
                                if (selection != null) " AND ($selection)" else ""),
                        selectionArgs, null, null,
                        sortOrder ?: "date"
                    )
                    cursor.setNotificationUri(context.contentResolver, uri)
                    return cursor
                }
            }
        } catch (e: Exception) {
            AppUtils.logException("Provider.query", e)
        }
        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int {
        val context = context ?: return 0
        if (values == null) return 0
        val match = uriMatcher.match(uri)
        // For one message, type, status, date and m_id are first copied to its system row under
        // that provider's column names, and then the remaining values are written to the local
        // row. type, status and date stay in values, so they are also written locally. m_id is
        // taken out of values and is written only to the system row.
        if (match == URI_MATCH_MESSAGE_ID) {
            val message = findMessage(uri.lastPathSegment?.toLong() ?: 0)
            if (message != null) {
                val messageValues = ContentValues(10)
                if (values.containsKey("type")) {
                    // Non-SMS rows use the MMS names msg_box and st. For transports 3 and 4 these
                    // values are collected but never sent, because uri_parent is null for them.
                    messageValues.put(
                        if (message.transportType == 0) "type" else "msg_box",
                        values.getAsInteger("type")
                    )
                }
                if (values.containsKey("status")) {
                    messageValues.put(
                        if (message.transportType == 0) "status" else "st",
                        values.getAsInteger("status")
                    )
                }
                if (values.containsKey("date")) {
                    messageValues.put(
                        "date",
                        values.getAsLong("date")?.let {
                            // Only MMS dates are turned into seconds, so 5000 becomes 5. SMS dates
                            // stay in milliseconds.
                            if (message.transportType == 1) it / 1000 else it
                        }
                    )
                }
                if (values.containsKey("m_id")) {
                    messageValues.put("m_id", values.getAsString("m_id"))
                    values.remove("m_id")
                }
                if (messageValues.size() > 0) {
                    val uri_parent = when (message.transportType) {
                        0 -> {
                            Telephony.Sms.CONTENT_URI
                        }
                        1 -> {
                            Telephony.Mms.CONTENT_URI
                        }
                        else -> {
                            null
                        }
                    }
                    uri_parent?.let {
                        context.contentResolver.update(
                            ContentUris.withAppendedId(it, message.systemId),
                            messageValues,
                            null, null
                        )
                    }
                }
                // If m_id was the only key, values is now empty, the local update is skipped and
                // the method ends with return 0.
                if (values.size() > 0) {
                    val result = safeUpdate(
                        values,
                        "_id=" + message.messageId, null
                    )
                    val threadId = message.threadId
                    // Notifications go out only when a local row changed. status, date and read
                    // refresh the thread lists, read also refreshes the unread counts, and
                    // favourite refreshes both the all-threads and the per-thread favourites URIs.
                    if (result > 0) {
                        if (values.containsKey("status") ||
                            values.containsKey("date") ||
                            values.containsKey("read")) {
                            context.contentResolver.notifyChange(threadsUri, null)
                            context.contentResolver.notifyChange(
                                ContentUris.withAppendedId(threadUri, threadId), null
                            )
                            if (values.containsKey("read")) {
                                context.contentResolver.notifyChange(
                                    MessageHelper.getUnreadUri(threadsUri), null
                                )
                            }
                        }
                        if (values.containsKey("favourite")) {
                            context.contentResolver.notifyChange(
                                MessageHelper.getFavouritesUri(0L), null
                            )
                            context.contentResolver.notifyChange(
                                MessageHelper.getFavouritesUri(threadId), null
                            )
                        }
                    }
                    return result
                }
            }
        } else if (match == URI_MATCH_THREAD_ID && values.containsKey("read")) {
            // A thread URI is handled only for a "read" change, and any other thread update
            // returns 0. Each unread local message has read and seen copied to its system SMS or
            // MMS row. Telegram IDs are gathered for a single ViewMessages request, and then the
            // local rows are marked read.
            val messageValues = ContentValues(2).apply {
                put("read", values.getAsInteger("read"))
                put("seen", values.getAsInteger("read"))
            }
            db.database.query(
                "message",
                arrayOf(
                    "_id",
                    "thread_id",
                    "transport_type",
                    "system_id"
                ),
                "thread_id=? AND read=0",
                arrayOf(uri.lastPathSegment),
                null, null, null
            )?.use { cursor ->
                val telegram_ids = ArrayList<Long>()
                while (cursor.moveToNext()) {
                    val message = Message(cursor)
                    val systemId = message.systemId
                    when (message.transportType) {
                        0 -> {
                            context.contentResolver.update(
                                Telephony.Sms.CONTENT_URI,
                                messageValues,
                                Telephony.Sms.Inbox._ID + "=?",
                                arrayOf(systemId.toString())
                            )
                        }
                        1 -> {
                            context.contentResolver.update(
                                Telephony.Mms.CONTENT_URI,
                                messageValues,
                                Telephony.Mms.Inbox._ID + "=?",
                                arrayOf(systemId.toString())
                            )
                        }
                        4 -> {
                            telegram_ids.add(systemId)
                        }
                    }
                    // Runs for every unread row, whatever its transport, with its thread and local
                    // message ID.
                    AppUtils.getApp(context).secretChat.markRead(
                        message.threadId, message.messageId
                    )
                }
                // One ViewMessages request covers all the collected IDs. If no user is found for
                // the thread, no request is sent.
                if (telegram_ids.isNotEmpty()) {
                    AppUtils.getApp(context).telegram.findUserByThreadId(
                        uri.lastPathSegment?.toLong() ?: 0
                    )?.let { user ->
                        AppUtils.getApp(context).telegram.send(
                            TdApi.ViewMessages(
                                user.userId,
                                telegram_ids.toLongArray(), null, false
                            ), null
                        )
                    }
                }
            }
            // The same map is reused for the local update but now holds only "read", so seen is
            // not written to the local table.
            messageValues.clear()
            messageValues.put("read",
                values.getAsInteger("read"))
            // Only rows still marked unread match, so the count returned is the number of messages
            // this call changed. This branch sends no notifications.
            return safeUpdate(
                messageValues,
                "thread_id=? AND read=0",
                arrayOf(uri.lastPathSegment ?: "")
            )
        }
        return 0
    }

    /**
     * Holds the URI constants and the matcher that every provider instance shares. The matcher is
     * filled in init when the companion is first used.
     */
    companion object {
        /**
         * The match codes only have to be distinct from each other. getType and the four
         * operations compare against them.
         */
        private const val URI_MATCH_THREADS = 1
        private const val URI_MATCH_THREADS_UNREAD = 2
        private const val URI_MATCH_MESSAGE_THREAD_ID = 3
        private const val URI_MATCH_THREAD_ID = 4
        private const val URI_MATCH_MESSAGE_ID = 6
        private const val URI_MATCH_MESSAGES = 7
        private const val URI_MATCH_THREAD_FAVOURITES = 8
        private const val URI_MATCH_FAVOURITES = 9
        private const val URI_MATCH_RESTORE = 10

        @JvmField
        val messageUri: Uri = Uri.parse("content://com.soltetix.hide.sms.provider/message")
        @JvmField
        val threadsUri: Uri = Uri.withAppendedPath(messageUri, "threads")
        @JvmField
        val threadIdUri: Uri = Uri.withAppendedPath(messageUri, "threadId")
        /**
         * Append a numeric thread ID to get the thread's messages, or also append "favourites" to
         * get only its favourite messages.
         */
        @JvmField
        val threadUri: Uri = Uri.withAppendedPath(messageUri, "thread")
        @JvmField
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        // The same URIs under the names their callers use
        @JvmField val messagesUri = messageUri
        @JvmField val CONVERSATIONS_URI = threadsUri
        @JvmField val MESSAGES = messageUri
        @JvmField val MESSAGES_URI = messageUri
        @JvmField val CONTENT_URI = messageUri
        @JvmField val threadMessagesUri = threadUri
        @JvmField val THREAD_MESSAGES_URI = threadUri
        /**
         * MESSAGE and URI are aliases of threadUri, not messageUri.
         */
        @JvmField val MESSAGE = threadUri
        @JvmField val URI = threadUri
        @JvmField val chatsUri = threadUri
        @JvmField val conversationUri = threadUri
        @JvmField val conversationsUri = threadsUri
        @JvmField val THREADS_URI = threadsUri
        @JvmField val NOTIFY_URI = threadsUri
        @JvmField val CHATS_URI = threadsUri
        /**
         * The only alias of threadIdUri. Appending an address and querying it returns that
         * address's thread ID.
         */
        @JvmField val ADDRESS_THREAD_URI = threadIdUri

        /**
         * "#" matches only digits, so "message/threads" never collides with "message/#", and
         * "message/thread/favourites" never collides with "message/thread/#".
         */
        init {
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message/threads", URI_MATCH_THREADS)
            uriMatcher.addURI(
                "com.soltetix.hide.sms.provider", "message/threads/unread",
                URI_MATCH_THREADS_UNREAD
            )
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message/threadId/*", URI_MATCH_MESSAGE_THREAD_ID)
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message/thread/#", URI_MATCH_THREAD_ID)
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message/#", URI_MATCH_MESSAGE_ID)
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message", URI_MATCH_MESSAGES)
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message/thread/#/favourites", URI_MATCH_THREAD_FAVOURITES)
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message/thread/favourites", URI_MATCH_FAVOURITES)
            uriMatcher.addURI("com.soltetix.hide.sms.provider", "message/restore", URI_MATCH_RESTORE)
        }

        /**
         * Builds the visibility condition that every query and bulk delete appends. When the
         * string resource is empty, threadFilter("m1") gives "(m1.thread_id<>0 AND
         * (m1.transport_type=0 OR m1.transport_type=3 OR m1.transport_type=1))". A non-empty
         * resource adds transport 4.
         */
        @JvmStatic
        fun threadFilter(table: String): String {
            // Reads through appContext because the companion has no provider context. The resource
            // text is only tested for being non-empty.
            val string = appContext.getString(R.string.filter_thread_id_missing)
            val extraTransport = if (string.isNotEmpty()) " OR " + table + ".transport_type=4" else ""
            return "($table.thread_id<>0 AND " +
                    "($table.transport_type=0 OR " +
                    table + ".transport_type=3 OR " +
                    table + ".transport_type=1" + extraTransport + "))"
        }
    }
}
