package app.actions

import android.os.Handler
import app.dispatch.ActionRunnable
import app.games.GameCategories
import com.google.gson.Gson
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.games.Games
import http.HttpRequest
import java.io.File

/**
 * Loads the games feed (Games.Games JSON) in the background. The copy saved in filesDir/games.json
 * is used while fresh; when stale it is posted first and the feed is fetched from R.string.games_url
 * (the pref "games_url" overrides it). Returns the games for GameCategories.populateGames: the
 * fetched ones, else the saved ones, else none.
 */
class GamesLoadTask(val categories: GameCategories, val handler: Handler, val stale: Boolean) : () -> Any? {

    private fun parse(file: File): List<Games.Game>? = try {
        Gson().fromJson(file.readText(), Games.Games::class.java)?.games
    } catch (e: Exception) {
        AppUtils.logException("GamesLoadTask.parse", e)
        null
    }

    override fun invoke(): Any? {
        val app = categories.app
        val saved = File(app.filesDir, "games.json")
        val cached = if (saved.exists()) parse(saved) else null
        if (cached != null) {
            if (!stale) return cached
            handler.post(ActionRunnable(19, categories, cached))
        }
        val url = app.prefs.prefs.getString("games_url", null) ?: app.getString(R.string.games_url)
        try {
            HttpRequest(url).use {
                it.execute()
                if (it.statusCode / 100 == 2) {
                    val download = File(app.filesDir, "games.json.new")
                    it.saveTo(download)
                    val games = parse(download)
                    if (games != null && download.renameTo(saved)) {
                        app.prefs.prefs.edit().putLong("gamesLoaded", System.currentTimeMillis()).apply()
                        return games
                    }
                    download.delete()
                } else {
                    AppUtils.logDebug("GamesLoadTask", "Games feed answered ${it.statusCode}")
                }
            }
        } catch (e: Exception) {
            AppUtils.logException("GamesLoadTask.fetch", e)
        }
        return cached ?: emptyList<Games.Game>()
    }
}
