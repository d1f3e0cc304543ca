/*
 * Stores one untyped value and an integer kind, and reads that value back as SharedPreferences,
 * String, ByteBuffer or ArrayPool depending on which method is called. Each method casts the value
 * without checking the kind, so callers must call only the methods that match what was stored, or
 * a ClassCastException is thrown. The achievement methods map ranges of achievement ordinals to
 * shared preference counters. The remaining methods feed an int into a digest and copy a stream
 * into a file.
 */
package app.holder

import androidx.work.impl.WorkDatabase
import app.achievement.Achievement
import android.content.SharedPreferences
import android.util.Log
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool
import com.soltetix.messenger.App
import org.apache.http.util.Args
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/** Simple generic container for a single shared object. */
class TaggedHolder(@JvmField var value: Any?, @JvmField val kind: Int) {
    /** The value under the name the achievement receiver reads: the counters' SharedPreferences. */
    val sharedPreferences: Any? get() = value

    /** Returns the current list of pending achievement keys, empty if none. */
    fun getPendingAchievements(): ArrayList<String> {val value = (value as SharedPreferences).getString("achievementsOrLevelUpsPending", "")
        // Splits the comma-joined preference, so "a,b" gives [a, b]. A missing or empty string
        // gives an empty list.
        return if (value != null && value.length > 0) ArrayList(value.split(",")) else ArrayList<String>()
    }

    fun getCountForType(type: Achievement): Int { val pm = (value as SharedPreferences)
        val i = type.ordinal
        // Ordinals 7 to 12 share one daily sent counter. The received, app-opened and invite
        // ranges below also share one key each, and any other achievement uses its own name as the
        // key.
        if (i == 7 || i == 8 || i == 9 || i == 10 || i == 11 || i == 12) {
            val today = App.dateFormat.format(Date())
            // When the stored day differs from today's formatted date, the counter is reset to 0
            // before it is read, so the first read on a new day returns 0.
            if (pm.getString("todayForSentCount", "") != today) pm.edit().putString("todayForSentCount", today).putInt("sentCountToday", 0).apply()
            return pm.getInt("sentCountToday", 0)
        } else if (i == 13 || i == 14 || i == 15 || i == 16 || i == 17 || i == 18) return pm.getInt("received", 0)
        else if (i == 19 || i == 20 || i == 21 || i == 22 || i == 23 || i == 24) return pm.getInt("appOpened", 0)
        else if (i == 25 || i == 26 || i == 27) return pm.getInt("invites", 0)
        else return pm.getInt(type.name, 0)
    }

    fun setCountForType(type: Achievement, count: Int) { val pm = (value as SharedPreferences)
        val i = type.ordinal
        if (i == 7 || i == 8 || i == 9 || i == 10 || i == 11 || i == 12) {
            val editor = pm.edit().putInt("sentCountToday", count)
            // Keeps the highest daily count ever set. With a stored max of 5, setting 3 leaves it
            // at 5, while setting 7 raises it to 7.
            if (count > pm.getInt("sentCountMax", 0)) editor.putInt("sentCountMax", count)
            editor.apply()
        } else if (i == 13 || i == 14 || i == 15 || i == 16 || i == 17 || i == 18) pm.edit().putInt("received", count).apply()
        else if (i == 19 || i == 20 || i == 21 || i == 22 || i == 23 || i == 24) pm.edit().putInt("appOpened", count).apply()
        else if (i == 25 || i == 26 || i == 27) pm.edit().putInt("invites", count).apply()
        else pm.edit().putInt(type.name, count).apply()
    }

    /** Creates a holder of the given kind without a value. */
    constructor(kind: Int, marker: Char) : this(null, kind)

    /** The Glide-loader kinds, created with a zero byte marker by the default registry. */
    constructor(kind: Int, marker: Byte) : this(null, kind)

    constructor(query: String) : this(query, 3)

    constructor(workDatabase: WorkDatabase) : this(workDatabase, 20)

    /** Creates a holder backed by a concurrent map, validating the given per-route maximum. */
    constructor(type: Int) : this(ConcurrentHashMap<Any, Any>(), 23) { Args.positive(type, "Default max per route") }

    /**
     * Throws if the holder was built with a value that is not a String.
     */
    fun getName(): String? { return value as String? }
    fun updateDigest(key: ByteArray, value: Any?, messageDigest: MessageDigest) {
        // A null value returns before anything, including the key, reaches the digest.
        val intValue: Int = (value as Int?) ?: return
        messageDigest.update(key)
        // Locks the shared buffer because rewinding it and calling putInt change its state. The
        // whole backing array is digested, so the buffer needs at least 4 bytes.
        synchronized(this.value as ByteBuffer) { (this.value as ByteBuffer).position(0)
            messageDigest.update((this.value as ByteBuffer).putInt(intValue).array())
        }
    }
    fun encodeToFile(data: Any, file: File, options: Options): Boolean {
        val ins = data as InputStream
        val byteArrayPool = this.value as ArrayPool
        // Borrows a 64 KiB buffer from the pool; the finally block returns it on every path.
        val buffer = byteArrayPool.get(64 * 1024, ByteArray::class.java)
        var outputStream: OutputStream? = null
        var success = false
        try {
            outputStream = FileOutputStream(file)
            var read: Int
            while ((ins.read(buffer).also { read = it }) != -1) { outputStream.write(buffer, 0, read) }
            outputStream.close()
            success = true
        } catch (e: IOException) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e)
            }
        } finally {
            if (outputStream != null) {
                // Closes the partly written stream after an IOException. After success it repeats
                // a close that has already run.
                try { outputStream.close() } catch (e: IOException) { /* Do nothing. */ }
            }
            byteArrayPool.put(buffer)
        }
        // False only after an IOException. Other exceptions propagate once the finally block has
        // run.
        return success
    }

    override fun toString(): String {
        // Only kind 23, the map-backed holder, prints its value.
        return if (kind == 23) value.toString() else super.toString()
    }
}
