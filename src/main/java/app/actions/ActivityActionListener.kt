package app.actions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.chat.ui.ChatBaseActivity
import app.emoji.picker.EmojiGridAdapter
import app.emoji.picker.EmojiListFragment
import app.notify.MessageHelper
import app.wifidirect.StopAction
import app.wifidirect.WifiDirectManager
import com.soltetix.messenger.premium.InviteFriendsActivity

/**
 * Small actions of one screen, chosen by kind:
 * 1 (AirMsgChatActivity) background lookup of the chat's thread id -> Long |
 * 3 (ChatMenuFragment) open the store page of the video-call app that the call button needs |
 * 4 (EmojiListFragment) the animated emoji download finished: rebuild the grid |
 * 5, 6 (CalculatorOnboardingActivity, IntruderActivity) the page the screen's pager shows, for the
 * page dots (WallpaperAdapter2) |
 * 13 (BaseActivity) the invite promo's button: open InviteFriendsActivity for a result (request 10,
 * which handleActivityResult answers with the reward dialog).
 * The (manager, reason, stopping, next) form is the Wi-Fi Direct step that runs once discovery
 * stopped (StopAction).
 */
class ActivityActionListener(val target: Any?, val kind: Int) : () -> Any? {

    private var step: StopAction? = null

    constructor(manager: WifiDirectManager, reason: String?, stopping: Boolean, next: (() -> Any?)?) : this(manager, KIND_STOPPED) {
        step = StopAction(manager, reason, stopping, next)
    }

    override fun invoke(): Any? {
        when (kind) {
            KIND_STOPPED -> step?.invoke()
            1 -> {
                val activity = target as ChatBaseActivity
                return MessageHelper.getThreadIdForNumber(activity.applicationContext, activity.query)
            }
            3 -> {
                val fragment = target as Fragment
                val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$CALL_APP"))
                try {
                    fragment.startActivity(market)
                } catch (e: ActivityNotFoundException) {
                    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$CALL_APP")))
                }
            }
            4 -> {
                val fragment = target as EmojiListFragment
                val context = fragment.context ?: return Unit
                val grid = fragment.binding?.payload as GridView? ?: return Unit
                val adapter = EmojiGridAdapter(context, 1)
                fragment.adapter = adapter
                grid.adapter = adapter
            }
            5, 6 -> {
                val activity = target as Activity
                return findPager(activity.findViewById(android.R.id.content))?.currentItem ?: 0
            }
            13 -> {
                val activity = target as Activity
                activity.startActivityForResult(Intent(activity, InviteFriendsActivity::class.java), 10)
            }
        }
        return Unit
    }

    companion object {
        const val KIND_STOPPED = -1
        const val CALL_APP = "com.google.android.apps.tachyon"

        /** The first ViewPager in the view tree. */
        @JvmStatic
        fun findPager(view: View?): ViewPager? {
            if (view is ViewPager) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    findPager(view.getChildAt(i))?.let { return it }
                }
            }
            return null
        }
    }
}
