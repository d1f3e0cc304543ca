/*
 * Keeps the app's sticker sets in memory, with the state around them in the sticker preferences:
 * the set list as JSON, the user's set order, unlock flags and the daily gift date. Construction
 * loads the JSON at once and, when sets exist or a bundled archive is in the assets, registers a
 * receiver for local SMS and MMS broadcasts. Lists for the UI are built from stickerSets,
 * dailyGiftSet and the stored order. Lookups and unlock checks treat set id 0 as the daily gift
 * set.
 */
package app.sticker

import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.actions.ItemComparator
import app.db.message.ContactCacheReceiver
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.sticker.DailyGiftSet
import com.soltetix.messenger.sticker.StickerSet

import java.util.Date
import java.util.LinkedHashMap

class StickerRepository constructor(val app: App) {
    /** The app, under the name the download task and others use. */
    val context: App get() = app

    /**
     * Mode 0 is private mode.
     */
    val prefs = app.getSharedPreferences("sticker", 0)

    /**
     * The same list object is cleared and refilled by reload, so code holding a reference to it
     * sees the new sets.
     */
    val stickerSets = ArrayList<StickerSet>()
    /**
     * Callbacks are keyed by sticker set id, and a second put for the same id replaces the first.
     */
    val pendingCallbacks = LinkedHashMap<Long, (Int) -> Unit>()

    /**
     * This is null when the daily gift set has no stickers.
     */
    var dailyGiftSet: DailyGiftSet? = null

    init {
        val contactCacheReceiver = ContactCacheReceiver(1)
        // reload runs before loadStickerSets, so the check sees the sets already parsed from the
        // preferences.
        reload()
        if (loadStickerSets()) {
            val intentFilter = IntentFilter("com.soltetix.messenger.ACTION_SMS_SENT")
            intentFilter.addAction("com.soltetix.messenger.ACTION_SMS_RECEIVED")
            intentFilter.addAction("com.soltetix.messenger.ACTION_MMS_SENT")
            intentFilter.addAction("com.soltetix.messenger.ACTION_MMS_RECEIVED")
            LocalBroadcastManager.getInstance(app).registerReceiver(
                contactCacheReceiver,
                intentFilter
            )
        }
    }

    fun shouldShowDailyGift(): Boolean {
        val lastShowDay = prefs.getString("lastStickerShowDay", null)
        // A missing stored day yields true; otherwise the gift shows only on a day whose formatted
        // date differs from the saved one.
        return App.dateFormat.format(Date()) != lastShowDay
    }

    fun findStickerSet(stickerSetId: Long): StickerSet? {
        // Id 0 stands for the daily gift set, which is not kept in stickerSets.
        if (stickerSetId == 0L) {
            return dailyGiftSet
        }
        return stickerSets.firstOrNull { it.id == stickerSetId }
    }

    fun getVisibleStickerSets(
        showDailyGift: Boolean,
        showUnlockedFree: Boolean,
        showUnlockedOnly: Boolean
    ): ArrayList<StickerSet> {
        val list = ArrayList<StickerSet>()
        val giftSet = dailyGiftSet
        if (showDailyGift && giftSet != null) {
            list.add(giftSet)
        }
        val order = stickerSetOrder
        if (showUnlockedOnly) {
            // This branch ignores the stored order and the free-set filter, and returns every
            // loaded set sorted.
            list.addAll(stickerSets.sortedWith(ItemComparator(4)))
        } else {
            val tmp = ArrayList<StickerSet>()
            // Ids in the saved order with no loaded set are skipped. For example, order 7,3 with
            // loaded sets 3 (free), 5 (free), 7 and 9 (both priced) gives 7, then 3, then 5 when
            // showUnlockedFree is set; 9 is left out.
            order.forEach {
                val stickerSet = findStickerSet(it)
                if (stickerSet != null) {
                    tmp.add(stickerSet)
                }
            }
            list.addAll(tmp)
            if (showUnlockedFree) {
                list.addAll(stickerSets.filter {
                    it.price == 0 && !order.contains(it.id)
                })
            }
        }
        return list
    }

    /** The same list under the name the store uses. */
    fun getStickerSets(showDailyGift: Boolean, showUnlockedFree: Boolean, showUnlockedOnly: Boolean) =
        getVisibleStickerSets(showDailyGift, showUnlockedFree, showUnlockedOnly)

    // The saved order under the names the "my stickers" list uses.
    fun getSetIds(): List<Long> = stickerSetOrder

    fun saveSetIds(ids: List<Long>) {
        stickerSetOrder = ids
    }

    fun isUnlocked(stickerSet: StickerSet): Boolean {
        if (stickerSet.id == 0L) {
            return true
        }
        val key = "setUnlocked" + stickerSet.id
        // A set counts as unlocked when a non-zero long is stored under setUnlocked plus its id,
        // such as setUnlocked42.
        return prefs.getLong(key, 0) != 0L
    }

    var stickerSetOrder: List<Long>
        get() {
            val stickerSetOrder = prefs.getString("stickerSetsOrder", null)
            return if (stickerSetOrder != null) {
                // The order is stored as comma-separated ids, so [7, 3] round-trips as 7,3. An
                // entry that is not a number makes toLong throw.
                stickerSetOrder.split(",").map { it.toLong() }.toList()
            } else emptyList()
        }
        set(order) {
            // An empty list removes the key rather than writing an empty string, which split would
            // turn into one blank entry that toLong cannot parse.
            if (order.isEmpty()) {
                prefs.edit().remove("stickerSetsOrder").apply()
            } else {
                prefs.edit().putString("stickerSetsOrder", order.joinToString(",")).apply()
            }
        }

    fun reload() {
        var stickerSetsList : ArrayList<StickerSet>
        try {
            stickerSetsList = Gson().fromJson(
                prefs.getString("json", "[]"), StickerSetListToken().getType()
            )
        } catch (exception: Exception) {
            prefs.edit().putString("json", "[]").apply()
            stickerSetsList = ArrayList()
            ResourceDownloadService.resetFilesDir(app, "stickersets.{packageName}.zip")
        }
        // Each set is initialised before it appears in stickerSets.
        stickerSetsList.forEach { it.init(app) }
        stickerSets.clear()
        stickerSets.addAll(stickerSetsList)
        dailyGiftSet = (DailyGiftSet().apply {
            init(app)
        }).takeIf { it.stickers.size > 0 }
    }

    // Sticker sets are available when already loaded or bundled as an asset
    fun loadStickerSets(): Boolean {
        if (stickerSets.isEmpty()) {
            val fileName = ResourceDownloadService.resolveFileName(app, "stickersets.{packageName}.zip")
            try {
                // Opening and closing the asset only tests that the bundled archive exists, and
                // any failure means no sets are available.
                app.assets.open(fileName).close()
            } catch (exception: Exception) {
                return false
            }
        }
        return true
    }

    // What the chat screen asks of the stickers.
    /** The sticker preferences (prefs), under the name the chat screen reads. */
    val preferences: android.content.SharedPreferences get() = prefs

    /** Stickers are part of this build (resource enableStickers). */
    fun isStickersEnabled() = app.resources.getBoolean(com.soltetix.messenger.R.bool.enableStickers)

    /** Stickers can be picked: enabled and at least one set loaded. */
    fun isAvailable() = isStickersEnabled() && stickerSets.isNotEmpty()

    /** The chat may suggest stickers to the user (resource showStickerPromotion). */
    fun canSuggest() = isStickersEnabled() && app.resources.getBoolean(com.soltetix.messenger.R.bool.showStickerPromotion)
}
