/*
 * Wraps one SharedPreferences store with typed accessors for app settings, per-address chat flags,
 * counters, ringtones, wallpapers and premium state. Every getter reads prefs directly, so
 * list-valued properties return a fresh copy. A change to such a copy persists only when it is
 * written back through a setter. Lists are kept either as comma-joined strings or as Gson JSON
 * arrays. Per-chat keys append the address to a fixed key name, and construction makes sure a
 * deviceId exists.
 */
package app.actions

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Patterns
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.notify.MessageHelper
import app.util.ContextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import com.soltetix.messenger.lock.IntruderRecord
import java.util.Date
import java.util.UUID
import kotlin.math.abs

class Prefs(val context: Context, @JvmField val prefs: SharedPreferences) {
    /** [prefs], as the send callbacks and the walking-mode intro read it. */
    @JvmField val sharedPreferences: SharedPreferences = prefs

    /** [statsSent], as the MMS send callback reads it. */
    val statsSentV314: Int get() = statsSent

    val profileName: String?
        get() = prefs.getString("profileName", null)

    val subscriptionId: Int
        get() = prefs.getInt("subscriptionId", -1)

    /** True once a SIM choice, "ask every time" (-1) included, has been stored. */
    fun isSubscriptionSetupDone() = prefs.contains("subscriptionId")

    /** The stored SIM choice (subscriptionId), as the chat input bar reads it. */
    fun getSavedSubscriptionId() = subscriptionId

    var password: String?
        get() = prefs.getString("password", null)
        set(value) {
            prefs.edit { if(value != null) putString("password", value) else remove("password") }
        }

    /** No ads are shown: premium (isPremium). */
    fun isAdFree(): Boolean = isPremium

    val isPremium: Boolean
        get() = premiumExpires > java.lang.System.currentTimeMillis()

    val nightMode: Int
        get() = prefs.getInt("nightMode", if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 2 else 1)

    init {
        // A random UUID deviceId is written on first construction, and later instances keep the
        // stored value.
        prefs.getString("deviceId", null) ?: prefs.edit { putString("deviceId", UUID.randomUUID().toString()) }
    }

    fun setPasswordReset(timestamp: Long) {
        prefs.edit { if(timestamp != 0L) putLong("passwordReset", timestamp) else remove("passwordReset") }
    }

    fun addMusicRingtone(ringtone: Ringtone) {
        // A ringtone without a uri or with a null or empty name is ignored, and a uri already in
        // the list is not added again.
        if(ringtone.uri == null || ringtone.name?.isNotEmpty() != true)
            return
        val ringtones = musicRingtones
        if(ringtones.any { it.uri == ringtone.uri })
            return

        ringtones.add(ringtone)
        ringtones.sortWith { r1, r2 -> r1.name?.compareTo(r2.name ?: "") ?: 0 }
        prefs.edit { putString("musicRingtones", Gson().toJson(ringtones)) }
    }

    val musicRingtones: MutableList<Ringtone>
        get() = Gson().fromJson(prefs.getString("musicRingtones", "[]"), object: TypeToken<MutableList<Ringtone>>() {}.type)

    fun checkCounterHit(name: String, frequency: String): Boolean {
        if(frequency.isEmpty()) {
            return false
        }
        // Only a "digits/digits" string matches; anything else is logged and returns false.
        val m = COUNTER_PATTERN.matchEntire(frequency) ?: run {
            AppUtils.logDebug("Prefs.checkCounterHit", "Invalid counter frequency $frequency")
            return false
        }
        // A frequency "a/b" hits when the counter modulo b equals a-1. For example, "1/3" gives
        // denominator 0 and numerator 3, so counters 0, 3 and 6 hit, while "3/3" hits at 2, 5 and
        // 8. "0/3" and "4/3" are rejected.
        val denominator = m.groupValues[1].toInt() - 1
        val numerator = m.groupValues[2].toInt()
        if(denominator < 0 || numerator == 0 || denominator >= numerator) {
            AppUtils.logDebug("Prefs.checkCounterHit", "Invalid counter frequency $frequency")
            return false
        }
        AppUtils.logDebug("Prefs.checkCounterHit", "Checking counter $name=${getCounter(name)} against ${denominator}/${numerator} => ${getCounter(name) % numerator == denominator}")
        return getCounter(name) % numerator == denominator
    }

    fun incrementCounter(name: String) {
        prefs.edit { putInt(name, getCounter(name) + 1) }
    }

    fun getCounter(name: String) = prefs.getInt(name, 0)

    fun isChatMuted(address: String) = prefs.getBoolean("chatMuted$address", false)

    fun isChatBlocked(address: String) = prefs.getBoolean("chatBlocked$address", false)

    fun setChatBlocked(address: String, value: Boolean) {
        if(value)
            // false removes the key rather than storing false, and isChatBlocked reads a missing
            // key as false.
            prefs.edit { putBoolean("chatBlocked$address", value) }
        else
            prefs.edit { remove("chatBlocked$address") }
    }

    fun getChatColorIndex(address: String): Int {
        val idx = prefs.getInt("chatColorIndex$address", -1)
        // Without a stored index, a default is derived from the hash of the address plus a fixed
        // suffix, modulo 15, so each address keeps the same default.
        return if(idx != -1) idx else abs("$address-com.soltetix.hide.sms".hashCode())%15
    }

    val invitedContactIds: ArrayList<Long>
        get() = prefs.getString("invitedContactIds", "").let {
            // A missing or empty string yields an empty list; otherwise each comma-separated piece
            // is parsed as a Long.
            if(it != null && it.isNotEmpty()) ArrayList(it.split(",").map { it.toLong() }) else arrayListOf()
        }

    fun setInvitedContactIds(contactIds: ArrayList<Long>) {
        prefs.edit { putString("invitedContactIds", contactIds.joinToString(",")) }
    }

    val intruderRecords: ArrayList<IntruderRecord>
        get() = Gson().fromJson(prefs.getString("intruderRecords", "[]"), object: TypeToken<ArrayList<IntruderRecord>>() {}.type)

    val logs: ArrayList<String>
        get() = Gson().fromJson(prefs.getString("logs", "[]"), object: TypeToken<ArrayList<String>>() {}.type)

    val statsSent: Int
        get() = prefs.getInt("statsSent_v314", 0)

    val canClaimFreeCoins: Boolean
        get() = prefs.getString("freeCoinsClaimedDay", null) != App.dateFormat.format(Date()) && prefs.getInt("freeCoinsClaimedTimes", 0) < 20

    var coins: Int
        get() = prefs.getInt("coins", 0)
        set(value) { prefs.edit { putInt("coins", value) } }

    /** Bumped whenever messages are sent or received; the recipient cache rebuilds when it changes. */
    var reloadConversationContactCache: Int
        get() = prefs.getInt("reloadConversationContactCache", 0)
        set(value) { prefs.edit { putInt("reloadConversationContactCache", value) } }

    fun getRingtone(suffix: String?) = prefs.getString("ringtone${suffix.orEmpty()}", null)

    /**
     * With incCounter set, the per-suffix channel counter is bumped, and
     * getNotificationChannelName folds that counter into the channel name.
     */
    fun setRingtone(suffix: String?, ringtone: String?, incCounter: Boolean) {
        prefs.edit {
            if(ringtone != null)
                putString("ringtone${suffix.orEmpty()}", ringtone)
            else
                remove("ringtone${suffix.orEmpty()}")
            if(incCounter)
                putInt("notificationChannelCounter${suffix.orEmpty()}", prefs.getInt("notificationChannelCounter${suffix.orEmpty()}", 0) + 1)
        }
    }

    val isInappSounds: Boolean
        get() = prefs.getBoolean("inappSounds", true)

    val isChatHead: Boolean
        get() = prefs.getBoolean("chatHead", false)

    val notificationMessageIds: ArrayList<Long>
        get() = prefs.getString("notificationMessageIds", "").let {
            if(it != null && it.isNotEmpty()) ArrayList(it.split(",").map { it.toLong() }) else arrayListOf()
        }

    val isPersistentNotification: Boolean
        get() = prefs.getBoolean("persistentNotification", ContextUtils.appContext.resources.getBoolean(R.bool.persistentNotification))

    val isTelegramOn: Boolean
        get() = prefs.getBoolean("telegramOn", false)

    /**
     * An address with no stored index falls back to the index stored under the empty address,
     * which itself defaults to 0.
     */
    fun getWallpaperIndex(address: String): Int = prefs.getInt("wallpaperIndex$address", if(address.isEmpty()) 0 else getWallpaperIndex(""))

    /**
     * A stored file name wins. Otherwise a nonzero index builds the name, so suffix "a" and index
     * 3 give "wallpaper-a03.png", while index 0 gives null.
     */
    fun getWallpaperFileName(address: String, suffix: String) = prefs.getString("wallpaperFileName$address", getWallpaperIndex(address).takeIf { it != 0 }?.let { "wallpaper-%s%02d.png".format(suffix, it) })

    fun isFeatureSeen(feature: String) = prefs.getBoolean("featureSeen_$feature", false)

    fun setFeatureSeen(feature: String) = prefs.edit { putBoolean("featureSeen_$feature", true) }

    val recentlyUsedEmoji: ArrayList<String>
        get() = prefs.getString("recentlyUsedEmoji", "").let {
            if(it != null && it.isNotEmpty()) ArrayList(it.split(",")) else arrayListOf()
        }

    val isWalkingMode: Boolean
        get() = ContextUtils.appContext.resources.getBoolean(R.bool.walkingMode) && prefs.getBoolean("walkingMode", false)

    val isWalkingModeShown: Boolean
        get() = ContextUtils.appContext.resources.getBoolean(R.bool.walkingMode) && prefs.getBoolean("walkingModeShown", false)

    fun isFolderSwitched(address: String): Boolean {
        // && binds tighter than ||. The address counts as a recipient when it matches the phone
        // pattern and is longer than 6 characters, or when MessageHelper.parseAddress returns
        // non-null.
        var recipient = Patterns.PHONE.matcher(address).matches() && address.length > 6 || MessageHelper.parseAddress(address) != null
        // A stored switch flag inverts the default folder choice
        if(prefs.getBoolean("folderSwitched$address", false))
            recipient = !recipient
        return recipient
    }

    fun setWallpaperIndex(wallpaperIndex: Int, address: String) {
        // Index 0 removes the per-address key, so getWallpaperIndex falls back to the global
        // index.
        prefs.edit { if(wallpaperIndex != 0) putInt("wallpaperIndex$address", wallpaperIndex) else remove("wallpaperIndex$address") }
    }

    fun setWallpaperFileName(address: String, wallpaperFileName: String?) {
        prefs.edit { if(wallpaperFileName != null) putString("wallpaperFileName$address", wallpaperFileName) else remove("wallpaperFileName$address") }
    }

    fun getNotificationChannelName(suffix: String?): String {
        // With a null suffix, counter 0 gives "sms" and counter 2 gives "sms2". Suffix "x" with a
        // stored ringtone and counter 1 gives "smsx1", but without a ringtone and with counter 0
        // it gives "sms".
        val counter = prefs.getInt("notificationChannelCounter${suffix.orEmpty()}", 0)
        return "sms${if(suffix != null && getRingtone(suffix) != null) suffix + counter else if(counter != 0) counter.toString() else ""}"
    }

    fun setTelegramShownContactIds(contactIds: ArrayList<Long>) {
        prefs.edit { putString("telegramShownContactIds", contactIds.joinToString(",")) }
    }

    var premiumExpires: Long
        get() = prefs.getLong("premiumExpires", 0)
        set(value) {
            // Writing the current value does nothing, so the premium-changed broadcast is sent
            // only on an actual change.
            if(value == premiumExpires)
                return
            prefs.edit { putLong("premiumExpires", value) }
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_PREMIUM_CHANGED"))
        }

    /**
     * Writes the chatHead flag: true stores it, while false removes the key, which isChatHead then
     * reads as false.
     */
    fun isChatHead(value: Boolean) {
        if(value)
            prefs.edit { putBoolean("chatHead", value) }
        else
            prefs.edit { remove("chatHead") }
    }

    companion object {
        /**
         * Accepts only two runs of ASCII digits separated by a slash, which checkCounterHit then
         * parses.
         */
        val COUNTER_PATTERN = "^([0-9]+)/([0-9]+)$".toRegex()
    }
}
