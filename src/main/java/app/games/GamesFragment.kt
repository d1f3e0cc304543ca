/*
 * Shows the games tab: a grid of game categories with ad slots, a maintenance notice and a
 * no-internet view. onCreateView builds the binding by hand. onViewCreated sets up the grid unless
 * remote config flags maintenance. onVisible then asks the shared game categories to run a task
 * once they are loaded. While permissions are missing, the list stays blurred and is checked again
 * each second. Every callback reads binding first and stops once onDestroyView has cleared it.
 */
package app.games

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionTask
import app.contacts.SettingsTabFragment2
import app.media.ChatListBinding
import app.ui.media.MediaHelper as BlurPromptLayout
import app.util.ViewFinder
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.NoInternetView
import com.soltetix.messenger.utils.OrientationGridLayoutManager

class GamesFragment : SettingsTabFragment2(0) {
    var binding: ChatListBinding? = null
    val refreshRunnable = Runnable {
        updateLoadingState()
    }

    override fun getLayoutRes(): Int {
        return R.string.tab_games_title
    }

    override fun getIconRes(): Int {
        return R.drawable.menu_games_143c142_v2025
    }

    override fun getConfig(): App.AnalyticsEvent {
        return App.AnalyticsEvent.TabGamee
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = getLayoutInflater().inflate(R.layout.fragment_games, container, false)
        // Id of the view that is checked next, reported when it is missing
        var missingId = R.id.groupMaintenance
        // Children are checked in a fixed order, and missingId is advanced before each lookup, so
        // the exception names the first child that is absent.
        val group = ViewFinder.findChildViewById(R.id.groupMaintenance, view) as Group?
        if (group != null) {
            missingId = R.id.image
            if (ViewFinder.findChildViewById(R.id.image, view) as ImageView? != null) {
                missingId = R.id.recyclerView
                val recyclerView = ViewFinder.findChildViewById(R.id.recyclerView, view) as RecyclerView?
                if (recyclerView != null) {
                    missingId = R.id.description
                    if (ViewFinder.findChildViewById(R.id.description, view) as TextView? != null) {
                        missingId = R.id.title
                        if (ViewFinder.findChildViewById(R.id.title, view) as TextView? != null) {
                            missingId = R.id.noInternetView
                            val noInternetView = ViewFinder.findChildViewById(R.id.noInternetView, view) as NoInternetView?
                            if (noInternetView != null) {
                                // The root is cast and the binding stored only when all six
                                // lookups succeed; otherwise control falls through to the throw.
                                val root = view as ConstraintLayout
                                this.binding = ChatListBinding(root, group, recyclerView, noInternetView)
                                return root
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        // Cleared before super, so runnables and callbacks that run later find null and return
        // early.
        this.binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = this.binding ?: return
        val app: App = AppUtils.getApp(view.context)
        val maintenance = app.remoteConfig.getBoolean("gamesMaintenance")
        // In maintenance mode the notice is shown, and the grid never gets a layout manager or an
        // adapter.
        binding.group.visibility = if (maintenance) View.VISIBLE else View.GONE
        if (maintenance) return
        val layoutManager = OrientationGridLayoutManager(view.context, 3, 6)
        layoutManager.spanSizeLookup = GameSpanSizeLookup(binding, layoutManager, 1)
        // The adapter starts empty; the false result of getAdapterCount becomes firstAdOnIndex and
        // the true result becomes loopAdOnIndex.
        binding.recyclerView.adapter = GamesAdapter(
            ArrayList(),
            getAdapterCount(layoutManager.spanCount, false),
            getAdapterCount(layoutManager.spanCount, true)
        )
        binding.recyclerView.layoutManager = layoutManager
        onVisible()
    }

    override fun onVisible() {
        val binding = binding ?: return
        val games = AppUtils.getApp(binding.root.context).games
        // runWhenLoaded runs the task at once when categories are loaded, and also queues it for a
        // reload when the last load is over eight hours old; otherwise it queues the task, and
        // only the first queued task starts a load.
        games.runWhenLoaded(ActionTask(binding, 8, games, this))
        updateLoadingState()
    }

    override fun onResume() {
        super.onResume()
        val binding = binding ?: return
        // Retries only when the no-internet view is showing and the network is back, so an
        // ordinary resume does not reload.
        if (binding.noInternetView.visibility == View.VISIBLE) {
            if (AppUtils.getApp(binding.root.context).isNetworkConnected) {
                onVisible()
            }
        }
    }

    fun updateLoadingState() {
        val binding = binding ?: return
        val view = binding.recyclerView
        // Without all permissions, this method reruns a second later through refreshRunnable,
        // until permissions are granted or the binding is gone.
        if (AppUtils.getApp(view.context).hasAllPermissions()) {
            BlurPromptLayout.removeBlurViews(view.parent as ViewGroup)
        } else {
            BlurPromptLayout.applyBlur(view)
            view.postDelayed(refreshRunnable, 1000)
        }
    }

    /** The same ad position, under the name the games list task uses. */
    fun cellSize(spanCount: Int, isRandom: Boolean): Int = getAdapterCount(spanCount, isRandom)

    fun getAdapterCount(spanCount: Int, isRandom: Boolean): Int {
        // Returns -1 without a context, which GamesAdapter treats as no ad slot because it lies
        // outside 0..size.
        val context: Context = getContext() ?: return -1
        var adCount: Int = AppUtils.getApp(context).adManager.getNativeAdPosition(spanCount, "GamesList", isRandom)
        if (adCount > 0) {
            // One extra slot for every six items, rounded
            adCount += (adCount + 3) / 6
        }
        return adCount
    }
}
