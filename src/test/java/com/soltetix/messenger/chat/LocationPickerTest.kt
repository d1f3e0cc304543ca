/*
 * Drives the chat's location flow end to end under Robolectric. A ChatActivity opened for an
 * smsto: intent shows its attach panel, and the location button starts LocationActivity for a
 * result with request code 4; the test then builds that activity from the started intent. A
 * dynamic proxy stands in for the map delegate: the camera position is whatever `target` holds,
 * and the camera-idle listener is captured. Firing that listener twice checks that a lookup for a
 * point the camera has left is dropped, then that rounded coordinates are shown. Confirming
 * finishes the picker, and handing its result back to the chat sends the link as an SMS.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.chat.ui.AttachMenuFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.run.ChatPhone
import com.soltetix.messenger.run.ChatPhone.await
import com.soltetix.messenger.run.ChatPhone.sent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The chat's location picker (LocationActivity): a point chosen on the map is sent as a map link. */
@RunWith(RobolectricTestRunner::class)
class LocationPickerTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val number = "5551234"

    @Before
    fun setUp() = ChatPhone.install(app)

    @Test
    fun locationPickedOnTheMapIsSentAsALink() {
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))).setup().get()
        chat.findViewById<View>(R.id.btn_giphy).performClick()
        await("the attach panel") { (chat.getFragment(4) as AttachMenuFragment?)?.binding }
        chat.findViewById<View>(R.id.btnLocation).performClick()
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name to 4, started.intent.component!!.className to started.requestCode)
        val picker = Robolectric.buildActivity(LocationActivity::class.java, started.intent).setup().get()
        // No Play services here: the test hands the activity a map whose camera rests on [target].
        var target = LatLng(1.0, 2.0)
        // Holds the camera-idle listener that the picker registers on the map; it stays null until
        // setOnCameraIdleListener reaches the proxy.
        var idle: zzp? = null
        // Every delegate call other than the two handled here returns null, so only the camera
        // position and the idle listener have any effect.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, m, args ->
            when (m.name) {
                "getCameraPosition" -> CameraPosition.fromLatLngZoom(target, 15f)
                "setOnCameraIdleListener" -> { idle = args[0] as zzp; null }
                else -> null
            }
        } as IGoogleMapDelegate
        picker.onMapReady(GoogleMap(delegate))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(picker).lastRequestedPermission.requestedPermissions[0])
        // The address of a point the camera has since left is dropped; the progress bar stays.
        idle!!.zzb()
        // Moving the target after the first idle event makes that event's point stale by the time
        // the main looper runs its work.
        target = LatLng(51.500729, -0.124628)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("" to View.VISIBLE, picker.binding.addressView.text.toString() to picker.binding.progressBar.visibility)
        // With no address found, the rounded coordinates are shown.
        idle!!.zzb()
        shadowOf(Looper.getMainLooper()).idle()
        // 51.500729 rounds to 51.50073 and -0.124628 rounds to -0.12463, so the shown text has
        // five decimals, while the sent link below keeps the full values.
        assertEquals("51.50073, -0.12463" to View.GONE, picker.binding.addressView.text.toString() to picker.binding.progressBar.visibility)
        picker.binding.confirmButton.performClick()
        assertEquals(true, picker.isFinishing)
        // The picker's result code and intent are fed back to the chat by hand, under the intent
        // it was started with.
        shadowOf(chat).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        await("the SMS") { sent("My location: https://maps.google.com/?q=51.500729,-0.124628") }
    }
}
