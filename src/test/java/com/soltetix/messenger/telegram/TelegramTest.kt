/*
 * Drives the app's Telegram support under Robolectric against a local TDLib server replacement
 * that runs in a fresh temporary folder, named through the tdlib.server.dir system property.
 * waitFor is the shared pump: it runs the main looper and any NotificationService the app starts
 * until a condition holds and every such service run has ended. next builds on waitFor to follow
 * navigation between screens. signUp makes accounts as separate TDLib clients and reads their
 * login codes from the server's sms.txt, and rows reads the stored Telegram messages so tests can
 * check what arrived, was sent or was deleted.
 */
package com.soltetix.messenger.telegram

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.db.message.MessageDatabase
import com.soltetix.messenger.App
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.main.ProfileActivity
import com.soltetix.messenger.messages.MessagesTest
import com.soltetix.messenger.run.SystemSmsProvider
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Telegram: turning it on, the login screens, messages in and out through the server replacement. */
@RunWith(RobolectricTestRunner::class)
class TelegramTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** The folder of the Telegram server replacement on this machine (setting tdlib.server.dir). */
    @get:Rule val server = TemporaryFolder()

    @Before
    fun setUp() {
        // This must be set before any TDLib client is created in the test, so that both the app's
        // client and signUp's clients use this test's folder.
        System.setProperty("tdlib.server.dir", server.root.path)
        MessageDatabase.instance = null
        SystemSmsProvider.install()
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // Cleared so that later tests do not name this folder, which TemporaryFolder deletes after
        // the test.
        System.clearProperty("tdlib.server.dir")
    }

    /**
     * NotificationService runs started by waitFor that have not yet stopped themselves; waitFor
     * does not return while any remain.
     */
    private val running = ArrayList<ServiceController<NotificationService>>()

    /**
     * Runs the loopers, and the notification service when it is started, until [condition] holds and each
     * service run has stopped itself and been destroyed (so that no worker thread runs on); other started
     * services are dropped.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        // The condition is checked first, so if it already holds and nothing is running, waitFor
        // returns without idling.
        while (!condition() || running.isNotEmpty()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // Each run that has stopped itself is destroyed inside the predicate and dropped from
            // the list, so it is destroyed exactly once.
            running.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
            // nextStartedService takes the intent off the queue, so any start other than
            // NotificationService is dropped here.
            val service = shadowOf(app).nextStartedService
            if (service?.component?.className == NotificationService::class.java.name) {
                running += Robolectric.buildService(NotificationService::class.java, service).create().startCommand(0, 1)
            }
            // TDLib and service threads work in real time between passes; the 60 s deadline is
            // also wall-clock time.
            Thread.sleep(20)
        }
    }

    /** Waits until [from] starts an activity of [cls], then runs it. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var started: Intent? = null
        waitFor("start of ${cls.simpleName}") {
            // nextStartedActivity removes the intent it returns, so the first one found is kept
            // across passes instead of being fetched again.
            started = started ?: shadowOf(from).nextStartedActivity
            started != null
        }
        // The test fails here if the first activity started is of another class.
        assertEquals(cls.name, started!!.component!!.className)
        return Robolectric.buildActivity(cls, started).setup().get()
    }

    /**
     * The newest line of the server's sms.txt, taken after its first ": "; the file is read on
     * each access, so the value follows the newest code sent.
     */
    private val codeSms get() = File(server.root, "sms.txt").readLines().last().substringAfter(": ")

    /** A Telegram account made on another device: its own TDLib client, with its session in [dir]. */
    private fun signUp(dir: File, phone: String, name: String, updates: Client.ResultHandler): Client {
        val client = Client.create(updates, null, null)
        fun call(function: TdApi.Function<*>) {
            // Waits up to 10 s for the reply; poll returns null on timeout, which fails the Ok
            // check just as an error reply would.
            val answer = LinkedBlockingQueue<TdApi.Object>()
            client.send(function) { answer.put(it) }
            assertTrue(answer.poll(10, TimeUnit.SECONDS) is TdApi.Ok)
        }
        // The session and files go in dir, so each account's state stays separate.
        call(TdApi.SetTdlibParameters(false, dir.path, "", null, true, true, true, false, 1, "local", "en", "test", "", "1"))
        call(TdApi.SetAuthenticationPhoneNumber(phone, null))
        // The code is the last five characters of the newest SMS, written after the phone number
        // was set.
        call(TdApi.CheckAuthenticationCode(codeSms.takeLast(5)))
        // Each call must succeed before the next one, so on return the account is registered and
        // logged in on this client.
        call(TdApi.RegisterUser(name, "", true))
        return client
    }

    /**
     * Rows with transport_type 4, ordered by date so index 0 is the oldest; each row is copied
     * into ContentValues until moveToNext fails, and use closes the cursor.
     */
    private fun rows(): List<ContentValues> =
        app.contentResolver.query(Provider.messageUri, null, "transport_type=4", null, "date")!!.use { c ->
            generateSequence { if (c.moveToNext()) ContentValues().also { DatabaseUtils.cursorRowToContentValues(c, it) } else null }.toList()
        }

    @Test
    fun turnOnLogInWithTheSmsCodeAndRegister() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // With Telegram off, the sharing item starts the phone input screen.
        profile.binding.sharingItem.performClick()

        val phone = next(profile, PhoneInputActivity::class.java)
        phone.binding.phoneInput.setText("+1")
        phone.binding.phoneEdit.setText("2015550123")
        // Confirming brings up a dialog, which the test accepts with its positive button.
        phone.binding.confirmButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The code comes by SMS; the code screen reads it from the message as it arrives.
        val code = next(phone, CodeInputActivity::class.java)
        // A wrong code is refused: the field is emptied and opened again.
        code.binding.codeInput.setText(if (codeSms.endsWith("00000")) "11111" else "00000")
        // Both conditions hold only after the server's refusal has been handled.
        waitFor("the field reset") { code.binding.codeInput.isEnabled && code.binding.codeInput.text.isEmpty() }
        // Delivers the real code's SMS from +12025550100 as an incoming 3gpp message for the code
        // screen to read.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", arrayOf<Any>(MessagesTest.deliverPdu("+12025550100", codeSms))))
        // Five characters in the field means the code was taken from the SMS; the screen then
        // moves on to registration.
        waitFor("the code in its field") { code.binding.codeInput.text.length == 5 }

        val register = next(code, RegisterActivity::class.java)
        register.binding.firstName.setText("Ann")
        register.binding.lastName.setText("Lee")
        register.binding.button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("Telegram on") { profile.binding.telegramSwitch.isChecked }
        assertTrue(app.prefs.isTelegramOn)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // a new user is welcomed half a second later
        val welcome = ArrayList<View>()
        // Counts the views in the latest dialog that show the registered title; exactly one means
        // the welcome is shown.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(welcome, app.getString(R.string.telegram_registered_title), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, welcome.size)

        profile.binding.sharingItem.performClick() // and off again
        waitFor("Telegram off") { !profile.binding.telegramSwitch.isChecked }
        assertFalse(app.prefs.isTelegramOn)
    }

    @Test
    fun messagesArriveAndGoOutThroughTheChat() {
        val bobGot = LinkedBlockingQueue<TdApi.Message>()
        // Bob's client keeps every new message it receives, so Ann's reply can be read from
        // bobGot.
        val bob = signUp(File(server.root, "bob"), "+12025550199", "Bob") { if (it is TdApi.UpdateNewMessage) bobGot.put(it.message) }
        // The app's own login, made before: its session is in the app's database folder.
        signUp(app.getDatabasePath("tdlib").parentFile!!, "+12015550123", "Ann") {}
        // Start-up loading must finish before Telegram is turned on.
        waitFor("start-up") { !app.backgroundLoading }
        app.prefs.prefs.edit().putBoolean("telegramOn", true).apply()
        app.telegram.initialize() // as the start-up does with Telegram on
        // Polls until a non-zero myId is stored; that id is the one Bob then writes to.
        waitFor("my id") { app.telegram.preferences!!.getLong("myId", 0) != 0L }
        val ann = app.telegram.preferences!!.getLong("myId", 0)

        // SendMessage runs in CreatePrivateChat's callback so that the chat exists first; Ann's
        // user id also serves as the chat id.
        bob.send(TdApi.CreatePrivateChat(ann, true)) {
            bob.send(TdApi.SendMessage(ann, 0, null, null, null, TdApi.InputMessageText(TdApi.FormattedText("Hi Ann", arrayOf()), null, false))) {}
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Both the stored row and a notification must appear.
        waitFor("the message stored and shown") { rows().isNotEmpty() && notifications.size() > 0 }
        val received = rows().single()
        assertEquals("Hi Ann", received.getAsString("body"))
        assertEquals("+12025550199", received.getAsString("address"))
        assertEquals(1, received.getAsInteger("type"))

        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+12025550199"))).setup().get()
        // The chat finds Bob's Telegram id from the number in the smsto link.
        waitFor("Bob's Telegram id") { chat.telegramUserId != null }
        // Bob is typing, so he is online: the text still goes by Telegram.
        bob.send(TdApi.SendChatAction(ann, 0, null, TdApi.ChatActionTyping())) {}
        // Here lastOnline for Bob's id must become 1; aUserNotSeenForAWeekIsLeftToSms sets the
        // same key to a time more than a week ago.
        waitFor("Bob typing") { app.telegram.preferences!!.getLong("lastOnline${chat.telegramUserId}", 0) == 1L }
        chat.findViewById<EditText>(R.id.chat_entry_box).setText("Hello Bob")
        chat.findViewById<View>(R.id.picker_button).performClick()
        // Bob's client must receive the text within 30 s, or poll returns null and !! throws.
        val sent = bobGot.poll(30, TimeUnit.SECONDS)!!
        assertEquals("Hello Bob", (sent.content as TdApi.MessageText).text.text)
        // The sent row is second by date, and its status must reach 0.
        waitFor("the sent message stored") { rows().size == 2 && rows()[1].getAsInteger("status") == 0 }
        assertEquals(2, rows()[1].getAsInteger("type"))

        // Bob deletes it for both: the app's row goes too.
        bob.send(TdApi.DeleteMessages(ann, longArrayOf(sent.id), true)) {}
        waitFor("the deleted message gone") { rows().size == 1 }
        assertEquals("Hi Ann", rows().single().getAsString("body"))
    }

    @Test
    fun aUserNotSeenForAWeekIsLeftToSms() {
        // The preferences are opened directly, so lastOnline can be set without calling
        // initialize().
        app.telegram.preferences = app.getSharedPreferences("telegram", Context.MODE_PRIVATE) // as initialize() opens them
        // 8 days ago is 8 × 86,400,000 ms = 691,200,000 ms before now, which is more than a week.
        app.telegram.preferences!!.edit().putLong("lastOnline7", System.currentTimeMillis() - 8 * 86_400_000L).apply()
        var answer: List<Any?>? = null
        // The callback must run before sendMessageToChat returns, because answer is checked on the
        // very next line.
        app.telegram.sendMessageToChat(7L, "+12025550199", 1L, "Hi", null, null) { result, uri -> answer = listOf(result, uri) }
        assertEquals(listOf(null, null), answer) // (null, null): the caller sends it by SMS
    }
}
