/*
 * Exercises the sticker and emoji features end to end under Robolectric, against a loopback HTTP
 * server that serves the app's bundled assets as its resource host. setUp installs the SMS
 * provider, the SMS role, permissions and subscription 3, points the "res_url" preference at that
 * server, and waits for start-up loading to finish. settle is the shared pump that the tests call
 * after each action: it runs the main looper and any started download, notification or sync
 * service until a condition holds. Most tests first call downloadPack, then drive the set screen,
 * store, chat keyboards or chat-head service and check the saved order, unlock state, coins or
 * sent MMS.
 */
package com.soltetix.messenger.stickers

import android.Manifest
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import android.view.WindowManager
import android.widget.GridView
import androidx.viewpager.widget.ViewPager
import app.db.message.Message2
import app.emoji.picker.EmojiListFragment
import app.emoji.picker.EmojiTabsFragment
import app.sticker.StickerSetFragment
import app.sticker.StickerTabsFragment
import app.ui.StickerEmojiPanel
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.bubble.ChatHeadService
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.messages.MessagesTest
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.run.SystemSmsProvider
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.sticker.StickerSetActivity
import com.soltetix.messenger.sticker.StickerStoreFragment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread

/** The sticker pack, keyboard, store and set screen, the emoji keyboard and chat heads (area "stickers"). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StickersTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Created and started in setUp and stopped in tearDown, so each test gets its own server on a
     * port the system picks.
     */
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        SystemSmsProvider.directPartStreams(SystemSmsProvider.install())
        SystemSmsProvider.radio(3)
        // The app holds the SMS role and these permissions before any activity or service is built
        // in a test.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // Id 3 is the active SIM; the MMS test also looks up the SmsManager for subscription 3
        // among the radios it watches.
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
        app.prefs.password = "1234"
        // Port 0 lets the system choose a free loopback port and backlog 0 takes the default; the
        // chosen port is read back from server.address below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/res/") { ex ->
                // The resource server holds the bundled packs.
                val body = runCatching { app.assets.open(ex.requestURI.path.removePrefix("/res/")).use { it.readBytes() } }.getOrNull()
                // A length of -1 sends the 404 with no body, while a found asset is sent with its
                // exact length before ex.close() ends the exchange.
                if (body == null) ex.sendResponseHeaders(404, -1) else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
                ex.close()
            }
            start()
        }
        // This is written only after the server is bound, because the port is known only then.
        app.prefs.prefs.edit().putString("res_url", "http://127.0.0.1:${server.address.port}/res/").apply()
        // No test step runs while the app's start-up background loading is still going.
        settle { !app.backgroundLoading }
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * settle runs only intents for these three services; any other started service's intent is
     * taken off the queue and dropped.
     */
    private val services = listOf(ResourceDownloadService::class.java, NotificationService::class.java, SyncService::class.java)

    /** Runs the main looper and the started download, sync and notification services until [done] (background threads run meanwhile). */
    private fun settle(done: () -> Boolean = { true }) {
        // The deadline uses wall-clock time rather than Robolectric's virtual clock, because
        // background threads run in real time; after 30 s the check below fails with "not
        // settled".
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Each pass moves the virtual clock ahead by 100 ms, so posted and delayed main-thread
            // work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // nextStartedService removes the intent it returns, so each start is handled exactly
            // once.
            val intent = shadowOf(app).nextStartedService
            val cls = services.firstOrNull { it.name == intent?.component?.className }
            // The service is created and sent one start command but is not destroyed here;
            // whatever it started on other threads keeps going during later passes.
            if (cls != null) Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            else if (intent == null && done()) return
            check(System.currentTimeMillis() < deadline) { "not settled" }
            // The short real sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(10)
        }
    }

    /** Fetches the sticker pack as the main screen's weekly check does. */
    private fun downloadPack() {
        // Each progress broadcast appends its EXTRA_PROGRESS value; -2 marks a broadcast that
        // lacks it.
        val progress = ArrayList<Int>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { progress += intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", -2) }
        }, IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"))
        ResourceDownloadService.start(app, "stickersets.{packageName}.zip")
        // It finishes once sets are loaded and the last reported progress is 100; the first value
        // must then be 0, so reporting began at zero.
        settle { app.stickerManager.stickerSets.isNotEmpty() && progress.lastOrNull() == 100 }
        assertEquals(0, progress.first())
    }

    /**
     * Opens a chat with 5551234 the way a VIEW smsto link would, adds the test's own extras, and
     * after setup delivers a window focus gain as a real window would.
     */
    private fun chat(extras: Intent.() -> Unit) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("smsto:5551234")).apply(extras)).setup().windowFocusChanged(true).get()

    /**
     * The id goes in the same extra the store puts on the intent when a cell is clicked, as
     * theStoreListsTheDownloadedSetsAndOpensOne checks.
     */
    private fun setScreen(id: Long) = Robolectric.buildActivity(StickerSetActivity::class.java,
        Intent(app, StickerSetActivity::class.java).putExtra("StickerSetActivity.EXTRA_STICKER_SET_ID", id)).setup().get()

    @Test
    fun theStoreListsTheDownloadedSetsAndOpensOne() {
        downloadPack()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open", "stickerStore")).setup().get()
        settle()
        val store = main.supportFragmentManager.fragments.filterIsInstance<StickerStoreFragment>().single()
        val grid = store.binding!!.recyclerView
        // The grid is read only after both downloaded sets have been bound as child views.
        settle { grid.childCount == 2 }
        val cells = (0 until 2).map { grid.getChildAt(it) }
        assertEquals(listOf("Shapes", "Rings"), cells.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // Shapes is free and Rings costs 50 coins, the exact amount
        // myStickersReordersAndRemovesSets gives before unlocking it.
        assertEquals(listOf(app.getString(R.string.free), "50"), cells.map { it.findViewById<TextView>(R.id.price).text.toString() })
        // Clicking the second cell opens set id 2, so in these tests Rings is set 2 and Shapes is
        // set 1.
        cells[1].performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(StickerSetActivity::class.java.name, opened.component!!.className)
        assertEquals(2L, opened.getLongExtra("StickerSetActivity.EXTRA_STICKER_SET_ID", 0))
    }

    // Native graphics: the legacy image decoder can't decode the set icons (PNG) the list shows on SDK 35.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myStickersReordersAndRemovesSets() {
        downloadPack()
        val sets = app.stickerManager
        // Shapes is shown as free, so its secondary button unlocks it with no coins set.
        setScreen(1).binding.secondaryButton.performClick()
        settle { sets.isUnlocked(sets.findStickerSet(1)!!) }
        // Exactly the 50-coin price of Rings.
        app.prefs.coins = 50
        setScreen(2).binding.secondaryButton.performClick()
        settle { sets.isUnlocked(sets.findStickerSet(2)!!) }
        // The set unlocked last comes first: Rings, unlocked after Shapes, leads the order.
        assertEquals(listOf(2L, 1L), sets.stickerSetOrder)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open", "stickerStore")).setup().get()
        settle()
        val store = main.supportFragmentManager.fragments.filterIsInstance<StickerStoreFragment>().single()
        // Tab 1 shows the unlocked sets in their saved order, which gives Rings then Shapes here.
        store.binding!!.tabLayout.getTabAt(1)!!.view.performClick()
        val list = store.binding!!.recyclerView
        fun titles() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        settle { titles() == listOf("Rings", "Shapes") }
        // Rings is dragged by its handle one and a half rows down, below Shapes.
        val row = list.getChildAt(0)
        val handle = row.findViewById<View>(R.id.handle)
        // x and y are the centre of the handle in the RecyclerView's coordinates: the row's offset
        // plus the handle's offset plus half the handle's size.
        val x = row.left + handle.left + handle.width / 2f
        val y = row.top + handle.top + handle.height / 2f
        // Each event sits at y plus rows times the row height; with a 100 px row, the UP lands 150
        // px below the handle's centre, in the middle of the second row.
        fun touch(action: Int, rows: Float) = list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + rows * row.height, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, 0.2f)
        touch(MotionEvent.ACTION_MOVE, 1.5f)
        touch(MotionEvent.ACTION_UP, 1.5f)
        settle { sets.stickerSetOrder == listOf(1L, 2L) }
        settle { titles() == listOf("Shapes", "Rings") }
        // Removing Rings locks it again and takes it out of the order and the list.
        list.getChildAt(1).findViewById<View>(R.id.container).performClick()
        settle { titles() == listOf("Shapes") }
        assertFalse(sets.isUnlocked(sets.findStickerSet(2)!!))
        assertEquals(listOf(1L), sets.stickerSetOrder)
    }

    @Test
    fun anUnlockedSetIsExportedToAChatWhoseKeyboardShowsIt() {
        downloadPack()
        // Set 1 is free, so the click below unlocks it without coins.
        val screen = setScreen(1)
        screen.binding.secondaryButton.performClick()
        settle { app.stickerManager.isUnlocked(app.stickerManager.findStickerSet(1)!!) }
        // An extra settle lets the screen refresh its status text after the unlock is stored.
        settle()
        assertEquals(app.getString(R.string.unlocked), screen.binding.statusView.text.toString())
        assertEquals(listOf(1L), app.stickerManager.stickerSetOrder)
        // The action button hands the set out as an ACTION_SEND intent, and its extras are then
        // given to the chat like a share into it.
        screen.binding.actionButton.performClick()
        val send = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val chat = chat { putExtras(send.extras!!) }
        // getFragment(3) is the sticker keyboard here; it is null, or has no binding, until its
        // view exists.
        settle { (chat.getFragment(3) as StickerTabsFragment?)?.binding != null }
        val keyboard = chat.getFragment(3) as StickerTabsFragment
        // The daily gift, then the sets in their saved order.
        assertEquals(listOf(app.getString(R.string.stickerSetGiftTitle), "Shapes"), keyboard.tabs.map { it.name })
        // Pages are created as the pager needs them, so the page for set 1 must be resumed before
        // its grid is read.
        settle { keyboard.childFragmentManager.fragments.filterIsInstance<StickerSetFragment>().any { it.isResumed && it.requireArguments().getLong("setId") == 1L } }
        val page = keyboard.childFragmentManager.fragments.filterIsInstance<StickerSetFragment>().first { it.requireArguments().getLong("setId") == 1L }
        val grid = page.binding!!.recyclerView as RecyclerView
        // The test waits for four bound cells that already have click listeners, so the tap below
        // reaches a live handler.
        settle { grid.childCount == 4 && grid.getChildAt(0).hasOnClickListeners() }
        // A tap sends the sticker's large image (decoded by Glide from its file) as an MMS to the chat's number.
        // On the chat's selected SIM (the library asks SmsManager for that subscription); the radios outlive a test.
        val radios = listOf(SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(3), SmsManager.getSmsManagerForSubscriptionId(-1)).map { shadowOf(it) }
        // Taking each radio's last params first lets sent() spot a new send by identity, even when
        // an earlier test left params behind on the same radio.
        val before = radios.map { it.lastSentMultimediaMessageParams }
        grid.getChildAt(0).performClick()
        // Returns the first radio's last params that are not the object seen before the tap, or
        // null while nothing new has been sent.
        fun sent() = radios.indices.firstNotNullOfOrNull { i -> radios[i].lastSentMultimediaMessageParams?.takeIf { it !== before[i] } }
        settle { sent() != null }
        val sent = sent()!!
        // The PDU is read from the cache file named by the content Uri's last segment; ISO-8859-1
        // maps each byte to one char, so binary bytes survive and contains() can search them.
        val pdu = String(File(app.cacheDir, sent.contentUri.lastPathSegment!!).readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdu.contains("5551234") && pdu.contains("\u0089PNG"))
    }

    @Test
    fun tooFewCoinsOpenTheCoinShopAndAFailedDownloadGivesTheCoinsBack() {
        // Nothing listens on the set's host: its images can't be fetched.
        val remote = "https://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/res"
        // A single set, id 3, priced at 20 coins, is written straight into the sticker manager's
        // preferences, and reload() reads it back.
        app.stickerManager.prefs.edit().putString("json", """[{"id":3,"name":"Remote","price":20,"icon":"$remote/i.png",
            "stickers":[{"medium":"$remote/0.png","large":"$remote/0l.png"}]}]""").apply()
        app.stickerManager.reload()
        // 10 coins is below the price of 20.
        app.prefs.coins = 10
        val screen = setScreen(3)
        screen.binding.secondaryButton.performClick()
        // The coin shop is started for a result and no coins are taken, as the next check shows.
        val shop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CoinsPurchaseActivity::class.java.name, shop.intent.component!!.className)
        assertEquals(10, app.prefs.coins)
        // Enough coins: the price is paid at once, and given back when the images can't be fetched.
        app.prefs.coins = 30
        screen.binding.secondaryButton.performClick()
        // 30 - 20 = 10 right after the click, before any fetch can finish.
        assertEquals(10, app.prefs.coins)
        // Back to 30 once the failed fetch gives the 20 back.
        settle { app.prefs.coins == 30 }
        assertFalse(app.stickerManager.isUnlocked(app.stickerManager.findStickerSet(3)!!))
        assertEquals(emptyList<Long>(), app.stickerManager.stickerSetOrder)
        assertEquals(View.VISIBLE, screen.binding.secondaryButton.visibility)
    }

    @Test
    fun anEmojiPickedGoesIntoTheFocusedFieldAndTheRecentsAndDeleteTakesItBack() {
        // With the animatedEmoji deep-link action, getFragment(2) is the emoji keyboard used
        // below.
        val chat = chat { putExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION", "animatedEmoji") }
        val input = chat.messageInput!!
        settle { (chat.getFragment(2) as EmojiTabsFragment?)?.binding != null }
        val keyboard = chat.getFragment(2) as EmojiTabsFragment
        (keyboard.binding!!.pager as ViewPager).currentItem = 2
        settle()
        // Page 2, selected above, is the list whose ARG_EMOJI_TYPE is 2.
        val smileys = keyboard.childFragmentManager.fragments.filterIsInstance<EmojiListFragment>().first { it.requireArguments().getInt("ARG_EMOJI_TYPE") == 2 }
        val grid = smileys.binding!!.payload as GridView
        settle { grid.childCount > 0 }
        // The adapter's first item is the text the tap should put in the field.
        val first = grid.adapter.getItem(0) as String
        input.requestFocus()
        // Robolectric's activity reports a focused view only when told (ShadowActivity.getCurrentFocus).
        shadowOf(chat).setCurrentFocus(input)
        // The tap inserts into the view the activity reports as focused, so the setCurrentFocus
        // call above is needed.
        grid.getChildAt(0).performClick()
        settle { input.text.toString() == first }
        // The picked emoji becomes the newest entry in the recents.
        assertEquals(first, app.prefs.recentlyUsedEmoji.first())
        (keyboard.binding!!.imageButton as View).performClick()
        // The image button deletes the emoji just inserted, which leaves the field empty.
        settle { input.text.isEmpty() }
        // With that one emoji used so far and the emoji font there, an empty chat's quick picks are three different emojis.
        ResourceDownloadService.start(app, "emojione_android.ttf")
        settle { ResourceDownloadService.isDownloaded(app, "emojione_android.ttf") }
        var panel: StickerEmojiPanel? = null
        // The panel is built on another thread and the test waits up to 10 s for it; if it is not
        // built by then, panel stays null and panel!! throws.
        thread(isDaemon = true) { panel = StickerEmojiPanel(chat) }.join(10_000)
        // Reads the three quick-pick views at R.id.emoji_1 plus 0, 1 and 2; a set of size 3 means
        // no emoji repeats.
        assertEquals(3, (0..2).map { panel!!.findViewById<TextView>(R.id.emoji_1 + it).text.toString() }.toSet().size)
    }

    @Test
    fun theEmojiFontDownloadsWithProgressAndThenItsBarHides() {
        val chat = chat { putExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION", "animatedEmoji") }
        settle { (chat.getFragment(2) as EmojiTabsFragment?)?.binding != null }
        val keyboard = chat.getFragment(2) as EmojiTabsFragment
        (keyboard.binding!!.pager as ViewPager).currentItem = 2
        settle()
        // The container is the download bar, visible while the font is not yet downloaded.
        val bar = keyboard.binding!!.container as View
        assertEquals(View.VISIBLE, bar.visibility)
        (keyboard.binding!!.actionButton as View).performClick()
        // By this point binding can be null, so it is read with ?.; the check passes only when the
        // font is stored and the bar is GONE.
        settle { ResourceDownloadService.isDownloaded(app, "emojione_android.ttf") && (keyboard.binding?.container as View?)?.visibility == View.GONE }
    }

    @Test
    fun aChatHeadShowsTheNewMessageAndARemoveForItsThreadTakesItAway() {
        // Delivers "Hi there" from +15550001111 as an incoming 3gpp SMS broadcast.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", arrayOf<Any>(MessagesTest.deliverPdu("+15550001111", "Hi there")))
            .putExtra("format", "3gpp"))
        // The test waits until the receiver has stored exactly one message.
        settle { app.contentResolver.query(Provider.messageUri, null, null, null, null)!!.use { it.count } == 1 }
        val message = app.contentResolver.query(Provider.messageUri, null, null, null, null)!!.use { it.moveToNext(); Message2(it) }
        // As the new-message receiver starts it on Android 10 and older, with the chat-head setting on.
        val head = Robolectric.buildService(ChatHeadService::class.java, Intent(app, ChatHeadService::class.java).putExtra("msgId", message.id)).create()
        head.startCommand(0, 1)
        // The window manager's shadow lists the views added to it, and the chat head is the only
        // one.
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        assertEquals(1, views.size)
        assertTrue(views[0].findViewById<TextView>(R.id.text_h).text.endsWith("Hi there"))
        // Another thread's remove leaves the head; its own thread's remove stops the service.
        head.withIntent(Intent().putExtra("remove", true).putExtra("threadId", message.threadId + 1)).startCommand(0, 2)
        assertFalse(shadowOf(head.get()).isStoppedBySelf)
        head.withIntent(Intent().putExtra("remove", true).putExtra("threadId", message.threadId)).startCommand(0, 3)
        assertTrue(shadowOf(head.get()).isStoppedBySelf)
        // Destroying the service removes its view from the window manager, leaving none.
        head.destroy()
        assertEquals(0, Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.size)
    }
}
