/*
 * Shows favourite messages from a content provider in a RecyclerView, with an optional search bar.
 * onCreateView binds the layout's views into ChatsBinding, onViewCreated builds the
 * ConversationAdapter and starts loader 1, and onLoadFinished swaps each cursor into that adapter
 * and switches between the list and an empty state. SearchWatcher reads and writes query, matches
 * and selectedMatch and scans the adapter's cursor; voice results arrive through onActivityResult
 * into the search field. binding exists only between onCreateView and onDestroyView, so
 * onViewCreated and onLoadFinished check it before touching views.
 */
package app.chat.ui

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.PorterDuff
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionClickListener
import app.contacts.ChatTabsFragment
import app.contacts.SettingsTabFragment2
import app.databinding.ChatsBinding
import app.dispatch.ActionRunnable
import app.provider.ProviderUris
import app.views.ViewLookup
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.FavouritesActivity
import com.soltetix.messenger.utils.ConversationContactCache
import com.soltetix.messenger.utils.EmptyListView

/**
 * Serves as a tab page, giving its title, icon, analytics event and description resources, and as
 * the callbacks for its own cursor loader.
 */
class FavouritesFragment : SettingsTabFragment2(0), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Null before onCreateView and after onDestroyView, so a load result arriving without a view
     * does nothing.
     */
    @JvmField
    var binding: ChatsBinding? = null
    /**
     * Assigned in onViewCreated before initLoader, so loader results and SearchWatcher find it
     * set.
     */
    lateinit var adapter: ConversationAdapter

    /**
     * Last search text SearchWatcher acted on; equal text is not searched again.
     */
    var query = ""
    /**
     * Ascending cursor positions of messages whose body contains the query, filled by
     * SearchWatcher.
     */
    @JvmField val matches = ArrayList<Int>()
    /**
     * Cursor position of the current match; -1 initially and whenever the query is under two
     * characters.
     */
    @JvmField var selectedMatch = -1

    @StringRes
    override fun getPageTitleRes(): Int = R.string.favourites_tab_title

    @DrawableRes
    override fun getIconRes(): Int = R.drawable.ic_tab_favourites

    override fun getConfig(): App.AnalyticsEvent = App.AnalyticsEvent.TabChats

    @StringRes
    override fun getLayoutRes(): Int = R.string.favourites_tab_description

    /**
     * The first recognised phrase replaces the search text, so when the search watcher is attached
     * it also starts a new search. The result is consumed here and not passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the voice search request
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val binding1 = binding
            if (binding1 != null) {
                binding1.searchInput.setText(if (result != null) result[0] else null)
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Queries favourites for the host FavouritesActivity's thread, or 0L when hosted elsewhere. id
     * and args are ignored, and the null projection, selection and sort order leave those to the
     * provider.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val context = requireContext()
        val favouritesActivity = activity as? FavouritesActivity
        val uri = ProviderUris.favouritesUri(favouritesActivity?.threadId ?: 0L)
        return CursorLoader(
            context, uri, null,
            null, null, null
        )
    }

    /**
     * Looks up each required child in turn and builds ChatsBinding only when all eight are
     * present. id is updated before each lookup, so the exception names the first missing view: if
     * btnVoiceSearch is absent, the message names btnVoiceSearch and the later views are never
     * looked up.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.fragment_favourites, container, false)
        // Tracks the view being resolved so a missing one can be reported
        var id = R.id.btnClear
        val clearSearch = ViewLookup.findChildViewById(R.id.btnClear, view) as ImageButton?
        if (clearSearch != null) {
            id = R.id.btnNextMatch
            val nextMatch = ViewLookup.findChildViewById(R.id.btnNextMatch, view) as ImageButton?
            if (nextMatch != null) {
                id = R.id.btnPrevMatch
                val prevMatch = ViewLookup.findChildViewById(R.id.btnPrevMatch, view) as ImageButton?
                if (prevMatch != null) {
                    id = R.id.btnVoiceSearch
                    val voiceSearch = ViewLookup.findChildViewById(R.id.btnVoiceSearch, view) as ImageButton?
                    if (voiceSearch != null) {
                        id = R.id.editSearch
                        val searchInput = ViewLookup.findChildViewById(R.id.editSearch, view) as EditText?
                        if (searchInput != null) {
                            id = R.id.layoutSearchBar
                            val searchBar = ViewLookup.findChildViewById(R.id.layoutSearchBar, view) as LinearLayout?
                            if (searchBar != null) {
                                id = R.id.recyclerView
                                val list = ViewLookup.findChildViewById(R.id.recyclerView, view) as RecyclerView?
                                if (list != null) {
                                    id = R.id.emptyListView
                                    val emptyView = ViewLookup.findChildViewById(R.id.emptyListView, view) as EmptyListView?
                                    if (emptyView != null) {
                                        // The layout root must be a ConstraintLayout, or this cast
                                        // throws.
                                        val root = view as ConstraintLayout
                                        binding = ChatsBinding(
                                            root, clearSearch, nextMatch, prevMatch,
                                            voiceSearch, searchInput, searchBar, list, emptyView
                                        )
                                        return root
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * Releases the adapter's media player and clears playingId before dropping binding, so
     * playback does not continue once the list is gone.
     */
    override fun onDestroyView() {
        adapter.mediaPlayer?.release()
        adapter.mediaPlayer = null
        adapter.playingId = 0L
        binding = null
        super.onDestroyView()
    }

    /**
     * Acts only for loader 1 while the view exists. A null cursor leaves the adapter's current
     * cursor in place but still counts as empty, and a closed cursor counts as empty too.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (binding != null && loader.getId() == 1) {
            val cursor = data
            val recyclerView = binding!!.list
            if (cursor != null) {
                adapter.swapCursor(cursor)
                // Scrolls to the last row: with 12 rows that is position 11.
                recyclerView.scrollToPosition(cursor.count - 1)
            }
            val count = if (cursor == null || cursor.isClosed) {
                0
            } else {
                cursor.count
            }
            recyclerView.setVisibility(if (count == 0) View.GONE else View.VISIBLE)
            val emptyListView = binding!!.emptyView
            if (count == 0) {
                // threadId 0, or a host that is not a FavouritesActivity, shows the general empty
                // text; any other thread shows the chat-specific text.
                if (((activity as? FavouritesActivity)?.threadId ?: 0L) == 0L) {
                    EmptyListView.bindEmptyState(
                        emptyListView,
                        R.drawable.ic_empty_favourites,
                        R.string.favourites,
                        R.string.favourites_empty
                    )
                } else {
                    EmptyListView.bindEmptyState(
                        emptyListView,
                        R.drawable.ic_empty_favourites_chat,
                        R.string.favourites_empty,
                        R.string.favourites_empty_chat
                    )
                }
            } else {
                emptyListView.hide()
            }
            // Queued on the root view 10 ms later, so it runs only after this callback has
            // returned and the adapter holds the new cursor.
            binding!!.root.postDelayed(ActionRunnable(15, this, binding), 10)
        }
    }

    /**
     * Detaches the cursor from the adapter before the loader closes it, so the list never reads a
     * closed cursor; other loader ids are ignored.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.getId() != 1) {
            return
        }
        this.adapter.swapCursor(null as Cursor?)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (binding != null) {
            val layoutManager = LinearLayoutManager(view.context)
            val recyclerView = binding!!.list
            recyclerView.setLayoutManager(layoutManager)

            // Null when hosted outside FavouritesActivity, which skips the per-chat contact and
            // bubble colours below.
            val threadId = if (activity is FavouritesActivity) (activity as FavouritesActivity?)!!
                .threadId else null
            // The third flag is true only when the host is not a FavouritesActivity.
            val adapter = ConversationAdapter(
                view.context,
                false,
                activity !is FavouritesActivity,
                false
            )
            if (threadId != null) {
                val app = AppUtils.getApp(view.context)
                val contact = app.conversationContactCache.getContact(threadId)
                adapter.contact = contact
                    ?: ConversationContactCache.Contact("", "")
                val backgroundColor = ContextCompat.getColor(
                    view.context,
                    R.color.bubble_friend_first
                )
                // Incoming and outgoing bubbles get the same bubble_friend_first colour, applied
                // with SRC_IN so only the drawable's opaque pixels take it.
                adapter.defaultBackgroundColor = backgroundColor
                adapter.incomingBubble.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN)
                adapter.outgoingBubble.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN)
            }
            recyclerView.setAdapter(adapter)
            this.adapter = adapter
            // Loader id 1 matches the checks in onLoadFinished and onLoaderReset. initLoader
            // reuses an existing loader with that id, so a recreated view receives its last cursor
            // rather than starting a new query.
            LoaderManager.getInstance(this).initLoader(1, null, this)

            val args = arguments

            // Search controls are wired only when the showSearch argument is true; otherwise no
            // watcher or button listener is attached.
            if (args != null && args.getBoolean("showSearch")) {
                val searchBar = binding!!.searchBar
                searchBar.setVisibility(View.VISIBLE)
                val binding = binding!!
                val textWatcher = SearchWatcher(0, binding, this)
                val editText = binding.searchInput
                editText.addTextChangedListener(textWatcher)

                binding.nextMatch.setOnClickListener(ButtonClickListener(this, 1))

                binding.prevMatch.setOnClickListener(ButtonClickListener(this, 0))

                // Initial states follow any text already in the field: empty text hides the clear
                // button and shows voice search, and text present does the reverse.
                val clearCondition = if (editText.getText() == null || editText.getText()!!
                        .length == 0
                ) View.INVISIBLE else View.VISIBLE
                val clearView = binding.clearSearch
                clearView.setVisibility(clearCondition)
                clearView.setOnClickListener(ActionClickListener(binding, 6))

                val voiceCondition = if (editText.getText() == null || editText.getText()!!
                        .length == 0
                ) View.VISIBLE else View.GONE
                val voiceButton = binding.voiceSearch
                voiceButton.setVisibility(voiceCondition)
                voiceButton.setOnClickListener(ButtonClickListener(this, 2))

            }

            // Gives a ChatTabsFragment parent the list's container for its empty view and asks it
            // to refresh; any other parent is left alone.
            val chatTabsFragment =
                (getParentFragment() as? ChatTabsFragment)
            chatTabsFragment?.emptyContainer = recyclerView.parent as ViewGroup
            chatTabsFragment?.updateEmptyView()
        }
    }
}
