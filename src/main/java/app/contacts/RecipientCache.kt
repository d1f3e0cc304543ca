package app.contacts

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import app.actions.Prefs
import app.dispatch.ActionRunnable
import app.ui.ContactMapToken
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.ConversationContactCache.Contact

/**
 * Address-book contact of every conversation, by thread id. Threads whose address is not a saved
 * contact have no entry. The map is kept in the preferences, so it is ready at start-up, and is
 * rebuilt by reload.
 */
class RecipientCache(val context: App, val prefs: Prefs) {

    val threadContacts = HashMap<Long, Contact>()

    /**
     * Value of the "reloadConversationContactCache" counter at the last rebuild; the counter is
     * raised when messages are sent or received.
     */
    private var reloadedCounter = -1

    init {
        val json = prefs.prefs.getString("conversationContactCache", null)
        if (json != null) {
            val stored: Map<Long, Contact>? = Gson().fromJson(json, ContactMapToken().type)
            if (stored != null) threadContacts.putAll(stored)
        }
    }

    fun getContact(threadId: Long): Contact? = threadContacts[threadId]

    /**
     * Rebuilds the map from the conversations in the Provider and the address book. Runs on a
     * background thread; the new map replaces the old one on the main thread (ActionRunnable 27),
     * which then announces it. Without [force] nothing happens unless messages came or went
     * since the last rebuild.
     */
    fun reload(force: Boolean) {
        val counter = prefs.prefs.getInt("reloadConversationContactCache", 0)
        if (!force && counter == reloadedCounter) return
        reloadedCounter = counter
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != 0) return

        val results = HashMap<Long, Contact>()
        val resolver = context.contentResolver
        // The Provider answers every column of the threads' newest messages, whatever is asked.
        resolver.query(Provider.threadsUri, null, null, null, null)?.use { threads ->
            val threadColumn = threads.getColumnIndexOrThrow("thread_id")
            val addressColumn = threads.getColumnIndexOrThrow("address")
            while (threads.moveToNext()) {
                val threadId = threads.getLong(threadColumn)
                val address = threads.getString(addressColumn)
                if (address.isNullOrEmpty() || results.containsKey(threadId)) continue
                val lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
                resolver.query(
                    lookup,
                    arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI),
                    null, null, null
                )?.use { contact ->
                    if (contact.moveToFirst()) {
                        results[threadId] = Contact(address, contact.getString(0) ?: address, contact.getString(1))
                    }
                }
            }
        }
        prefs.prefs.edit()
            .putString("conversationContactCache", Gson().toJson(results))
            .putLong("conversationContactCacheReloaded181031", System.currentTimeMillis())
            .apply()
        Handler(Looper.getMainLooper()).post(ActionRunnable(27, this, results))
    }
}
