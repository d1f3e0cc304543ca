package app.contacts

import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.chat.ui.FavouritesFragment
import app.tasks.TaskRunnable
import databinding.TabsBinding
import app.notify.MessageHelper
import app.ui.media.MediaHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider

class ChatTabsFragment : SettingsTabFragment2(0), LoaderManager.LoaderCallbacks<Cursor>
{
    var chatsFragment: ChatListFragment? = null
    var contactsFragment: ChatListFragment? = null
    var searchFragment: FavouritesFragment? = null

    var binding: TabsBinding? = null
    var emptyContainer: ViewGroup? = null

    @JvmField var chatsBadgeCount = 0
    @JvmField var contactsBadgeCount = 0

    override fun getIconRes() = R.drawable.ic_tab_message

    override fun getConfig() = App.AnalyticsEvent.TabChats

    override fun getLayoutRes() = R.string.title_chats

    override fun onVisible()
    {
        chatsFragment?.onVisible()
        contactsFragment?.onVisible()

        updateEmptyView()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>
    {
        return CursorLoader(requireContext(), MessageHelper.getUnreadUri(Provider.threadsUri), null, null, null, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = layoutInflater.inflate(R.layout.fragment_tabs, container, false)

        var missingId = R.id.nav
        val nav = view.findViewById<BottomNavigationView>(R.id.nav)
        if (nav != null) {
            missingId = R.id.tab_content
            val tabContent = view.findViewById<FrameLayout>(R.id.tab_content)
            if (tabContent != null) {
                this@ChatTabsFragment.binding = TabsBinding(view as ConstraintLayout, nav, tabContent)

                return view
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView()
    {
        binding = null
        super.onDestroyView()
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?)
    {
        with(data ?: return) {
            val ctx = context ?: return

            moveToPosition(-1)
            chatsFragment?.collectThreadCounts(ctx, this)

            moveToPosition(-1)
            contactsFragment?.collectThreadCounts(ctx, this)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>)
    {
    }

    override fun onResume()
    {
        super.onResume()
        LoaderManager.getInstance(this).initLoader(1, null, this)
        Handler(Looper.getMainLooper()).post(Runnable { updateEmptyView() })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        chatsFragment = ChatListFragment().apply {
            arguments = Bundle().apply { putInt("mode", 1) }
            listener = SettingsCallback(this@ChatTabsFragment, 0)
        }

        contactsFragment = ChatListFragment().apply {
            arguments = Bundle().apply { putInt("mode", 2) }
            listener = SettingsCallback(this@ChatTabsFragment, 1)
        }

        binding?.apply {

            val listener = BottomNavigationView.OnNavigationItemSelectedListener { showTab(it.itemId) }
            nav.setOnNavigationItemSelectedListener(listener)

            ResourcesCompat.getColorStateList(resources, R.color.light_pink_tint, null)?.let { color ->
                nav.itemIconTintList = color
                nav.itemTextColor = color
            }
            // The first tab's page is shown once the view is attached.
            root.post(TaskRunnable(this@ChatTabsFragment, 17))
        }
    }

    fun showTab(id: Int): Boolean
    {
        when (id) {

            R.id.tab_search -> {

                if (searchFragment == null) {
                    searchFragment = FavouritesFragment().apply {
                        arguments = Bundle().apply { putBoolean("showSearch", true) }
                    }
                }

                childFragmentManager.beginTransaction().replace(R.id.tab_content, searchFragment!!).commit()
                return true
            }

            R.id.tab_chats -> {
                childFragmentManager.beginTransaction().replace(R.id.tab_content, chatsFragment!!).commit()
                return true
            }

            R.id.tab_contacts -> {
                childFragmentManager.beginTransaction().replace(R.id.tab_content, contactsFragment!!).commit()
                return true
            }
        }
        return false
    }

    fun updateBadges(chatsCount: Int, contactsCount: Int)
    {
        val nav = binding?.nav ?: return

        if (chatsCount != chatsBadgeCount) {
            chatsBadgeCount = chatsCount
            if (chatsCount == 0) {
                nav.removeBadge(R.id.tab_chats)
            } else {
                val badge = nav.getOrCreateBadge(R.id.tab_chats)
                badge?.backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorNegativeButton)
                badge?.number = chatsCount
            }
        }

        if (contactsCount != contactsBadgeCount) {
            contactsBadgeCount = contactsCount
            if (contactsCount == 0) {
                nav.removeBadge(R.id.tab_contacts)
            } else {
                val badge = nav.getOrCreateBadge(R.id.tab_contacts)
                badge?.backgroundColor = ContextCompat.getColor(requireContext(), R.color.colorNegativeButton)
                badge?.number = contactsCount
            }
        }

        listener?.invoke(chatsBadgeCount + contactsBadgeCount)
    }

    fun updateEmptyView()
    {
        val context = context ?: return
        val emptyView = emptyContainer ?: return

        if (AppUtils.getApp(context).hasAllPermissions()) {
            MediaHelper.removeBlurViews(emptyView.parent as ViewGroup)
        }
        else MediaHelper.applyBlur(emptyView)
    }
}
