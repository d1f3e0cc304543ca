/*
 * Shows sticker sets in one of two lists, chosen by extraMode: a grid built with native-ad
 * positions when it is true, and a linear StickerStoreAdapter list when it is false. onCreateView
 * builds a StickerStoreBinding by hand. Later callbacks reach views only through that nullable
 * binding, which onDestroyView clears, so each of them returns quietly when no view exists.
 * onViewCreated wires the buttons and tabs, picks the buttons or tabs header from the arguments
 * and calls refreshStickerList. That call recomputes the empty and offline states and swaps the
 * adapter and layout manager. extraMode survives recreation through the saved-state bundle.
 */
package com.soltetix.messenger.sticker

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.StickerDialogAction
import app.contacts.SettingsTabFragment2
import app.databinding.StickerStoreBinding
import app.games.GameSpanSizeLookup
import app.sticker.StickerStoreAdapter
import app.sticker.TabSelectedListener
import app.sticker.ToggleClickListener
import app.ui.AdPositionAdapter
import app.ui.media.MediaHelper
import app.view.ViewFinder
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.EmptyListView
import com.soltetix.messenger.utils.NoInternetView
import com.soltetix.messenger.utils.OrientationGridLayoutManager

class StickerStoreFragment: SettingsTabFragment2(0) {

    /**
     * Null before onCreateView and after onDestroyView; every method reads views through a null
     * check on it.
     */
    var binding: StickerStoreBinding? = null
    /**
     * True selects browseButton and the grid with ads, false selects myButton and the linear list;
     * starts true and is restored from saved state in onActivityCreated.
     */
    var extraMode = true

    override fun getIconRes(): Int = R.drawable.ic_sticker

    override fun getConfig(): App.AnalyticsEvent = App.AnalyticsEvent.TabStickers

    override fun getLayoutRes(): Int = R.string.tab_stickers_title

    override fun onVisible() {
        // Returns early when no view exists. With all permissions granted removeBlurViews runs on
        // the recycler's grandparent; otherwise applyBlur runs on its direct parent, so the two
        // calls act on different levels of the hierarchy.
        val binding = binding ?: return
        val hasAllPermissions = AppUtils.getApp(binding.rootView.context).hasAllPermissions()
        if (hasAllPermissions) {
            val view = (binding.recyclerView.parent as View).parent as ViewGroup
            MediaHelper.removeBlurViews(view)
        } else {
            MediaHelper.applyBlur(binding.recyclerView.parent as View)
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // Only a recreated fragment has a bundle; on a fresh start extraMode keeps its default and
        // onViewCreated builds the list.
        bundle?.let {
            extraMode = it.getBoolean(EXTRA_MODE)
            refreshStickerList()
        }
    }

    override fun onActivityResult(i: Int, i2: Int, intent: Intent?) {
        // Request code 1 with RESULT_OK (-1): if the hosting activity was started with the
        // send-finishes extra set, it passes the result intent back to its caller and closes;
        // every other result only reaches super.
        if (i == 1 && i2 == -1) {
            activity?.let {
                if (it.intent != null && it.intent.getBooleanExtra("StickerSetActivity.EXTRA_SEND_FINISHES", false)) {
                    it.setResult(-1, intent)
                    it.finish()
                }
            }
        }
        super.onActivityResult(i, i2, intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = layoutInflater.inflate(R.layout.fragment_sticker_store, container, false)
        // Looks up every required child view; the id of the first missing one is reported
        var missingId = R.id.barrierTabs
        val root = run bind@{
            ViewFinder.findChildViewById(R.id.barrierTabs, view) as Barrier? ?: return@bind null
            missingId = R.id.btnBrowseStickers
            val browseButton = ViewFinder.findChildViewById(R.id.btnBrowseStickers, view) as Button? ?: return@bind null
            missingId = R.id.btnMyStickers
            val myButton = ViewFinder.findChildViewById(R.id.btnMyStickers, view) as Button? ?: return@bind null
            missingId = R.id.groupButtons
            val buttonsGroup = ViewFinder.findChildViewById(R.id.groupButtons, view) as Group? ?: return@bind null
            missingId = R.id.groupTabs
            val tabsGroup = ViewFinder.findChildViewById(R.id.groupTabs, view) as Group? ?: return@bind null
            missingId = R.id.recyclerView
            val recyclerView = ViewFinder.findChildViewById(R.id.recyclerView, view) as RecyclerView? ?: return@bind null
            missingId = R.id.tabs
            val tabLayout = ViewFinder.findChildViewById(R.id.tabs, view) as TabLayout? ?: return@bind null
            missingId = R.id.viewTop
            val topView = ViewFinder.findChildViewById(R.id.viewTop, view) ?: return@bind null
            missingId = R.id.emptyListView
            val emptyListView = ViewFinder.findChildViewById(R.id.emptyListView, view) as EmptyListView? ?: return@bind null
            missingId = R.id.noInternetView
            val noInternetView = ViewFinder.findChildViewById(R.id.noInternetView, view) as NoInternetView? ?: return@bind null
            missingId = R.id.label
            val bottomView = ViewFinder.findChildViewById(R.id.label, view) ?: return@bind null
            // The inflated root must itself be a ConstraintLayout; any other root type fails with
            // ClassCastException rather than the missing-view exception.
            val rootLayout = view as ConstraintLayout
            binding = StickerStoreBinding(rootLayout, browseButton, myButton, buttonsGroup, tabsGroup, recyclerView,
                tabLayout, topView, emptyListView, noInternetView, bottomView)
            rootLayout
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        return root
    }

    override fun onDestroyView() {
        // After this, later callbacks see null and leave the destroyed views alone.
        binding = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putBoolean(EXTRA_MODE, extraMode)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        binding?.let {
            it.browseButton.setOnClickListener(ToggleClickListener(this, 0))
            it.myButton.setOnClickListener(ToggleClickListener(this, 1))
            it.tabLayout.addOnTabSelectedListener(TabSelectedListener(this))

            // The header style comes from the arguments as a string under the same EXTRA_MODE key.
            // Missing arguments or a missing value mean tabs, and a value other than "buttons" or
            // "tabs" hides both groups.
            val themePref = arguments?.getString(EXTRA_MODE, EXTRA_MODE_TABS) ?: EXTRA_MODE_TABS
            it.buttonsGroup.visibility = if (themePref == EXTRA_MODE_BUTTONS) View.VISIBLE else View.GONE
            it.tabsGroup.visibility = if (themePref == EXTRA_MODE_TABS) View.VISIBLE else View.GONE
            refreshStickerList()
        }
        // Runs after setup so the blur state matches the permissions as soon as the view exists.
        onVisible()
    }

    /** The same refresh, under the name the remove listener calls. */
    fun refresh() = refreshStickerList()

    fun refreshStickerList() {
        binding?.apply {
            browseButton.isSelected = extraMode
            myButton.isSelected = !extraMode
            val stickerSets = AppUtils.getApp(browseButton.context).stickerManager.getStickerSets(false, false, extraMode)
            if (extraMode) {
                // In extraMode the offline view shows only when nothing loaded and the network is
                // down, and the generic empty view stays hidden. In the other mode an empty result
                // shows the error empty state instead.
                noInternetView.visibility = if (stickerSets.isEmpty() && !AppUtils.getApp(rootView.context).isNetworkConnected) View.VISIBLE else View.GONE
                emptyListView.hide()
            } else {
                noInternetView.visibility = View.GONE
                if (stickerSets.isEmpty()) EmptyListView.bindEmptyState(emptyListView, R.drawable.ic_empty_stickers_error, R.string.Stickers_UnknownError, R.string.Stickers_UnknownErrorExplanation)
                else emptyListView.hide()
            }
            recyclerView.visibility = if (stickerSets.isNotEmpty()) View.VISIBLE else View.GONE

            binding?.let { b ->
                if (extraMode) {
                    (b.recyclerView.adapter as? StickerStoreAdapter)?.attachToRecyclerView(null)
                    val layoutManager = OrientationGridLayoutManager(b.rootView.context, 3, 5)
                    layoutManager.spanSizeLookup = GameSpanSizeLookup(b, layoutManager, 2)
                    val size = stickerSets.size
                    // Two native-ad positions for the "Stickers" placement are requested with the
                    // grid's span count, one with false and one with true. Both go to
                    // AdPositionAdapter together with the item count.
                    val resolveSize = AppUtils.getApp(b.rootView.context).adManager.getNativeAdPosition(layoutManager.spanCount, "Stickers", false)
                    val resolveSize2 = AppUtils.getApp(b.rootView.context).adManager.getNativeAdPosition(layoutManager.spanCount, "Stickers", true)
                    val stickerDialogAction = StickerDialogAction(3, stickerSets, this@StickerStoreFragment)
                    b.recyclerView.adapter = AdPositionAdapter(size, R.layout.list_item_device_default_sticker_store, resolveSize, resolveSize2, stickerDialogAction)
                    b.recyclerView.layoutManager = layoutManager
                    // Returns from refreshStickerList itself, so the linear setup below runs only
                    // when extraMode is false.
                    return
                }
                (b.recyclerView.adapter as? StickerStoreAdapter)?.attachToRecyclerView(null)
                b.recyclerView.layoutManager = LinearLayoutManager(b.rootView.context)
                b.recyclerView.adapter = StickerStoreAdapter(this@StickerStoreFragment, b.rootView.context, stickerSets)
                (b.recyclerView.adapter as StickerStoreAdapter).attachToRecyclerView(b.recyclerView)
            }
        }
    }

    companion object {
        /**
         * Serves as the saved-state key for the extraMode boolean and as the argument key for the
         * header string, with different value types.
         */
        private const val EXTRA_MODE = "StickerBrowseFragment.EXTRA_MODE"
        private const val EXTRA_MODE_BUTTONS = "buttons"
        private const val EXTRA_MODE_TABS = "tabs"
    }
}
