/*
 * Shows the sticker keyboard, with one ViewPager page and one tab per visible sticker set, plus a
 * button whose click goes to ActionClickListener. onCreateView binds the four required views into
 * binding, onViewCreated links the tabs to the pager and fills them through loadTabs, and
 * onDestroyView clears binding again. An activity result with request code 14859 reloads the tabs
 * and selects the returned set. If the view does not exist yet, the selection is retried later.
 */
package app.sticker

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import app.actions.ActionClickListener
import app.chat.ui.DelayedTaskRunnable
import app.emoji.picker.MultiPageAdapter
import app.media.RegisterViews
import app.views.ViewLookup
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.sticker.StickerSet

class StickerTabsFragment : Fragment() {
    /**
     * binding is null whenever no view exists, and loadTabs and selectTabById check it before
     * touching views.
     */
    var binding: RegisterViews? = null
    var selectedTabColor = 0

    val stickerSets = ArrayList<StickerSet>()
    /** The sets shown, one tab each. */
    val tabs: ArrayList<StickerSet> get() = stickerSets

    override fun onActivityResult(requestCode: Int, result: Int, data: Intent?) {
        if (requestCode == 14859) {
            val ctx = requireContext()
            loadTabs(ctx)
            // A missing result intent or extra gives 0, which means there is no set to select.
            val stickerSetId = data?.getLongExtra("StickerSetActivity.EXTRA_STICKER_SET_ID", 0)?.toLong() ?: 0L
            if (stickerSetId != 0L) {
                selectTabById(stickerSetId)
            }
        }
        super.onActivityResult(requestCode, result, data)
    }

    fun selectTabById(stickerSetId: Long) {
        binding?.apply {
            // indexOfFirst gives -1 when the set is not among the tabs.
            val index = stickerSets.indexOfFirst { it.id == stickerSetId }
            (pager as ViewPager).currentItem = index
        } ?: run {
            // The view is not created yet, try again shortly
            Handler().postDelayed(DelayedTaskRunnable(this, stickerSetId, 2), 100L)
        }
    }

    fun loadTabs(context: Context) {
        // The list is rebuilt in place from the repository: the daily gift set first, then the
        // saved order, then free sets not in that order. The pager's adapter is replaced
        // afterwards, so the pages match the new list.
        stickerSets.clear()
        val manager = AppUtils.getApp(context).stickerManager
        stickerSets.addAll(manager.getVisibleStickerSets(true, true, false))
        binding?.apply {
            (pager as ViewPager).adapter = MultiPageAdapter(this@StickerTabsFragment, childFragmentManager)
        }
        // Icons are matched to tabs by position, so this relies on the tab order being the same as
        // the list order. Sets without an iconUri get no icon, and use closes each stream.
        stickerSets.forEachIndexed { index, stickerSet ->
            stickerSet.iconUri?.let { context.contentResolver.openInputStream(it) }?.use { inputStream ->
                binding?.apply {
                    (tabs as TabLayout).getTabAt(index)?.apply {
                        setIcon(Drawable.createFromResourceStream(context.resources, null, inputStream, null))
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.keyboard_sticker_tabs, container, false)
        // missingId is advanced before each lookup, so when a view is absent the exception names
        // the first one not found.
        var missingId = R.id.btnStickerStore
        val button = ViewLookup.findChildViewById(R.id.btnStickerStore, view) as ImageButton?
        if (button != null) {
            missingId = R.id.tabs
            val tabs = ViewLookup.findChildViewById(R.id.tabs, view) as TabLayout?
            if (tabs != null) {
                missingId = R.id.viewPager
                val pager = ViewLookup.findChildViewById(R.id.viewPager, view) as ViewPager?
                if (pager != null) {
                    missingId = R.id.divider
                    val divider = ViewLookup.findChildViewById(R.id.divider, view)
                    if (divider != null) {
                        val root = view as ConstraintLayout
                        binding = RegisterViews(root, button, tabs, pager, divider)
                        return root
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        // Dropping binding here stops later calls from reaching the views of a destroyed layout;
        // selectTabById then retries instead.
        binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.apply {
            (tabs as TabLayout).apply {
                // The tabs are linked to the pager before loadTabs installs its adapter, and
                // loadTabs then sets icons on those tabs by index.
                setupWithViewPager(pager as ViewPager)
                setSelectedTabIndicatorColor(selectedTabColor)
            }
            val context = view.context
            loadTabs(context)
            (button as ImageButton).setOnClickListener(ActionClickListener(this@StickerTabsFragment, 16))
        } ?: return
    }

}
