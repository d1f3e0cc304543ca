/*
 * Dispatches single-argument callbacks for many unrelated screens and services through one
 * function object. Each ActionHandler is built with a target and an integer kind, and invoke casts
 * both the target and its argument to the types that kind expects. Most branches act on the target
 * directly, such as finishing an activity, updating Wi-Fi Direct state, playing a voice note or
 * restarting a search loader. A few forward the argument to another callback or start an
 * asynchronous billing or content query. Every handled kind returns Unit; only the fallback
 * returns a string, and a target of the wrong type for its kind fails with ClassCastException.
 */
package app.actions

import android.content.ContentUris
import android.content.ContentValues
import android.location.Location
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.VelocityTracker
import android.view.View
import androidx.datastore.preferences.protobuf.i0_2
import androidx.recyclerview.widget.ItemTouchHelper
import app.backup.BackupHelper
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChatVoiceFragment
import app.chat.ui.DelayedTaskRunnable
import app.chat.ui.MediaCompletionListener2
import androidx.loader.app.LoaderManager
import app.contacts.ChatListFragment
import app.contacts.ContactListFragment
import app.contacts.MainMenuClickListener
import app.contacts.SubtitleUpdater
import app.db.message.Message2
import app.dispatch.ActionRunnable
import app.games.GameCategories
import app.holder.TaggedHolder
import app.listener.CallbackAdapter
import app.sticker.StickerStoreAdapter
import app.sticker.StickerViewHolder
import app.telegram.CodeInputRunnable
import app.telegram.TelegramManager
import app.ui.AdManager
import app.util.ListUtils
import app.wifidirect.ClickActionListener
import app.wifidirect.WifiDirectManager
import app.wifidirect.WifiDirectState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetailsParams
import androidx.core.content.ContextCompat
import app.util.ContextUtils
import com.google.android.gms.ads.AdView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.ump.FormError
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.DefaultSmsAppActivity
import com.soltetix.messenger.R
import com.soltetix.messenger.backup.SettingsBackupActivity
import com.soltetix.messenger.chat.LocationActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.premium.InviteFriendsActivity
import com.soltetix.messenger.premium.PremiumActivity.Companion.PurchaseValidatorResponse
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.soltetix.messenger.telegram.CodeInputActivity
import com.soltetix.messenger.telegram.RegisterActivity
import files.FileUtils
import java.io.File
import java.net.Socket
import java.util.Calendar
import org.drinkless.tdlib.TdApi
import app.sync.MessageSyncUtils
import textutils.NumberParser
import textutils.SplitUtils

/**
 * The pair is fixed at construction, so one instance always runs the same branch. The target is
 * cast again on every call, and casting a null target to a non-null type throws.
 */
open class ActionHandler(val target: Any?, val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val error = p1 as FormError?

                val activity = target as DefaultSmsAppActivity

                // Whatever FormError arrives, including null, the sync flag is cleared before the
                // activity closes.
                activity.syncStarted = false

                activity.finish()
            }
            1 -> {
                // A null socket and a non-null one lead to different outcomes below.
                val socket = p1 as Socket?

                val wifiDirectManager = target as WifiDirectManager

                val serverSocket = wifiDirectManager.serverSocket as java.net.ServerSocket?

                if (serverSocket != null) {
                    // The listening socket is closed whatever the outcome. A failure to close is
                    // handed to i0_2.f and does not stop the steps after it.
                    try {
                        serverSocket.close()
                    } catch (t: Throwable) {
                        i0_2.f(t)
                    }

                }

                // Clearing the field after closing keeps a later teardown from closing the same
                // socket twice.
                wifiDirectManager.serverSocket = null

                if (socket == null) {
                    // With no socket, the whole manager is stopped.
                    wifiDirectManager.stop()
                } else {
                    // Only a manager still in CONNECTING accepts the socket. It first moves to
                    // CONNECTED, then the socket goes to the state notifier as ActionRunnable kind
                    // 6, posted on the notifier's handler.
                    if (wifiDirectManager.state == WifiDirectState.CONNECTING) {
                        wifiDirectManager.setState(WifiDirectState.CONNECTED)

                        val notifier = wifiDirectManager.stateNotifier
                        notifier.handler.post(ActionRunnable(6, notifier, socket))
                    } else {
                        // A socket arriving in any other state is closed at once, so it is not
                        // left open with no owner.
                        try {
                            socket.close()
                        } catch (t: Throwable) {
                            i0_2.f(t)
                        }
                    }
                }
            }
            2 -> {
                val account = p1 as GoogleSignInAccount

                val scopes = account.grantedScopes as MutableSet<Scope>

                // Without the Drive appdata scope no backup helper is created. The screen is only
                // refreshed and the branch returns early.
                if (!scopes.contains(Scope("https://www.googleapis.com/auth/drive.appdata"))) {
                    val activity = target as SettingsBackupActivity

                    activity.refreshUi()

                    return Unit
                }

                AppUtils.logDebug("SettingsBackupActivity.handleSignInResult", "Signed in as " + account.email)

                val activity = target as SettingsBackupActivity

                // A fresh BackupHelper replaces any earlier one each time a sign-in with the scope
                // succeeds.
                activity.backup = BackupHelper(activity)

                activity.refreshUi()

                // The backup schedule is reapplied from the stored backupFrequency preference,
                // with 2 used when none is stored.
                MessageSyncUtils.updateBackupSchedule(activity, activity.app.prefs.prefs.getInt("backupFrequency", 2))
            }
            3 -> {
                val file = p1 as File?

                if (file != null) {
                    // The whole recording is read into memory and sent as an audio/mp3 attachment.
                    // The recording state is reset to 0 only after the send call returns, and a
                    // null file leaves the state unchanged.
                    val bytes = FileUtils.readBytes(file)

                    val activity = target as ChatBaseActivity

                    activity.sendAttachment(null, "audio/mp3", bytes)
                    activity.setRecordingState(0)
                }
            }
            4 -> {
                val location = p1 as Location?

                if (location != null) {
                    val googleMap = (target as LocationActivity).googleMap

                    val latLng = LatLng(location.latitude, location.longitude)

                    // Zoom level 17 is passed as a float to newLatLngZoom. A null map skips the
                    // animation through the safe call.
                    val workaround = 17.toFloat()

                    googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, workaround))
                }
            }
            5 -> {
                val uri = p1 as Uri?

                if (uri != null) {
                    val view = target as View

                    // A view already detached from its window gets no Snackbar, so a result
                    // arriving after the screen closed is dropped.
                    if (view.isAttachedToWindow) {
                        Snackbar.make(
                            view,
                            R.string.status_media_saved_public,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
            }
            6 -> {
                val file = p1 as File?

                var duration = 0L

                if (file != null) {
                    val fragment = target as ChatVoiceFragment

                    // Nothing plays once the fragment's view is gone.
                    if (fragment.view != null) {
                        try {
                            val retriever = MediaMetadataRetriever()
                            try {
                                retriever.setDataSource(file.getPath())
                                val time = retriever.extractMetadata(9)
                                if (time != null) {
                                    val parsed = NumberParser.toLongOrNull(time)
                                    if (parsed != null) {
                                        duration = parsed
                                    }
                                }
                            } finally {
                                // Releasing the retriever in finally frees it even when
                                // setDataSource or parsing throws.
                                retriever.release()
                            }
                        } catch (e: Exception) {
                            duration = 10000L
                        }

                        // The player is prepared synchronously and gets the kind-2 completion
                        // listener before start. It is stored in fragment.player only after
                        // playback has begun.
                        val mediaPlayer = MediaPlayer()
                        mediaPlayer.setDataSource(file.getPath())
                        mediaPlayer.prepare()
                        val listener = MediaCompletionListener2(fragment, 2)
                        mediaPlayer.setOnCompletionListener(listener)
                        mediaPlayer.start()
                        fragment.player = mediaPlayer

                        val handler = Handler(Looper.getMainLooper())
                        // The computed duration goes to a DelayedTaskRunnable of kind 1, posted on
                        // the main thread.
                        handler.post(DelayedTaskRunnable(fragment, duration, 1))
                    }
                }
            }
            7 -> {
                // Unlike most branches, a null Uri fails this non-null cast.
                val uri = p1 as Uri

                (target as UriResultHandler).invoke(uri)
            }
            8 -> {
                // A null list is ignored; otherwise the games are handed to populateGames with the
                // flag true.
                val list = p1 as List<*>?

                if (list != null) {
                    (target as GameCategories).populateGames(list as List<com.soltetix.messenger.games.Games.Game>, true)
                }
            }
            9 -> {
                val text = p1 as String

                val fragment = target as ChatListFragment

                val activity = fragment.activity

                // The search runs only with a live activity, all app permissions granted and a
                // bound view. Otherwise the text is dropped and searchTerm stays as it was.
                if (activity != null) {

                    if (AppUtils.getApp(activity).hasAllPermissions()) {
                        val binding = fragment.binding

                        if (binding != null) {
                            // Empty text clears the search term, so the loader is restarted with a
                            // Bundle that has no threadIds entry.
                            if (text.length == 0) {
                                fragment.searchTerm = null
                            } else {
                                fragment.searchTerm = text
                            }

                            val args = Bundle()

                            val term = fragment.searchTerm

                            val fab =
                                binding.actionButton as FloatingActionButton
                            if (term != null) {
                                val ctx = fragment.requireContext()

                                AppUtils.logEvent(ctx, App.AnalyticsEvent.SearchChats)

                                val matched = ArrayList<Long>()

                                val db = (activity as BaseActivity).app.conversationContactCache

                                // Each thread whose cached contact has a name accepted by
                                // SplitUtils.contains, with its flag true, is collected. Threads
                                // without a contact or a name are skipped.
                                for (key in (db.threadContacts as Map<*, *>).keys) {
                                    val threadId = (key as Number).toLong()
                                    val contact = db.getContact(threadId)
                                    if (contact != null) {
                                        val name = contact.name
                                        if (name != null) {
                                            if (SplitUtils.contains(name, text, true)) {
                                                matched.add(threadId)
                                            }
                                        }
                                    }
                                }

                                // Matches are passed as a long array under threadIds, and the
                                // action button hides while a search term is set.
                                args.putLongArray("threadIds", ListUtils.toLongArray(matched))

                                fab.hide()
                            } else {
                                // The show_fab resource is read through the application context,
                                // which must already be set; a null context throws here.
                                val appCtx = ContextUtils.appContext
                                if (appCtx == null) {
                                    throw UninitializedPropertyAccessException("appContext")
                                }

                                if (appCtx.resources.getBoolean(R.bool.show_fab)) {
                                    fab.show()
                                }
                            }

                            val manager = LoaderManager.getInstance(fragment)

                            // Loader 1 is restarted on both paths, with this fragment as its
                            // callbacks, so the list reloads on each change of the text.
                            manager.restartLoader(1, args, fragment)
                        }
                    }
                }
            }
            10 -> {
                val text = p1 as String

                val fragment = target as ContactListFragment

                // Contact search is delegated to the fragment with the raw text, empty text
                // included.
                fragment.setSearchTerm(text)
            }
            11 -> {
                val value = p1 as AppUpdateInfo

                val availability = value.updateAvailability()

                val activity = target as MainActivity

                // Only availability code 2 can show the card; any other value leaves the UI
                // untouched.
                if (availability != 2) {
                } else {
                    val headsUpDisplay =
                        activity.app.prefs.prefs.getInt("lastInappUpdateLaunchVersionCode", 0)

                    // The card appears only when the offered version is above the one stored under
                    // lastInappUpdateLaunchVersionCode, which defaults to 0. For example, stored
                    // 120 against available 121 shows it, while 121 against 121 does not.
                    if (headsUpDisplay < value.availableVersionCode()) {
                        val binding = activity.binding

                        val panel = binding.tipContainer

                        panel.visibility = 0

                        val icon = binding.tipIcon
                        icon.setImageResource(R.drawable.ic_system_update)

                        val title = activity.getString(R.string.main_card_inapp_update_title)

                        binding.tipText.text = title as CharSequence

                        val description =
                            activity.getString(R.string.main_card_inapp_update_description)

                        binding.tipButton.text = description as CharSequence

                        val primaryText = ContextCompat.getColor(activity, R.color.colorPrimary)

                        binding.tipButton.setTextColor(primaryText)

                        // Tapping the panel passes this AppUpdateInfo to ClickActionListener kind
                        // 19; the close button uses MainMenuClickListener kind 13.
                        val click =
                            ClickActionListener(19, activity, value)
                        panel.setOnClickListener(click)

                        val menuClick = MainMenuClickListener(activity, 13)

                        binding.tipCloseButton.setOnClickListener(menuClick)
                    }
                }

                // The pending task reference is cleared on every path, whether or not the card was
                // shown.
                activity.updateInfoTask = null
            }
            12 -> {
                val handler = p1 as BillingClient?

                val builder = QueryProductDetailsParams.newBuilder()
                // Three one-time (inapp) products are requested together in a single query, in
                // this list order.
                val skus =
                    listOf("com.soltetix.hide.sms.coins.12k", "com.soltetix.hide.sms.coins.4k", "com.soltetix.hide.sms.coins.1k")
                val products = ArrayList<QueryProductDetailsParams.Product>(skus.size)

                for (productId in skus) {
                    val source = QueryProductDetailsParams.Product.newBuilder()
                    source.setProductId(productId)
                    source.setProductType("inapp")
                    products.add(source.build())
                }

                builder.setProductList(products)

                // The params are built even with a null client. The query, and its callback
                // CallbackAdapter kind 10 on the coins activity, run only when a client is
                // present.
                if (handler != null) {
                    handler.queryProductDetailsAsync(builder.build(), CallbackAdapter(target as CoinsPurchaseActivity, 10))
                }
            }
            13 -> {
                val activity = target as InviteFriendsActivity

                // A missing invitedBefore list throws before anything is saved.
                val invitedBefore = activity.invitedBefore ?: throw UninitializedPropertyAccessException("invitedBefore")


                // Earlier and new invitees are concatenated into a new list, and duplicates are
                // kept as they stand.
                val updated = ArrayList(invitedBefore)

                updated.addAll(activity.newlyInvited)

                activity.app.prefs.setInvitedContactIds(updated)

                if (activity.freeMonthEarned) {
                    val cal = Calendar.getInstance()

                    // Field 5 is Calendar.DATE, so premium expiry becomes seven days from now.
                    // This replaces any stored expiry rather than extending it.
                    cal.add(5, 7)

                    activity.app.prefs.premiumExpires = cal.timeInMillis

                    AppUtils.logEvent(activity, App.AnalyticsEvent.FreeMonthActivated)
                }

                // Result -1 (RESULT_OK) is set and the activity finished only if it is not already
                // finishing. The preference writes above happen either way.
                if (!activity.isFinishing) {
                    activity.setResult(-1)
                    activity.finish()
                }
            }
            14 -> {
                val validationResult = p1 as PurchaseValidatorResponse?

                if (validationResult != null) {
                    // A non-null validation result is forwarded unchanged to the target function;
                    // null is dropped.
                    @Suppress("UNCHECKED_CAST")
                    (target as (Any?) -> Any?).invoke(validationResult)
                }
            }
            15 -> {
                val handler = p1 as BillingClient?

                val productIds =
                    arrayListOf("com.soltetix.hide.sms.special.offer.50")
                // A single SKU is queried; the offer is a one-time ("inapp") product.
                val skuList = ArrayList(productIds)

                // As with the coins query, the request goes out only when a client is present. The
                // SkuDetails result goes to CallbackAdapter kind 11 on the sale activity.
                if (handler != null) {
                    val source = SkuDetailsParams.newBuilder()
                    source.setSkusList(skuList)
                    source.setType("inapp")
                    handler.querySkuDetailsAsync(source.build(), CallbackAdapter(target as PremiumSaleActivity, 11))
                }
            }
            16 -> {
                val holder = p1 as StickerViewHolder

                val helperLazy = target as StickerStoreAdapter

                // Reading the adapter's lazy creates the touch helper on first use.
                val helper = helperLazy.touchHelperLazy.value as ItemTouchHelper
                // Drags up or down only, and only when the holder belongs to the adapter's list. The
                // library's own steps below use its private fields; its public startDrag does them.
                helper.startDrag(holder) /*

                val recyclerView = helper.q

                // movement flags: drag up/down, no swipe
                val moveFlags = ItemTouchHelper.Callback.convertToAbsoluteDirection(196611, recyclerView.layoutDirection)

                // Drag is allowed only if some direction bit lies in the drag byte.
                val isViewDraggable = moveFlags and 0xff0000 != 0

                if (!isViewDraggable) {
                    Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled")
                } else if (holder.itemView.parent !== helper.q) {
                    Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.")
                } else {
                    val velocityTracker = helper.s

                    // Any earlier tracker is recycled before a new one is obtained, so none is
                    // left unreleased.
                    velocityTracker?.recycle()

                    helper.s = VelocityTracker.obtain()

                    helper.i = 0.toFloat()
                    helper.h = 0.toFloat()

                    helper.m(holder, 2)
                } */
            }
            17 -> {
                val result = p1 as TdApi.Object

                val activity = target as CodeInputActivity

                // A TdApi.Error keeps the screen open and runs CodeInputRunnable kind 2 on the UI
                // thread. Any other result finishes the activity.
                if (result is TdApi.Error) {
                    activity.runOnUiThread(CodeInputRunnable(2, activity))
                } else {
                    activity.finish()
                }
            }
            18 -> {
                val obj = p1 as TdApi.Object

                val activity = target as RegisterActivity

                // The activity finishes for any result, errors included.
                activity.finish()
            }
            19 -> {
                val mailFolderId = p1 as Long

                // Zero skips the whole cleanup.
                if (mailFolderId != 0L) {
                    val manager = target as TelegramManager

                    val resolver = manager.app.contentResolver

                    val query = ContentUris.withAppendedId(
                        Provider.threadUri,
                        mailFolderId
                    )
                    val projection = null

                    val mailFolderId2 = 4L

                    // Selects messages in this thread with transport_type 4, type 2 and status -1
                    // or 0.
                    val selection = "transport_type=${mailFolderId2} AND type=2 AND (status=-1 OR status=0)"

                    val selectionArgs: Array<String>? = null

                    val returnCursor = resolver.query(
                        query,
                        projection,
                        selection,
                        selectionArgs,
                        null
                    )

                    val app = manager.app

                    if (returnCursor != null) {
                        val cursor = returnCursor
                        // use closes the cursor even if an update throws partway through the loop.
                        cursor.use {
                            while (cursor.moveToNext()) {
                                val message =
                                    Message2(cursor)
                                val resolver2 = app.contentResolver
                                val uri = ContentUris.withAppendedId(
                                    Provider.messageUri,
                                    message.messageId
                                )
                                val content = ContentValues()
                                // Each matching message is updated one row at a time, to status 2
                                // shl 10, which is 2048.
                                content.put("status", 2 shl 10)
                                resolver2.update(uri, content, null, null)
                            }
                        }
                    }

                    AppUtils.getApp(app)

                    // After all updates, HistoryItem kind 0 is handed to App.runInBackground.
                    App.runInBackground(HistoryItem(app, 0), null)
                }
            }
            20 -> {
                // A banner that failed to load arrives as null.
                val adView = p1 as AdView?

                val holder = target as AdManager

                // The field is overwritten on each call, so a null clears an earlier banner
                // reference.
                holder.bannerView = adView
            }
            21 -> {
                // A null state is ignored; any other value goes to the SubtitleUpdater.
                val state = p1 as String?

                if (state != null) {
                    (target as SubtitleUpdater).invoke(state)
                }
            }
            else -> {
                // For an unknown kind the argument is turned into text. The target itself yields
                // "(this Collection)", null yields "null", and anything else yields its toString.
                return if (p1 === target) "(this Collection)" else p1.toString()
            }
        }

        // Every handled kind returns Unit to the caller.
        return Unit
    }
}
