package com.soltetix.messenger.sticker

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import app.common.BindViewDispatcher
import app.common.StickerSetBinding
import app.sticker.StickerActionListener
import app.sticker.StickerImageUris
import app.sticker.StickerSetCallback
import app.tasks.TaskRunnable
import app.ui.AdPositionAdapter
import app.views.ViewBindingUtils
import com.bumptech.glide.Glide
import app.util.ContextUtils
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.NoInternetView
import com.soltetix.messenger.utils.OrientationGridLayoutManager

class StickerSetActivity : BaseActivity() {
    companion object {
        const val DEFAULT_FLAGS = 0
    }

    /**
     * Assigned once in onCreate; every later method reaches the views through it.
     */
    lateinit var binding: StickerSetBinding
    /**
     * Assigned only when the id lookup finds a set, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stickerSet: StickerSet
    /**
     * Action view of the refresh menu item, replaced each time the menu is prepared; null before
     * the first prepare or when the item is absent.
     */
    var actionView: View? = null
    /** The coin balance view, under the name the pulse task uses. */
    val highlightView: View? get() = actionView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_sticker_set, null, false)

        // Looks up a required child of the inflated layout and fails with its resource name when absent
        @Suppress("UNCHECKED_CAST")
        fun <T : View> requireView(id: Int): T {
            val child: View? = ViewBindingUtils.findChildViewById(id, view)
            return child as T?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        }

        // Each lookup throws with the resource name when the id is absent, so a layout missing any
        // of these fails here rather than at first use.
        val adContainer: FrameLayout = requireView(R.id.ad_container)
        // The barriers are only checked for presence; they are not kept in the binding.
        requireView<Barrier>(R.id.barrier_header)
        requireView<Barrier>(R.id.barrier_footer)
        val secondaryButton: Button = requireView(R.id.button_download)
        val actionButton: Button = requireView(R.id.button_export)
        val iconView: ImageView = requireView(R.id.icon)
        val progressBar: ProgressBar = requireView(R.id.progress_bar)
        val stickersView: RecyclerView = requireView(R.id.recycler_view)
        val scrollView: NestedScrollView = requireView(R.id.scroll_view)
        val priceView: TextView = requireView(R.id.price_text)
        val copyrightView: TextView = requireView(R.id.copyright_text)
        val statusView: TextView = requireView(R.id.status_text)
        val titleView: TextView = requireView(R.id.title_text)
        val toolbar: Toolbar = requireView(R.id.toolbar)
        val noInternetView: NoInternetView = requireView(R.id.no_internet_view)
        // Requires the layout's root to be a ConstraintLayout, otherwise the cast throws
        // ClassCastException.
        val root = view as ConstraintLayout
        binding = StickerSetBinding(
            root,
            adContainer,
            secondaryButton,
            actionButton,
            iconView,
            progressBar,
            stickersView,
            scrollView,
            priceView,
            copyrightView,
            statusView,
            titleView,
            toolbar,
            noInternetView
        )
        setContentView(root)
        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        binding.scrollView.isNestedScrollingEnabled = false
        val intent = intent
        // A missing extra reads as 0. If no set matches, the screen closes, since onResume reads
        // stickerSet.
        val stickerSetId = intent.getLongExtra("StickerSetActivity.EXTRA_STICKER_SET_ID", 0)
        val stickerManager = AppUtils.getApp(this)
            .stickerManager
        val set = stickerManager.findStickerSet(stickerSetId)
        if (set != null) {
            stickerSet = set
            var builder =
                Glide.with(this)
                    .load((stickerSet.stickers[0] as StickerImageUris).mediumImageUri)
            // iconUri must be non-null or !! throws; createFromPath gives null when the file
            // cannot be decoded, leaving no placeholder.
            val drawable = Drawable.createFromPath(stickerSet.iconUri!!.path)
            builder = builder.placeholder(drawable)
            builder.into(binding.iconView)
            val stickerSetName = stickerSet.name
            binding.titleView.text = stickerSetName
            // A price of 0 shows the free label; any other value shows as its number, for example
            // 50 becomes "50".
            val price = if (stickerSet.price == 0) getString(R.string.app_free) else stickerSet.price.toString()
            binding.priceView.text = price
            val layoutManager =
                OrientationGridLayoutManager(this, 4, 8)
            binding.stickersView.layoutManager = layoutManager
            // The grid's item count is the set's sticker count.
            val count = stickerSet.stickers.size
            val dispatcher =
                BindViewDispatcher(this, 6)
            val stickerSetGridView =
                AdPositionAdapter(
                    count,
                    R.layout.sticker_set_page,
                    -1,
                    -1,
                    dispatcher
                )
            binding.stickersView.adapter = stickerSetGridView
            binding.copyrightView.text = stickerSet.copyright
            var copyright = stickerSet.copyright
            binding.copyrightView.visibility = if (copyright == null || copyright.isEmpty()) View.GONE else View.VISIBLE
            copyright = stickerSet.copyrightUrl
            if (copyright.isNullOrEmpty() == false) {
                val listener =
                    StickerActionListener(
                        this,
                        1
                    )
                binding.copyrightView.setOnClickListener(listener)
            }
            val listener =
                StickerActionListener(this, 2)
            binding.actionButton.setOnClickListener(listener)
            val secondaryListener =
                StickerActionListener(this, 3)
            binding.secondaryButton.setOnClickListener(secondaryListener)
            // updateBackInterstitial is called only when the ads_removed resource is false.
            if (!ContextUtils.appContext.resources
                    .getBoolean(R.bool.ads_removed)
            ) updateBackInterstitial("StickerSet")
        } else finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.sticker_store_options, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val item =
            menu?.findItem(R.id.menu_refresh)
        // The coin balance is read fresh on every prepare, so the invalidateOptionsMenu call in
        // onResume refreshes the count shown.
        val menuView = BaseActivity.styleMenuItem(
            this,
            item,
            R.drawable.app_menu_refresh_background,
            AppUtils.getApp(this)
                .prefs.coins.toString()
        )
        menuView?.setOnClickListener(StickerActionListener(this, 0))
        // Kept so highlightView can hand the same view to other code.
        actionView = item?.actionView
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        invalidateOptionsMenu()
        val stickerManager = AppUtils.getApp(this)
            .stickerManager
        val stickerSetId = stickerSet.id
        val downloadCallbackMap = stickerManager.pendingCallbacks
        // A pending callback for this set means a download is in progress, so the screen shows
        // progress 0 (the downloading state) until the callback reports.
        if (downloadCallbackMap.containsKey(stickerSetId)) {
            updateDownloadState(0)
            // rebind the pending download callback to this activity
            val stickerSetCallback = StickerSetCallback(
                this,
                0
            )
            // The repeated key check means put only replaces an existing entry and never adds a
            // new one.
            if (downloadCallbackMap.containsKey(stickerSetId)) downloadCallbackMap.put(
                stickerSetId,
                stickerSetCallback
            )
        } else updateDownloadState(if (stickerManager.isUnlocked(stickerSet)) 100 else -1)
        // The grid is redrawn only when the network is up.
        if (app.isNetworkConnected) {
            val adapter = binding.stickersView.adapter
            adapter?.notifyDataSetChanged()
        }
    }

    // progress: 100 means unlocked, 0..99 downloading, anything else not unlocked
    fun updateDownloadState(progress: Int) {
        // Examples: 40 while online gives downloading with the progress bar shown and the price
        // and secondary button hidden. -1 while offline hides everything except the no-internet
        // view. 100 while offline still shows the icon, title, grid and action button, but the
        // status stays hidden because it needs a connection.
        val connected = app.isNetworkConnected
        val unlocked = progress == 100
        // Only 0 to 99 counts as downloading; -1 or lower and 100 or higher do not.
        val downloading = if (progress <= -1 || progress >= 100) false else true
        binding.iconView.visibility = if (connected || unlocked) View.VISIBLE else View.GONE
        binding.titleView.visibility = if (connected || unlocked) View.VISIBLE else View.GONE
        binding.progressBar.progress = progress
        val status =
            if (downloading) getString(R.string.downloading) else if (!unlocked) null else getString(
                R.string.unlocked
            )
        binding.statusView.text = status
        binding.statusView.visibility = if (connected && status != null) View.VISIBLE else View.GONE
        binding.priceView.visibility =
            if (connected && !unlocked && !downloading) View.VISIBLE else View.GONE
        binding.actionButton.visibility = if (unlocked) View.VISIBLE else View.GONE
        binding.secondaryButton.visibility =
            if (connected && !unlocked && !downloading) View.VISIBLE else View.GONE
        binding.progressBar.visibility =
            if (connected && downloading) View.VISIBLE else View.GONE
        binding.stickersView.visibility = if (connected || unlocked) View.VISIBLE else View.GONE
        binding.noInternetView.visibility = if (connected || unlocked) View.GONE else View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 with RESULT_OK triggers the task, which is posted on the title view
        // to run 100 ms later.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) binding.titleView.postDelayed(
            TaskRunnable(this, 20),
            100
        )
        super.onActivityResult(requestCode, resultCode, data)
    }
}
