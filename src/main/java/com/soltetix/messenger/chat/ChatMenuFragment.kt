/*
 * Builds the chat screen's menu bar of buttons and the search action mode, and keeps the block and
 * mute buttons in step with the chat's stored preferences. onCreateView inflates the bar and
 * collects its buttons into binding. onViewCreated wires listeners and hides buttons according to
 * resource flags and ContextUtils checks, and onDestroyView clears binding so the update methods
 * become no-ops. The ActionMode callbacks attach the search input, counter and previous/next
 * buttons, and set the hosting ChatBaseActivity's mode to 1 while searching and back to 0 when the
 * mode ends. onActivityResult handles three request codes by refreshing the chat background and
 * logging an analytics event.
 */
package com.soltetix.messenger.chat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import androidx.appcompat.view.ActionMode
import app.actions.ActionClickListener
import app.actions.ActivityActionListener
import androidx.core.content.ContextCompat
import databinding.ChatBindingHolder
import app.media.MultiTypeHolder
import app.dispatch.ActionRunnable
import app.wifidirect.ClickActionListener
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChatButtonListener
import app.chat.ui.ChatMenuClickListener
import app.chat.ui.ChatSearchWatcher
import app.chat.ui.ChatSettingsClickListener
import app.chat.ui.NavigationClickListener
import views.ViewLookup

import app.util.ContextUtils
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R

class ChatMenuFragment : Fragment(), ActionMode.Callback {
    /**
     * Non-null only between onCreateView and onDestroyView; every method that touches buttons
     * reads it through an early return, so calls made after the view is gone do nothing.
     */
    var binding: ChatBindingHolder? = null

    /**
     * Runs each time the action mode is prepared: it focuses the search field when the search
     * action view contains one, and only then sets the activity mode to 1; returning true reports
     * the menu as updated.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu?): Boolean {
        val searchItem = menu?.findItem(R.id.menu_search)
        val searchView = searchItem?.actionView
        val editView = searchView?.findViewById<View>(R.id.search_input)
        if (editView != null) {
            editView.requestFocus()

            val activity = activity as? ChatBaseActivity
            activity?.setMode(1)
        }
        return true
    }

    /**
     * The search menu needs no item handling here; returning false leaves every click unconsumed.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    /**
     * Inflates the search menu and wires its action view once per action mode: text changes go to
     * a ChatSearchWatcher that shares the count label and both arrow buttons, and the previous and
     * next buttons get NavigationClickListener with 0 and 1 respectively. If the action view is
     * missing, the menu still shows and true is returned.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu?): Boolean {
        mode.menuInflater.inflate(R.menu.menu_search, menu)

        val searchItem = menu?.findItem(R.id.menu_search)
        val searchView = searchItem?.actionView
        if (searchView != null) {
            val searchInput = searchView.findViewById<EditText>(R.id.search_input)
            val searchCount = searchView.findViewById<TextView>(R.id.search_count)
            val searchPrevious = searchView.findViewById<ImageButton>(R.id.search_previous)
            val searchNext = searchView.findViewById<ImageButton>(R.id.search_next)
            val watcher = ChatSearchWatcher(this, searchCount, searchPrevious, searchNext)
            searchInput.addTextChangedListener(watcher)
            searchPrevious.setOnClickListener(NavigationClickListener(searchCount, this, 0))
            searchNext.setOnClickListener(NavigationClickListener(searchCount, this, 1))
        }
        return true
    }

    /**
     * Reverses onPrepareActionMode when the mode closes: it passes null to the messages fragment's
     * searchMessages and sets the mode back to 0. Both steps are skipped if the host is not a
     * ChatBaseActivity.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        val activity = activity as? ChatBaseActivity
        activity?.chatMessagesFragment?.searchMessages(null)

        val chatBaseActivity = activity as? ChatBaseActivity
        chatBaseActivity?.setMode(0)
    }

    /**
     * Does nothing unless hosted by ChatActivity; when offline it shows the no-network message and
     * stops before building any intent.
     */
    fun callContact() {
        val activity = activity as? ChatActivity
        if (activity != null) {
            if (!activity.app.isNetworkConnected) {
                activity.showNoNetwork()
                return
            }
            try {
                val query = activity.query
                // The chat's query becomes a tel: URI for a call action aimed at one fixed
                // external package; togglePanel runs only if startActivity did not throw.
                val uri = Uri.parse("tel:$query")
                val intent = Intent("com.google.android.apps.tachyon.action.CALL", uri)
                intent.setPackage("com.google.android.apps.tachyon")
                startActivity(intent)
                activity.togglePanel()
            } catch (e: ActivityNotFoundException) {
                val title = getString(R.string.call_failed_title)
                val message = getString(R.string.call_failed_message)
                val infoHolder = MultiTypeHolder(activity, R.drawable.ic_smiley_sad_64dp, title, message)
                val actionText = getString(R.string.button_install)
                val listener = ActivityActionListener(this, 3)
                infoHolder.setupButtonWithIcon(actionText, 0, listener)
                infoHolder.showAlert()
            }
        }
    }

    /**
     * Picks the label and top icon from the stored blocked state for this chat, then refreshes the
     * mute button as well, because its enabled state depends on blocking.
     */
    fun updateBlockButton(chatActivity: ChatActivity) {
        val viewBinding = binding ?: return
        val prefs = chatActivity.app.prefs
        val isBlocked = prefs.isChatBlocked(chatActivity.query)
        val action: String
        val icon: Int
        if (isBlocked) {
            action = getString(R.string.button_unblock)
            icon = R.drawable.ic_action_unblock
        } else {
            action = getString(R.string.button_block)
            icon = R.drawable.ic_action_block
        }

        val blockButton = viewBinding.blockButton
        blockButton.text = action
        blockButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0)
        updateActionButton(chatActivity)
    }

    /**
     * The label and icon follow the mute state, while enabled follows the block state. For
     * example, a blocked, unmuted chat shows the mute label on a disabled button. The
     * muted-notifications snackbar appears on every call while muted, including the call reached
     * from onViewCreated through updateBlockButton.
     */
    fun updateActionButton(activity: ChatActivity) {
        val viewBinding = binding ?: return
        val prefs = activity.app.prefs
        val isMuted = prefs.isChatMuted(activity.query)
        val isBlocked = activity.app.prefs.isChatBlocked(activity.query)

        val action: String
        val icon: Int
        if (isMuted) {
            action = getString(R.string.button_unmute)
            icon = R.drawable.ic_action_unmute
        } else {
            action = getString(R.string.button_mute)
            icon = R.drawable.ic_action_mute
        }

        val actionButton = viewBinding.actionButton
        actionButton.text = action
        actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0)
        actionButton.setEnabled(!isBlocked)
        if (isMuted) {
            val text = getString(R.string.notifications_muted)
            activity.showSnackbar(text)
        }
    }

    /**
     * Assumes the host is ChatActivity, and the cast throws otherwise. Only RESULT_OK (-1) for
     * request codes 1, 2 and 3 is handled here; every other combination goes to super. All three
     * handled paths refresh the background, ask for camera permission when walking mode is on, and
     * log a different analytics event.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = getActivity() as ChatActivity
        val app = activity.app
        if (requestCode != 1) {
            if (requestCode != 2 || resultCode != -1) {
                if (requestCode == 3 && resultCode == -1) {
                    val prefs = app.prefs
                    val query = activity.query
                    // The colour int is stored as hexadecimal text after 0x. For example, 65280
                    // becomes "ff00" and is saved as "0xff00". Leading zeros are dropped, and a
                    // missing extra defaults to 0, which is saved as "0x0".
                    val colorName = if (data != null) {
                        val color = data.getIntExtra("com.soltetix.messenger.chat.EXTRA_COLOUR", 0)
                        color.toString(16)
                    } else null
                    prefs.setWallpaperFileName(query, "0x" + colorName)
                    activity.updateBackground()
                    if (app.prefs.isWalkingMode) {
                        activity.requestCameraPermission()
                    }
                    AppUtils.logEvent(activity, App.AnalyticsEvent.WallpaperColourSet)
                } else {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            } else {
                // Request code 2 with RESULT_OK; code 2 with any other result reaches the inner
                // else and goes to super.
                activity.updateBackground()
                if (app.prefs.isWalkingMode) {
                    activity.requestCameraPermission()
                }
                AppUtils.logEvent(activity, App.AnalyticsEvent.WallpaperVideoSet)
            }
        } else if (resultCode == -1) {
            activity.updateBackground()
            if (app.prefs.isWalkingMode) {
                activity.requestCameraPermission()
            }
            AppUtils.logEvent(activity, App.AnalyticsEvent.WallpaperSet)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates chat_menu_bar without attaching it; the fragment framework adds the returned
        // root to container.
        val view: View = getLayoutInflater().inflate(R.layout.chat_menu_bar, container, false)

        // Every child of the menu bar is required; the first missing one is reported by its resource name
        fun requireChild(id: Int): View =
            ViewLookup.findChildViewById(id, view)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // A missing ID throws NullPointerException naming the resource, and a view of the wrong
        // type throws ClassCastException from the cast.
        val blockButton = requireChild(R.id.block_button) as Button
        val searchButton = requireChild(R.id.search_button) as Button
        val exportButton = requireChild(R.id.export_button) as Button
        val callButton = requireChild(R.id.call_button) as Button
        val clearButton = requireChild(R.id.clear_button) as Button
        val privacyButton = requireChild(R.id.privacy_button) as Button
        val wallpaperButton = requireChild(R.id.wallpaper_button) as Button
        val actionButton = requireChild(R.id.action_button) as Button
        val mediaButton = requireChild(R.id.media_button) as Button
        val colorButton = requireChild(R.id.color_button) as Button
        val walkingButton = requireChild(R.id.walking_button) as Button
        val muteButton = requireChild(R.id.mute_button) as Button
        val freeCoinsButton = requireChild(R.id.free_coins_button) as Button
        val settingsButton = requireChild(R.id.settings_button) as Button
        // The two rows are not kept in binding; they are looked up only so that a layout lacking
        // them, or holding other view types, fails here.
        requireChild(R.id.menu_row_top) as LinearLayout
        requireChild(R.id.menu_row_bottom) as LinearLayout

        // The root is cast to ConstraintLayout, so chat_menu_bar must have one as its root.
        binding = ChatBindingHolder(
            view as ConstraintLayout,
            blockButton,
            searchButton,
            exportButton,
            callButton,
            clearButton,
            privacyButton,
            wallpaperButton,
            actionButton,
            mediaButton,
            colorButton,
            walkingButton,
            muteButton,
            freeCoinsButton,
            settingsButton
        )
        return view
    }

    override fun onDestroyView() {
        // Cleared before super so that later update calls from listeners or delayed runnables
        // return early instead of touching destroyed views.
        binding = null
        super.onDestroyView()
    }

    /**
     * Relies on binding from onCreateView and on the view's context being ChatActivity, and the
     * cast throws otherwise. Several buttons share ChatMenuClickListener or
     * ChatSettingsClickListener, told apart only by the last integer argument.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewBinding = this.binding ?: return
        val context = view.context
        val chatActivity = context as ChatActivity
        val app = chatActivity.app

        viewBinding.searchButton.setOnClickListener(ChatMenuClickListener(chatActivity, this, 0))

        val actionListener = ActionClickListener(this, 3)
        viewBinding.muteButton.setOnClickListener(actionListener)

        viewBinding.callButton.setOnClickListener(ClickActionListener(6, chatActivity, app))

        viewBinding.settingsButton.setOnClickListener(ChatSettingsClickListener(chatActivity, app, this, 3))

        // Queues ActionRunnable with code 14 on the view's handler to run about 10 ms later rather
        // than during view setup.
        view.postDelayed(ActionRunnable(14, this, chatActivity), 10)

        viewBinding.actionButton.setOnClickListener(ChatSettingsClickListener(chatActivity, app, this, 0))

        // Free coins is shown only when the has_software_keys resource is true and ContextUtils
        // does not hide it; otherwise GONE removes it from the layout.
        val hasSoftKeys = ContextUtils.appContext.getResources().getBoolean(R.bool.has_software_keys)
        val freeCoinsButton = viewBinding.freeCoinsButton as View
        if (hasSoftKeys && !ContextUtils.isFreeCoinsHidden()) {
            freeCoinsButton.setOnClickListener(ClickActionListener(5, viewBinding, chatActivity))
        } else {
            freeCoinsButton.setVisibility(View.GONE)
        }

        viewBinding.mediaButton.setOnClickListener(ChatMenuClickListener(chatActivity, this, 1))

        // Index 1 of the relative compound drawables is the top slot, where the icons in this bar
        // sit. The icon is tinted with the circle colour using SRC_ATOP, so only the icon's own
        // pixels change.
        val colorIcon = viewBinding.colorButton.getCompoundDrawablesRelative().get(1)
        if (colorIcon != null) {
            val colorFilter = PorterDuffColorFilter(ContextCompat.getColor(chatActivity, R.color.circle), PorterDuff.Mode.SRC_ATOP)
            colorIcon.setColorFilter(colorFilter)
        }
        viewBinding.colorButton.setOnClickListener(ChatMenuClickListener(chatActivity, this, 2))

        // Clear needs both hasSearchTab and not isClearHidden; in any other case it is gone and
        // gets no listener.
        val inviteEnabled = ContextUtils.hasSearchTab()
        val clearButton = viewBinding.clearButton as View
        if (inviteEnabled && !ContextUtils.isClearHidden()) {
            clearButton.setOnClickListener(ChatMenuClickListener(chatActivity, this, 3))
        } else {
            clearButton.setVisibility(View.GONE)
        }

        val appContext = ContextUtils.appContext
        // When has_untracking is false, the block button is gone and updateBlockButton is not
        // called here, so the mute button keeps its inflated label and enabled state.
        val hasUnTracking = appContext.getResources().getBoolean(R.bool.has_untracking)
        
        val blockButton = viewBinding.blockButton as View
        if (hasUnTracking) {
            updateBlockButton(chatActivity)
            blockButton.setOnClickListener(
                ChatSettingsClickListener(
                    chatActivity,
                    app,
                    this,
                    1
                )
            )
        } else {
            blockButton.setVisibility(View.GONE)
        }

        val isCompact = ContextUtils.isPrivacyVariant()
        val privacyButton = viewBinding.privacyButton
        val walkingButton = viewBinding.walkingButton as View
        // Exactly one of the privacy and walking buttons is shown, chosen by ContextUtils.isPrivacyVariant().
        if (isCompact) {
            walkingButton.setVisibility(View.GONE)
            privacyButton.setOnClickListener(ChatSettingsClickListener(chatActivity, app, this, 2))
        } else {
            privacyButton.setVisibility(View.GONE)
            walkingButton.setOnClickListener(ChatButtonListener(chatActivity, 6))
        }

        viewBinding.wallpaperButton.setOnClickListener(ChatMenuClickListener(chatActivity, this, 4))

        // The same top-icon tint as the colour button, applied only if the export button has a top
        // drawable.
        val exportIcon = viewBinding.exportButton.getCompoundDrawablesRelative().get(1)
        if (exportIcon != null) {
            val colorFilter2 = PorterDuffColorFilter(ContextCompat.getColor(chatActivity, R.color.circle), PorterDuff.Mode.SRC_ATOP)
            exportIcon.setColorFilter(colorFilter2)
        }
        viewBinding.exportButton.setOnClickListener(ChatMenuClickListener(chatActivity, this, 5))
    }
}
