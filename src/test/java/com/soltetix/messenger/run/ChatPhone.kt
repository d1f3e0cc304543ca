package com.soltetix.messenger.run

import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import app.db.message.MessageDatabase
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.Provider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

/** The phone of the chat tests: this app holds the SMS role and every permission it asks for, with one SIM (id 3). */
object ChatPhone {
    fun install(app: App) {
        MessageDatabase.instance = null // the program's store is per process; each test has its own
        SystemSmsProvider.directPartStreams(SystemSmsProvider.install())
        SystemSmsProvider.radio(3)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(*app.getRequiredPermissions().toTypedArray())
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
    }

    /** Runs the main looper until [get] gives a value, for up to 30 s (background tasks post their results). */
    fun <T> await(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out waiting for $what")
    }

    /** The last multipart SMS with [text], on the default or the SIM's manager (they outlive a test). */
    fun sent(text: String) = listOf(SmsManager.getDefault(), SmsManager.getSmsManagerForSubscriptionId(3))
        .mapNotNull { shadowOf(it).lastSentMultipartTextMessageParams }.firstOrNull { it.parts == listOf(text) }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The chat with [number], whose thread first received [bodies]. */
    fun openChat(app: App, number: String, vararg bodies: String): ChatActivity {
        val thread = MessageHelper.getThreadIdForNumber(app, number)
        for (body in bodies) app.contentResolver.insert(Uri.withAppendedPath(Provider.threadUri, thread.toString()), ContentValues().apply {
            put("transport_type", 0); put("type", 1); put("address", number); put("body", body)
            put("date", System.currentTimeMillis()); put("read", 0)
        })
        return Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))).setup().get()
    }
}
