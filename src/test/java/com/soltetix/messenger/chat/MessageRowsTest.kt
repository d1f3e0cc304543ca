/*
 * Exercises message rows on several screens under Robolectric: the chat, the favourites list and
 * search tab, the media gallery, and the contact and picture viewers. setUp clears the message
 * database singleton, installs SystemSmsProvider, grants the SMS role and the app's required
 * permissions, so each test starts from an empty store. Messages are seeded by inserting rows
 * through the app's Provider or the system inbox, or by passing a Message2 to a_2.k. Each test
 * then builds a screen and polls it with await, which drains the main looper, until the expected
 * view appears. The choose helper drives the options sheets that most row actions go through.
 */
package com.soltetix.messenger.chat

import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ImageView
import android.provider.Telephony
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import app.chat.ui.FavouritesFragment
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.run.settle
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService
import android.os.Looper
import android.support.v4.media.session.a_2
import androidx.recyclerview.widget.RecyclerView
import app.db.message.Message2
import app.db.message.MessageDatabase
import app.db.message.MessageMedia
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.run.SystemSmsProvider
import com.soltetix.messenger.run.ChatPhone.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Rows of the chat's media gallery and of the chat and favourites lists, and what a tap on them does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the chat shows its rows above the quick replies
class MessageRowsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val number = "5551234"

    @Before
    fun setUp() {
        // Clearing the singleton lets the next use open a fresh store, so rows from an earlier
        // test do not appear.
        MessageDatabase.instance = null
        SystemSmsProvider.directPartStreams(SystemSmsProvider.install())
        SystemSmsProvider.radio(1)
        // Holding the SMS role lets the app pass its default-SMS-app checks while the screens load
        // and act.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // Grants every permission the app reports as required, so no screen stops to ask for one.
        shadowOf(app).grantPermissions(*app.getRequiredPermissions().toTypedArray())
    }

    /**
     * Polls up to 1500 times, idling the main looper before each check and sleeping 10 ms after
     * each null. Work posted from other threads therefore gets about 15 seconds, plus idle time,
     * before the test fails with "timed out".
     */
    private fun <T> await(get: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** The shown bubble text [text] of [screen]'s lists, or null. */
    private fun bubble(screen: android.app.Activity, text: String) =
        views(screen.window.decorView).firstOrNull { it.id == R.id.messageText && it.isShown && (it as TextView).text.toString() == text }

    /** The list row that holds [view]. */
    private fun row(view: View): View = generateSequence(view) { it.parent as? View }.first { it.parent is RecyclerView }

    /** Messages received in the chat with [number]; returns the thread. */
    private fun receive(vararg bodies: String): Long {
        // The thread id comes from the number, so every seeded row lands in the same chat that
        // openChat opens.
        val thread = MessageHelper.getThreadIdForNumber(app, number)
        // Each body's date is the current time plus its index, so bodies keep their given order
        // even within one millisecond.
        for ((i, body) in bodies.withIndex()) app.contentResolver.insert(Uri.withAppendedPath(Provider.threadUri, thread.toString()), ContentValues().apply {
            put("transport_type", 0); put("type", 1); put("address", number); put("body", body); put("date", System.currentTimeMillis() + i)
        })
        return thread
    }

    /**
     * Encodes a 40×30 ARGB bitmap as PNG and passes it to a_2.k as the single image/png part of a
     * Message2 with transportType 1. The bytes are returned so a test can compare them with what a
     * forwarded part reads back.
     */
    private fun receivePicture(): ByteArray {
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        a_2.k(app, Message2(id = 0, threadId = MessageHelper.getThreadIdForNumber(app, number), address = number, date = System.currentTimeMillis(),
            body = null, transportType = 1, subId = -1, parts = listOf(MessageMedia("image/png", png, null))), null)
        return png
    }

    /**
     * An ACTION_SENDTO intent with smsto:number opens the chat for that number, the same thread
     * the seeding helpers fill.
     */
    private fun openChat(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))).setup().get()

    /** Taps [view] (a long press with [long]) and then the item [label] of the options sheet it opens. */
    private fun choose(view: View, label: Int, long: Boolean = false) {
        if (long) view.performLongClick() else view.performClick()
        // The sheet is the latest dialog once it is showing; await keeps retrying until it is.
        val sheet = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        // The item is matched by its displayed text, so the label must equal the string resource
        // exactly; first throws if the sheet has no such item.
        views(sheet.window!!.decorView).first { it is TextView && it.text.toString() == app.getString(label) }.performClick()
        // Idling runs whatever the chosen item posted before the caller makes its assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts the rows at the thread's favourites Uri; use closes the cursor afterwards.
     */
    private fun favourites(threadId: Long) =
        app.contentResolver.query(MessageHelper.getFavouritesUri(threadId), null, null, null, null)!!.use { it.count }

    @Test
    fun messageStarredInTheChatIsListedInItsFavouritesAndUnstarredThere() {
        val threadId = receive("Meet at 5")
        val chat = openChat()
        choose(await { bubble(chat, "Meet at 5") }, R.string.add_favourites)
        assertEquals(1, favourites(threadId))
        // The favourites list is opened for this one thread through the thread_id extra.
        val list = Robolectric.buildActivity(FavouritesActivity::class.java, Intent(app, FavouritesActivity::class.java).putExtra("thread_id", threadId)).setup().get()
        // The heart of a favourite's row takes it out of the favourites, and out of the list.
        row(await { bubble(list, "Meet at 5") }).findViewById<View>(R.id.menuButton).performClick()
        // Waits until the fragment's adapter cursor has been reloaded with zero rows. single()
        // requires the activity to hold exactly one fragment.
        await { (list.supportFragmentManager.fragments.single() as FavouritesFragment).adapter.cursor?.takeIf { it.count == 0 } }
        assertEquals(0, favourites(threadId))
    }

    @Test
    fun heartOnAPictureInTheChatStarsItWithTheHeartBurst() {
        receivePicture()
        val chat = openChat()
        // A media row shows its heart even before it is a favourite.
        await { views(chat.window.decorView).firstOrNull { it.id == R.id.menuButton && it.isShown } }.performClick()
        assertEquals(1, favourites(MessageHelper.getThreadIdForNumber(app, number)))
        // The burst intent is read from the application's shadow, not the chat's, and must name
        // FavouriteLikedActivity.
        val burst = await { shadowOf(app).nextStartedActivity }
        assertEquals(FavouriteLikedActivity::class.java.name, burst.component?.className)
        val liked = Robolectric.buildActivity(FavouriteLikedActivity::class.java, burst).setup().get()
        // The heart with its 18 particles around it.
        assertEquals(19, ((liked.binding.second as View).parent as ViewGroup).childCount)
    }

    @Test
    fun favouriteOnTheSearchTabOpensItsChat() {
        val threadId = receive("Lunch at noon?")
        // Marks the seeded row as a favourite directly through its own Uri, without the chat's
        // menu.
        app.contentResolver.query(Uri.withAppendedPath(Provider.threadUri, threadId.toString()), null, null, null, null)!!
            .use { it.moveToFirst(); app.contentResolver.update(Message2(it).uri, ContentValues().apply { put("favourite", 1) }, null, null) }
        assertEquals(1, favourites(threadId))
        app.prefs.password = "1234" // else the main screen sends the user to set a lock code first
        // Waits until the app's background loading has finished before the main screen is built.
        settle { !app.backgroundLoading }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tab index is the position of the FavouritesFragment in app.mainActivityFragments, so
        // the test follows that fragment wherever it sits in the tab order.
        main.tabLayout.getTabAt(app.mainActivityFragments.indexOfFirst { it is FavouritesFragment })!!.select()
        choose(await { bubble(main, "Lunch at noon?") }, R.string.show_in_chat)
        val chat = await { shadowOf(main).nextStartedActivity }
        // show_in_chat must start ChatActivity with the conversation's smsto: Uri.
        assertEquals(ChatActivity::class.java.name to "smsto:$number", chat.component?.className to chat.dataString)
    }

    @Test
    fun longPressSelectsRowsWhoseTextsTheSelectionCopies() {
        receive("Hi", "There")
        val chat = openChat()
        // The long press goes to the row, not the bubble, and starts selection mode with that row
        // selected.
        row(await { bubble(chat, "Hi") }).performLongClick()
        row(bubble(chat, "There")!!).performClick() // while selecting, a tap adds a row
        val adapter = chat.getMessagesFragment()!!.adapter
        // The action mode title counts the selected rows: "Hi" from the long press plus "There"
        // from the tap makes 2.
        assertEquals("Selected: 2", adapter.actionMode!!.title.toString())
        views(chat.window.decorView).first { it.id == R.id.action_copy }.performClick()
        // Oldest first, one a line; the selection ends.
        await { app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.takeIf { it == "Hi\nThere" } }
        assertEquals(null, adapter.actionMode)
        // The toolbar takes back its own colour.
        assertEquals(adapter.defaultBackgroundColor, (chat.findViewById<View>(R.id.text_toolbar).background as ColorDrawable).color)
    }

    @Test
    fun openLinkOpensTheLinkAsWritten() {
        // The host, path and query use mixed case, so matching the exact string checks that the
        // opened link was not lower-cased.
        receive("Menu: https://Example.com/Lunch?Day=Fri")
        val chat = openChat()
        choose(await { bubble(chat, "Menu: https://Example.com/Lunch?Day=Fri") }, R.string.open_link)
        assertEquals("https://Example.com/Lunch?Day=Fri", await { shadowOf(chat).nextStartedActivity }.dataString)
    }

    @Test
    fun messageIsSharedThroughTheChooserAndAPictureForwardedToANewMessage() {
        receive("Meet at 5")
        val png = receivePicture()
        val chat = openChat()
        choose(await { bubble(chat, "Meet at 5") }, R.string.share_message)
        val share = await { shadowOf(chat).nextStartedActivity }
        // Sharing wraps the send intent in a chooser, so the text is read from the wrapped
        // intent's EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("Meet at 5", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // A long press on a shown picture opens the sheet; forward hands its part to the new-message screen.
        val picture = await { views(chat.window.decorView).firstOrNull { it.id == R.id.avatarImage && it.isShown && (it as ImageView).drawable != null } }
        choose(picture, R.string.forward_message, long = true)
        val forward = await { shadowOf(chat).nextStartedActivity }
        assertEquals(RecipientInputActivity::class.java.name, forward.component?.className)
        val part = forward.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading the EXTRA_STREAM Uri back through the content resolver must give exactly the PNG
        // bytes that receivePicture produced.
        assertTrue(app.contentResolver.openInputStream(part)!!.use { it.readBytes() }.contentEquals(png))
    }

    @Test
    fun contactCardRowOpensTheContactWhoseButtonsTextAndCall() {
        val threadId = MessageHelper.getThreadIdForNumber(app, number)
        // A vCard 3.0 with FN and TEL lines, each ending in CRLF.
        val card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nTEL:+15550100\r\nEND:VCARD\r\n"
        a_2.k(app, Message2(id = 0, threadId = threadId, address = number, date = System.currentTimeMillis(), body = null,
            transportType = 1, subId = -1, parts = listOf(MessageMedia("text/x-vcard", card.toByteArray(), null))), null)
        val gallery = Robolectric.buildActivity(MediaActivity::class.java, Intent(app, MediaActivity::class.java).putExtra("thread_id", threadId)).setup().get()
        val list = gallery.findViewById<RecyclerView>(R.id.recycler)
        // The card is the thread's only media, so it is row 0 of the gallery.
        await { list.findViewHolderForAdapterPosition(0) }.itemView.performClick()
        val opened = await { shadowOf(app).nextStartedActivity }
        assertEquals(MmsContactActivity::class.java.name, opened.component?.className)
        val contact = Robolectric.buildActivity(MmsContactActivity::class.java, opened).setup().get()
        val row = await { contact.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0) }.itemView
        row.findViewById<android.view.View>(R.id.sms_button).performClick()
        val text = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO to "smsto:+15550100", text.action to text.dataString)
        row.findViewById<android.view.View>(R.id.call_button).performClick()
        val call = shadowOf(contact).nextStartedActivity
        // The same number feeds both buttons: the text button gives smsto:+15550100 and the call
        // button gives ACTION_DIAL with tel:+15550100.
        assertEquals(Intent.ACTION_DIAL to "tel:+15550100", call.action to call.dataString)
        // A card without a formatted name (optional in vCard 2.1) opens too, with no name shown.
        val unnamed = Robolectric.buildActivity(MmsContactActivity::class.java, Intent(opened)
            .putExtra(MmsContactActivity.EXTRA_VCARD, "BEGIN:VCARD\r\nVERSION:2.1\r\nTEL:+15550100\r\nEND:VCARD\r\n")).setup().get()
        assertEquals("", unnamed.findViewById<TextView>(R.id.name_view).text.toString())
    }

    @Test
    fun pictureRowOpensTheViewerWithThePicture() {
        val threadId = MessageHelper.getThreadIdForNumber(app, number)
        receivePicture()
        val gallery = Robolectric.buildActivity(MediaActivity::class.java, Intent(app, MediaActivity::class.java).putExtra("thread_id", threadId)).setup().get()
        // The picture is the only media in the thread, so it is row 0; the viewer intent is read
        // from the application's shadow.
        await { gallery.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0) }.itemView.performClick()
        val opened = await { shadowOf(app).nextStartedActivity }
        assertEquals(MmsDetailActivity::class.java.name, opened.component?.className)
        val viewer = Robolectric.buildActivity(MmsDetailActivity::class.java, opened).setup().get()
        // The picture is decoded (Glide) and shown scaled to the view.
        await { viewer.findViewById<ImageView>(R.id.imageZoom).drawable as? android.graphics.drawable.BitmapDrawable }
    }

    @Test
    fun favouritesSearchStepsThroughTheMatches() {
        val threadId = MessageHelper.getThreadIdForNumber(app, number)
        // Five bodies with rising dates. Three of them contain "lunch" in some letter case, at
        // positions 0, 2 and 4, which is what the match list below expects.
        for ((i, body) in listOf("Lunch at noon?", "Sure", "Lunch was great", "See you", "lunch again tomorrow").withIndex()) {
            // These rows go into the system inbox rather than the app's Provider; syncThread then
            // brings them into the app's own store.
            app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put("address", number); put("body", body); put("date", 1_000_000L + i); put("thread_id", threadId)
            })
        }
        SyncService.syncThread(app, threadId)
        val favourite = ContentValues().apply { put("favourite", 1) }
        app.contentResolver.query(android.content.ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)!!
            .use { while (it.moveToNext()) app.contentResolver.update(Message2(it).uri, favourite, null, null) }
        // The search tab of the main screen: favourites of every chat, with the search bar.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val search = FavouritesFragment().apply { arguments = Bundle().apply { putBoolean("showSearch", true) } }
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, search).commitNow()
        // Searching starts only once all five favourites are loaded, so the match positions refer
        // to the full list.
        await { search.adapter.cursor?.takeIf { it.count == 5 } }
        host.findViewById<EditText>(R.id.editSearch).setText("lunch")
        // The lowercase query "lunch" matches "Lunch at noon?" and "Lunch was great" as well,
        // giving positions 0, 2 and 4.
        assertEquals(listOf(0, 2, 4), search.matches)
        assertEquals(0, search.selectedMatch)
        // Next jumps between match positions rather than adjacent rows: from 0 to 2, then 2 to 4;
        // Prev then steps back from 4 to 2.
        host.findViewById<android.view.View>(R.id.btnNextMatch).performClick()
        assertEquals(2, search.selectedMatch)
        host.findViewById<android.view.View>(R.id.btnNextMatch).performClick()
        assertEquals(4, search.selectedMatch)
        host.findViewById<android.view.View>(R.id.btnPrevMatch).performClick()
        assertEquals(2, search.selectedMatch)
    }
}
