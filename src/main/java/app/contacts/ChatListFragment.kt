package app.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionHandler
import app.actions.MultiActionReceiver
import app.chat.ui.ScrollHandler2
import app.notify.MessageHelper
import app.ui.SearchHeaderAdapter
import app.ui.media.MediaHelper
import app.wifidirect.ClickActionListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.main.ChatListLayoutManager
import databinding.ConversationsBinding

/**
 * The conversations page: the newest message of every thread from the Provider, with unread
 * counts and a search header. Argument "mode" 1 lists the threads whose address is not a saved
 * contact and 2 those whose address is; without it every thread is listed.
 * Loader 1 reads the threads (args "threadIds" limit them to a search's matches), loader 2 the
 * unread counts unless a ChatTabsFragment parent loads them for its tabs.
 */
class ChatListFragment : SettingsTabFragment2(0), LoaderManager.LoaderCallbacks<Cursor> {

    var binding: ConversationsBinding? = null
    var adapter: SearchHeaderAdapter? = null
    var conversations: ConversationAdapter? = null
    var searchTerm: String? = null
    val threadUnreadCounts = HashMap<Long, Int>()
    val airMsgReceiver = MultiActionReceiver(this, 9)
    /** The arguments of loader 1's last start: a search's matching threads, or none. */
    var threadArgs: Bundle? = null

    /**
     * The contact cache was rebuilt (RecipientCache.reload): the rows' names, and in modes 1 and
     * 2 which threads belong to this page, may have changed, so both loaders query again.
     */
    val contactsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (binding == null || !AppUtils.getApp(context).hasAllPermissions()) return
            val loaders = LoaderManager.getInstance(this@ChatListFragment)
            loaders.restartLoader(1, threadArgs, this@ChatListFragment)
            if (parentFragment !is ChatTabsFragment) loaders.restartLoader(2, null, this@ChatListFragment)
        }
    }

    val mode: Int
        get() = arguments?.getInt("mode") ?: 0

    override fun getIconRes(): Int = if (mode == 2) R.drawable.ic_tab_contacts else R.drawable.ic_tab_chats

    override fun getConfig(): App.AnalyticsEvent = App.AnalyticsEvent.TabChats

    override fun getLayoutRes(): Int = if (mode == 2) R.string.title_contacts else R.string.title_chats

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_conversations, container, false)
        val list = view.findViewById<RecyclerView>(R.id.list)
        val actionButton = view.findViewById<FloatingActionButton>(R.id.actionButton)
        binding = ConversationsBinding(view as android.widget.FrameLayout, list, actionButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        val context = view.context
        val ads = AppUtils.getApp(context).adManager
        val conversations = ConversationAdapter(
            context, this,
            ads.getNativeAdPosition(1, "Chats", false),
            ads.getNativeAdPosition(1, "Chats", true)
        )
        this.conversations = conversations
        val adapter = SearchHeaderAdapter(conversations, ActionHandler(this, 9))
        this.adapter = adapter
        binding.list.layoutManager = ChatListLayoutManager(context)
        binding.list.adapter = adapter
        binding.list.addOnScrollListener(ScrollHandler2(binding, 1))
        binding.actionButton.visibility = if (context.resources.getBoolean(R.bool.show_fab)) View.VISIBLE else View.GONE
        binding.actionButton.setOnClickListener(ClickActionListener(17, this, context))
        onVisible()
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(airMsgReceiver, IntentFilter("com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED"))
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(contactsReceiver, IntentFilter("com.soltetix.messenger.utils.ConversationContactCache.ACTION_FINISHED"))
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(airMsgReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(contactsReceiver)
        super.onStop()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * Called when the page is shown and when permissions or the default SMS app changed: the
     * list is blurred behind the permission prompt until all permissions are held, and reloaded.
     */
    override fun onVisible() {
        val binding = binding ?: return
        val app = AppUtils.getApp(binding.root.context)
        if (!app.hasAllPermissions()) {
            MediaHelper.applyBlur(binding.list)
            return
        }
        MediaHelper.removeBlurViews(binding.root)
        App.runInBackground({ app.conversationContactCache.reload(false) }, null)
        // The loaders follow the Provider's changes; a search restarts loader 1 (ActionHandler 9).
        val loaders = LoaderManager.getInstance(this)
        loaders.initLoader(1, null, this)
        if (parentFragment !is ChatTabsFragment) {
            loaders.initLoader(2, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val context = requireContext()
        if (id == 2) {
            return CursorLoader(context, MessageHelper.getUnreadUri(Provider.threadsUri), null, null, null, null)
        }
        threadArgs = args
        val conditions = ArrayList<String>()
        val values = ArrayList<String>()
        args?.getLongArray("threadIds")?.let { ids ->
            conditions.add("thread_id IN (" + ids.joinToString(",") { "?" } + ")")
            ids.forEach { values.add(it.toString()) }
        }
        if (mode == 1 || mode == 2) {
            val contactThreads = AppUtils.getApp(context).conversationContactCache.threadContacts.keys
            conditions.add("thread_id " + (if (mode == 1) "NOT IN (" else "IN (") + contactThreads.joinToString(",") { "?" } + ")")
            contactThreads.forEach { values.add(it.toString()) }
        }
        // The Provider puts "m1." before the selection, so later conditions name m1 themselves.
        val selection = if (conditions.isEmpty()) null else conditions.joinToString(" AND m1.")
        return CursorLoader(context, Provider.threadsUri, null, selection, values.toTypedArray(), null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (loader.id == 2) {
            if (data != null) collectThreadCounts(requireContext(), data)
            return
        }
        conversations?.swapCursor(data)
        adapter?.notifyDataSetChanged()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == 1) conversations?.swapCursor(null)
    }

    /**
     * Sums the unread rows (thread_id, address, _count) of this page's threads, shows them on the
     * rows and reports the total to the listener, which badges the tab.
     */
    fun collectThreadCounts(context: Context, cursor: Cursor) {
        val contactThreads = AppUtils.getApp(context).conversationContactCache.threadContacts
        threadUnreadCounts.clear()
        var total = 0
        while (cursor.moveToNext()) {
            val threadId = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"))
            val known = contactThreads.containsKey(threadId)
            if ((mode == 1 && known) || (mode == 2 && !known)) continue
            val count = cursor.getInt(cursor.getColumnIndexOrThrow("_count"))
            threadUnreadCounts[threadId] = (threadUnreadCounts[threadId] ?: 0) + count
            total += count
        }
        adapter?.notifyDataSetChanged()
        listener?.invoke(total)
    }
}
