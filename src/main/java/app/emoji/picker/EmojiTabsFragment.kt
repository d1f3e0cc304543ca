/*
 * Builds the emoji picker's tab strip and pager and shows a banner for downloading the emoji font.
 * onCreateView resolves the child views into an EmojiTabsBinding, and onViewCreated attaches the
 * pager adapter, labels the tabs and picks the start page. onStart registers the broadcast
 * receiver and refreshes the banner, and onStop unregisters the receiver. The tab indicator color
 * is kept in indicatorColor so it can be applied again once the views exist. Most methods return
 * early while binding is null, which is the case before onCreateView and after onDestroyView.
 */
package app.emoji.picker

import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import app.util.ContextUtils
import com.soltetix.messenger.AppUtils
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.emoji.EmojiTextView

import app.actions.MultiActionReceiver
import bindings.EmojiTabsBinding
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import views.ViewLookup

class EmojiTabsFragment : Fragment() {
    var binding: EmojiTabsBinding? = null
    var downloadListener: EmojiDownloadState? = null
    /** The same cached input connection, under the name the delete key uses. */
    var rootView: EmojiDownloadState?
        get() = downloadListener
        set(value) { downloadListener = value }
    var pagerAdapter: EmojiPagerAdapter? = null
    val receiver = MultiActionReceiver(this, 7)
    @JvmField
    var indicatorColor = 0

    /**
     * Does nothing while there is no binding, and does not even store the color; onViewCreated
     * later applies the stored value. The first tab's icon gets the same tint through SRC_ATOP.
     */
    fun setIndicatorColor(color: Int) {
        val binding = binding ?: return
        indicatorColor = color
        val tabs = binding.tabs as TabLayout
        tabs.setSelectedTabIndicatorColor(color)
        tabs.getTabAt(0)?.icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    fun updateDownloadState() {
        val binding = binding ?: return
        val isDownloaded = ResourceDownloadService.isDownloaded(requireContext(), "emojione_android.ttf")
        // The font counts as downloading while it is queued or is the resource being fetched now.
        val isDownloading = ResourceDownloadService.queuedResources.contains("emojione_android.ttf") ||
            ResourceDownloadService.currentResource == "emojione_android.ttf"

        val animatedSupported = ContextUtils.appContext.resources.getBoolean(R.bool.animated_emoji_supported)
        val container = binding.container as ConstraintLayout
        // && binds before ||, so the banner is hidden in two cases: on the animated page (index 1,
        // when that page exists), or when the font is present and not being fetched again. For
        // example, a font that is downloaded but queued again still shows the banner, in its
        // downloading state.
        if (animatedSupported && (binding.pager as ViewPager).currentItem == 1 || isDownloaded && !isDownloading) {
            container.visibility = View.GONE
            return
        }

        container.visibility = View.VISIBLE
        // While downloading, the status reads as downloading and the spinner replaces the action
        // button. Otherwise the button is shown and the spinner is hidden.
        val text = if (isDownloading) R.string.lbl_downloading else R.string.lbl_download
        (binding.statusText as TextView).text = getString(text)
        (binding.progressBar as ProgressBar).visibility = if (isDownloading) View.VISIBLE else View.GONE
        (binding.actionButton as Button).visibility = if (isDownloading) View.GONE else View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = layoutInflater.inflate(R.layout.emoji_tabs, container, false)
        // Holds the id of the first child view that could not be found
        var missingId = R.id.btnEmojiAction
        // missingId is set before each lookup, so an early exit from run reports the first of the
        // eight views that is absent.
        run {
            val actionButton = ViewLookup.findChild(missingId, view) as Button? ?: return@run
            missingId = R.id.imageButtonEmoji
            val imageButton = ViewLookup.findChild(missingId, view) as ImageButton? ?: return@run
            missingId = R.id.layoutEmojiDownload
            val layout = ViewLookup.findChild(missingId, view) as ConstraintLayout? ?: return@run
            missingId = R.id.progressBarEmoji
            val progressBar = ViewLookup.findChild(missingId, view) as ProgressBar? ?: return@run
            missingId = R.id.tabs
            val tabs = ViewLookup.findChild(missingId, view) as TabLayout? ?: return@run
            missingId = R.id.textEmojiStatus
            val statusText = ViewLookup.findChild(missingId, view) as TextView? ?: return@run
            missingId = R.id.viewPager
            val pager = ViewLookup.findChild(missingId, view) as ViewPager? ?: return@run
            missingId = R.id.divider
            val divider = ViewLookup.findChild(missingId, view) ?: return@run

            val root = view as ConstraintLayout
            binding = EmojiTabsBinding().apply {
                this.actionButton = actionButton
                this.imageButton = imageButton
                this.container = layout
                this.progressBar = progressBar
                this.tabs = tabs
                this.statusText = statusText
                this.pager = pager
                this.divider = divider
            }
            return root
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        // The receiver listens for both the emoji action and the download service's progress
        // action. It is registered before the banner refresh, and onStop unregisters it, so it
        // only receives broadcasts while the fragment is started.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            receiver,
            IntentFilter("com.soltetix.messenger.emoji.ACTION_EMOJI").apply {
                addAction("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS")
            }
        )

        updateDownloadState()

        super.onStart()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding ?: return
        // childFragmentManager makes the page fragments children of this fragment, so they follow
        // its lifecycle.
        pagerAdapter = EmojiPagerAdapter(childFragmentManager)

        val pager = binding.pager as ViewPager
        pager.apply {
            adapter = pagerAdapter
            addOnPageChangeListener(PageSelectListener(this@EmojiTabsFragment, 0))
        }

        val tabs = binding.tabs as TabLayout
        tabs.apply {
            setupWithViewPager(pager)
            // Normal and selected tab text share one color, which leaves the indicator as the only
            // selection cue.
            setTabTextColors(
                ResourcesCompat.getColor(this@EmojiTabsFragment.resources, R.color.color_lbl_highlight_accent, null),
                ResourcesCompat.getColor(this@EmojiTabsFragment.resources, R.color.color_lbl_highlight_accent, null)
            )
            getTabAt(0)?.setIcon(R.drawable.ic_recent)
        }

        // When animated emoji are supported, tab 1 shows an emoji view instead of a text label.
        if (ContextUtils.appContext.resources.getBoolean(R.bool.animated_emoji_supported)) {
            val emojiView = EmojiTextView(view.context).apply {
                textSize = 18f
                text = "\uD83D\uDE0D"
                setTextColor(ContextCompat.getColor(view.context, R.color.color_lbl_default))
            }
            tabs.getTabAt(1)?.customView = emojiView
        }

        val app = AppUtils.getApp(view.context)
        // Without the animated tab the category tabs sit one position earlier
        val tabDiff = if (ContextUtils.appContext.resources.getBoolean(R.bool.animated_emoji_supported)) 0 else -1

        // For example, without animated support tabDiff is -1, so the smileys label goes on tab 1
        // and flags on tab 8. Each label gets the emoji span before it is set.
        tabs.getTabAt(2 + tabDiff)?.text = SpannableString("\uD83D\uDE00").also { app.emojiHelper.applyEmojiSpan(it) } // smileys
        tabs.getTabAt(3 + tabDiff)?.text = SpannableString("\uD83D\uDC3B").also { app.emojiHelper.applyEmojiSpan(it) } // animals & nature
        tabs.getTabAt(4 + tabDiff)?.text = SpannableString("\uD83C\uDF54").also { app.emojiHelper.applyEmojiSpan(it) } // food & drink
        tabs.getTabAt(5 + tabDiff)?.text = SpannableString("\u26BD").also { app.emojiHelper.applyEmojiSpan(it) } // sports & activity
        tabs.getTabAt(6 + tabDiff)?.text = SpannableString("\uD83D\uDE96").also { app.emojiHelper.applyEmojiSpan(it) } // travel & places
        tabs.getTabAt(7 + tabDiff)?.text = SpannableString("\uD83D\uDCA1").also { app.emojiHelper.applyEmojiSpan(it) } // objects
        tabs.getTabAt(8 + tabDiff)?.text = SpannableString("\u2764").also { app.emojiHelper.applyEmojiSpan(it) } // symbols
        tabs.getTabAt(9 + tabDiff)?.text = SpannableString("\uD83C\uDFC1").also { app.emojiHelper.applyEmojiSpan(it) } // flags

        // Runs after the tab 0 icon is set, so the stored color also tints that icon.
        setIndicatorColor(indicatorColor)

        // Opens page 1 without animation when there are no recent emoji or the caller asked for
        // the animated page. Without animated support, page 1 is the smileys tab.
        if (app.prefs.recentlyUsedEmoji.isEmpty() || arguments?.getBoolean("showAnimated") == true) {
            pager.setCurrentItem(1, false)
        }

        (binding.imageButton as ImageButton).setOnClickListener(EmojiTabsClickListener(this, 0))
        (binding.actionButton as Button).setOnClickListener(EmojiTabsClickListener(this, 1))

        // Tints both the indeterminate spinner and the determinate drawable with the accent color,
        // so the bar matches whichever mode it shows.
        ContextCompat.getColor(view.context, R.color.color_action_accent).also { color ->
            val progressBar = binding.progressBar as ProgressBar
            progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            progressBar.progressDrawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
