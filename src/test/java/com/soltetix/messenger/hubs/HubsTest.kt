/*
 * Checks two receivers that react to the same app events: the gamification counters driven by
 * local broadcasts, and the open chat taking incoming texts ahead of the notification receiver.
 * Its settle loop idles every looper and runs any started NotificationService message intent as a
 * real service command. It returns only in a round where no service was started, [done] holds and
 * the app is not loading in the background, and it fails after 3000 rounds. local sends one app
 * action with an optional text and drains the main looper, so counters are updated before the next
 * assertion.
 */
package com.soltetix.messenger.hubs

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.achievement.Achievement
import app.db.message.MessageDatabase
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.messages.MessagesTest
import com.soltetix.messenger.run.SystemSmsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The merged callback hubs where they join two areas: the gamification receiver and the open chat's notification receiver. */
@RunWith(RobolectricTestRunner::class)
class HubsTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** Runs the loopers and NotificationService's message notifications (not the chat's mark-as-read) until [done] holds. */
    private fun settle(done: () -> Boolean) {
        repeat(3000) {
            for (looper in ShadowLooper.getAllLoopers()) shadowOf(looper).idle()
            val intent = shadowOf(app).nextStartedService
            // Only notify-message starts are run; any other started service is still taken off the
            // queue and ignored.
            if (intent?.action == "com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
                Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1)
            else if (intent == null && done() && !app.backgroundLoading) return
            Thread.sleep(10)
        }
        fail("not settled")
    }

    private fun local(action: String, text: String? = null) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.soltetix.messenger.ACTION_$action").putExtra(Intent.EXTRA_TEXT, text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sentReceivedAndInvitationTextsCountTowardTheAchievements() {
        // Lets start-up finish so its own work does not change the counters checked below.
        settle { true } // start-up done first
        val counters = app.gamification.holder!!
        repeat(4) { local("SMS_SENT") }
        assertFalse("COWBOY" in counters.getPendingAchievements())
        local("MMS_SENT")
        // The fifth message of the day reaches COWBOY; every send counts overall and in its hour's bucket.
        assertTrue("COWBOY" in counters.getPendingAchievements())
        assertEquals(5, counters.getCountForType(Achievement.OVERALL))
        // subList(1, 7) takes entries 1 through 6, and their counts must add up to the five sends.
        assertEquals(5, Achievement.entries.subList(1, 7).sumOf { counters.getCountForType(it) })
        repeat(10) { local("SMS_RECEIVED") }
        assertTrue("POPULAR" in counters.getPendingAchievements())
        // Only the invitation's own text counts as an invitation.
        local("SMS_SENT", "Hello")
        assertEquals(0, counters.getCountForType(Achievement.FIRST_FRIEND))
        // The invitation text is rebuilt from the same resources, with the download link filled
        // into invite_message.
        local("SMS_SENT", app.getString(R.string.invite_message, app.getString(R.string.download_link)))
        assertEquals(1, counters.getCountForType(Achievement.FIRST_FRIEND))
        assertTrue("FIRST_FRIEND" in counters.getPendingAchievements())
    }

    @Test
    fun aTextForTheOpenChatIsNotNotifiedButOneAfterLeavingIs() {
        // Resets the cached database instance before the SMS provider is installed.
        MessageDatabase.instance = null
        SystemSmsProvider.install()
        SystemSmsProvider.radio(3)
        // Uses subscription id 3 for both the fake radio and the single active subscription.
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val from = "+15551234567"
        // Delivers one 3GPP PDU from the fixed number as a system SMS_DELIVER broadcast.
        fun deliver(text: String) = app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .putExtra("pdus", arrayOf<Any>(MessagesTest.deliverPdu(from, text))).putExtra("format", "3gpp"))
        // Counts the rows the app's provider returns for its message URI.
        fun stored() = app.contentResolver.query(com.soltetix.messenger.db.Provider.messageUri, null, null, null, null)!!.use { it.count }

        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$from"))).setup()
        deliver("While open")
        // Waits for both the stored row and the received-stats count, so the receivers have run
        // before notifications are checked.
        settle { stored() == 1 && app.prefs.prefs.getInt("statsReceived", 0) == 1 }
        // The open chat takes the ordered broadcast, so the notification's receiver gets no RESULT_OK.
        assertEquals(0, notifications.size())
        assertTrue(app.prefs.notificationMessageIds.isEmpty())

        // Once the chat is destroyed, the next text must produce a notification.
        chat.pause().stop().destroy()
        deliver("After leaving")
        val thread = MessageHelper.getThreadIdForNumber(app, from).toString()
        // The notification is looked up by the thread id as tag and id 1.
        settle { notifications.getNotification(thread, 1) != null }
    }
}
