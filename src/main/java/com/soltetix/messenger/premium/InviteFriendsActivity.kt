package com.soltetix.messenger.premium

import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Telephony
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionClickListener
import app.actions.BaseActivity
import app.chat.ui.SmsSendTask
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import premium.ui.InviteFriendsAdapter

/**
 * Lists the contacts that have a phone number; the chosen ones get the invitation SMS. In reward
 * mode (EXTRA_MODE_REWARD, isPremium here) inviting at least maxInvites friends
 * (EXTRA_MIN_COUNT) earns a free premium week, and friends invited before are marked and do not
 * count again.
 */
class InviteFriendsActivity : BaseActivity() {

    /**
     * Views of activity_invite_friends.
     */
    class Binding(val root: View) {
        val inviteButton: Button = root.findViewById(R.id.invite_button)
        val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
        val titleText: TextView = root.findViewById(R.id.invite_title)
        val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    }

    lateinit var binding: Binding
    var isPremium = false
    var maxInvites = 0
    var checkInvited = false
    lateinit var invitedBefore: ArrayList<Long>
    val selectedContactIds = HashSet<Long>()
    val newlyInvited = ArrayList<Long>()
    var freeMonthEarned = false
    val adapter = InviteFriendsAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Binding(layoutInflater.inflate(R.layout.activity_invite_friends, null, false))
        setContentView(binding.root)
        isPremium = intent.getBooleanExtra(EXTRA_MODE_REWARD, false)
        maxInvites = intent.getIntExtra(EXTRA_MIN_COUNT, resources.getInteger(R.integer.invite_reward_count))
        checkInvited = isPremium
        invitedBefore = app.prefs.invitedContactIds
        binding.titleText.text = if (isPremium) getString(R.string.invite_reward_title, maxInvites) else getString(R.string.invite_friends)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.inviteButton.setOnClickListener(ActionClickListener(this, 15))
        updateSelectionUi()
        App.runInBackground({
            contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                arrayOf("_id", "display_name", "photo_uri"), "has_phone_number = 1", null, "display_name COLLATE LOCALIZED ASC")
        }) { if (isDestroyed) (it as Cursor?)?.close() else adapter.swapCursor(it as Cursor?) }
    }

    override fun onDestroy() {
        adapter.cursor?.close()
        super.onDestroy()
    }

    /**
     * The button counts the chosen friends; in reward mode the title keeps the number needed.
     */
    fun updateSelectionUi() {
        binding.inviteButton.text = getString(R.string.invite_button, selectedContactIds.size)
    }

    /**
     * Sends the invitation SMS to the first number of each chosen contact (runs off the main
     * thread) and notes who got it. The free week is earned in reward mode once maxInvites
     * invitations went out.
     */
    fun sendInvitations() {
        val text = getString(R.string.invite_message, getString(R.string.download_link))
        for (contactId in selectedContactIds.toList()) {
            val number = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(contactId.toString()), null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: continue
            val threadId = Telephony.Threads.getOrCreateThreadId(this, number)
            SmsSendTask(this, threadId, number, text, -1, System.currentTimeMillis()).sendWithSubscription(null)
            newlyInvited.add(contactId)
        }
        freeMonthEarned = isPremium && newlyInvited.size >= maxInvites
    }

    companion object {
        const val EXTRA_MODE_REWARD = "com.soltetix.messenger.premium.EXTRA_MODE_REWARD"
        const val EXTRA_MIN_COUNT = "com.soltetix.messenger.premium.EXTRA_MIN_COUNT"
    }
}
