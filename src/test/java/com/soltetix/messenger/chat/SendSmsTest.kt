package com.soltetix.messenger.chat

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.support.v4.media.session.a_2
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import app.actions.StartupTask
import app.chat.ui.SmsSendTask
import app.db.message.Message2
import app.db.message.MessageDatabase
import app.db.message.MessageMedia
import app.media2.MediaUtils
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.run.SystemSmsProvider
import com.soltetix.messenger.run.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Sending an SMS (SmsSendTask), its sent receiver, and re-sending a queued row. */
@RunWith(RobolectricTestRunner::class)
class SendSmsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var system: SystemSmsProvider
    private val number = "5551234"

    @Before
    fun setUp() {
        MessageDatabase.instance = null // the program's store is per process; each test has its own
        // FileProvider keeps each authority's roots in a static cache: drop an earlier test's app folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        system = SystemSmsProvider.install()
        SystemSmsProvider.directPartStreams(system)
        SystemSmsProvider.radio(3)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sends [body] as the chat screen does and waits for the callback's code and Uri. */
    private fun send(body: String, date: Long = 0L, to: String = number): Pair<Int, Uri?> {
        var result: Pair<Int, Uri?>? = null
        SmsSendTask(app, MessageHelper.getThreadIdForNumber(app, number), to, body, -1, date).send { code, uri -> result = code to uri }
        repeat(500) {
            idle()
            result?.let { return it }
            Thread.sleep(10)
        }
        error("no send result")
    }

    private fun row(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToNext(); Message2(it) }

    /** Waits until [done] and the delayed-send work that is due has run, its bookkeeping too: none of it may run on into the next test. */
    private fun awaitSendWork(done: () -> Boolean = { true }) {
        val work = WorkManagerImpl.getInstance(app)
        settle { done() && work.getWorkInfosByTag("DSW").get().let { it.isNotEmpty() && it.none { w -> w.state == WorkInfo.State.RUNNING || w.state == WorkInfo.State.ENQUEUED && w.initialDelayMillis == 0L } } }
        CountDownLatch(1).also { d -> work.workTaskExecutor.executeOnTaskThread { d.countDown() } }.await(10, TimeUnit.SECONDS)
    }

    @Test
    fun sendStoresSendsInPartsAndMarksSent() {
        val broadcasts = ArrayList<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.getStringExtra(Intent.EXTRA_TEXT) }
        }, IntentFilter("com.soltetix.messenger.ACTION_SMS_SENT"))
        val body = "Hello there! ".repeat(15)
        val (code, uri) = send(body)
        assertEquals(0, code)
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals(number, sent.destinationAddress)
        assertEquals(2, sent.parts.size)
        assertEquals(body, sent.parts.joinToString(""))
        assertEquals(2, sent.sentIntents.size)
        assertEquals(2, sent.deliveryIntents.size)
        // The row is in the own store (outbox, first SIM), counted, and announced.
        val message = row(uri!!)
        assertEquals(body, message.body)
        assertEquals(4, message.type)
        assertEquals(3, message.subId)
        assertEquals(1, app.prefs.prefs.getInt("statsSent", 0))
        assertEquals(1, app.prefs.prefs.getInt("statsSent_v314", 0))
        assertEquals(listOf(body), broadcasts)
        // The radio reports the send: the row becomes a sent message.
        app.sendOrderedBroadcast(shadowOf(sent.sentIntents[0]).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        idle()
        assertEquals(2, row(uri).type)
    }

    @Test
    fun mmsIsStoredInTheOutboxThenSent() {
        val picture = ByteArray(300) { it.toByte() }
        val draft = Message2(id = 0, threadId = MessageHelper.getThreadIdForNumber(app, number), address = number,
            date = System.currentTimeMillis(), body = "Look", transportType = 1, subId = -1, parts = listOf(MessageMedia("image/png", picture, null)))
        // As the chat's attachment send does: store in the system outbox, then send the synced row.
        val stored = a_2.k(app, draft, null) as Uri
        val message = MessageHelper.findBySystemId(app, 1, ContentUris.parseId(stored))!!
        message.parts = draft.parts
        a_2.l(message, app)
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultimediaMessageParams
        // The PDU file behind the FileProvider uri (cache root), as the radio reads it.
        val pdu = File(app.cacheDir, sent.contentUri.lastPathSegment!!).readBytes()
        assertEquals(0x8C.toByte(), pdu[0]) // X-Mms-Message-Type
        assertEquals(0x80.toByte(), pdu[1]) // m-send-req
        assertTrue(String(pdu, Charsets.ISO_8859_1).contains("Look") && String(pdu, Charsets.ISO_8859_1).contains(String(picture, Charsets.ISO_8859_1)))
        app.sendOrderedBroadcast(shadowOf(sent.sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        idle()
        assertEquals(2, row(message.uri).type)
    }

    @Test
    fun scheduledMessageWaitsQueuedUntilResent() {
        app.prefs.prefs.edit().putBoolean("deliveryReport", false).apply()
        val (code, uri) = send("Later", System.currentTimeMillis() + 3600_000L)
        assertEquals(0, code)
        assertNull(shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
        val queued = MediaUtils.queryType6Items(app)
        assertEquals(listOf(uri), queued.map { it.uri })
        // Its time come, the delayed-send worker re-sends it on the SIM it was stored with.
        SmsSendTask.processMessage(SmsSendTask(app, queued[0]))
        val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).lastSentMultipartTextMessageParams
        assertEquals(listOf("Later"), sent.parts)
        assertTrue(sent.deliveryIntents.isEmpty())
        awaitSendWork() // the work the stored message scheduled
    }

    @Test
    fun startUpSendsTheRowsQueuedMeanwhile() {
        settle { !app.backgroundLoading } // the test App's own start-up first
        // On a second SIM, which no other test sends on.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo(), SubscriptionInfoBuilder.newBuilder().setId(4).buildSubscriptionInfo())
        val thread = MessageHelper.getThreadIdForNumber(app, number)
        val queued = app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, thread), ContentValues().apply {
            put("transport_type", 0); put("address", number); put("body", "Queued"); put("type", 6); put("sub_id", 4)
            put("date", System.currentTimeMillis() - 1000) })!!
        StartupTask(app, 1, 0)() // the background part of the next start
        val radio = shadowOf(SmsManager.getSmsManagerForSubscriptionId(4))
        awaitSendWork { radio.lastSentMultipartTextMessageParams?.parts == listOf("Queued") } // sent on its SIM
        assertEquals(number, radio.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(2, row(queued).type) // out of the queue
    }

    @Test
    fun sendRefusesWithoutRoleSimOrText() {
        assertEquals(4, send("").first)
        // The SMS manager refuses a message without an address: the stored row is marked failed.
        val (code, uri) = send("Hi", to = "")
        assertEquals(3, code)
        assertEquals(5, row(uri!!).type)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos()
        assertEquals(2, send("Hi").first)
        shadowOf(app.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_SMS)
        assertEquals(1, send("Hi").first)
        assertNull(shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
    }
}
