/*
 * Robolectric tests that open the chat on an smsto: number, tap one attach-panel button, and check
 * the activity the chat starts for a result before handing a result back to it. tap() returns the
 * chat together with the started intent and its request code. mmsAfter() must then run on that
 * same pair: it records each radio's last MMS before delivering the result, so only a newly sent
 * message counts. The sent PDU is read from the cache file named by the MMS content uri and
 * searched for the recipient and the attachment's markers.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import android.telephony.SmsManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.chat.ui.AttachMenuBinding
import app.chat.ui.AttachMenuFragment
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.run.AddressBook
import com.soltetix.messenger.run.ChatPhone
import com.soltetix.messenger.run.ChatPhone.await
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
import java.io.File

/** The chat's attach panel: a picked contact, a camera photo and a gallery picture are each sent as an MMS. */
@RunWith(RobolectricTestRunner::class)
class AttachPanelTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val number = "5551234"

    @Before
    fun setUp() = ChatPhone.install(app)

    /** Opens the chat, taps [item] of its attach panel and gives the intent it started with its request code. */
    private fun tap(item: (AttachMenuBinding) -> View): Pair<ChatActivity, Pair<Intent, Int>> {
        // The chat is taken through its full lifecycle on an ACTION_SENDTO smsto: intent, the way
        // another app would open it.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))).setup().get()
        chat.findViewById<View>(R.id.btn_giphy).performClick()
        // await keeps retrying until the fragment at index 4 of getFragment is the attach panel
        // and has a binding.
        val button = item(await("the attach panel") { (chat.getFragment(4) as AttachMenuFragment?)?.binding })
        assertTrue("on screen", button.width > 0 && button.right <= (button.parent as View).width)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.listView?.performItemClick(null, 0, 0)
        // Pops the chat's next activity started for a result; its request code tells the chat
        // which picker is answering.
        val started = shadowOf(chat).nextStartedActivityForResult
        return chat to (started.intent to started.requestCode)
    }

    /** Hands [result] back to the chat and gives the text of the MMS it then sends (the radios outlive a test). */
    private fun mmsAfter(chat: ChatActivity, started: Pair<Intent, Int>, result: Intent?): String {
        // The default manager and subscriptions 3 and -1 are all watched, because the chat may
        // send on any of them.
        val radios = listOf(SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(3), SmsManager.getSmsManagerForSubscriptionId(-1)).map { shadowOf(it) }
        val before = radios.map { it.lastSentMultimediaMessageParams }
        shadowOf(chat).receiveResult(started.first, Activity.RESULT_OK, result)
        // Comparing by identity with the recorded params picks out only an MMS sent after the
        // result.
        val sent = await("the MMS") { radios.indices.firstNotNullOfOrNull { i -> radios[i].lastSentMultimediaMessageParams?.takeIf { it !== before[i] } } }
        // ISO-8859-1 maps each byte to one char, so the binary PDU survives intact and ASCII
        // markers can be found with contains.
        return String(File(app.cacheDir, sent.contentUri.lastPathSegment!!).readBytes(), Charsets.ISO_8859_1)
    }

    /**
     * An 8×8 blank bitmap compressed to PNG bytes, used as picture content.
     */
    private fun png() = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun pickedContactIsSentAsAVCard() {
        val id = AddressBook.install().add("Ann Lee", "5559876")
        val (chat, started) = tap { it.contactButton }
        assertEquals(Intent.ACTION_PICK to ContactsContract.Contacts.CONTENT_URI, started.first.action to started.first.data)
        // The contact picker is expected on request code 3; the camera uses 2 and the gallery 1.
        assertEquals(3, started.second)
        val pdu = mmsAfter(chat, started, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "$id")))
        // The vCard carries the name and cell number added to the address book; the contact has no
        // email, so none may appear.
        assertTrue(pdu, pdu.contains(number) && pdu.contains("text/x-vcard") && pdu.contains("FN:Ann Lee") && pdu.contains("TEL;TYPE=cell:5559876") && !pdu.contains("EMAIL"))
    }

    @Test
    fun cameraPhotoIsSentAsAnImage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (chat, started) = tap { it.cameraButton }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE to 2, started.first.action to started.second)
        val output = started.first.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.soltetix.hide.sms.fileprovider", output.authority)
        // The camera app writes its picture to the given uri and returns no data.
        File(File(app.filesDir, "images"), output.lastPathSegment!!).writeBytes(png())
        val pdu = mmsAfter(chat, started, null)
        // A PNG was written, yet the PDU must hold a JFIF marker, so the camera photo goes out
        // re-encoded as JPEG.
        assertTrue(pdu, pdu.contains(number) && pdu.contains("JFIF"))
    }

    @Test
    fun galleryPictureIsSentAsAnImage() {
        val (chat, started) = tap { it.photoVideoButton }
        assertEquals(Intent.ACTION_PICK to "image/*", started.first.action to started.first.type)
        assertEquals(1, started.second)
        val picture = File(app.filesDir, "picked.png").apply { writeBytes(png()) }
        val pdu = mmsAfter(chat, started, Intent().setData(FileProvider.getUriForFile(app, "com.soltetix.hide.sms.fileprovider", picture)))
        // The PNG signature (byte 0x89, then "PNG") shows that the picked picture goes out
        // unconverted.
        assertTrue(pdu, pdu.contains(number) && pdu.contains("\u0089PNG"))
    }
}
