/*
 * Lists the messages of one thread that match a media filter in a grid, backed by a cursor loader.
 * onCreate validates and binds the views, reads the thread ID, installs the grid layout manager
 * and adapter, then starts the loader. onCreateLoader turns the thread ID into a filtered provider
 * query. Each finished load is swapped into the adapter and decides between the list and the empty
 * state. A reset detaches the cursor, and onDestroy releases the adapter's media player.
 */
package com.soltetix.messenger.chat

import android.content.ContentUris
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import app.chat.ui.MediaAdapter
import app.media.ChatListBinding
import app.views.ViewLookup
import app.util.ContextUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.EmptyListView
import com.soltetix.messenger.utils.OrientationGridLayoutManager

class MediaActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    private lateinit var binding: ChatListBinding
    /**
     * Read from the "thread_id" extra in onCreate, defaulting to 0, and appended to the provider
     * URI by onCreateLoader.
     */
    private var threadId: Long = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_media, null, false)
        // Each lookup sets missingId first, so a null result falls through to the throw that names
        // the absent view.
        var missingId = R.id.container
        val container = ViewLookup.findChildViewById(missingId, view) as FrameLayout?
        if (container != null) {
            missingId = R.id.recycler
            val recycler = ViewLookup.findChildViewById(missingId, view) as RecyclerView?
            if (recycler != null) {
                missingId = R.id.toolbar
                val toolbar = ViewLookup.findChildViewById(missingId, view) as Toolbar?
                if (toolbar != null) {
                    missingId = R.id.empty_view
                    val emptyView = ViewLookup.findChildViewById(missingId, view) as EmptyListView?
                    if (emptyView != null) {
                        val root = view as ConstraintLayout
                        binding = ChatListBinding(root, container, recycler, toolbar, emptyView)
                        setContentView(root)
                        setSupportActionBar(binding.toolbar)
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)

                        threadId = intent.getLongExtra("thread_id", 0)

                        binding.recycler.layoutManager =
                            OrientationGridLayoutManager(this, 3, 5)
                        binding.recycler.adapter = MediaAdapter(this)

                        // Starts the cursor loader, or reconnects to an existing one with the same
                        // ID; results come back through onLoadFinished.
                        LoaderManager.getInstance(this).initLoader(MEDIA_LOADER, null, this)

                        // Only when is_tablet is false is the container handed to contentFrame and
                        // populateFrame called with null.
                        if (!ContextUtils.appContext.resources.getBoolean(R.bool.is_tablet)) {
                            contentFrame = binding.container
                            populateFrame(null)
                        }
                        return
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Keeps only rows where transport_type is 1, or where it is 4 and mms_type is set;
        // projection, selection arguments and sort order are left null.
        return CursorLoader(
            this,
            ContentUris.withAppendedId(Provider.URI, threadId),
            null,
            "transport_type=1 OR (transport_type=4 AND mms_type IS NOT NULL)",
            null,
            null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        when (loader.id) {
            MEDIA_LOADER -> {
                if (cursor != null) {
                    (binding.recycler.adapter as MediaAdapter).apply {
                        // Read before swapCursor replaces the adapter's cursor, so only the first
                        // non-null result triggers the scroll and later reloads keep the current
                        // position.
                        val firstLoad = this.cursor == null
                        swapCursor(cursor)
                        // Scroll to the last item on the first load
                        if (firstLoad) binding.recycler.scrollToPosition(cursor.count - 1)
                    }
                }

                // A null or closed cursor counts as zero rows, which hides the list and shows the
                // empty state instead.
                val count = if (cursor != null && !cursor.isClosed) cursor.count else 0
                binding.recycler.visibility = if (count == 0) View.GONE else View.VISIBLE
                if (count == 0) binding.emptyView.bindEmptyState(
                    R.drawable.ic_cancel, R.string.no_media,
                    R.string.media_empty_description
                )
                else binding.emptyView.hide()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            // Detaches the cursor so the adapter no longer reads from the one being reset.
            MEDIA_LOADER -> (binding.recycler.adapter as MediaAdapter).swapCursor(null)
        }
    }

    override fun onDestroy() {
        (binding.recycler.adapter as? MediaAdapter)?.run {
            mediaPlayer?.release()
            mediaPlayer = null
            playingId = null
        }
        super.onDestroy()
    }

    companion object {
        private const val MEDIA_LOADER = 1
    }
}
