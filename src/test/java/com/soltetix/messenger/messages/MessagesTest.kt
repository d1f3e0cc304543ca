/*
 * Robolectric tests for the message side: SMS and MMS arriving as broadcasts, the program's
 * Provider and its mirror in the fake system SMS store, notification actions, the workers and the
 * resource download service. setUp installs the fake store, clears what the process-wide
 * SmsManager shadow recorded and sets one active subscription with id 3; tests that need the
 * default SMS role call makeDefault. Robolectric does not run started services by itself, so the
 * local settle pops each started-service intent, builds and starts the watched service classes,
 * and pumps all loopers until a condition holds. tearDown then drains services, the HTTP server
 * and WorkManager's task thread before the next test. The companion object builds the raw SMS and
 * MMS PDUs that the broadcasts carry.
 */
package com.soltetix.messenger.messages

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.Service
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.actions.ActionTask
import app.db.message.Message2
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.DelayedSendWorker
import com.soltetix.messenger.LocalNotificationWorker
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.WapDeliverReceiver
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.run.SystemSmsProvider
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The message store, receiving SMS/MMS, message notifications and the area's workers and services. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var system: SystemSmsProvider
    private val sender = "+15551234567"
    /**
     * Set only by the resource download test; tearDown stops it whether or not the test passed.
     */
    private var server: HttpServer? = null

    @Before
    fun setUp() {
        system = SystemSmsProvider.install()
        // radio(3) and the single active subscription set below both use id 3.
        SystemSmsProvider.radio(3)
        // The platform keeps one SmsManager per process, and with it what earlier tests sent.
        shadowOf(SmsManager.getDefault()).apply {
            clearLastSentMultipartTextMessageParams(); clearLastSentMultimediaMessageParams(); clearLastDownloadedMultimediaMessageParams()
        }
        // One active subscription with id 3.
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // No service thread of this test may run on into the next one, nor WorkManager's start-up check
        // (ForceStopRunnable): run after the test, it finds no process name, throws, and Crashlytics' handler ends the VM.
        val drained = CountDownLatch(1)
        // A task queued on WorkManager's task thread counts the latch down only after everything
        // queued before it has run.
        WorkManagerImpl.getInstance(app).workTaskExecutor.executeOnTaskThread { drained.countDown() }
        // settle gets a 10-second limit, and leftover services are destroyed and the server
        // stopped even if settle throws.
        try { settle(10_000) } finally { running.forEach { it.destroy() }; server?.stop(0) }
        // It then waits up to 10 seconds for the latch and fails the test if WorkManager has not
        // drained.
        check(drained.await(10, TimeUnit.SECONDS)) { "WorkManager still busy" }
    }

    /**
     * Tests that skip this act as a non-default SMS app.
     */
    private fun makeDefault() = shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)

    /** The area's services that the program started and that have not stopped themselves yet. */
    private val running = ArrayList<ServiceController<out Service>>()

    /**
     * Runs the loopers and the area's started services until [done] holds and every service has stopped
     * itself (then it is destroyed, which ends an IntentService's thread), background tasks running meanwhile.
     */
    private fun settle(timeout: Long = 60_000, done: () -> Boolean = { true }) {
        // Only these three service classes are run; any other started-service intent is popped and
        // dropped, because neither branch below acts on it.
        val services = setOf(NotificationService::class.java, SyncService::class.java, ResourceDownloadService::class.java)
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            // Every live looper is idled; a failure from a looper that is quitting is ignored.
            for (looper in ShadowLooper.getAllLoopers()) if (looper.thread.isAlive) runCatching { shadowOf(looper).idle() } // a destroyed service's looper may be quitting
            // A service that stopped itself is destroyed and leaves the list, which ends an
            // IntentService's worker thread.
            running.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
            // One intent is consumed per pass, so a burst of starts is worked off over several
            // passes.
            val intent = shadowOf(app).nextStartedService
            val cls = services.firstOrNull { it.name == intent?.component?.className }
            // The service is created and given a start command with flags 0 and start id 1.
            if (cls != null) running += Robolectric.buildService(cls as Class<out Service>, intent).create().startCommand(0, 1)
            else if (intent == null && running.isEmpty() && done() && !app.backgroundLoading) return
            // Past the deadline, check throws IllegalStateException("not settled"), failing the
            // test instead of hanging.
            check(System.currentTimeMillis() < deadline) { "not settled" }
            // The 10 ms sleep lets background threads progress between passes.
            Thread.sleep(10)
        }
    }

    /**
     * A getter, so each read takes the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The radio's broadcast of one SMS in [parts]. */
    private fun deliver(from: String, vararg parts: String, action: String = Telephony.Sms.Intents.SMS_DELIVER_ACTION) =
        app.sendBroadcast(Intent(action).putExtra("pdus", Array<Any>(parts.size) { deliverPdu(from, parts[it]) }).putExtra("format", "3gpp"))

    /**
     * Rows are sorted by date and each is wrapped as Message2; a null cursor fails the test
     * through !!.
     */
    private fun local(uri: Uri, selection: String? = null) =
        app.contentResolver.query(uri, null, selection, null, "date")!!.use { c -> List(c.count) { c.moveToNext(); Message2(c) } }

    /**
     * Reads the fake system database directly, in row-id order, pairing each body with its read
     * flag.
     */
    private fun systemSms() = system.db.rawQuery("SELECT body, read FROM sms ORDER BY _id", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) to c.getInt(1) } }

    /** Runs a worker as WorkManager does, with [input]. */
    private fun work(cls: Class<out Worker>, input: Data = Data.EMPTY): ListenableWorker.Result {
        // WorkerParameters are built by hand: a random id, no tags, run attempt 0, a single-thread
        // executor, and progress and foreground updaters that return already completed futures.
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), androidx.work.DefaultWorkerFactory,
            { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }, { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } })
        // The worker is made through its (Context, WorkerParameters) constructor and doWork runs
        // on the test thread, so the result comes back synchronously; the executor is shut down
        // afterwards.
        try { return cls.getConstructor(android.content.Context::class.java, WorkerParameters::class.java).newInstance(app, params).doWork() }
        finally { executor.shutdown() }
    }

    @Test
    fun smsToTheDefaultAppIsStoredAndNotifiedUnlessBlocked() {
        makeDefault()
        // The number is blocked before its message arrives, so that message never reaches the
        // system store.
        app.prefs.setChatBlocked("+15550001111", true)
        deliver("+15550001111", "Spam")
        // deliver puts one PDU per part into the same broadcast, so these two parts arrive as one
        // message.
        deliver(sender, "Your code ", "is 482913") // two parts, joined
        settle { notifications.size() == 2 }
        // Only the joined message reaches the system store, unread, and statsReceived below counts
        // just that one.
        assertEquals(listOf("Your code is 482913" to 0), systemSms())
        val message = local(Provider.messageUri).single()
        assertEquals(sender, message.address)
        assertEquals(1, app.prefs.prefs.getInt("statsReceived", 0))
        // The notification is tagged with the thread id and posted under id 1.
        val shown = notifications.getNotification(message.threadId.toString(), 1)
        assertEquals(sender, shown.extras.getString(Notification.EXTRA_TITLE))
        // The body holds a run of digits, so a copy action for that code is added after Reply and
        // Mark as read.
        assertEquals(listOf("Reply", "Mark as read", "Copy 482913"), shown.actions.map { it.title.toString() })
    }

    @Test
    fun notificationCopiesTheCodeRepliesAndMarksRead() {
        makeDefault()
        deliver(sender, "Your code is 482913")
        settle { notifications.size() == 2 }
        val threadId = local(Provider.messageUri).single().threadId
        // Actions sit in the order Reply, Mark as read, Copy, so index 2 is the copy action.
        val actions = notifications.getNotification(threadId.toString(), 1).actions
        // Copy: the code goes to the clipboard, and the thread is read.
        app.startService(shadowOf(actions[2].actionIntent).savedIntent)
        // The PendingIntent's saved intent is started as a service, standing for a tap; settle
        // then runs NotificationService.
        settle { notifications.size() == 0 }
        assertEquals("482913", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(listOf("Your code is 482913" to 1), systemSms())
        // The thread is marked read in both stores: read 1 in the system store and read in the
        // program's own.
        assertTrue(local(Provider.messageUri).single().read)
        // Reply: the answer is sent by SMS to the sender.
        deliver(sender, "Call me")
        settle { notifications.size() == 2 }
        // "Call me" holds no code, so there are only two actions and Reply is at index 0.
        val reply = notifications.getNotification(threadId.toString(), 1).actions.also { assertEquals(2, it.size) }[0] // no code to copy
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        // The typed answer is added under the key "reply_text", as a reply typed in the
        // notification would be.
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putCharSequence("reply_text", "On my way") })
        app.startService(intent)
        val radio = shadowOf(SmsManager.getDefault())
        // The wait ends only once the SMS is handed to the radio and the notification is gone.
        settle { radio.lastSentMultipartTextMessageParams != null && notifications.size() == 0 }
        assertEquals(listOf("On my way"), radio.lastSentMultipartTextMessageParams.parts)
        assertEquals(sender, radio.lastSentMultipartTextMessageParams.destinationAddress)
        // Swiping the notification away forgets its messages.
        deliver(sender, "Later")
        settle { notifications.size() == 2 }
        // The notification's delete intent is started directly, standing for a swipe.
        app.startService(shadowOf(notifications.getNotification(threadId.toString(), 1).deleteIntent).savedIntent)
        settle { notifications.size() == 0 }
        assertTrue(app.prefs.notificationMessageIds.isEmpty())
    }

    @Test
    fun smsToAnotherDefaultAppIsSyncedFromTheSystemStore() {
        // The default app stores the message, then the broadcast reaches this app.
        fun storedByTheDefaultApp(from: String, body: String) = app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI,
            ContentValues().apply { put("address", from); put("body", body); put("type", 1) })
        // Here the app lacks the SMS role, so the system store already holds the message when the
        // broadcast arrives.
        storedByTheDefaultApp(sender, "Hello")
        // The broadcast uses SMS_RECEIVED_ACTION, which a non-default app receives.
        deliver(sender, "Hello", action = Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        settle { notifications.size() == 2 }
        // The program's store gets its copy from the system store.
        assertEquals(listOf("Hello"), local(Provider.messageUri).map { it.body })
        // Only the default SMS app may reply.
        val threadId = local(Provider.messageUri).single().threadId
        assertEquals(listOf("Mark as read"), notifications.getNotification(threadId.toString(), 1).actions.map { it.title.toString() })
        // Any other change of the system store starts a sync of every thread.
        storedByTheDefaultApp("+15557654321", "Elsewhere")
        // Notifying a change on the conversations URI stands for another app writing to the system
        // store.
        app.contentResolver.notifyChange(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, null)
        settle { local(Provider.messageUri).size == 2 }
        // The synced message from +15557654321 gets its own thread, making two.
        assertEquals(2, local(Provider.threadsUri).size)
    }

    @Test
    fun providerKeepsThreadsUnreadFavouritesAndCascadesDeletes() {
        // The role is held, so the SMS inserted later in this test is also written to the system
        // store.
        makeDefault()
        val resolver = app.contentResolver
        // A peer address ("token;label") gets a thread of its own, from 65536 on, found again by its token.
        val peer = MessageHelper.getThreadIdForNumber(app, "peer1;Bob")
        assertEquals(65536L, peer)
        fun store(body: String) = resolver.insert(ContentUris.withAppendedId(Provider.threadUri, peer), ContentValues().apply {
            // Peer messages use transport type 3; the 5 ms pause keeps the dates distinct, so
            // ordering by date is deterministic.
            put("transport_type", 3); put("address", "peer1;Bob"); put("body", body); put("type", 1); put("read", 0) })!!.also { Thread.sleep(5) }
        val first = store("Hi")
        store("Hello")
        // The same token with a different label maps to the same thread.
        assertEquals(peer, MessageHelper.getThreadIdForNumber(app, "peer1;Robert"))
        // The threads URI gives one row per thread, carrying its latest message, "Hello".
        assertEquals(listOf("Hello"), local(Provider.threadsUri).map { it.body })
        resolver.query(MessageHelper.getUnreadUri(Provider.threadsUri), null, null, null, null)!!.use {
            it.moveToNext()
            // Both stored messages are unread, so the unread query's _count is 2.
            assertEquals(2, it.getInt(it.getColumnIndex("_count")))
        }
        resolver.update(first, ContentValues().apply { put("favourite", 1) }, null, null)
        assertEquals(listOf("Hi"), local(MessageHelper.getFavouritesUri(peer)).map { it.body })
        // With thread 0, the favourites query still returns this message from the peer thread.
        assertEquals(listOf("Hi"), local(MessageHelper.getFavouritesUri(0L)).map { it.body })
        // Marking the thread read leaves no rows in the unread query.
        resolver.update(ContentUris.withAppendedId(Provider.threadUri, peer), ContentValues().apply { put("read", 1) }, null, null)
        assertEquals(0, resolver.query(MessageHelper.getUnreadUri(Provider.threadsUri), null, null, null, null)!!.use { it.count })
        // Deleting a single message leaves the rest of its thread.
        resolver.delete(first, null, null)
        assertEquals(listOf("Hello"), local(ContentUris.withAppendedId(Provider.threadUri, peer)).map { it.body })
        // An SMS goes to the system store first; deleting its thread clears it there too.
        val sms = MessageHelper.getThreadIdForNumber(app, sender)
        // Transport type 0 with type 2: this row lands in the system store unread.
        resolver.insert(ContentUris.withAppendedId(Provider.threadUri, sms), ContentValues().apply {
            put("transport_type", 0); put("address", sender); put("body", "Sent"); put("type", 2) })
        assertEquals(listOf("Sent" to 0), systemSms())
        resolver.delete(ContentUris.withAppendedId(Provider.threadUri, sms), null, null)
        assertEquals(emptyList<Any>(), systemSms())
        // Deleting the SMS thread leaves the peer thread's message in the program's store.
        assertEquals(listOf("Hello"), local(Provider.messageUri).map { it.body })
        // A restored SMS is written back to the system store and keeps its system id.
        val restored = resolver.insert(Uri.withAppendedPath(Provider.messageUri, "restore"), ContentValues().apply {
            // Inserted through the "restore" path, with its own date 1000, read flag and status
            // -1.
            put("transport_type", 0); put("thread_id", sms); put("address", sender); put("body", "Old"); put("type", 1)
            put("date", 1000L); put("read", 1); put("status", -1) })!!
        assertEquals(listOf("Old" to 1), systemSms())
        // The local row keeps 1 as systemId, the id its copy got in the system store.
        assertEquals(1L, local(restored).single().systemId)
    }

    @Test
    fun mmsPushIsDownloadedStoredAndNotified() {
        makeDefault()
        // Builds a notification PDU whose location header is the given URL.
        fun notificationInd(location: String) = mmsPdu(0x82, header(0x98, "T1") + byteArrayOf(0x8D.toByte(), 0x92.toByte(), 0x8A.toByte(), 0x80.toByte(),
            0x8E.toByte(), 1, 0x10, 0x88.toByte(), 3, 0x81.toByte(), 1, 0x3C) + header(0x83, location))
        val push = Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
            .putExtra("data", notificationInd("http://mmsc.example/m1"))
        // The class name targets WapDeliverReceiver explicitly.
        push.setClassName(app, WapDeliverReceiver::class.java.name)
        val radio = shadowOf(SmsManager.getDefault())
        app.sendBroadcast(push)
        // The wait ends once the radio has been asked to download.
        settle { radio.lastDownloadedMultimediaMessageParams != null }
        val download = radio.lastDownloadedMultimediaMessageParams
        assertEquals("http://mmsc.example/m1", download.locationUrl)
        // The same push again is a duplicate: nothing more is fetched.
        radio.clearLastDownloadedMultimediaMessageParams()
        app.sendBroadcast(push)
        settle()
        // The repeated push fetches nothing.
        assertNull(radio.lastDownloadedMultimediaMessageParams)
        // The radio writes the retrieved message and reports the download done.
        val text = "See you"
        // The text part is built from the text's length and bytes.
        val part = byteArrayOf(1, 1, text.length.toByte(), 0x83.toByte()) + text.toByteArray()
        // The retrieved PDU is written to the file the download's content URI names under images/,
        // the way the radio would write it.
        File(app.filesDir, "images/" + download.contentUri.lastPathSegment).outputStream().use {
            it.write(mmsPdu(0x84, header(0x98, "T1") + byteArrayOf(0x8D.toByte(), 0x92.toByte(), 0x85.toByte(), 4, 0x60, 0, 0, 0, 0x84.toByte(), 0xA3.toByte()) + part))
        }
        // Sending the download's PendingIntent with RESULT_OK reports the download finished.
        download.downloadedIntent!!.send(app, Activity.RESULT_OK, null)
        settle { notifications.size() == 2 }
        val message = local(Provider.messageUri).single()
        // Transport type 1 marks the stored message as an MMS.
        assertEquals(1, message.transportType)
        assertEquals(text, message.body)
        assertEquals(sender, message.address)
        // One row is written to the system store's pdu table.
        assertEquals(1, system.db.rawQuery("SELECT _id FROM pdu", null).use { it.count })
        // The network is told that the message was retrieved.
        val resp = File(app.filesDir, "images/" + radio.lastSentMultimediaMessageParams.contentUri.lastPathSegment).readBytes()
        assertEquals(0x83.toByte(), resp[1]) // m-notifyresp-ind
        // The system's phone process, which fetches the next message, may write its file.
        val granted = ArrayList<String>()
        // The wrapper records only which packages are granted URI permission.
        val context = object : ContextWrapper(app) { override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) { granted += toPackage } }
        // ActionTask runs the receiver on a second notification directly, with the recording
        // context.
        ActionTask(WapDeliverReceiver(), 0, context, Intent().putExtra("data", notificationInd("http://mmsc.example/m2"))).invoke()
        // Exactly one grant is recorded, to the expected package.
        assertEquals(listOf("com.android.phone"), granted)
    }

    @Test
    fun delayedSendWorkerSendsDueMessagesAndWaitsForTheRest() {
        makeDefault()
        val threadId = MessageHelper.getThreadIdForNumber(app, sender)
        // Type 6 holds a message until its date; transport defaults to 0.
        fun schedule(body: String, at: Long, transport: Int = 0) = app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply {
            put("transport_type", transport); put("address", sender); put("body", body); put("type", 6); put("date", at) })!!
        // One second overdue; the next is due 86,400,000 ms (24 hours) ahead; the third is overdue
        // on transport type 4.
        val due = schedule("Now", System.currentTimeMillis() - 1000)
        schedule("Tomorrow", System.currentTimeMillis() + 86_400_000L)
        val byTelegram = schedule("By Telegram", System.currentTimeMillis() - 1000, transport = 4)
        // The worker reports success even though the transport-4 message is not sent.
        assertEquals(ListenableWorker.Result.success(), work(DelayedSendWorker::class.java))
        val radio = shadowOf(SmsManager.getDefault())
        assertEquals(listOf("Now"), radio.lastSentMultipartTextMessageParams.parts)
        // The sent message's type becomes 2. The transport-4 row is then expected to end with
        // status 64, and exactly one unfinished DSW job to remain for the message due tomorrow.
        assertEquals(2, local(due).single().type)
        // Telegram is off: the message stays, failed, for the hourly fallback to SMS.
        assertEquals(64, local(byTelegram).single().status)
        // One send waits for the rest (each schedule cancels the one before it, whose info may stay a while).
        assertEquals(1, androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("DSW").get().count { !it.state.isFinished })
    }

    @Test
    fun telegramMessageFailedForAnHourFallsBackToSmsOnlyAsTheDefaultApp() {
        // The role is not held yet, so the first run must not fall back to SMS.
        val threadId = MessageHelper.getThreadIdForNumber(app, sender)
        val failed = app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply {
            put("transport_type", 4); put("address", sender); put("body", "Via Telegram"); put("type", 2); put("status", 0)
            // Sent as type 2 with status 0, dated 7,200,000 ms (two hours) ago.
            put("date", System.currentTimeMillis() - 7_200_000L) })!!
        val radio = shadowOf(SmsManager.getDefault())
        work(DelayedSendWorker::class.java)
        // The first run sets status 64 and sends nothing, since the app is not the default SMS
        // app.
        assertEquals(64, local(failed).single().status)
        assertNull(radio.lastSentMultipartTextMessageParams)
        makeDefault()
        // With the role held, the second run sends it by SMS.
        work(DelayedSendWorker::class.java)
        settle { radio.lastSentMultipartTextMessageParams != null }
        assertEquals(listOf("Via Telegram"), radio.lastSentMultipartTextMessageParams.parts)
        // The stored row switches to transport type 0.
        assertEquals(listOf(0 to "Via Telegram"), local(Provider.messageUri).map { it.transportType to it.body }) // now an SMS
    }

    @Test
    fun localReminderOpensTheApp() {
        // Start-up work is drained first, so only the reminder's notification is new.
        settle()
        work(LocalNotificationWorker::class.java, Data.Builder().putInt("id", 11).putString("title", "Premium").putString("text", "Try it").build())
        // Input id 11 is posted as notification 13; the original 11 comes back as an extra on the
        // content intent.
        val shown = notifications.getNotification(13)
        assertEquals("reminder", shown.channelId)
        assertEquals("Try it", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(11, shadowOf(shown.contentIntent).savedIntent.getIntExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", 0))
    }

    @Test
    fun resourceDownloadUnpacksTheServersArchiveOnce() {
        // A zip holding one entry, ringtones/bell.ogg, with three bytes.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("ringtones/bell.ogg")); it.write(byteArrayOf(1, 2, 3)) }
        }.toByteArray()
        val requests = ArrayList<String?>()
        // Port 0 lets the system choose a free port, read back below for res_url.
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/res/ringtones.zip") { exchange ->
                requests += exchange.requestHeaders.getFirst("If-None-Match")
                exchange.responseHeaders.add("ETag", "v1")
                // A request carrying ETag v1 gets 304 with no body; any other gets 200 and the
                // zip.
                if (requests.last() == "v1") exchange.sendResponseHeaders(304, -1)
                else { exchange.sendResponseHeaders(200, zip.size.toLong()); exchange.responseBody.write(zip) }
                exchange.close()
            }
            start()
        }
        // res_url points the download service at this local server.
        app.prefs.prefs.edit().putString("res_url", "http://localhost:${server!!.address.port}/res/").apply()
        val progress = ArrayList<Int>()
        // The receiver reads watched on each broadcast, so changing it later redirects which
        // resource's progress is recorded.
        var watched = "ringtones.zip"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { // the start-up's own downloads aside
                // -2 marks a broadcast without a progress extra.
                if (intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") == watched) progress += intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", -2)
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"))
        // Settling first lets the start-up downloads finish before this one starts.
        settle()
        ResourceDownloadService.start(app, "ringtones.zip")
        settle()
        assertTrue(File(app.filesDir, "ringtones/bell.ogg").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertTrue(ResourceDownloadService.isDownloaded(app, "ringtones.zip"))
        // Only the first and last values are checked: 0 at the start, 100 at the end.
        assertEquals(listOf(0, 100), listOf(progress.first(), progress.last())) // the download's own progress between
        // The next check sends the ETag, and the server's "not modified" counts as done.
        progress.clear()
        ResourceDownloadService.start(app, "ringtones.zip")
        settle()
        // The first request sends no ETag; the second sends v1 and receives 304.
        assertEquals(listOf(null, "v1"), requests)
        // The 304 is reported as 0 then 100, with nothing in between.
        assertEquals(listOf(0, 100), progress)
        // A resource that the server lacks fails, and nothing of it is kept.
        progress.clear()
        // /res/fonts.zip matches no server context, so the server answers it with 404.
        watched = "fonts.zip"
        ResourceDownloadService.start(app, watched)
        settle()
        // The failure is reported as progress -1 after 0.
        assertEquals(listOf(0, -1), progress)
        assertFalse(ResourceDownloadService.isDownloaded(app, watched))
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver) // the manager outlives this test
    }

    @Test
    fun readMessageOfASecretChatIsDeletedAfterTheDelay() {
        makeDefault()
        deliver(sender, "Secret")
        settle { local(Provider.messageUri).isNotEmpty() }
        val threadId = local(Provider.messageUri).single().threadId
        // The per-thread preference key "chatSecret" plus the thread id turns secret mode on.
        app.secretChat.prefs!!.edit().putBoolean("chatSecret$threadId", true).apply()
        app.contentResolver.update(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply { put("read", 1) }, null, null)
        // Marking the thread read starts a countdown for the message and schedules one alarm.
        assertTrue(app.secretChat.getRemainingMillis(local(Provider.messageUri).single().id) > 0)
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        // The main looper's clock moves 30 seconds on, which the test expects to pass the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        settle()
        assertEquals(emptyList<Message2>(), local(Provider.messageUri))
        // The message is gone from both the program's store and the system store.
        assertEquals(emptyList<Any>(), systemSms())
    }

    companion object {
        /** A GSM SMS-DELIVER PDU from an international number, with 7-bit text. */
        fun deliverPdu(from: String, text: String): ByteArray {
            // Worked example: "+15551234567" gives the 11 digits "15551234567", padded with F to
            // "15551234567F".
            val digits = from.removePrefix("+")
            val out = ByteArrayOutputStream()
            // The third byte is the number of digits (11 in the example), not the number of bytes.
            out.write(byteArrayOf(0, 4, digits.length.toByte(), 0x91.toByte()))
            (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).forEach { out.write(("" + it[1] + it[0]).toInt(16)) }
            // The fixed bytes end with the text length in characters, which for 7-bit text is also
            // the septet count.
            out.write(byteArrayOf(0, 0, 0x52, 0x21, 0x51, 0x21, 0x43, 0, 0, text.length.toByte()))
            var acc = 0
            var bits = 0
            for (c in text) {
                // Each character's 7 bits are shifted in above the bits already held.
                acc = acc or (c.code shl bits)
                bits += 7
                // Whole bytes leave low byte first. For "Hi": 'H' (0x48) leaves 7 bits; 'i' (0x69
                // shl 7) makes 0x34C8, so 0xC8 is written and 0x34 stays with 6 bits.
                while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
            }
            // The leftover bits form the last byte: 0x34 in the "Hi" example, giving C8 34.
            if (bits > 0) out.write(acc)
            return out.toByteArray()
        }

        /**
         * The field byte, the text's bytes, then a zero terminator.
         */
        private fun header(field: Int, text: String) = byteArrayOf(field.toByte()) + text.toByteArray() + 0

        /** An MMS PDU of [type] from +15551234567 with these headers (and body). */
        fun mmsPdu(type: Int, rest: ByteArray) = byteArrayOf(0x8C.toByte(), type.toByte()) +
            byteArrayOf(0x89.toByte(), 14, 0x80.toByte()) + "+15551234567".toByteArray() + 0 + rest
    }
}
