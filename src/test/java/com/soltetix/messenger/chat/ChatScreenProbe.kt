package com.soltetix.messenger.chat

import android.Manifest
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.notify.MessageHelper
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.run.SystemSmsProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenProbe {
    private val app = RuntimeEnvironment.getApplication() as App
    private val number = "5551234"

    private fun settle() {
        repeat(100) {
            for (looper in ShadowLooper.getAllLoopers()) shadowOf(looper).idle()
            Thread.sleep(20)
        }
    }

    private fun dump(v: View, depth: Int = 0): String {
        if (v.visibility == View.GONE) return ""
        val id = if (v.id != View.NO_ID) runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val sb = StringBuilder("  ".repeat(depth) + v.javaClass.simpleName + id + text + (if (v.visibility == View.INVISIBLE) " (invisible)" else "") + "\n")
        if (v is ViewGroup) for (i in 0 until v.childCount) sb.append(dump(v.getChildAt(i), depth + 1))
        return sb.toString()
    }

    @Test
    fun probe() {
        SystemSmsProvider.install()
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo())
        val threadId = MessageHelper.getThreadIdForNumber(app, number)
        val uri = app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply {
            put("address", number); put("body", "Hello, see https://example.com now"); put("type", 1); put("transport_type", 0); put("date", 1000L); put("read", 0)
        })
        println("== inserted $uri thread $threadId")
        app.contentResolver.query(ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)!!.use { android.database.DatabaseUtils.dumpCursor(it) }
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))).setup()
        val activity = controller.get()
        settle()
        println("== finishing ${activity.isFinishing} pendingTime ${activity.pendingTime}")
        println(dump(activity.window.decorView))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        println("== items ${list?.adapter?.itemCount}")
        val text = activity.findViewById<View>(R.id.messageText)
        println("== long click ${text?.performLongClick()}")
        settle()
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null) println(dump(dialog.window!!.decorView))
        dialog?.dismiss()
        // send a text
        activity.chatInputFragment!!.setInputText("Hi there")
        activity.findViewById<View>(R.id.picker_button).performClick()
        settle()
        app.contentResolver.query(ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)!!.use { android.database.DatabaseUtils.dumpCursor(it) }
        println("== sent ${shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(3)).lastSentMultipartTextMessageParams?.parts}")
        println(dump(activity.window.decorView))
    }
}
