/*
 * Drives the lock screens under Robolectric: setting a code, unlocking with it, the calculator
 * screen, the intruder selfie and its gallery, the lock settings flow and the calculator
 * onboarding. Keys are pressed through tap, which idles the main looper and clicks the keypad
 * grid's view holder at a position. typeCode maps digits through PasswordActivity.KEYPAD_VALUES
 * and typeCalculator maps characters through CalculatorActivity.keys, so a key absent from those
 * lists gives index -1 and no holder. unlockIntent adds the unlocking extra that the unlock tests
 * build their screens with.
 */
package com.soltetix.messenger.lock

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LockTest {
    private val app = RuntimeEnvironment.getApplication() as App

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps the keypad key at [position] (PasswordActivity.KEYPAD_VALUES or CalculatorActivity.keys). */
    private fun tap(activity: Activity, position: Int) {
        // Idling first lets the grid lay out its holders before the lookup.
        idle()
        val keys = activity.findViewById<RecyclerView>(R.id.recyclerView)
        keys.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun typeCode(activity: Activity, code: String) =
        code.forEach { tap(activity, PasswordActivity.KEYPAD_VALUES.indexOf(it.digitToInt())) }

    private fun typeCalculator(activity: Activity, keys: String) =
        keys.forEach { tap(activity, CalculatorActivity.keys.indexOf(it.toString())) }

    private fun unlockIntent(cls: Class<out Activity>) =
        Intent(app, cls).putExtra("com.soltetix.messenger.EXTRA_UNLOCKING", true)

    @Test
    fun setCodeTypedTwiceStoresIt() {
        // Mode 1, the same mode the settings screen starts its code screen with below.
        val activity = Robolectric.buildActivity(PasswordActivity::class.java,
            Intent(app, PasswordActivity::class.java).putExtra("com.soltetix.messenger.EXTRA_MODE", 1)).setup().get()
        typeCode(activity, "1234")
        typeCode(activity, "1243")
        // A mismatch starts over: nothing is stored.
        assertNull(app.prefs.password)
        typeCode(activity, "5678")
        typeCode(activity, "5678")
        assertEquals("5678", app.prefs.password)
        // Storing a code also sets passwordEmoji to true.
        assertTrue(app.prefs.prefs.getBoolean("passwordEmoji", false))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun unlockWithCodeOpensTheAppAndWrongCodeOffersReset() {
        app.prefs.password = "1234"
        val activity = Robolectric.buildActivity(PasswordActivity::class.java, unlockIntent(PasswordActivity::class.java)).setup().get()
        val forgot = activity.findViewById<TextView>(R.id.textForgot)
        typeCode(activity, "4321")
        assertEquals(View.VISIBLE, forgot.visibility)
        assertEquals(activity.getString(R.string.lock_wrong_code), activity.findViewById<TextView>(R.id.textInfo).text.toString())
        // Forgot: the help dialog's button starts the ten-minute reset.
        forgot.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button).performClick()
        // The reset moment is stored in the future, so it must be later than now.
        assertTrue(app.prefs.prefs.getLong("passwordReset", 0) > System.currentTimeMillis())
        assertEquals(PasswordResetActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Back on the lock leaves the app instead of returning to it.
        var left = false
        // Registered before back is pressed; the idle call after it delivers the backgrounded
        // broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { left = true }
        }, IntentFilter("com.soltetix.messenger.ACTION_APP_BACKGROUNDED"))
        activity.onBackPressed()
        idle()
        assertTrue(left)

        // The data URI on the unlock intent must reach the main screen unchanged once the code
        // matches.
        val again = Robolectric.buildActivity(PasswordActivity::class.java, unlockIntent(PasswordActivity::class.java)
            .setData(android.net.Uri.parse("sms:5551234"))).setup().get()
        typeCode(again, "1234")
        idle()
        val opened = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("sms:5551234", opened.dataString)
    }

    @Test
    fun calculatorCalculatesAndUnlocksWithCodeAndEquals() {
        app.prefs.password = "2468"
        val activity = Robolectric.buildActivity(CalculatorActivity::class.java, unlockIntent(CalculatorActivity::class.java)).setup().get()
        val display = activity.findViewById<TextView>(R.id.textCode)
        // 24 shows multiplication applied before addition, since strict left to right would give
        // (12+3)×4 = 60.
        typeCalculator(activity, "12+3×4=")
        assertEquals("24", display.text.toString())
        typeCalculator(activity, "9÷0=")
        // Division by zero shows the double value's text Infinity rather than an error.
        assertEquals("Infinity", display.text.toString())
        // AC clears the input before the next run of keys.
        tap(activity, CalculatorActivity.keys.indexOf("AC"))
        // Another four digits and "=" only calculate.
        typeCalculator(activity, "1357=")
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        tap(activity, CalculatorActivity.keys.indexOf("AC"))
        // 2468 followed by = matches the stored code, so this time the calculator opens
        // MainActivity.
        typeCalculator(activity, "2468=")
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCodeTakesAnIntruderSelfieShownInTheGallery() {
        app.prefs.password = "1234"
        app.prefs.prefs.edit().putBoolean("intruderSelfie", true).apply()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers a front-facing camera at index 0 so the screen has one to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val activity = Robolectric.buildActivity(PasswordActivity::class.java, unlockIntent(PasswordActivity::class.java)).setup().get()
        // The camera opens in the background, then joins the screen on the main thread.
        val deadline = System.currentTimeMillis() + 5000
        while (activity.camera == null && System.currentTimeMillis() < deadline) { Thread.sleep(10); idle() }
        typeCode(activity, "9999")
        // One wrong code adds exactly one record.
        val records = app.prefs.intruderRecords
        assertEquals(1, records.size)
        // The photo's file name is built from the record's time.
        val photo = File(app.filesDir, "intruder${records[0].time}.jpeg")
        while (!photo.exists() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(photo.exists())

        // The gallery shows the newest record first and deletes a record with its photo.
        val older = IntruderRecord(records[0].time - 60_000, 51.5, -0.12)
        app.prefs.prefs.edit().putString("intruderRecords", Gson().toJson(listOf(older, records[0]))).apply()
        val gallery = Robolectric.buildActivity(IntruderActivity::class.java).setup().get()
        idle()
        assertEquals(records[0].time, gallery.records[0].time)
        // The detail page for the new record is found among the fragments by its time.
        val page = gallery.supportFragmentManager.fragments.filterIsInstance<app.intruder.IntruderDetailFragment>()
            .first { it.intruder.time == records[0].time }
        // A fake menu item triggers the delete action directly.
        page.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_delete))
        assertFalse(photo.exists())
        // Only the older record remains, and the deleted record's photo is gone.
        assertEquals(listOf(older.time), app.prefs.intruderRecords.map { it.time })
    }

    @Test
    fun lockSettingsSetACodeAfterTheDefaultSmsRole() {
        val activity = Robolectric.buildActivity(SettingsLockActivity::class.java).setup().get()
        activity.binding.selfieSwitch.performClick()
        // The selfie needs a code first: the switch stays off and a dialog says so.
        assertFalse(activity.binding.selfieSwitch.isChecked)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        activity.binding.lockSwitch.performClick()
        val roleRequest = shadowOf(activity).nextStartedActivityForResult
        // Request code 2 is the default-SMS role request; the role is granted before the result
        // arrives so the screen sees it held.
        assertEquals(2, roleRequest.requestCode)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(activity).receiveResult(roleRequest.intent, Activity.RESULT_OK, null)
        val codeScreen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, codeScreen.intent.getIntExtra("com.soltetix.messenger.EXTRA_MODE", 0))
        // The code and the emoji flag are written directly before the code screen's OK result is
        // delivered.
        app.prefs.password = "1234"
        app.prefs.prefs.edit().putBoolean("passwordEmoji", true).apply()
        shadowOf(activity).receiveResult(codeScreen.intent, Activity.RESULT_OK, null)
        assertTrue(activity.binding.lockSwitch.isChecked)
        // Turning the lock on leaves the intruder switch off.
        assertFalse(activity.binding.intruderSwitch.isChecked)

        // With a code, the selfie first asks through its prompt, then for the camera and location.
        activity.binding.selfieSwitch.performClick()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        // Request code 4 is the selfie prompt, built here as its own activity from the started
        // intent.
        assertEquals(4, prompt.requestCode)
        val dialog = Robolectric.buildActivity(IntruderSelfieDialog::class.java, prompt.intent).setup().get()
        (dialog.binding.secondary as View).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        val asked = shadowOf(activity).lastRequestedPermission
        // Request code 5 asks for the permissions; all are granted, and the all-zero array passed
        // back means PERMISSION_GRANTED for each.
        assertEquals(5, asked.requestCode)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(5, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertTrue(activity.binding.selfieSwitch.isChecked)
    }

    @Test
    fun calculatorWithoutACodeOpensItsOnboardingWhoseLastPageCloses() {
        // With no stored code, the calculator starts its onboarding straight away.
        val calculator = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        val opened = shadowOf(calculator).nextStartedActivity
        assertEquals(CalculatorOnboardingActivity::class.java.name, opened.component!!.className)
        val onboarding = Robolectric.buildActivity(CalculatorOnboardingActivity::class.java, opened).setup().get()
        val pager = onboarding.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager)
        // Three pages, each given a second of looper time to scroll in before its next button is
        // clicked.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // the page scrolls in
            // The shown page is found by matching each fragment's page argument to the pager's
            // current item.
            val page = onboarding.supportFragmentManager.fragments.first { it.requireArguments().getInt("page") == pager.currentItem }
            page.requireView().findViewById<View>(R.id.nextButton).performClick()
        }
        // After three clicks the pager is on index 2, the last page, and that page's next button
        // has finished the screen.
        assertEquals(2, pager.currentItem)
        assertTrue(onboarding.isFinishing)
    }
}
