/*
 * Runs one of a fixed set of deferred actions through a single Runnable type. The integer kind
 * picks a branch in run(), and that branch casts target and argument to the types it expects. A
 * construction site must therefore pair each kind with matching objects, or run() fails with a
 * ClassCastException. Kinds 1 and 2 work as a pair: kind 1 runs a function on the current thread
 * and stores its result in a Ref holder. It then posts a kind 2 instance to the main looper, which
 * hands the stored result to the callback. The other branches forward to activities, fragments,
 * peer managers, ads, backup, work-queue and cache objects, and any kind outside 0 to 28 delivers
 * an event to a list of listeners.
 */
package app.dispatch

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatMenuFragment
import com.soltetix.messenger.chat.MmsDetailActivity
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.main.ProfileActivity
import app.wifidirect.AirMsgCommunicator
import app.wifidirect.AirMsgManagerList
import app.wifidirect.AirMsgMultimediaCallback
import app.wifidirect.AirMsgStatusCallback
import app.wifidirect.AirMsgTextCallback
import app.wifidirect.WifiDirectState
import app.backup.BackupProgressCallback
import app.contacts.ChatTabsFragment
import app.chat.ui.ChatActivityRunnable
import app.chat.ui.ChatBaseActivity
import app.chat.ui.FavouritesFragment
import app.chat.ui.MessageViewHolder
import app.chat.ui.VideoWallpaperCallback
import app.chat.ui.VoiceRecordKeyboardFragment
import app.db.message.Message2
import app.db.message.MessageMedia
import app.games.GameCategories
import app.ui.AdManager
import app.listener.MultiCallback
import app.media.MultiTypeHolder
import androidx.work.impl.model.WorkGenerationalId
import app.work.WorkQueue
import androidx.work.impl.StartStopToken
import app.databinding.ChatsBinding
import app.databinding.EmojiTabsBinding
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.contacts.RecipientCache
import app.events.Event
import app.observers.EventListener
import app.base.ActivityBinding
import app.anim.AnimationContext
import java.io.File
import java.net.Socket
import kotlin.jvm.internal.Ref

/**
 * Runnable that performs one of several small actions, selected by [kind],
 * on [target] with [argument].
 */
class ActionRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    /**
     * Every branch runs on whichever thread executes this runnable, and only kind 1 switches
     * threads, by posting its follow-up to the main looper.
     */
    override fun run() {
        when (kind) {
            // Kind 0 releases the guard in finally, so it is released even when the wrapped
            // runnable throws, and that exception still propagates out of run().
            0 -> {
                val runnable = target as Runnable
                val guard = argument as ScopeGuard
                try {
                    runnable.run()
                } finally {
                    guard.release()
                }
            }
            // Kind 1 logs and swallows only Exception, not Error. A task that fails therefore
            // leaves holder.element null, and the callback cannot tell that apart from a task that
            // returned null.
            1 -> {
                val task = target as Function0<*>
                val holder = Ref.ObjectRef<Any?>()
                try {
                    holder.element = task()
                } catch (e: Exception) {
                    AppUtils.logException("App.asyncCall", e)
                }
                // A null callback makes this fire-and-forget, and the result is discarded.
                @Suppress("UNCHECKED_CAST")
                val callback = argument as ((Any?) -> Unit)?
                if (callback != null) {
                    // Deliver the result on the main thread
                    val handler = Handler(Looper.getMainLooper())
                    // The follow-up swaps roles: the callback becomes target and the holder
                    // becomes argument, which is the layout kind 2 expects.
                    handler.post(ActionRunnable(2, callback, holder))
                }
            }
            // Kind 2 is only the main-thread half of kind 1 and reads the result that kind 1
            // stored in the Ref holder.
            2 -> {
                val holder = argument as Ref.ObjectRef<*>
                @Suppress("UNCHECKED_CAST")
                val callback = target as (Any?) -> Unit
                callback(holder.element)
            }
            // Kind 3 stops waiting for an app-open ad. It acts only while the ad is still loading
            // and the splash activity is not finishing, and otherwise does nothing.
            3 -> {
                val adManager = target as AdManager
                if (adManager.appOpenLoading) {
                    val activity = argument as SplashActivity
                    if (!activity.isFinishing) {
                        AppUtils.logDebug("SplashActivity.onCreate", "Giving up waiting for AppOpen ad")
                        activity.showingOpenAd = false
                        activity.continueOnCreate()
                    }
                }
            }
            // Focus is requested first because the input method is shown for the focused view.
            // SHOW_IMPLICIT is a request that the system may decline.
            4 -> {
                val input = target as EditText
                input.requestFocus()
                val activity = argument as AirMsgActivity
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
            // Kind 5 turns the state's ordinal into a status code for every peer manager. Ordinals
            // 0 and 2 give 0 and also drop the connected peer and the peer list, ordinals 1 and 3
            // give 1, and ordinals 4 to 7 give 2. For example, ordinal 5 sets status 2 and keeps
            // the peer list.
            5 -> {
                val state = argument as WifiDirectState
                val peers = target as AirMsgManagerList
                for (entry in peers) {
                    val peer = entry.manager
                    peer.setStatus(
                        when (state.ordinal) {
                            0, 2 -> {
                                peer.connectedPeer = null
                                peer.peers.clear()
                                0
                            }
                            1, 3 -> {
                                1
                            }
                            4, 5, 6, 7 -> {
                                2
                            }
                            else -> {
                                // Any ordinal above 7 throws here, so adding constants to the
                                // state enum requires extending this mapping.
                                throw NoWhenBranchMatchedException()
                            }
                        }
                    )
                    // Every state except CONNECTED closes and clears the pending session,
                    // including states that map to status 2 or 1.
                    if (state != WifiDirectState.CONNECTED) {
                        peer.pendingSession?.close()
                        peer.pendingSession = null
                    }
                }
            }
            // Kind 6 closes each peer manager's previous pending session. It then builds a new
            // communicator for that peer over the one shared socket.
            6 -> {
                val socket = argument as Socket
                val peers = target as AirMsgManagerList
                for (entry in peers) {
                    val peer = entry.manager
                    peer.pendingSession?.close()
                    val communicator = AirMsgCommunicator(peer.app, socket)
                    // The text and binary callbacks are the same class, told apart only by the
                    // second argument, 0 or 1.
                    communicator.textCallback = AirMsgTextCallback(peer, 0)
                    communicator.binaryCallback = AirMsgTextCallback(peer, 1)
                    communicator.multimediaCallback = AirMsgMultimediaCallback(peer)
                    communicator.statusCallback = AirMsgStatusCallback(peer, 1)
                    // A communicator can be opened only once
                    if (!communicator.active) {
                        throw IllegalStateException("Already closed, can't be reopened")
                    }
                    val thread = communicator.thread as Thread
                    if (thread.isAlive) {
                        throw IllegalStateException("Already opened")
                    }
                    // pendingSession is assigned only after the reader thread has started.
                    thread.start()
                    peer.pendingSession = communicator
                }
            }
            // Kind 7 reports progress 0 together with the optional exception, passing null through
            // unchanged.
            7 -> {
                val callback = target as BackupProgressCallback
                val throwable = argument as Exception?
                callback(0, throwable)
            }
            // Kind 8 makes the same call as kind 7: progress 0 plus the nullable exception.
            8 -> {
                val callback = target as BackupProgressCallback
                val throwable = argument as Exception?
                callback(0, throwable)
            }
            // Kind 9 forwards a typeface, which may be null, to the font callback.
            9 -> {
                val callback = target as ResourcesCompat.FontCallback
                val typeface = argument as Typeface?
                callback.onFontRetrieved(typeface)
            }
            // If the activity has no input fragment, the text is dropped, but the send button is
            // still updated with 1.
            10 -> {
                val activity = target as ChatActivity
                val fragment = activity.getChatInputFragment()
                if (fragment != null) {
                    val text = argument as CharSequence
                    fragment.setInputText(text.toString())
                }
                activity.updateSendButton(1)
            }
            // Kind 11 pulses the action button. REVERSE with repeatCount 3 gives four 300 ms
            // passes, 1 to 1.3, back to 1, then 1.3 and back to 1, so the button ends at scale 1
            // after 1200 ms.
            11 -> {
                val activity = target as ChatActivity
                val actionButton = activity.actionButton
                if (actionButton != null) {
                    // Each holder has a single value, so the animator takes its start value from
                    // the current property. Resetting to 1 makes every pulse start at normal size.
                    actionButton.scaleX = 1f
                    actionButton.scaleY = 1f
                    val holder1 = PropertyValuesHolder.ofFloat("scaleX", 1.3f)
                    val holder2 = PropertyValuesHolder.ofFloat("scaleY", 1.3f)
                    val animator = ObjectAnimator.ofPropertyValuesHolder(actionButton, holder1, holder2)
                    animator.duration = 300L
                    animator.repeatMode = ValueAnimator.REVERSE
                    animator.repeatCount = 3
                    animator.start()
                }
                val handler = argument as Handler
                // The follow-up runs 300 ms later, after the first pass, and is posted even when
                // the action button is null.
                handler.postDelayed(ChatActivityRunnable(activity, 5), 300L)
            }
            // Kind 12 switches the background to the video file only when isVideoWallpaper reports
            // false for pendingTime.
            12 -> {
                val activity = target as ChatActivity
                if (!activity.app.secretChat.isVideoWallpaper(activity.pendingTime)) {
                    AppUtils.logDebug("ChatActivity.updateBackground", "Setting video wallpaper")
                    activity.binding.backgroundImage.setImageDrawable(null)
                    // The old surface callback is removed before the new one is added, so the
                    // holder never drives two wallpaper callbacks.
                    if (activity.surfaceCallback != null) {
                        activity.binding.videoSurface.holder.removeCallback(activity.surfaceCallback)
                    }
                    val file = argument as File
                    activity.surfaceCallback = VideoWallpaperCallback(activity, file, 0)
                    activity.binding.videoSurface.holder.addCallback(activity.surfaceCallback)
                    // The surface is shown only after the callback is attached, so surface
                    // creation reaches the new callback.
                    activity.binding.videoSurface.visibility = View.VISIBLE
                }
            }
            // Kind 13 passes the media straight to the activity's multimedia sender.
            13 -> {
                val activity = target as ChatBaseActivity
                val media = argument as MessageMedia
                activity.sendMultimedia(media)
            }
            14 -> {
                val fragment = target as ChatMenuFragment
                val activity = argument as ChatActivity
                fragment.updateActionButton(activity)
            }
            // Kind 15 acts only when the fragment is hosted by a ChatTabsFragment, because the as?
            // cast yields null for any other parent.
            15 -> {
                val fragment = target as FavouritesFragment
                val parent = fragment.parentFragment as? ChatTabsFragment
                if (parent != null) {
                    val binding = argument as ChatsBinding
                    // The cast throws if the empty view's parent is not a ViewGroup.
                    parent.emptyContainer = binding.emptyView.parent as ViewGroup
                    parent.updateEmptyView()
                }
            }
            // Kind 16 rebinds only the holder whose playingKey is messageId/date; for example, id
            // 42 with date 1700 must match "42/1700".
            16 -> {
                val holder = target as MessageViewHolder
                val playingKey = holder.playingKey
                val message = argument as Message2
                if (playingKey == "${message.messageId}/${message.date}") {
                    holder.bindMessage(message)
                }
            }
            // Kind 17 starts the detail activity's timer for the given message.
            17 -> {
                val activity = target as MmsDetailActivity
                val message = argument as Message2
                activity.startTimer(message)
            }
            // Kind 18 checks isAdded because reading resources needs an attached fragment. The
            // target position is presets.size times 100, so 5 presets give 500. A 1080 px screen
            // with 40 px padding gives an offset of (1080 - 40) / 2 = 520.
            18 -> {
                val fragment = target as VoiceRecordKeyboardFragment
                if (fragment.isAdded) {
                    val gifPadding = fragment.resources.getDimension(R.dimen.gifs_padding)
                    val binding = argument as EmojiTabsBinding
                    // A layout manager of another type makes the cast yield null, and no scroll
                    // happens.
                    val layoutManager = (binding.recycler as RecyclerView).layoutManager as? LinearLayoutManager
                    layoutManager?.scrollToPositionWithOffset(
                        VoiceRecordKeyboardFragment.presets.size * 100,
                        ((fragment.screenWidth - gifPadding) / 2).toInt(),
                    )
                }
            }
            // Kind 19 hands the item list to populateGames with false.
            19 -> {
                val categories = target as GameCategories
                @Suppress("UNCHECKED_CAST")
                val items = argument as List<Nothing>
                categories.populateGames(items, false)
            }
            // Kind 20 brings the container to the front before the fade, so the fade draws above
            // its siblings.
            20 -> {
                val context = target as AnimationContext
                val holder = context.holder as MultiTypeHolder
                holder.getContainer().bringToFront()
                MultiCallback.fadeOut(context)
            }
            21 -> {
                val action = argument as Intent
                // The intent must carry data, or !! throws. The scheme-specific part is the text
                // after the scheme's colon.
                val uri = action.data!!
                val packageName = uri.schemeSpecificPart
                val extras = action.extras
                val activity = target as MainActivity
                activity.openChat(extras, packageName)
            }
            // Kind 22 repeats kind 4's focus-then-keyboard sequence for the profile screen.
            22 -> {
                val input = target as EditText
                input.requestFocus()
                val activity = argument as ProfileActivity
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
            // Kind 23 holds the queue lock while notifying every listener with false. This keeps
            // the item list stable during iteration, but the listeners run while the lock is held.
            23 -> {
                val queue = target as WorkQueue
                val item = argument as WorkGenerationalId
                synchronized(queue.lock) {
                    for (listener in queue.items) {
                        listener.onItem(item, false)
                    }
                }
            }
            // Kind 24 enqueues the start-stop token on the secondary holder with 3.
            24 -> {
                val holder = target as ActivityBinding
                val request = argument as StartStopToken
                (holder.secondary as MultiTypeHolder).enqueueWork(request, 3)
            }
            // Kind 25 passes the current banner view, possibly null, to the callback. Here the
            // callback is the target and the ad manager is the argument, the reverse of kind 26.
            25 -> {
                val adManager = argument as AdManager
                val view = adManager.bannerView
                @Suppress("UNCHECKED_CAST")
                val callback = target as (AdView?) -> Unit
                callback(view)
            }
            // Kind 26 does nothing when no banner callback is set, and its argument must be a
            // non-null AdView.
            26 -> {
                val adManager = target as AdManager
                val callback = adManager.bannerCallback
                callback?.invoke(argument as AdView)
            }
            // Kind 27 replaces the thread contact cache wholesale: clear, then putAll. It
            // broadcasts only afterwards, so receivers see the complete map.
            27 -> {
                val holder = target as RecipientCache
                (holder.threadContacts as MutableMap<*, *>).clear()
                @Suppress("UNCHECKED_CAST")
                val results = argument as HashMap<Any?, Any?>
                @Suppress("UNCHECKED_CAST")
                val cache = holder.threadContacts as MutableMap<Any?, Any?>
                cache.putAll(results)
                LocalBroadcastManager.getInstance(holder.context as Context).sendBroadcast(Intent("com.soltetix.messenger.utils.ConversationContactCache.ACTION_FINISHED"))
            }
            // Kind 28 always throws UnsupportedOperationException.
            28 -> {
                val view = target as View
                throw UnsupportedOperationException("Facebook MetadataViewObserver's own focus step: library internals")
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val list = target as List<EventListener>
                val event = argument as Event
                for (listener in list) {
                    listener.onEvent(event.payload)
                }
            }
        }
    }
}
