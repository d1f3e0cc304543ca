/*
 * Robolectric tests for the main screen, the chat tabs, the contact list, the profile and the
 * settings screens. Each test seeds data into fake system SMS and contacts stores, starts a screen
 * and waits on the imported settle helper until a condition holds. It then checks the visible view
 * texts, the intents popped from the activity's started-activity queue, or the stored preferences.
 * setUp must run first: it resets the process-wide state, installs the fakes and grants the SMS
 * role and permissions. The views and texts helpers walk the view tree recursively, so assertions
 * read what is actually shown, in layout order.
 */
package com.soltetix.messenger.main

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ChatTabsFragment
import app.contacts.RingtonePickerFragment
import app.db.message.MessageDatabase
import app.notify.MessageHelper
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.run.AddressBook
import com.soltetix.messenger.run.SystemSmsProvider
import com.soltetix.messenger.run.settle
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.File
import java.time.Duration

/** The main screen, the chat and contact lists, the profile and the settings screens (area "main"). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainTest {
    /**
     * Robolectric gives each test a fresh instance of this class, so this is the current test's
     * application, cast to App for its preferences and caches.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Assigned in setUp by AddressBook.install; tests add contacts to it before starting a screen,
     * so the screen's first load already sees them.
     */
    private lateinit var book: AddressBook

    @Before
    fun setUp() {
        MessageDatabase.instance = null // the program's store is per process; each test has its own
        // FileProvider keeps each authority's roots in a static cache: drop the last test's app folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The fake system SMS store is installed before the address book, the role and the
        // permissions, and all of this happens before settle waits for the app's background
        // loading.
        SystemSmsProvider.install()
        book = AddressBook.install()
        // The shadow RoleManager reports that this app holds the SMS role, so the screens behave
        // as they do for the default SMS app.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // The permissions are granted up front, so no runtime permission request interrupts a
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // A lock code is set, so the main screen does not send the user to set one first.
        app.prefs.password = "1234"
        // Robolectric's MediaPlayer shadow needs media info for every data source it is given; an
        // empty MediaInfo for any source lets ringtone and sound playback prepare without real
        // files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // This blocks until app.backgroundLoading is false, so start-up work cannot race the data
        // a test seeds afterwards.
        settle { !app.backgroundLoading }
    }

    /**
     * Inserts each body as a separate incoming message through the program's Provider, into the
     * thread that MessageHelper finds or creates for the address.
     */
    private fun receive(address: String, vararg bodies: String) {
        val thread = MessageHelper.getThreadIdForNumber(app, address)
        for (body in bodies) app.contentResolver.insert(Uri.withAppendedPath(Provider.threadUri, thread.toString()), ContentValues().apply {
            put("transport_type", 0); put("type", 1); put("address", address); put("body", body)
            // Each message is dated now, so later calls sort as newer; read 0 leaves it unread,
            // which is what the unread counts and badges in the tests add up.
            put("date", System.currentTimeMillis()); put("read", 0)
        })
    }

    /**
     * A pre-order flattening of the tree, root first and then each child's subtree; any View that
     * is not a ViewGroup contributes only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Texts of the views with [id] under [root], in layout order. */
    private fun texts(root: View, id: Int): List<String> =
        if (root.id == id && root is TextView && root.visibility == View.VISIBLE) listOf(root.text.toString())
        else if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) } else emptyList()

    /**
     * setup() takes the activity through create, start and resume, then settle() drains pending
     * work, so callers get a main screen whose first load is done; the default intent is a plain
     * launch.
     */
    private fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }

    /**
     * Each call pops one intent from the shadow's queue, so consecutive asserts check the
     * activities in the order they were started.
     */
    private fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * One saved contact with one unread message, then an unsaved number with two; 5559876 is
     * inserted last, so its thread is the newest and comes first in lists.
     */
    private fun conversations() {
        book.add("Alice Smith", "5551234")
        receive("5551234", "Hello")
        receive("5559876", "World", "Again")
    }

    @Test
    fun chatListCountsUnreadNamesContactsSearchesAndOpensTheChat() {
        conversations()
        val main = startMain().get()
        val list = main.findViewById<RecyclerView>(R.id.list)
        // Newest first; the saved contact's number shows as its name once the contact cache is built.
        settle { texts(list, R.id.title) == listOf("5559876", "Alice Smith") }
        // The unread counts follow the same order: "2" for 5559876's two messages, "1" for Alice's
        // single message.
        assertEquals(listOf("2", "1"), texts(list, R.id.count))
        // The search header keeps the threads whose contact name matches.
        list.findViewById<EditText>(R.id.editText).setText("ali")
        settle { texts(list, R.id.title) == listOf("Alice Smith") }
        // Clearing the search restores both threads.
        list.findViewById<EditText>(R.id.editText).setText("")
        settle { texts(list, R.id.title).size == 2 }
        // Child 0 is the search header and children 1 and 2 are the threads, newest first, so
        // index 2 is Alice Smith's thread and opens smsto:5551234.
        list.getChildAt(2).performClick()
        val chat = nextStarted(main)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("smsto:5551234", chat.dataString)
    }

    @Test
    fun chatTabsSplitContactThreadsFromTheRestWithUnreadBadges() {
        conversations()
        // The cache is reloaded, and the test waits until it maps threads to contacts, so the
        // fragment can split saved from unsaved numbers as soon as it attaches.
        app.conversationContactCache.reload(true)
        settle { app.conversationContactCache.threadContacts.isNotEmpty() }
        // A bare FragmentActivity hosts the fragment on its own, outside MainActivity; commitNow
        // attaches it synchronously.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tabs = ChatTabsFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tabs).commitNow()
        // The contacts badge is 1, for Alice's one unread message; once it is set, the chats badge
        // is expected to be 2, for 5559876's two messages.
        settle { tabs.contactsBadgeCount == 1 }
        // Mode 1 (chats) holds the threads of unsaved numbers, mode 2 (contacts) those of saved contacts.
        assertEquals(2, tabs.chatsBadgeCount)
        // At first only the chats list is on screen, so the only title under the decor view is the
        // unsaved number.
        assertEquals(listOf("5559876"), texts(host.window.decorView, R.id.title))
        tabs.binding!!.nav.selectedItemId = R.id.tab_contacts
        settle { texts(host.window.decorView, R.id.title) == listOf("Alice Smith") }
    }

    @Test
    fun contactListHasLetterSectionsSearchesAndOpensTheChosenNumber() {
        // Bob has two numbers and "No Number" has none; the expected list leaves the latter out
        // and sorts Alice, anna and bob regardless of case.
        book.add("bob Jones", "5550001", "5550002")
        book.add("Alice Smith", "5551234")
        book.add("anna Lee", "5550003")
        book.add("No Number")
        val main = startMain().get()
        // Page 3 is the contacts page, the same page a contacts deep link selects in the deep-link
        // test.
        main.tabLayout.getTabAt(3)!!.select()
        // The contacts page's list (the favourites page has a list under the same id).
        val list = views(main.window.decorView).filterIsInstance<RecyclerView>().first { it.adapter is SectionIndexer }
        settle { texts(list, R.id.textName) == listOf("Alice Smith", "anna Lee", "bob Jones") }
        // Three names give only two section texts: a letter header shows on the first row of each
        // letter, so "A" appears once for Alice and anna.
        assertEquals(listOf("A", "B"), texts(list, R.id.textSection))
        assertEquals(listOf("A", "B"), (list.adapter as SectionIndexer).sections.toList())
        // Row 0 is the search header; a contact with several numbers asks which one.
        list.getChildAt(3).findViewById<View>(R.id.layoutRow).performClick()
        // Rows are header, Alice, anna and bob, so child 3 is bob; his two numbers make a choice
        // dialog appear instead of a chat opening.
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val choice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Item 1 is bob's second number, 5550002, which the started chat's data then carries.
        shadowOf(choice.listView).performItemClick(1)
        settle()
        assertEquals("smsto:5550002", nextStarted(main).dataString)
        list.findViewById<EditText>(R.id.editText).setText("an")
        // "an" matches only "anna Lee"; "bob Jones" contains "on", not "an".
        settle { texts(list, R.id.textName) == listOf("anna Lee") }
        (list.parent as View).findViewById<View>(R.id.actionButton).performClick()
        // The action button next to the list starts an insert intent whose type is the raw-contact
        // content type.
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, nextStarted(main).type)
    }

    @Test
    fun freeCoinsOncePerDayAndTheDailyGiftSticker() {
        // The daily start count is preset to 2 before the screen starts; the test relies on this
        // for the coins and gift buttons being visible.
        app.prefs.prefs.edit().putInt("appStartDailyCount", 2).apply()
        val main = startMain().get()
        assertEquals(View.VISIBLE, main.binding.coinsButton.visibility)
        main.binding.coinsButton.performClick()
        // The first claim adds 50 coins, the same number the dialog's message is formatted with.
        assertEquals(50, app.prefs.coins)
        val coins = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.coinsMessage, 50), coins.findViewById<TextView>(R.id.desc).text.toString())
        coins.findViewById<View>(R.id.button3).performClick()
        // The day's claim is used: a second claim adds nothing.
        main.binding.coinsButton.performClick()
        // The coin total is still 50 after the second tap.
        assertEquals(50, app.prefs.coins)

        assertEquals(View.VISIBLE, main.binding.giftButton.visibility)
        main.binding.giftButton.performClick()
        // Tapping the gift stores sticker index 0; the default of -1 in the read would mean no
        // sticker was picked.
        assertEquals(0, app.stickerManager.prefs.getInt("lastStickerIndex", -1))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button3).performClick()
        settle()
        // "Get it" shares the day's sticker to a chat of the user's choice.
        assertEquals(Intent.ACTION_SEND, nextStarted(main).action)
        // After the sticker is shared, shouldShowDailyGift is false, so the gift is offered once.
        assertFalse(app.stickerManager.shouldShowDailyGift())
    }

    @Test
    fun deepLinksAndSmstoOpenTheirScreens() {
        conversations()
        val controller = startMain()
        val main = controller.get()
        // newIntent delivers each intent to the running activity, as onNewIntent would; the "open"
        // extra names the target screen.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open", "profile"))
        assertEquals(ProfileActivity::class.java.name, nextStarted(main).component!!.className)
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open", "settingsRingtonesMusic"))
        // The ringtone music link starts the ringtone settings on tab 2, the tab the settings test
        // uses for picking music.
        assertEquals(2, nextStarted(main).getIntExtra(SettingsRingtoneActivity.EXTRA_TAB, -1))
        // A view link whose path is /contacts starts no activity; it moves the pager to page 3.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://samplemessenger.page.example/contacts")))
        assertEquals(3, main.binding.viewPager.currentItem)
        // An smsto intent is forwarded to a chat carrying the same data; settle lets that start
        // happen before the assert.
        controller.newIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5557777")))
        settle()
        assertEquals("smsto:5557777", nextStarted(main).dataString)
        // A feature link opens the newest chat with the feature to show.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open", "voice"))
        var chat: Intent? = null
        // Started intents without data are popped and dropped until one with data appears and is
        // kept; it is the chat of 5559876, the newest thread.
        settle { shadowOf(main).nextStartedActivity?.takeIf { it.data != null }?.also { chat = it } != null }
        assertEquals("smsto:5559876", chat!!.dataString)
        assertEquals("voice", chat!!.getStringExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION"))
    }

    @Test
    fun settingsTabOpensTheProfileAndBackAsksBeforeLeaving() {
        val main = startMain().get()
        // Tab 2 is selected first so the pager rests there; tab 5 only starts ProfileActivity and
        // leaves the pager on page 2.
        main.tabLayout.getTabAt(2)!!.select()
        main.tabLayout.getTabAt(5)!!.select()
        settle()
        assertEquals(ProfileActivity::class.java.name, nextStarted(main).component!!.className)
        assertEquals(2, main.binding.viewPager.currentItem)
        // The first back press from page 2 returns to page 0; the second, on page 0, opens the
        // exit dialog.
        main.onBackPressed()
        assertEquals(0, main.binding.viewPager.currentItem)
        main.onBackPressed()
        // The exit dialog: "Stay" (button3) only closes it; "Exit" (button2) finishes the screen, which here
        // already runs behind the package check (finishing), so only the dialog's answer can be seen.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.exitAppTitle), dialog.findViewById<TextView>(R.id.title).text.toString())
        dialog.findViewById<View>(R.id.button3).performClick()
        assertFalse(dialog.isShowing)
        // Another back press opens the exit dialog again, so its other button can be tested.
        main.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button2).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun tipBannerThenTheInAppUpdateCard() {
        val controller = startMain()
        val main = controller.get()
        // On the first start the tip banner shows the background-app tip.
        assertEquals(main.getString(R.string.backgroundAppTip), main.binding.tipText.text.toString())
        main.binding.tipContainer.performClick()
        // Tapping the tip opens the app's notification settings and hides the banner.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", nextStarted(main).action)
        assertEquals(View.GONE, main.binding.tipContainer.visibility)

        // The next tip in line (Telegram) is closed; then an offered update shows its card.
        controller.pause().resume()
        assertEquals(main.getString(R.string.shareTelegramDescription), main.binding.tipText.text.toString())
        main.binding.tipCloseButton.performClick()
        // Play Core's FakeAppUpdateManager offers version code 300; it replaces the screen's
        // manager before the next pause and resume, so the resume checks the fake.
        val update = FakeAppUpdateManager(main).apply { setUpdateAvailable(300) }
        main.appUpdateManager = update
        controller.pause().resume()
        settle()
        assertEquals(main.getString(R.string.main_card_inapp_update_title), main.binding.tipText.text.toString())
        main.binding.tipContainer.performClick()
        assertTrue(update.isConfirmationDialogVisible)
        // Launching the update records its version code, 300, under
        // lastInappUpdateLaunchVersionCode, whose read default is 0.
        assertEquals(300, app.prefs.prefs.getInt("lastInappUpdateLaunchVersionCode", 0))
    }

    @Test
    fun profileRowsOpenTheirScreensAndToggleTheirSettings() {
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val profile = controller.get()
        val b = profile.binding
        // The click on passcodeItem turns the quickReply preference off and unchecks its switch;
        // soundItem turns deliveryReport off.
        b.passcodeItem.performClick()
        assertFalse(app.prefs.prefs.getBoolean("quickReply", true))
        assertFalse(b.quickReplySwitch.isChecked)
        b.soundItem.performClick()
        assertFalse(app.prefs.prefs.getBoolean("deliveryReport", true))
        val screens = mapOf(b.lockItem to PremiumActivity::class.java, b.backupItem to com.soltetix.messenger.lock.SettingsLockActivity::class.java,
            b.themeItem to SettingsRingtoneActivity::class.java, b.coinsItem to SettingsAvatarActivity::class.java,
            b.languageItem to SettingsNotificationsActivity::class.java, b.statusItem to SettingsWallpaperActivity::class.java)
        // Each row is paired with the activity its click starts; every click pops exactly one
        // started intent.
        for ((row, screen) in screens) {
            row.performClick()
            assertEquals(screen.name, nextStarted(profile).component!!.className)
        }
        // The name dialog stores the typed name and shows it.
        b.profileName.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editText).setText("Kim")
        dialog.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Kim", app.prefs.profileName)
        // The saved name is both stored in the preferences and shown on the row at once.
        assertEquals("Kim", b.profileName.text.toString())
        // Night mode: the dialog lists Dark, Light, Default; an entry is stored as its position and applied as listed.
        b.darkModeItem.performClick()
        val choice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(listOf(R.string.brightnessDark, R.string.brightnessLight, R.string.default_).map { profile.getString(it) },
            (0 until choice.listView.adapter.count).map { choice.listView.adapter.getItem(it).toString() })
        // Position 1 is Light: it is stored as 1 and applied as MODE_NIGHT_NO.
        shadowOf(choice.listView).performItemClick(1)
        assertEquals(1, app.prefs.nightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun settingsScreensStoreTheChoices() {
        val avatar = Robolectric.buildActivity(SettingsAvatarActivity::class.java).setup().get()
        // After the tap, the emojiAvatar preference is true and avatarSwitch is unchecked.
        avatar.findViewById<View>(R.id.switchEmojiAvatar).performClick()
        assertTrue(app.prefs.prefs.getBoolean("emojiAvatar", false))
        assertFalse(avatar.binding.avatarSwitch.isChecked)

        val notifications = Robolectric.buildActivity(SettingsNotificationsActivity::class.java).setup().get()
        // The tap stores false for showNotifications, so the read's default of true cannot mask
        // the result.
        notifications.findViewById<View>(R.id.switchShowNotifications).performClick()
        assertFalse(app.prefs.prefs.getBoolean("showNotifications", true))

        // Two active subscriptions, with ids 3 and 5, so the SIM screen has two SIM rows to offer.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setDisplayName("Work").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(5).setDisplayName("Home").buildSubscriptionInfo())
        val sim = Robolectric.buildActivity(SettingsSimActivity::class.java).setup().get()
        val rows = sim.findViewById<RecyclerView>(R.id.recyclerView)
        // An "Ask every time" row comes first, then one row per SIM by display name; row 2 is
        // "Home", so its id, 5, is stored as subscriptionId.
        assertEquals(listOf("Ask every time", "Work", "Home"), texts(rows, R.id.simSwitch))
        rows.getChildAt(2).findViewById<View>(R.id.simSwitch).performClick()
        assertEquals(5, app.prefs.prefs.getInt("subscriptionId", -1))

        // Ringtones: music added from a file, chosen, and kept on back.
        val controller = Robolectric.buildActivity(SettingsRingtoneActivity::class.java,
            Intent(app, SettingsRingtoneActivity::class.java).putExtra(SettingsRingtoneActivity.EXTRA_TAB, 2)).setup()
        // Opened on tab 2, whose picker fragment has type 2, the music list.
        val ringtones = controller.get()
        settle()
        val music = ringtones.supportFragmentManager.fragments.filterIsInstance<RingtonePickerFragment>().first { it.type == 2 }
        // A 16-byte file in the cache folder stands as the picked audio; onActivityResult is
        // called directly, as if the system picker had returned it.
        val song = File(app.cacheDir, "song.mp3").apply { writeBytes(ByteArray(16)) }
        music.onActivityResult(RingtonePickerFragment.REQUEST_PICK_AUDIO, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        settle()
        val list = music.binding!!.recyclerView
        assertEquals(listOf("song.mp3"), texts(list, R.id.radioRingtone))
        list.getChildAt(0).findViewById<View>(R.id.radioRingtone).performClick()
        ringtones.onBackPressed()
        // Choosing the song and going back stores it as "music:" followed by a FileProvider
        // content URI, not the file's path.
        assertTrue(app.prefs.getRingtone(null)!!.startsWith("music:content://com.soltetix.hide.sms.fileprovider/"))
    }
}
