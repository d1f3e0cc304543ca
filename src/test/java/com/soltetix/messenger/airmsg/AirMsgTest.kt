/*
 * Drives the AirMsg feature end to end under Robolectric. The Wi-Fi Direct manager is replaced by
 * the Radio shadow, and Bob is played by a real loopback socket. Radio keeps the advertised
 * services, the discovery count, the connect target and the DNS-SD listeners in shared companion
 * state, which setUp clears so each test starts empty. bobNearby feeds those listeners,
 * groupChanged sends the connection broadcast, and connectToBob chains them into a full handshake.
 * Peer speaks one JSON object per line, and a file body follows its header as a single Base64
 * line.
 */
package com.soltetix.messenger.airmsg

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import app.wifidirect.WifiDirectState
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.db.message.MessageDatabase
import app.notify.MessageHelper
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.run.SystemSmsProvider
import com.soltetix.messenger.run.settle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiP2pManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Base64

/** AirMsg: the radar screen, Wi-Fi Direct discovery and connect, the session over TCP, the chat screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AirMsgTest.Radio::class, AirMsgTest.RadioChannel::class])
class AirMsgTest {
    /**
     * The application under test; its airMsg object holds the status, peers and session state
     * every test inspects.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    /** The Wi-Fi Direct radio: answers the DNS-SD calls the framework shadow leaves out, and keeps what was asked. */
    @Implements(WifiP2pManager::class)
    class Radio : ShadowWifiP2pManager() {
        /**
         * These fields live in the companion rather than in a shadow instance, so tests read them
         * directly and setUp must reset all five.
         */
        companion object {
            /**
             * Grows on addLocalService and empties on clearLocalServices, so its size tells
             * whether the app's advert is currently up.
             */
            val services = mutableListOf<WifiP2pServiceInfo>()
            var discoveries = 0
            var connectedTo: String? = null
            /**
             * Kept so a test can play the radio's answers; these stay null until the app registers
             * its listeners, hence the !! in bobNearby.
             */
            var found: WifiP2pManager.DnsSdServiceResponseListener? = null
            var txt: WifiP2pManager.DnsSdTxtRecordListener? = null
        }
        /**
         * Success is posted to the main looper rather than called inline, so the app's callback
         * runs only once the test lets the looper run.
         */
        private fun ok(l: WifiP2pManager.ActionListener?) { android.os.Handler(Looper.getMainLooper()).post { l?.onSuccess() } }
        @Implementation fun addLocalService(c: WifiP2pManager.Channel, s: WifiP2pServiceInfo, l: WifiP2pManager.ActionListener?) { services += s; ok(l) }
        @Implementation fun clearLocalServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { services.clear(); ok(l) }
        @Implementation fun addServiceRequest(c: WifiP2pManager.Channel, r: WifiP2pServiceRequest, l: WifiP2pManager.ActionListener?) { ok(l) }
        @Implementation fun clearServiceRequests(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { ok(l) }
        /**
         * Counted so the repeat test can see the search run again after time passes.
         */
        @Implementation fun discoverServices(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { discoveries++; ok(l) }
        /**
         * This call takes no ActionListener, so it only stores the two listeners.
         */
        @Implementation fun setDnsSdResponseListeners(c: WifiP2pManager.Channel, s: WifiP2pManager.DnsSdServiceResponseListener?,
                                                      t: WifiP2pManager.DnsSdTxtRecordListener?) { found = s; txt = t }
        /**
         * Records the target address so connectToBob can check that a tap on Bob's row reached the
         * radio.
         */
        @Implementation override fun connect(c: WifiP2pManager.Channel, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
            connectedTo = config.deviceAddress; ok(l)
        }
    }

    /** Its channel: closing it (API 27+) frees nothing here. */
    @Implements(WifiP2pManager.Channel::class)
    class RadioChannel {
        /**
         * A no-op, so closing the channel on reset has nothing to release.
         */
        @Implementation fun close() {}
    }

    /**
     * Gives the app the SMS role, every permission except location, and an enabled GPS provider,
     * so a test varies only location permission and Wi-Fi state.
     */
    @Before
    fun setUp() {
        Radio.services.clear(); Radio.discoveries = 0; Radio.connectedTo = null; Radio.found = null; Radio.txt = null
        // Clearing the singleton keeps an instance from an earlier test from being reused.
        MessageDatabase.instance = null
        SystemSmsProvider.install()
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Waits for the app's background loading to end before any screen is built.
        settle(100) { !app.backgroundLoading }
    }

    @After
    fun tearDown() {
        // The session is reset before the server and peer sockets close, and the final settle lets
        // whatever that posts run before the next test.
        app.airMsg.reset()
        server?.close()
        sockets.forEach { it.close() }
        settle(100)
    }

    /**
     * Builds the radar screen through the full setup lifecycle.
     */
    private fun radar() = Robolectric.buildActivity(AirMsgActivity::class.java).setup().get()

    @Test
    fun radarScreenAsksForLocationAndAProfileNameThenSearches() {
        val screen = radar()
        screen.findViewById<Button>(R.id.btnAction).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        // Request code 1 is the one the screen expects back in onRequestPermissionsResult.
        assertEquals(1, asked.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Both results are 0, PackageManager.PERMISSION_GRANTED. The shadow grant above makes any
        // later permission check agree with them.
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(0, 0))
        // No profile name yet: the name dialog comes first.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.address).setText("Alice")
        dialog.findViewById<Button>(R.id.done).performClick()
        settle(100)
        assertEquals("Alice", app.prefs.profileName)
        // Status 1 after the search starts, with exactly one service advertised and at least one
        // discovery run.
        assertEquals(1, app.airMsg.status)
        assertEquals(1, Radio.services.size)
        assertTrue(Radio.discoveries > 0)
        // The stop button ends the search and withdraws the advert; the chat's reconnect link starts it again.
        screen.findViewById<View>(R.id.btnConfirm).performClick()
        settle(100)
        // Stopping drops the status to 0, clears the advert and stops AirMsgService.
        assertEquals(0, app.airMsg.status)
        assertTrue(Radio.services.isEmpty())
        assertEquals(AirMsgService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The EXTRA_TURNON flag makes a fresh radar screen start searching without a click.
        Robolectric.buildActivity(AirMsgActivity::class.java, Intent(app, AirMsgActivity::class.java)
            .putExtra("com.soltetix.messenger.airmsg.EXTRA_TURNON", true)).setup()
        settle(100)
        assertEquals(1, app.airMsg.status)
    }

    /**
     * The address must equal what Radio.connectedTo records once Bob's row is tapped.
     */
    private val bob = WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:b0"; deviceName = "Bob's phone" }
    /**
     * Closed in tearDown; null in tests where Alice owns the group.
     */
    private var server: ServerSocket? = null
    private val sockets = mutableListOf<Socket>()

    @Test
    fun radarSendsTheUserToSettingsWhileWifiOrGpsIsOff() {
        // With location granted, the only obstacles left are Wi-Fi and then GPS, checked in that
        // order.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = app.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        val screen = radar()
        // Clicks the action button, confirms the dialog it raises, and returns the action of the
        // activity that was started.
        fun settingsOpened(): String? {
            screen.findViewById<Button>(R.id.btnAction).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle(100)
            return shadowOf(screen).nextStartedActivity.action
        }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settingsOpened())
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settingsOpened())
        // Neither attempt starts a search, so the status stays 0.
        assertEquals(0, app.airMsg.status)
    }

    /** Bob's phone on the other end of the link: a raw socket that speaks the session's line protocol. */
    inner class Peer(val socket: Socket) {
        /**
         * UTF-8 on both ends, so names and text survive the line protocol.
         */
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        /**
         * Auto-flush pushes each println onto the socket at once.
         */
        val writer = PrintWriter(socket.getOutputStream(), true)
        /**
         * A 15 s read timeout makes a missing reply fail the test instead of hanging it.
         * Registering the socket lets tearDown close it.
         */
        init { socket.soTimeout = 15000; sockets += socket }
        fun send(json: String) = writer.println(json)
        fun read(): Map<*, *> = Gson().fromJson(reader.readLine(), Map::class.java)
    }

    /** Bob advertises AirMsg nearby: the radio reports his TXT record, then his service. */
    private fun bobNearby() {
        // The TXT record arrives before the service, carrying the id and name the peer list shows.
        // An empty name or another instance label is ignored, as the repeat test checks.
        Radio.txt!!.onDnsSdTxtRecordAvailable("airmsg._sms_p2p._tcp.local.", mapOf("id" to BOB, "name" to "Bob"), bob)
        Radio.found!!.onDnsSdServiceAvailable("AirMsg", "_sms_p2p._tcp.local.", bob)
        settle(100)
    }

    /** The system's broadcast that the group with Bob formed (owned by Bob, serving on this machine, or by Alice) or broke. */
    private fun groupChanged(formed: Boolean, aliceOwns: Boolean = false) {
        // The group's setters are not public API, so they are called by reflection.
        val group = WifiP2pGroup()
        val alice = WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:a1" }
        // The parameter type defaults to the argument's runtime class, which matches the object
        // setters.
        fun call(name: String, arg: Any, type: Class<*> = arg.javaClass) =
            ReflectionHelpers.callInstanceMethod<Any>(group, name, ClassParameter.from(type, arg))
        call("setOwner", if (aliceOwns) alice else bob)
        // setIsGroupOwner takes a primitive boolean, and arg.javaClass would give
        // java.lang.Boolean, so the type is passed explicitly.
        call("setIsGroupOwner", aliceOwns, Boolean::class.javaPrimitiveType!!)
        if (aliceOwns) call("addClient", bob)
        // A loopback owner address keeps both ends on this machine, whichever side serves.
        val info = WifiP2pInfo().apply { groupFormed = formed; isGroupOwner = aliceOwns; groupOwnerAddress = InetAddress.getLoopbackAddress() }
        val state = if (formed) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // The network info's connected flag follows formed, matching CONNECTED or DISCONNECTED.
        val network = ShadowNetworkInfo.newInstance(state, 13, 0, true, formed)
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
            .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group))
        settle(100)
    }

    /**
     * Alice searches from the radar screen and taps Bob, or (when [aliceOwns]) Bob taps Alice and she owns the group;
     * the group forms and both sides say hello.
     */
    private fun connectToBob(screen: AirMsgActivity = searching(), keepAlive: Int = 60000, aliceOwns: Boolean = false): Peer {
        if (!aliceOwns) {
            bobNearby()
            val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
            // Creates and binds row 0 by hand, then clicks it, so the tap lands on Bob's entry.
            val row = list.adapter!!.createViewHolder(list, 0)
            list.adapter!!.bindViewHolder(row, 0)
            row.itemView.performClick()
            settle(100) { Radio.connectedTo != null }
            assertEquals(bob.deviceAddress, Radio.connectedTo)
            // Status 2 while connecting, before any socket exists.
            assertEquals(2, app.airMsg.status)
        }
        val peer = if (aliceOwns) {
            groupChanged(true, aliceOwns = true)
            // Alice's phone serves: Bob connects once her server socket is up.
            val deadline = System.currentTimeMillis() + 10000
            var socket: Socket? = null
            while (socket == null) {
                check(System.currentTimeMillis() < deadline) { "Alice does not serve" }
                socket = runCatching { Socket(InetAddress.getLoopbackAddress(), 35467) }.getOrElse { Thread.sleep(100); null }
            }
            Peer(socket)
        } else {
            // Listens before the broadcast is sent, so Alice finds it when she connects. Backlog
            // is 1, and accept gives up after 20 s.
            server = ServerSocket(35467, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 20000 }
            groupChanged(true)
            Peer(server!!.accept())
        }
        // Alice speaks first. Only after her hello does Bob answer with his id, name, and
        // keep-alive in milliseconds as length.
        settle(100) { app.airMsg.pendingSession != null }
        val hello = peer.read()
        assertEquals("hello", hello["type"])
        assertEquals("Alice", hello["userName"])
        peer.send("""{"type":"hello","userId":"$BOB","userName":"Bob","length":$keepAlive}""")
        // Status 3 marks an open session.
        settle(100) { app.airMsg.status == 3 }
        return peer
    }

    private fun searching(): AirMsgActivity {
        // commit writes the profile name synchronously, so the radar skips the name dialog.
        app.prefs.prefs.edit().putString("profileName", "Alice").commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = radar()
        screen.findViewById<Button>(R.id.btnAction).performClick()
        settle(100)
        return screen
    }

    @Test
    fun searchFindsBobConnectsAndOpensTheSession() {
        connectToBob()
        // connectedPeer prints as id;name, the same form used as the message address.
        assertEquals("$BOB;Bob", app.airMsg.connectedPeer.toString())
        // The foreground service shows the status.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        val service = Robolectric.buildService(AirMsgService::class.java, started).create().startCommand(0, 1).get()
        // "android.text" is the key of Notification.EXTRA_TEXT.
        assertEquals("Chatting with Bob", shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
    }

    /**
     * Returns rows whose transport_type is 3, ordered by _id, each as a column-to-string map.
     */
    private fun rows(): List<Map<String, String?>> =
        app.contentResolver.query(Provider.messageUri, null, "transport_type=3", null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }.toList()
        }

    @Test
    fun sessionStoresTheTextAndFileBobSends() {
        val peer = connectToBob()
        peer.send("""{"type":"getthis","message":"Hi Alice"}""")
        val gif = "GIF89a-bytes".toByteArray()
        // The header announces the file's size; the Base64 body follows on the next line.
        peer.send("""{"type":"getthis","mimeType":"image/gif","filename":"a/b.gif","length":${gif.size}}""")
        peer.send(Base64.getEncoder().encodeToString(gif))
        // The file is moved in place under the new row's id, then the notification service starts.
        val stored = { rows().getOrNull(1)?.let { File(app.filesDir, MessageHelper.getMmsFileName(it["_id"]!!.toLong())) } }
        settle(100) { stored()?.exists() == true }
        val (text, file) = rows()
        // Received text is stored with type 1 and read 0 under the id;name address.
        assertEquals(listOf("$BOB;Bob", "1", "0", "Hi Alice"), listOf(text["address"], text["type"], text["read"], text["body"]))
        assertEquals("image/gif", file["mms_type"])
        assertArrayEquals(gif, stored()!!.readBytes())
        settle(100)

        // Both are notified.
        val notify = generateSequence { shadowOf(app).nextStartedService }.last { it.component!!.className == NotificationService::class.java.name }
        Robolectric.buildService(NotificationService::class.java, notify).create().startCommand(0, 1)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is tagged with the thread id and has id 1.
        settle(100) { shown.getNotification(text["thread_id"], 1) != null }
    }

    @Test
    fun chatSendsSharedTextAndAContactAndOffersToReconnectOnceTheGroupBreaks() {
        val peer = connectToBob()
        // The smsto address uses the id;name form that matches the open session.
        val share = Intent(Intent.ACTION_SEND, Uri.parse("smsto:$BOB;Bob")).putExtra(Intent.EXTRA_TEXT, "Hello Bob")
        val chat = Robolectric.buildActivity(AirMsgChatActivity::class.java, share).setup().get()
        val offline = chat.findViewById<View>(R.id.layoutOffline)
        assertEquals(View.GONE, offline.visibility)
        chat.findViewById<View>(R.id.picker_button).performClick()
        val text = peer.read()
        assertEquals(listOf("getthis", "Hello Bob"), listOf(text["type"], text["message"]))
        val card = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Carol\r\nTEL:555\r\nEND:VCARD\r\n".toByteArray()
        chat.sendAttachment("Carol", "text/x-vcard", card)
        val header = peer.read()
        // Gson reads length as a Double, so card.size is widened to match.
        assertEquals(listOf("text/x-vcard", "Carol", card.size.toDouble()), listOf(header["mimeType"], header["filename"], header["length"]))
        assertArrayEquals(card, Base64.getDecoder().decode(peer.reader.readLine()))
        settle(100) { rows().size == 2 }
        assertEquals(listOf("Hello Bob", "Carol"), rows().map { it["body"] })
        // Sent rows carry type 2, against 1 for Bob's incoming rows.
        assertEquals(listOf("2", "2"), rows().map { it["type"] })
        settle(100) { chat.chatMessagesFragment!!.adapter.itemCount == 2 }

        groupChanged(false)
        // A broken group falls back to status 1, with the offline banner shown and the input
        // fragment hidden.
        assertEquals(1, app.airMsg.status)
        assertEquals(View.VISIBLE, offline.visibility)
        assertTrue(chat.chatInputFragment!!.isHidden)
        chat.findViewById<View>(R.id.btnReconnect).performClick()
        val radar = shadowOf(chat).nextStartedActivity
        assertEquals(AirMsgActivity::class.java.name, radar.component!!.className)
        // The reconnect link opens the radar with EXTRA_TURNON set, so the search restarts.
        assertTrue(radar.getBooleanExtra("com.soltetix.messenger.airmsg.EXTRA_TURNON", false))
    }

    @Test
    fun mainScreenShowsTheIndicatorOncePeersAreNearby() {
        app.prefs.password = "1234"
        val main = Robolectric.buildActivity(com.soltetix.messenger.main.MainActivity::class.java).setup().get()
        settle(100)
        // The nearby indicator stays hidden until a peer is found.
        assertEquals(View.GONE, main.binding.airMsgAnimation.visibility)
        searching()
        bobNearby()
        assertEquals(View.VISIBLE, main.binding.airMsgAnimation.visibility)
        main.binding.airMsgAnimation.performClick()
        assertEquals(AirMsgActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun searchRepeatsAndIgnoresAdvertsWithoutANameOrOfAnotherServiceAndCountsRepeatsOnce() {
        searching()
        // Every 10 to 20 s the search runs again.
        val runs = Radio.discoveries
        // Idling 21 s passes the longest 20 s gap between searches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(Radio.discoveries > runs)
        // An empty name is dropped.
        Radio.txt!!.onDnsSdTxtRecordAvailable("airmsg._sms_p2p._tcp.local.", mapOf("id" to BOB, "name" to ""), bob)
        Radio.found!!.onDnsSdServiceAvailable("AirMsg", "_sms_p2p._tcp.local.", bob)
        // A TXT record under another instance label is dropped as well.
        Radio.txt!!.onDnsSdTxtRecordAvailable("other._sms_p2p._tcp.local.", mapOf("id" to BOB, "name" to "Bob"), bob)
        Radio.found!!.onDnsSdServiceAvailable("AirMsg", "_sms_p2p._tcp.local.", bob)
        settle(100)
        assertTrue(app.airMsg.peers.isEmpty())
        bobNearby()
        // Hearing Bob twice still yields a single peer.
        bobNearby()
        assertEquals(listOf("Bob"), app.airMsg.peers.map { it.label })
    }

    @Test
    fun garbageOnTheLinkEndsTheSession() {
        val peer = connectToBob()
        peer.send("not json")
        // A line that does not parse as JSON closes the session, clearing both the pending session
        // and the peer.
        settle(100) { app.airMsg.status == 0 }
        assertEquals(null, app.airMsg.pendingSession)
        assertEquals(null, app.airMsg.connectedPeer)
    }

    @Test
    fun aSilentPeerIsDroppedAfterItsKeepAliveTimeout() {
        // A 1000 ms keep-alive with no traffic from Bob lets Alice drop him quickly.
        connectToBob(keepAlive = 1000)
        settle(100) { app.airMsg.status == 0 }
        assertEquals(null, app.airMsg.pendingSession)
    }

    @Test
    fun whenBobConnectsToAliceSheOwnsTheGroupAndServes() {
        // Alice serves on loopback, and the test's socket connects to her as Bob.
        connectToBob(aliceOwns = true)
        assertEquals("$BOB;Bob", app.airMsg.connectedPeer.toString())
    }

    @Test
    fun wifiDirectSwitchedOffEndsTheSearch() {
        searching()
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED))
        settle(100) { app.airMsg.status == 0 }
        // The session records the DISABLED state it was told about.
        assertEquals(WifiDirectState.DISABLED, app.airMsg.p2pSession!!.state)
    }

    companion object {
        /**
         * Bob's id, used in his TXT record, his hello and the id;name address.
         */
        const val BOB = "0123456789abcdef0123456789abcdef"
    }
}
