/*
 * Runs the games tab, a category screen, the game page, achievements and Play Games scoring
 * against a local HTTP server that serves a built games feed. Before each test the SMS role and
 * permissions are granted, a code is set, the server starts on a free loopback port and its URL is
 * stored as games_url; setUp then waits until the app reports no background loading. The server
 * counts requests in feedRequests and serves whatever the feed string holds at that moment, so a
 * test can swap the body and observe a re-fetch. Views are read through texts, which collects the
 * visible TextViews of one id.
 */
package com.soltetix.messenger.games

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.achievement.Achievement
import com.google.android.gms.games.PlayGames
import app.games.GamesAdapter
import app.games.GamesFragment
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.g10n.AchievementsActivity
import com.soltetix.messenger.main.MainActivity
import nl.dionsegijn.konfetti.xml.KonfettiView
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import com.soltetix.messenger.run.LocalMessagingToken
import com.soltetix.messenger.run.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** The games tab, a category's games and playing one (area "games"). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GamesTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var server: HttpServer
    /**
     * Incremented on the server's thread for each /games.json request; tests read it to count
     * fetches.
     */
    private var feedRequests = 0
    /**
     * Seven Action games, one Puzzle & Logic and one Cooking: nine in the feed, of which eight are
     * counted once loaded because Cooking is dropped.
     */
    private var feed = feed(List(7) { "Action" to "Run $it" } + listOf("Puzzle & Logic" to "Blocks", "Cooking" to "Soup"))

    /**
     * Each game's code and URL path are its name with spaces removed, so "Run 0" plays at
     * /play/Run0; its image points at a file that does not exist.
     */
    private fun feed(games: List<Pair<String, String>>) = """{"publisherName":"Local","games":[""" + games.joinToString(",") { (category, name) ->
        """{"code":"${name.replace(" ", "")}","name":{"en":"$name"},"url":"http://127.0.0.1:1/play/${name.replace(" ", "")}",
           "assets":{"square":"file:///nowhere.png"},"categories":{"en":["$category"]}}"""
    } + "]}"

    @Before
    fun setUp() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        app.prefs.password = "1234"
        // Port 0 lets the system choose a free port, read back through server.address.port when
        // games_url is written.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/games.json") { ex ->
                feedRequests++
                val body = feed.toByteArray()
                // The content length is the encoded byte count, and closing the exchange ends the
                // response.
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
            }
            start()
        }
        app.prefs.prefs.edit().putString("games_url", "http://127.0.0.1:${server.address.port}/games.json").apply()
        // Start-up loading may already fetch the feed, so each test begins only after it has
        // finished.
        settle { !app.backgroundLoading }
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Walks the tree depth first, so titles come back in layout order; hidden TextViews, other ids
     * and non-matching leaves contribute nothing.
     */
    private fun texts(root: View, id: Int): List<String> =
        if (root.id == id && root is TextView && root.visibility == View.VISIBLE) listOf(root.text.toString())
        else if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) } else emptyList()

    @Test
    fun gamesTabListsEachCategoryWithItsFirstSixGamesAndShowAllOpensTheCategory() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open", "games")).setup().get()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<GamesFragment>().single()
        val list = tab.binding!!.recyclerView as RecyclerView
        // More than six titles means at least the first category header and its six games are laid
        // out.
        settle { texts(list, R.id.title).size > 6 }
        // A game of no known category is left out; a category shows at most six of its games.
        assertEquals(listOf("Action", "Run 0", "Run 1", "Run 2", "Run 3", "Run 4", "Run 5", "Adventure", "Arcade", "Puzzle & Logic", "Blocks",
            "Sports & Racing", "Strategy"), (list.adapter as GamesAdapter).categories.map { (it as? Games.Category)?.name ?: (it as Games.Game).getLocalName() })
        assertEquals(listOf("Action", "Run 0", "Run 1"), texts(list, R.id.title).take(3))
        // Child 0 is the Action header; its show-all button starts GamesActivity, which is then
        // built from that intent.
        list.getChildAt(0).findViewById<View>(R.id.show_all_games_btn).performClick()
        val opened = shadowOf(main).nextStartedActivity
        val games = Robolectric.buildActivity(GamesActivity::class.java, opened).setup().get()
        settle()
        // The category screen lists all seven Action games under its header, beyond the tab's six.
        assertEquals(listOf("Action") + List(7) { "Run $it" }, texts(games.binding.secondView as RecyclerView, R.id.title))
    }

    @Test
    fun aTappedTileRunsItsGameWithTheTokenInTheWebViewAndBackWalksItsHistory() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open", "games")).setup().get()
        val list = main.supportFragmentManager.fragments.filterIsInstance<GamesFragment>().single().binding!!.recyclerView as RecyclerView
        settle { texts(list, R.id.title).size > 6 }
        // Child 1 is the first game row, Run 0.
        list.getChildAt(1).performClick()
        settle()
        val controller = Robolectric.buildActivity(GameActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val web = controller.get().binding.fourthView as WebView
        // The game's URL is loaded with the messaging token appended as the sub query parameter.
        assertEquals("http://127.0.0.1:1/play/Run0?sub=${LocalMessagingToken.TOKEN}", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // Once the WebView reports history, back must call goBack exactly once.
        shadowOf(web).setCanGoBack(true)
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun aStaleFeedIsFetchedAgainAndAFailedFetchKeepsTheSavedGames() {
        val calls = ArrayList<Int>()
        // Records the total game count each time the loader calls back.
        val callback: () -> Any? = { calls += app.games.sumOf { it.games.size } }
        app.games.runWhenLoaded(callback)
        settle { calls.size == 1 }
        // Eight, not nine: the Cooking game is left out.
        assertEquals(listOf(8), calls)
        // Fresh: the loaded games answer at once, nothing is fetched.
        app.games.runWhenLoaded { calls += -1 }
        assertEquals(listOf(8, -1), calls)
        // A single request in total shows the second call was answered without fetching.
        assertEquals(1, feedRequests)
        // Older than eight hours: the feed is fetched again; it now fails, and the saved games stay.
        feed = "not json"
        // Nine hours back is past the eight-hour limit, so the next call must fetch again.
        app.prefs.prefs.edit().putLong("gamesLoaded", System.currentTimeMillis() - 9 * 3_600_000L).apply()
        app.games.runWhenLoaded { calls += app.games.sumOf { it.games.size } }
        // The wait needs the second request and at least two more entries beyond the first two
        // before the count is checked.
        settle { feedRequests == 2 && calls.size >= 4 }
        assertEquals(8, app.games.sumOf { it.games.size })
    }

    @Test
    fun offlineTheGameShowsTheNoInternetViewInsteadOfThePage() {
        // With no active network, the game screen shows its offline view as soon as it is set up.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val game = Robolectric.buildActivity(GameActivity::class.java, Intent(app, GameActivity::class.java).setData(Uri.parse("http://127.0.0.1:1/g"))).setup().get()
        assertEquals(View.VISIBLE, (game.binding.thirdView as View).visibility)
        assertEquals(View.GONE, (game.binding.fourthView as View).visibility)
    }

    @Test
    fun fiveSentMessagesUnlockCowboyWithAPopupAndInTheList() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Five sends through the local broadcast reach the count that unlocks COWBOY.
        repeat(5) { LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.soltetix.messenger.ACTION_SMS_SENT")) }
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val popup = ShadowDialog.getLatestDialog()
        val cowboy = app.gamification.achievements[Achievement.COWBOY]!!
        assertEquals(app.getString(R.string.g10n_new_achievement), popup.findViewById<TextView>(R.id.levelUpTitle).text.toString())
        assertEquals(cowboy.name, popup.findViewById<TextView>(R.id.levelUpMessage).text.toString())
        val list = Robolectric.buildActivity(AchievementsActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        settle()
        // Collects the names of rows whose lockOverlay is visible; COWBOY must be the only one.
        val unlocked = (0 until rows.childCount).map { rows.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.lockOverlay).visibility == View.VISIBLE }.map { it.findViewById<TextView>(R.id.name).text.toString() }
        assertEquals(listOf(cowboy.name), unlocked)
    }

    @Test
    fun playGamesSignInCountsTheDayAndKeepsTheHigherScoreOnBothSides() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val holder = app.gamification.tagged!!
        // Opening the app signs in to Play Games and counts the day once.
        settle { holder.getCountForType(Achievement.BRONZE_MEDAL) == 1 }
        val board = PlayGames.getLeaderboardsClient(main)
        // Local overall is 12 and the board's popular score is 40, so after sign-in each side
        // should take the other's higher value.
        holder.setCountForType(Achievement.OVERALL, 12)
        board.submitScore("ACHIEVEMENT_ID_POPULAR", 40)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.soltetix.messenger.ACTION_SIGNED_IN"))
        settle { holder.getCountForType(Achievement.POPULAR) == 40 }
        // The board's overall score becomes the local 12, while the local popular count became the
        // board's 40.
        assertEquals(12L, board.loadCurrentPlayerLeaderboardScore("ACHIEVEMENT_ID_OVERALL", 2, 0).result.get()!!.rawScore)
        // A second sign-in on the same day leaves the day count at one.
        assertEquals(1, holder.getCountForType(Achievement.BRONZE_MEDAL))
    }

    @Test
    fun theDailyGiftDialogRainsConfetti() {
        app.prefs.prefs.edit().putInt("appStartDailyCount", 2).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.binding.giftButton.performClick()
        val konfetti = ShadowDialog.getLatestDialog().findViewById<KonfettiView>(R.id.konfetti)
        // The confetti is already running once the gift dialog is shown.
        assertTrue(konfetti.isActive())
    }
}
