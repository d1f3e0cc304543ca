/*
 * Lists address-book contacts through cursor loaders and feeds them to the list adapters.
 * onViewCreated wraps a ConversationAdapter in a SectionedContactAdapter, then calls onVisible,
 * which starts loader 1 once permissions are held; setSearchTerm restarts that loader with the new
 * filter. onLoadFinished hands loader 1's cursor to the adapters, or gathers loader 2's numbers
 * and goes to selectNumber directly or through a chooser dialog. binding is null from
 * onDestroyView until the next onCreateView, and the methods that use it return early while it is
 * null.
 */
package app.contacts

import android.database.Cursor
import android.database.MatrixCursor
import android.database.MergeCursor
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionClickListener
import app.actions.ActionHandler
import app.actions.BaseActivity
import app.chat.ui.ScrollHandler2
import app.ui.media.MediaHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.main.ContactListLayoutManager
import databinding.ContactsBinding
import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView

/**
 * The address book's contacts that have a phone number, by name, with letter sections, the
 * alphabet fast-scroll, a search header and a button that adds a contact. Tapping a contact opens
 * its chat (a chooser first when it has several numbers).
 * Argument "ARG_MODE" 1 is the recipient picker of RecipientInputActivity: the typed text is
 * offered as a number of its own, the chat gets the activity's extras and the picker closes.
 * Loader 1 reads the contacts, loader 2 the numbers of one contact.
 */
class ContactListFragment : SettingsTabFragment2(0), LoaderManager.LoaderCallbacks<Cursor> {

    var binding: ContactsBinding? = null
    var adapter: SectionedContactAdapter? = null
    var contacts: ConversationAdapter? = null
    /**
     * Null rather than empty when there is no search text, so onCreateLoader leaves out the LIKE
     * filter.
     */
    var searchQuery: String? = null
    /** Told (contact count, search query) after every load. */
    var countListener: ((Any?, Any?) -> Any?)? = null

    /**
     * Read from the arguments on each access; it is 0 when there are no arguments or no "ARG_MODE"
     * entry.
     */
    val mode: Int
        get() = arguments?.getInt("ARG_MODE") ?: 0

    override fun getIconRes(): Int = R.drawable.ic_tab_contacts

    override fun getConfig(): App.AnalyticsEvent = App.AnalyticsEvent.TabContacts

    override fun getLayoutRes(): Int = R.string.title_contacts

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_contacts, container, false)
        binding = ContactsBinding(
            view as FrameLayout,
            view.findViewById<AlphabetIndexFastScrollRecyclerView>(R.id.recyclerView),
            view.findViewById<FloatingActionButton>(R.id.actionButton)
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        val context = view.context
        val ads = AppUtils.getApp(context).adManager
        // In picker mode both native ad positions are -1 instead of the ad manager's positions;
        // the two ad manager calls differ only in their last flag.
        val contacts = if (mode == 1) ConversationAdapter(this, binding, context, -1, -1)
            else ConversationAdapter(this, binding, context, ads.getNativeAdPosition(1, "Contacts", false), ads.getNativeAdPosition(1, "Contacts", true))
        this.contacts = contacts
        val adapter = SectionedContactAdapter(contacts, ActionHandler(this, 10))
        this.adapter = adapter
        binding.recyclerView.layoutManager = ContactListLayoutManager(context)
        binding.recyclerView.adapter = adapter
        // The picker has no add button and no scroll handler on the list.
        if (mode == 1) {
            binding.fab.visibility = View.GONE
        } else {
            binding.fab.setOnClickListener(ActionClickListener(this, 14))
            binding.recyclerView.addOnScrollListener(ScrollHandler2(binding, 2))
        }
        // Called here so the first load, or the blur, happens as soon as the view exists.
        onVisible()
    }

    override fun onDestroyView() {
        // With the binding gone, onVisible and setSearchTerm return without touching the destroyed
        // views.
        binding = null
        super.onDestroyView()
    }

    /**
     * Blurs the list behind the permission prompt until all permissions are held; then loads it.
     */
    override fun onVisible() {
        val binding = binding ?: return
        if (!AppUtils.getApp(binding.root.context).hasAllPermissions()) {
            MediaHelper.applyBlur(binding.recyclerView)
            return
        }
        MediaHelper.removeBlurViews(binding.root)
        // initLoader reuses loader 1 if it already exists, so a repeated onVisible does not query
        // again; a changed filter needs the restartLoader in setSearchTerm.
        LoaderManager.getInstance(this).initLoader(1, null, this)
    }

    fun setSearchTerm(text: String) {
        searchQuery = text.ifEmpty { null }
        // Without a view or permissions the query is only stored, and it is used when loader 1 is
        // next created.
        if (binding != null && AppUtils.getApp(requireContext()).hasAllPermissions()) {
            LoaderManager.getInstance(this).restartLoader(1, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val context = requireContext()
        // Loader 2 reads the contact id from its Bundle; args!! throws if it was started without
        // one.
        if (id == 2) {
            return CursorLoader(
                context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                arrayOf(args!!.getLong("LOADER_CONTACT_PHONENUMBERS_CONTACT_ID").toString()), null
            )
        }
        val query = searchQuery
        // Example: query "an" gives the selection "has_phone_number = 1 AND display_name LIKE ?"
        // with the argument "%an%", sorted by lower(display_name) so case does not affect the
        // order.
        return CursorLoader(
            context, ContactsContract.Contacts.CONTENT_URI,
            arrayOf("_id", "display_name", "photo_uri"),
            "has_phone_number = 1" + if (query != null) " AND display_name LIKE ?" else "",
            if (query != null) arrayOf("%$query%") else null,
            "lower(display_name) ASC"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (loader.id == 2) {
            // The set drops a number stored twice while keeping cursor order, so a contact whose
            // only number is duplicated still opens its chat without a dialog.
            val numbers = LinkedHashSet<String>()
            while (data != null && data.moveToNext()) data.getString(0)?.let { numbers.add(it) }
            when (numbers.size) {
                // A contact with no numbers leads nowhere.
                0 -> {}
                1 -> selectNumber(numbers.first())
                else -> {
                    val items = numbers.toTypedArray()
                    AlertDialog.Builder(requireContext())
                        .setItems(items) { _, which -> StringCallbackAdapter(this).invoke(items[which]) }
                        .show()
                }
            }
            // Destroying loader 2 after each use makes the next contact's request build a new
            // query instead of getting this result again.
            LoaderManager.getInstance(this).destroyLoader(2)
            return
        }
        val query = searchQuery
        var cursor = data
        // In the picker a typed text is offered first, as a row with the placeholder id -1.
        if (mode == 1 && query != null && data != null) {
            val typed = MatrixCursor(arrayOf("_id", "display_name", "photo_uri"))
            typed.addRow(arrayOf<Any?>(-1L, query, null))
            cursor = MergeCursor(arrayOf(typed, data))
        }
        contacts?.swapCursor(cursor)
        adapter?.notifyDataSetChanged()
        // The count covers the loaded contacts only, without the typed row, and is 0 when the
        // cursor is null.
        countListener?.invoke(data?.count ?: 0, query)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Only loader 1's cursor is held by the adapter; loader 2 keeps nothing to release.
        if (loader.id == 1) contacts?.swapCursor(null)
    }

    /** A number chosen from a contact's several numbers. */
    fun pickContact(phone: String) = selectNumber(phone)

    fun selectNumber(number: String) {
        // Does nothing when the fragment is not attached to a BaseActivity.
        val activity = activity as? BaseActivity ?: return
        activity.openChat(if (mode == 1) activity.intent.extras else null, number)
        if (mode == 1) activity.finish()
    }
}
