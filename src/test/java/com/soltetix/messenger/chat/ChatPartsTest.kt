package com.soltetix.messenger.chat

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.main.ProfileActivity
import com.soltetix.messenger.run.ChatPhone
import com.soltetix.messenger.run.ChatPhone.await
import com.soltetix.messenger.run.ChatPhone.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Parts of the chat screen (the input bar, the search in a chat, the delete prompt) and the chat heads setting. */
@RunWith(RobolectricTestRunner::class)
class ChatPartsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val number = "5551234"

    @Before
    fun setUp() = ChatPhone.install(app)

    private val thread get() = MessageHelper.getThreadIdForNumber(app, number)

    /** The chat of a thread that received [bodies], once they are on screen. */
    private fun openChat(vararg bodies: String): ChatActivity {
        val chat = ChatPhone.openChat(app, number, *bodies)
        await("the thread's messages") { runCatching { chat.getMessagesFragment()?.adapter }.getOrNull()?.takeIf { it.cursor?.count == bodies.size } }
        return chat
    }

    @Test
    fun typingSwapsTheInputButtonsAndCountsTheSmsParts() {
        val chat = openChat()
        val input = chat.findViewById<EditText>(R.id.chat_entry_box)
        // Send and translate for a text; attach and gallery for an empty field.
        fun shown() = listOf(R.id.picker_button, R.id.attachment_button, R.id.btn_attach, R.id.btn_gallery).map { chat.findViewById<View>(it).visibility == View.VISIBLE }
        val counter = chat.findViewById<TextView>(R.id.text_view)
        input.setText("x".repeat(170)) // past 160 characters: two parts of 153, 136 left
        assertEquals(listOf(true, true, false, false), shown())
        assertEquals("136/2", counter.text.toString())
        input.setText("")
        assertEquals(listOf(false, false, true, true), shown())
        assertEquals("", counter.text.toString())
    }

    @Test
    fun unsentTextComesBackWhenTheChatIsOpenedAgain() {
        val left = Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))).setup()
        left.get().findViewById<EditText>(R.id.chat_entry_box).setText("See you at")
        left.get().finish()
        left.pause().stop().destroy() // leaving the chat keeps the text as a draft
        val input = openChat().findViewById<EditText>(R.id.chat_entry_box)
        await("the draft") { input.text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("See you at", input.text.toString())
        // Restored, the draft is deleted, so it does not come back a second time.
        assertEquals(0, app.contentResolver.query(Provider.messagesUri, null, "type=3", null, null)!!.use { it.count })
    }

    @Test
    fun searchInTheChatStepsThroughTheMatchesAndMarksThem() {
        val chat = openChat("Meet at 5", "Where?", "The meeting is off")
        shadowOf(chat).clickMenuItem(R.id.action_search)
        fun bar(id: Int) = await("the search bar") { views(chat.window.decorView).firstOrNull { it.id == id && it.isShown } }
        (bar(R.id.search_input) as EditText).setText("MEET")
        val count = bar(R.id.search_count) as TextView
        assertEquals("1 / 2", count.text.toString())
        bar(R.id.search_next).performClick()
        assertEquals("2 / 2", count.text.toString())
        bar(R.id.search_next).performClick() // the last match stays
        assertEquals("2 / 2", count.text.toString())
        bar(R.id.search_previous).performClick()
        assertEquals("1 / 2", count.text.toString())
        // The current match's bubble marks the word; closed, the search leaves the bubbles plain.
        fun marks() = views(chat.window.decorView).filter { it.id == R.id.messageText && it.isShown }.map { it as TextView }
            .map { it.text.toString() to ((it.text as? Spanned)?.getSpans(0, it.length(), BackgroundColorSpan::class.java)?.size ?: 0) }
        await("the marked word") { marks().takeIf { ("Meet at 5" to 1) in it } }
        bar(androidx.appcompat.R.id.action_mode_close_button).performClick()
        await("plain bubbles") { marks().takeIf { it.isNotEmpty() && it.all { (_, spans) -> spans == 0 } } }
    }

    @Test
    fun deleteChatAsksThenDeletesTheThread() {
        val chat = openChat("Bye")
        val rows = Uri.withAppendedPath(Provider.threadUri, thread.toString())
        if (!chat.isPanelShown) shadowOf(chat).clickMenuItem(R.id.action_menu)
        chat.findViewById<View>(R.id.export_button).performClick() // the panel's delete item
        val dialog = await("the prompt") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals(chat.getString(R.string.delete_chat_message), dialog.findViewById<TextView>(R.id.title).text.toString())
        dialog.findViewById<View>(R.id.button3).performClick() // confirm
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!dialog.isShowing && chat.isFinishing)
        assertEquals(0, app.contentResolver.query(rows, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun chatHeadsNeedNoOverlayPromptFromAndroid11() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val dialogs = ShadowDialog.getShownDialogs().size
        // Chat heads are bubbles there: the row turns them on and off without asking to draw over other apps.
        profile.binding.bubbleItem.performClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(app.prefs.isChatHead && profile.binding.chatHeadSwitch.isChecked)
        profile.binding.bubbleItem.performClick()
        assertTrue(!app.prefs.isChatHead && !profile.binding.chatHeadSwitch.isChecked)
    }
}
