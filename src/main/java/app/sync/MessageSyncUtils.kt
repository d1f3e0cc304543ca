/*
 * Gathers static helpers for a messaging app, chiefly copying SMS and MMS rows from the system
 * Telephony provider into the app's own message table. syncThread compares local and provider
 * counts and newest dates for one conversation. It then either appends only newer rows or clears
 * and reloads the thread, calling insertMessages for each cursor inside one database transaction
 * while holding SyncService.lock. The other helpers stand alone: awaiting a Play services Task in
 * a coroutine, scheduling backup work, loading Glide modules and emoji data by reflection,
 * combining hashes and checking for nulls. Only syncThread and insertMessages share state, namely
 * the database and its open transaction.
 */
package app.sync

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.net.Uri
import android.provider.Telephony
import android.provider.Telephony.Mms
import android.provider.Telephony.Sms
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.db.message.Message2
import app.db.message.MessageDatabase
import app.notify.MessageHelper
import app.ui.PhoneNumberFormatter
import com.bumptech.glide.module.GlideModule
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.backup.BackupWorker
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService
import java.lang.reflect.InvocationTargetException
import java.util.Random
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Subclasses must supply cleanChain, which takes a host name and a chain and may throw
 * SSLPeerUnverifiedException; every other member is a static helper in the companion.
 */
abstract class MessageSyncUtils {
    @Throws(SSLPeerUnverifiedException::class)
    abstract fun cleanChain(hostname: String, chain: List<*>): List<*>

    companion object {
        @JvmStatic
        suspend fun <T> Task<T>.awaitTask(): T =
                if (isComplete) {
                    val e = exception
                    if (e == null) {
                        if (isCanceled) {
                            throw CancellationException("Task $this was cancelled normally.")
                        } else {
                            result
                        }
                    } else {
                        throw e
                    }
                } else {
                    // An unfinished task suspends until its completion listener fires. The
                    // executor runs that listener directly on whichever thread completes the task,
                    // with no hop to another thread.
                    suspendCancellableCoroutine { cont ->
                        addOnCompleteListener(Executor { it.run() }) {
                            val error = it.exception
                            if (error == null) {
                                if (it.isCanceled) {
                                    // Cancelling the continuation makes the awaiting coroutine end
                                    // with a CancellationException, matching what the fast path
                                    // throws for a cancelled task.
                                    cont.cancel()
                                } else {
                                    cont.resume(it.result)
                                }
                            } else {
                                cont.resumeWithException(error)
                            }
                        }
                    }
                }

        @JvmStatic
        fun checkNotNullParameter(value: Any?, name: String) {
            // The exception message is the parameter name, so the caller can see which argument
            // was null.
            if (value == null) {
                throw NullPointerException(name)
            }
        }

        @JvmStatic
        fun updateBackupSchedule(context: Context, days: Int) {
            // Zero turns backups off by cancelling the unique work named backup, and no new
            // request is queued.
            if (days == 0) {
                val workManager = WorkManager.getInstance(context)
                workManager.cancelUniqueWork("backup")
                return
            }
            // Only 1 and 3 have their own intervals. Any other nonzero value, negatives included,
            // gets 7 days.
            val intervalDays =
                    when (days) {
                        1 -> 1L
                        3 -> 30L
                        else -> 7L
                    }
            // The periodic job waits one day before its first run, and each run then needs a
            // connected network and a battery that is not low.
            val delayDuration =
                    PeriodicWorkRequest.Builder(
                                    BackupWorker::class.java,
                                    intervalDays,
                                    TimeUnit.DAYS,
                            )
                            .setConstraints(
                                    Constraints.Builder()
                                            .setRequiredNetworkType(NetworkType.CONNECTED)
                                            .setRequiresBatteryNotLow(true)
                                            .build()
                            )
                            .setInitialDelay(1L, TimeUnit.DAYS)
                            .build()
            // CANCEL_AND_REENQUEUE replaces any scheduled backup with this request, so calling
            // again with a new value takes effect at once instead of keeping the old period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "backup",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    delayDuration,
            )
        }

        @JvmStatic
        fun checkToIndex(headIndex: Int, currentIndex: Int) {
            // Equal values pass, so a toIndex equal to the size (for example 5 with size 5) is
            // accepted as an exclusive end.
            if (headIndex > currentIndex) {
                throw IndexOutOfBoundsException("toIndex ($headIndex) is greater than size ($currentIndex).")
            }
        }

        @JvmStatic
        fun <E : Enum<E>> enumEntries(entries: Array<E>): List<E> {
            // asList wraps the given array instead of copying its elements into a new list.
            return entries.asList()
        }

        @JvmStatic
        fun areEqual(o1: Any?, o2: Any?): Boolean {
            // Null equals only null. Otherwise the result comes from o1's equals.
            if (o1 == null) {
                return o2 == null
            } else {
                return o1 == o2
            }
        }

        @JvmStatic
        fun getEmojiConsistencySet(): Set<*> {
            // runCatching turns any reflective failure, such as a missing class or method, into an
            // empty set.
            return runCatching<Set<*>> {
                        // runCatching is inline, so the return inside the block exits the whole
                        // function. A null result from invoke therefore also yields an empty set.
                        val set =
                                (Class.forName("android.text.EmojiConsistency")
                                        .getMethod("getEmojiConsistencySet")
                                        .invoke(null) ?: return emptySet<Any>()) as Set<*>
                        // Only a set made entirely of code point arrays is usable
                        if (set.all { it is IntArray }) set else emptySet<Any>()
                    }
                    .getOrDefault(emptySet<Any>())
        }

        @JvmStatic
        fun <T> futureFromResolver(resolver: CallbackToFutureAdapter.Resolver<T>): ListenableFuture<T> {
            // getFuture hands the resolver a completer right away, and the returned future
            // completes when the resolver's code sets or fails that completer.
            return CallbackToFutureAdapter.getFuture(resolver)
        }

        @JvmStatic
        fun getJavaObjectType(kClass: KClass<*>): Class<out Any> {
            val clazz = kClass.java
            // kClass.java yields the primitive class for types such as Int, so these are mapped to
            // their boxed classes: Int::class gives java.lang.Integer instead of int.
            if (clazz.isPrimitive) {
                return when (clazz.name) {
                    "double" -> Double::class.javaObjectType
                    "int" -> Int::class.javaObjectType
                    "byte" -> Byte::class.javaObjectType
                    "char" -> Char::class.javaObjectType
                    "long" -> Long::class.javaObjectType
                    "void" -> Void::class.javaObjectType
                    "boolean" -> Boolean::class.javaObjectType
                    "float" -> Float::class.javaObjectType
                    "short" -> Short::class.javaObjectType
                    else -> return clazz
                }
            }
            // Reference classes are already object types and are returned unchanged.
            return clazz
        }

        @JvmStatic
        fun combineHash(hash: Int, other: Int): Int {
            // Int arithmetic wraps silently on overflow. For example, combineHash(1, 2) is 37 + 2
            // = 39.
            return (37 * hash) + other
        }

        @JvmStatic
        fun combineHashWith(h: Int, o: Any?): Int {
            // A null value contributes 0, so combineHashWith(1, null) is 37.
            return combineHash(h, o?.hashCode() ?: 0)
        }

        @JvmStatic
        fun insertMessages(
                context: Context,
                db: SQLiteDatabase,
                threadId: Long,
                cursor: Cursor,
                type: Int,
        ): Int {
            // Counts only rows the database accepted, not every row read from the cursor.
            var count = 0
            // One ContentValues is reused for all rows. Because type is fixed for the whole call,
            // each row writes the same keys and overwrites the previous row's values.
            ContentValues(20).apply {
                // Reading starts from the cursor's current position and leaves the cursor past its
                // last row. Closing the cursor is up to the caller.
                while (cursor.moveToNext()) {
                    put("thread_id", threadId)
                    put("transport_type", type)
                    // A provider without the creator column gets an empty string instead of a
                    // failed column lookup.
                    put(
                            "creator",
                            cursor.getColumnIndex(Sms.CREATOR).let {
                                if (it != -1) cursor.getString(it) else ""
                            },
                    )
                    put("read", cursor.getInt(cursor.getColumnIndex(Sms.READ)))
                    put("system_id", cursor.getLong(cursor.getColumnIndex(Sms._ID)))
                    // The subscription id prefers the SUBSCRIPTION_ID column and falls back to
                    // sim_id. It is -1 when neither column exists.
                    put(
                            "sub_id",
                            (cursor.getColumnIndex(Sms.SUBSCRIPTION_ID).takeIf { it != -1 }
                                            ?: cursor.getColumnIndex("sim_id"))
                                    .takeIf { it != -1 }
                                    ?.let { cursor.getLong(it) } ?: -1L,
                    )
                    // Type 0 reads SMS columns directly, and any other type is handled as MMS. For
                    // MMS, seconds are scaled to milliseconds and a random 0 to 999 ms is added,
                    // so 5 s becomes 5000 to 5999. For this reason syncThread compares dates only
                    // to the second.
                    when (type) {
                        0 -> {
                            put(
                                    "date",
                                    cursor.getLong(cursor.getColumnIndex(Sms.DATE)),
                            )
                            put(
                                    "type",
                                    cursor.getInt(cursor.getColumnIndex(Sms.TYPE)),
                            )
                            put(
                                    "address",
                                    cursor.getString(cursor.getColumnIndex(Sms.ADDRESS)),
                            )
                            put("body", cursor.getString(cursor.getColumnIndex(Sms.BODY)))
                            put("status", cursor.getInt(cursor.getColumnIndex(Sms.STATUS)))
                        }
                        else -> {
                            // MMS dates are in seconds
                            put(
                                    "date",
                                    cursor.getLong(cursor.getColumnIndex(Sms.DATE)) *
                                            1000 +
                                            Random().nextInt(1000),
                            )
                            // type must be stored before the address lookup, because that lookup
                            // reads it back with getAsInteger, just as it reads the system_id
                            // stored above.
                            put(
                                    "type",
                                    cursor.getInt(cursor.getColumnIndex(Mms.MESSAGE_BOX)),
                            )
                            // Sender address for received messages, recipient address otherwise
                            put(
                                    "address",
                                    context.contentResolver
                                            .query(
                                                    Uri.withAppendedPath(
                                                            ContentUris.withAppendedId(
                                                                    Mms.CONTENT_URI,
                                                                    getAsLong("system_id"),
                                                            ),
                                                            "addr",
                                                    ),
                                                    arrayOf(Sms.ADDRESS),
                                                    "type=?",
                                                    arrayOf(
                                                            (if (getAsInteger("type") == 1) 137 else 151)
                                                                    .toString()
                                                    ),
                                                    null,
                                            )
                                            ?.use {
                                                // Only the first addr row of the matching type is
                                                // used and formatted as E.164. No row, or a null
                                                // query result, gives an empty address.
                                                if (it.moveToNext())
                                                        PhoneNumberFormatter.formatE164(
                                                                context,
                                                                it.getString(0).orEmpty(),
                                                        )
                                                else ""
                                            }
                                            .orEmpty(),
                            )
                            // A one-row MatrixCursor holding transport_type 1 and this row's
                            // system_id lets a Message2 be built for the same MMS. Its body and
                            // mimeType are read after loadParts.
                            val message =
                                    Message2(
                                                    MatrixCursor(
                                                                    arrayOf(
                                                                            "transport_type",
                                                                            "system_id",
                                                                    )
                                                            )
                                                            .apply {
                                                                addRow(arrayOf<Any?>(1, getAsLong("system_id")))
                                                                moveToFirst()
                                                            }
                                            )
                                            .apply {
                                                loadParts(context, true)
                                            }
                            // An MMS without a text body is stored with an empty body rather than
                            // null.
                            put("body", message.body.orEmpty())
                            put("status", cursor.getInt(cursor.getColumnIndex(Mms.STATUS)))
                            put("mms_type", message.mimeType)
                        }
                    }
                    // insert returns -1 on failure. Such a row is only logged, and the loop moves
                    // on to the next one.
                    if (db.insert("message", null, this) == -1L) {
                        AppUtils.logDebug(
                                "SyncService.insertAll",
                                "Failed to insert ${if (type == 0) "sms" else "mms"}: $this",
                        )
                    } else {
                        count++
                    }
                }
            }
            return count
        }

        // Reading this property sends the running broadcast every time. It is true when at least
        // one local receiver took it, which is what LocalBroadcastManager.sendBroadcast returns.
        @JvmStatic
        val Context.isSyncRunning: Boolean
            get() =
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("com.soltetix.messenger.db.ACTION_RUNNING"))

        @JvmStatic
        fun instantiateGlideModule(className: String): GlideModule {
            // A missing class becomes an IllegalArgumentException, with the lookup failure as its
            // cause.
            val clazz =
                    try {
                        Class.forName(className)
                    } catch (e: ClassNotFoundException) {
                        throw IllegalArgumentException(
                                "Unable to find GlideModule implementation",
                                e,
                        )
                    }
            // The class needs an accessible no-argument constructor. Each reflective failure is
            // wrapped by throwGlideModuleError, whose Nothing type lets the try stay an
            // expression.
            val module =
                    try {
                        clazz
                                .getDeclaredConstructor()
                                .newInstance()
                    } catch (e: InstantiationException) {
                        throwGlideModuleError(clazz, e)
                    } catch (e: IllegalAccessException) {
                        throwGlideModuleError(clazz, e)
                    } catch (e: NoSuchMethodException) {
                        throwGlideModuleError(clazz, e)
                    } catch (e: InvocationTargetException) {
                        throwGlideModuleError(clazz, e)
                    }
            // A class that loads and constructs but does not implement GlideModule is still
            // rejected.
            if (module !is GlideModule) throw RuntimeException("Expected instanceof GlideModule, but found: $module")
            return module
        }

        // Returns the preferencesDataStore property delegate for the given file name. A null
        // handler leaves corruption handling to the library default.
        @JvmStatic
        fun createNamedScope(name: String, corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?) =
                preferencesDataStore(name, corruptionHandler)

        @JvmStatic
        fun syncThread(context: Context, threadId: Long): Int {
            // Thread 0 is never synced and reports 0 rows.
            if (threadId == 0L) return 0
            // Holding SyncService.lock for the whole run makes concurrent syncs, of any thread,
            // wait for each other.
            synchronized(SyncService.lock) {
                val recipient = MessageHelper.getNumberForThreadId(context, threadId)
                // A thread is synced only when it is the one the recipient's number maps back to.
                // Any other id returns 0 and changes nothing.
                if (threadId != MessageHelper.getThreadIdForNumber(context, recipient)) return 0
                // threadIds lists every provider thread for this recipient, and all of them are
                // merged into the single local threadId.
                val threadIds = MessageHelper.getThreadIds(context, recipient)
                AppUtils.logDebug(
                        "SyncService.syncThread",
                        "Syncing thread $threadId from threads ${threadIds.joinToString()}",
                )
                val db = MessageDatabase.lock.getInstance(context).database
                var smsStart = 0L
                var smsCount = 0
                var maxMms = 0L
                var count = 0
                // Local side: how many SMS and MMS rows the thread holds, and its newest date in
                // milliseconds.
                db.rawQuery(
                                "SELECT COUNT(*) AS _count, MAX(date) AS date FROM message WHERE thread_id=$threadId AND (transport_type=0 OR transport_type=1)",
                                null,
                        )
                        .use {
                            if (it != null && it.moveToNext()) {
                                smsCount = it.getInt(0)
                                smsStart = it.getLong(1)
                            }
                            else {
                                smsCount = 0
                                smsStart = 0
                            }
                        }
                // Provider side, SMS first: count and newest date, with negative dates clamped to
                // 0.
                context.contentResolver
                        .query(
                                Telephony.Sms.CONTENT_URI,
                                arrayOf("COUNT(*) AS _count", "MAX(date) AS date"),
                                "${Telephony.Sms.THREAD_ID} IN (${threadIds.joinToString()})",
                                null,
                                null,
                        )
                        .use {
                            if (it != null && it.moveToNext()) {
                                count = it.getInt(0)
                                maxMms = it.getLong(1).coerceAtLeast(0)
                            }
                            else {
                                count = 0
                                maxMms = 0
                            }
                        }
                // MMS adds its count. Its newest date, in seconds, is scaled to milliseconds and
                // kept only if it exceeds the SMS maximum; for example, SMS 4200 and MMS 5 give
                // 5000. A null cursor leaves the SMS-only values.
                context.contentResolver
                        .query(
                                Telephony.Mms.CONTENT_URI,
                                arrayOf("COUNT(*) AS _count", "MAX(date) AS date"),
                                "${Telephony.Mms.THREAD_ID} IN (${threadIds.joinToString()})",
                                null,
                                null,
                        )
                        ?.use {
                            if (it.moveToNext()) {
                                count += it.getInt(0)
                                maxMms = (it.getLong(1) * 1000).coerceAtLeast(maxMms)
                            }
                        }
                var synced = 0
                // A sync runs only when the local count or newest date differs from the
                // provider's. When both match, nothing is read and the observers are not notified.
                // Dates compare to the second, because stored MMS dates carry a random sub-second part.
                if (smsCount != count || smsStart / 1000 != maxMms / 1000) {
                    // The delete and all inserts share one transaction, so any exception rolls
                    // them back and the old rows stay in place.
                    try {
                        db.beginTransaction()
                        // Newer SMS use the local newest date in milliseconds as the lower bound.
                        // The nested MMS query divides that bound by 1000 to match MMS seconds.
                        context.contentResolver
                                .query(
                                        Telephony.Sms.CONTENT_URI,
                                        null,
                                        "${Telephony.Sms.THREAD_ID} IN (${threadIds.joinToString()}) AND ${Telephony.Sms.DATE}>?",
                                        arrayOf("$smsStart"),
                                        "date",
                                )
                                ?.use { smsCursor ->
                                    context.contentResolver
                                            .query(
                                                    Telephony.Mms.CONTENT_URI,
                                                    null,
                                                    "${Telephony.Mms.THREAD_ID} IN (${threadIds.joinToString()}) AND ${Telephony.Mms.DATE}>?",
                                                    arrayOf("${smsStart / 1000}"),
                                                    "date",
                                            )
                                            ?.use { mmsCursor ->
                                                // Newer messages alone make up the difference: append only them
                                                if (smsCount + smsCursor.count + mmsCursor.count == count) {
                                                    // Example: 10 local rows plus 2 newer SMS and 1
                                                    // newer MMS against a provider total of 13 passes.
                                                    // Any mismatch, such as messages deleted in the
                                                    // provider, skips this branch and leaves synced at
                                                    // 0.
                                                    synced = insertMessages(context, db, threadId, smsCursor, 0)
                                                    synced += insertMessages(context, db, threadId, mmsCursor, 1)
                                                    AppUtils.logDebug(
                                                            "SyncService.syncThread",
                                                            "Thread $threadId incrementally synced $synced msgs from threads ${threadIds.joinToString()}",
                                                    )
                                                }
                                            }
                                }
                        // Zero here covers a failed incremental check, a null cursor, or an
                        // incremental pass that inserted nothing. In each case the thread's SMS
                        // and MMS rows are deleted and every provider row is reloaded in date
                        // order.
                        if (synced == 0) {
                            db.delete(
                                    "message",
                                    "thread_id=$threadId AND (transport_type=0 OR transport_type=1)",
                                    null,
                            )
                            context.contentResolver
                                    .query(
                                            Telephony.Sms.CONTENT_URI,
                                            null,
                                            "${Telephony.Sms.THREAD_ID} IN (${threadIds.joinToString()})",
                                            null,
                                            "date",
                                    )
                                    ?.use { synced += insertMessages(context, db, threadId, it, 0) }
                            context.contentResolver
                                    .query(
                                            Telephony.Mms.CONTENT_URI,
                                            null,
                                            "${Telephony.Mms.THREAD_ID} IN (${threadIds.joinToString()})",
                                            null,
                                            "date",
                                    )
                                    ?.use { synced += insertMessages(context, db, threadId, it, 1) }
                            AppUtils.logDebug(
                                    "SyncService.syncThread",
                                    "Thread $threadId fully synced $synced msgs from threads ${threadIds.joinToString()}",
                            )
                        }
                        // This is reached only when nothing threw. If a locked database skips it,
                        // the endTransaction in finally rolls back the inserts, and synced is
                        // reset to 0.
                        db.setTransactionSuccessful()
                    } catch (e: SQLiteDatabaseLockedException) {
                        // A locked database ends the sync, and the rolled-back rows are not counted
                        synced = 0
                    } finally {
                        // endTransaction commits only if setTransactionSuccessful ran, and
                        // otherwise rolls back. The inTransaction check skips it when no
                        // transaction is open.
                        if (db.inTransaction()) db.endTransaction()
                    }
                    // Observers of the thread list and of this thread's messages are notified even
                    // when a locked database rolled the sync back.
                    context.contentResolver.notifyChange(
                            Provider.THREADS_URI,
                            null,
                    )
                    context.contentResolver.notifyChange(
                            ContentUris.withAppendedId(Provider.THREAD_MESSAGES_URI, threadId),
                            null,
                    )
                }
                else {
                    AppUtils.logDebug(
                            "SyncService.syncThread",
                            "Thread $threadId up-to-date",
                    )
                }
                // Returns the number of rows inserted. It is zero when the thread is up to date,
                // when the thread mapping check fails, or when the work was rolled back.
                return synced
            }
        }

        // Declared as Nothing so catch branches that call it can stand in expression position
        // without a value. The reflective failure stays attached as the cause.
        @JvmStatic
        fun throwGlideModuleError(clazz: Class<*>, cause: ReflectiveOperationException): Nothing =
                throw RuntimeException("Unable to instantiate GlideModule implementation for $clazz",
                        cause,
                )
    }
}
