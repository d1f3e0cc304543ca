package app.games

import android.os.Handler
import android.os.Looper
import app.actions.ActionHandler
import app.actions.GamesLoadTask
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.games.Games

class GameCategories(
    val app: App
) : ArrayList<Games.Category>() {

    /**
     * Once the first populateGames has run, this stays true. Later reloads are driven only by the
     * "gamesLoaded" timestamp.
     */
    var loaded = false
    val pendingCallbacks = ArrayList<() -> Any?>()

    init {
        // Pre-populate categories with predefined names and icons.
        for (item in categoryIcons) {
            add(Games.Category(item.key, item.value))
        }
    }

    /**
     * Runs the given callback immediately if categories have been loaded,
     * and queues it for the next load when nothing is loaded yet
     * or the last load is older than eight hours.
     */
    fun runWhenLoaded(callback: () -> Any?) {
        val now = System.currentTimeMillis()
        // 28_800_000 ms is 8 h (8 × 60 × 60 × 1000). A missing timestamp reads as 0, so the first
        // call always counts as stale.
        val staleTimestamp =
            now - AppUtils.getApp(app).prefs.prefs.getLong("gamesLoaded", 0L) > 28_800_000// Older than 8 hours?
        // When data is loaded but stale, the callback runs now with the old data and is also
        // queued, so it runs again after the reload.
        if (loaded) {
            callback()
            if (!staleTimestamp) {
                // No need to reload
                return
            }
        }
        pendingCallbacks.add(callback)
        // Later callers only join the queue, and the load started by the first caller runs them
        // all.
        if (pendingCallbacks.size == 1) {
            // Start loading only for the first queued callback
            val handler = Handler(Looper.getMainLooper())
            val callbacks = ActionHandler(this, 8)
            App.runInBackground(GamesLoadTask(this, handler, staleTimestamp), callbacks)
        }
    }

    /**
     * Called when games have been loaded. Clears old game entries,
     * repopulates categories with new games,
     * and invokes any pending callbacks.
     */
    fun populateGames(msgGames: List<Games.Game>, clearPending: Boolean) {
        // Clear all old games from each category.
        for (category in this) {
            // The categories themselves are kept, so the predefined order survives. Only their
            // game lists are refilled.
            category.games.clear()
        }
        // Now add each incoming game to the appropriate category based on its English category name.
        for (game in msgGames) {
            // Only the first English category name is used. A game with no English list, an empty
            // list, or a name that matches no predefined category is dropped.
            val categoriesDesc = game.categories["en"]
            if (categoriesDesc != null) {
                val categoryName = categoriesDesc.firstOrNull()
                if (categoryName != null) {
                    // Find the category that matches the given name.
                    val category = this.find { it.name == categoryName }
                    category?.games?.add(game)
                }
            }
        }
        // Mark categories as loaded and run any queued callbacks.
        loaded = true
        for (callback in pendingCallbacks) {
            callback.invoke()
        }
        // Uncleared callbacks run again on every later populateGames. Because the queue then holds
        // more than one entry, runWhenLoaded starts no new load.
        if (clearPending) {
            pendingCallbacks.clear()
        }
    }

    companion object {
        /**
         * The insertion order of this map sets the order in which init adds the categories.
         */
        val categoryIcons: LinkedHashMap<String, Int> = linkedMapOf(
            Pair("Action", R.drawable.category_action_2025),
            Pair("Adventure", R.drawable.category_adventure_2025),
            Pair("Arcade", R.drawable.category_arcade_2025),
            Pair("Puzzle & Logic", R.drawable.category_puzzle_and_logic_2025),
            Pair("Sports & Racing", R.drawable.category_sports_and_racing_2025),
            Pair("Strategy", R.drawable.category_strategy_2025)
        )
    }
}
