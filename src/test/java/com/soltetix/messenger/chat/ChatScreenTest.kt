package com.soltetix.messenger.chat

import android.app.role.RoleManager
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import app.db.message.MessageDatabase
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.run.AddressBook
import com.soltetix.messenger.run.SystemSmsProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

/** The chat screen (ChatActivity): opened on smsto:, it shows the thread and sends what is typed. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val number = "5551234"

    @Before
    fun setUp() {
        MessageDatabase.instance = null
        SystemSmsProvider.install()
        SystemSmsProvider.radio(3)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(*app.getRequiredPermissions().toTypedArray())
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
    }

    private fun <T> await(what: String, get: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out waiting for $what")
    }

    /** The last multipart SMS with [text], on the default or the SIM's manager (they outlive a test). */
    private fun sent(text: String) = listOf(SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(3))
        .mapNotNull { shadowOf(it).lastSentMultipartTextMessageParams }.firstOrNull { it.parts == listOf(text) }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The chat of a thread that received [bodies]. */
    private fun openChat(vararg bodies: String): ChatActivity {
        val thread = MessageHelper.getThreadIdForNumber(app, number)
        for (body in bodies) app.contentResolver.insert(Uri.withAppendedPath(Provider.threadUri, thread.toString()), ContentValues().apply {
            put("transport_type", 0); put("type", 1); put("address", number); put("body", body)
            put("date", System.currentTimeMillis()); put("read", 0)
        })
        return Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))).setup().get()
    }

    @Test
    fun chatOpensOnItsThreadAndSendsTheTypedText() {
        val chat = openChat("Hi", "How are you?")
        val adapter = await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 2 } }
        val input = chat.findViewById<EditText>(R.id.chat_entry_box)
        // The counter shows what is left of the SMS once 20 characters or fewer remain: 150 of 160 -> "10/1".
        input.setText("x".repeat(150))
        assertEquals("10/1", chat.findViewById<TextView>(R.id.text_view).text.toString())
        input.setText("Fine, thanks")
        chat.findViewById<View>(R.id.picker_button).performClick()
        val sms = await("the SMS") { sent("Fine, thanks") }
        assertEquals(number, sms.destinationAddress)
        assertEquals("", input.text.toString())
        // The sent message joins the thread on screen.
        await("the sent row") { adapter.cursor?.takeIf { it.count == 3 } }
    }

    @Test
    fun optionsSheetItemsRunTheActionTheyName() {
        val chat = openChat("Meet at 5")
        val text = await("the message row") { views(chat.window.decorView).firstOrNull { it.id == R.id.messageText && (it as TextView).text.toString() == "Meet at 5" } }
        fun choose(label: String) {
            text.performClick() // a tap on the bubble text opens the sheet
            val sheet = await("the options sheet") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            views(sheet.window!!.decorView).first { it is TextView && it.text.toString() == label }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        choose(chat.getString(R.string.copy_message))
        assertEquals("Meet at 5", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        choose(chat.getString(R.string.forward_message))
        assertEquals(RecipientInputActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun menuPanelBlocksTheContactAndDialsIt() {
        val chat = openChat("Hello")
        // A thread's first load may open the panel by itself; else the toolbar's menu action opens it.
        await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == 1 } }
        fun tap(id: Int) {
            if (!chat.isPanelShown) shadowOf(chat).clickMenuItem(R.id.action_menu)
            assertEquals(true, chat.isPanelShown)
            chat.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(false, chat.isPanelShown)
        }
        tap(R.id.block_button)
        assertEquals(true, app.prefs.isChatBlocked(number))
        assertEquals(chat.getString(R.string.button_unblock), chat.findViewById<TextView>(R.id.block_button).text.toString())
        tap(R.id.search_button) // the panel's dial item
        val dial = generateSequence { shadowOf(chat).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_DIAL to "tel:$number", dial.action to dial.dataString)
    }

    @Test
    fun newMessageScreenFiltersTheContactsAndOpensTheChosenOnesChat() {
        val book = AddressBook.install()
        book.add("Alice Smith", "5551234")
        book.add("Bob Jones", "5550001")
        val screen = Robolectric.buildActivity(RecipientInputActivity::class.java).setup().get()
        fun names() = views(screen.window.decorView).filter { it.id == R.id.textName && it.isShown }.map { (it as TextView).text.toString() }
        await("both contacts") { names().takeIf { it == listOf("Alice Smith", "Bob Jones") } }
        screen.findViewById<EditText>(R.id.editSearch).setText("bob")
        // The typed text is offered as a row of its own first, then the matching contacts.
        await("the filtered list") { names().takeIf { "Bob Jones" in it && "Alice Smith" !in it } }
        views(screen.window.decorView).first { row -> row.id == R.id.layoutRow && row.isShown &&
            views(row).any { it.id == R.id.textName && (it as TextView).text.toString() == "Bob Jones" } }.performClick()
        val chat = await("the chat") { shadowOf(screen).nextStartedActivity }
        assertEquals(ChatActivity::class.java.name to "smsto:5550001", chat.component!!.className to chat.dataString)
    }
}
