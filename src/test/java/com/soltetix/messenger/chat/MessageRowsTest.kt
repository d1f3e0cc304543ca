package com.soltetix.messenger.chat

import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.provider.Telephony
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import app.chat.ui.FavouritesFragment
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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rows of the chat's media gallery and what a tap on them opens. */
@RunWith(RobolectricTestRunner::class)
class MessageRowsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val number = "5551234"

    @Before
    fun setUp() {
        MessageDatabase.instance = null
        SystemSmsProvider.directPartStreams(SystemSmsProvider.install())
        SystemSmsProvider.radio(1)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    }

    private fun <T> await(get: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    @Test
    fun contactCardRowOpensTheContactWhoseButtonsTextAndCall() {
        val threadId = MessageHelper.getThreadIdForNumber(app, number)
        val card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ada Lovelace\r\nTEL:+15550100\r\nEND:VCARD\r\n"
        a_2.k(app, Message2(id = 0, threadId = threadId, address = number, date = System.currentTimeMillis(), body = null,
            transportType = 1, subId = -1, parts = listOf(MessageMedia("text/x-vcard", card.toByteArray(), null))), null)
        val gallery = Robolectric.buildActivity(MediaActivity::class.java, Intent(app, MediaActivity::class.java).putExtra("thread_id", threadId)).setup().get()
        val list = gallery.findViewById<RecyclerView>(R.id.recycler)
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
        assertEquals(Intent.ACTION_DIAL to "tel:+15550100", call.action to call.dataString)
    }

    @Test
    fun pictureRowOpensTheViewerWithThePicture() {
        val threadId = MessageHelper.getThreadIdForNumber(app, number)
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        a_2.k(app, Message2(id = 0, threadId = threadId, address = number, date = System.currentTimeMillis(), body = null,
            transportType = 1, subId = -1, parts = listOf(MessageMedia("image/png", png, null))), null)
        val gallery = Robolectric.buildActivity(MediaActivity::class.java, Intent(app, MediaActivity::class.java).putExtra("thread_id", threadId)).setup().get()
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
        for ((i, body) in listOf("Lunch at noon?", "Sure", "Lunch was great", "See you", "lunch again tomorrow").withIndex()) {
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
        await { search.adapter.cursor?.takeIf { it.count == 5 } }
        host.findViewById<EditText>(R.id.editSearch).setText("lunch")
        assertEquals(listOf(0, 2, 4), search.matches)
        assertEquals(0, search.selectedMatch)
        host.findViewById<android.view.View>(R.id.btnNextMatch).performClick()
        assertEquals(2, search.selectedMatch)
        host.findViewById<android.view.View>(R.id.btnNextMatch).performClick()
        assertEquals(4, search.selectedMatch)
        host.findViewById<android.view.View>(R.id.btnPrevMatch).performClick()
        assertEquals(2, search.selectedMatch)
    }
}
