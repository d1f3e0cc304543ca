/*
 * Dispatches a single-argument callback to one of many behaviours chosen by kind, with first and
 * second holding objects captured at the call site. invoke casts value, first and second to the
 * types each kind expects and then acts on them. The actions include finishing broadcasts and
 * releasing wake locks after MMS delivery, updating chat screens and media holders, and driving
 * backup progress notifications. Others launch Play Billing flows, unlock or refund sticker sets,
 * and store Telegram messages and users. Callers must pair each kind with matching argument types,
 * because a mismatch throws ClassCastException at the cast. Every branch that completes returns
 * Unit, so the return value carries no result.
 */
package app.actions

import app.util.ContextUtils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.animation.AlphaAnimation
import app.backup.BackupProgressCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChatContext
import app.chat.ui.MediaCompletionListener2
import app.chat.ui.MediaViewHolder
import app.chat.ui.MessageAttachmentCleanup
import app.chat.ui.MessageViewHolder
import app.chat.ui.MmsImageLoadListener
import app.chat.ui.VideoPreparedListener
import app.contacts.ContactViewHolder
import app.contacts.ConversationViewHolder
import app.contacts.StringCallbackAdapter
import app.core.StringUtils
import app.db.message.Message2
import app.db.message.MessageMedia
import androidx.appcompat.app.AlertDialog
import app.media.BottomNavBinding
import app.notify.MessageHelper
import premium.ui.PremiumResultCallback
import app.sticker.StickerRepository
import androidx.core.app.NotificationCompat
import app.telegram.TelegramManager
import androidx.work.ForegroundInfo
import app.wifidirect.CallbackDispatcher
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.WapDeliverReceiver
import com.soltetix.messenger.airmsg.AirMsgChatActivity
import com.soltetix.messenger.backup.BackupWorker
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatMessagesFragment
import com.soltetix.messenger.chat.LocationActivity
import com.soltetix.messenger.chat.MmsDetailActivity
import com.soltetix.messenger.chat.WallpaperPreviewActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.games.GameActivity
import com.soltetix.messenger.games.Games
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.soltetix.messenger.sticker.StickerSet
import com.soltetix.messenger.telegram.Telegram
import java.io.ByteArrayInputStream
import java.util.Date
import org.drinkless.tdlib.TdApi

// One callback class serving many call sites; kind selects the behaviour.
class MessengerCallback(val kind: Int, val first: Any?, val second: Any?) :
    (Any?) -> Any {

    /**
     * Builds the kind-1 callback, putting the context in first and the receiver in second to match
     * the casts in the MMS-received branch.
     */
    constructor(receiver: WapDeliverReceiver, context: Context) : this(1, context, receiver)

    /**
     * Reads first and second into locals once and switches on kind. Every case that completes
     * returns Unit, while kind 23 can throw instead. Every kind above 28 falls to the else branch,
     * which resolves a Telegram user to a thread id.
     */
    override fun invoke(value: Any?): Any {
        // Kept here so kind 27 can broadcast it for Telegram messages that are not plain text.
        val mmsAction = "com.soltetix.messenger.ACTION_MMS_RECEIVED"
        val unit = Unit
        val firstArg = first
        val secondArg = second
        when (kind) {
            0 -> {
                // value is a nullable Boolean, and the pending broadcast is finished whatever it
                // holds.
                val result = value as Boolean?
                (firstArg as BroadcastReceiver.PendingResult).finish()
                    // Only a result other than true, meaning false or null, ends the wake lock
                    // here. On true, the receiver's lock and its field are left as they are.
                    if (result != true) {
                        val receiver = secondArg as WapDeliverReceiver
                        // release runs only while the lock is held, and the field is cleared in
                        // either case.
                        if (receiver.wakeLock != null && receiver.wakeLock!!.isHeld()) {
                            receiver.wakeLock!!.release()
                        }
                        receiver.wakeLock = null
                    }
                return unit
            }
            1 -> {
                // A null message skips the logging, stats and notification, but it still reaches
                // the wake-lock release below.
                val message = value as Message2?
                val receiver = secondArg as WapDeliverReceiver
                AppUtils.logDebug(
                    "WapDeliverReceiver.onMmsReceived",
                    "Handling received MMS from " + message?.address
                )
                if (message != null) {
                    val event = App.AnalyticsEvent.MessageReceived
                    // A null mime type is logged as "(unknown)".
                    val mimeType = message.mimeType
                    val context = firstArg as Context
                    AppUtils.logEvent(
                        context, event, "transport", "MMS", "type", mimeType ?: "(unknown)"
                    )
                    val prefs = AppUtils.getApp(context).prefs.prefs
                    // Increments the stored received counter, so a stored 4 becomes 5. A missing
                    // key counts from 0, so the first message stores 1.
                    val count = prefs.getInt("statsReceived", 0) + 1
                    prefs.edit().putInt("statsReceived", count).apply()
                    // Asks NotificationService to notify about this message id, then broadcasts
                    // the thread id within the process.
                    context.startService(
                        Intent(
                            context,
                            NotificationService::class.java
                        ).setAction("com.soltetix.messenger.ACTION_NOTIFY_MESSAGE")
                            .putExtra("com.soltetix.messenger.EXTRA_ID", message.messageId)
                    )
                    LocalBroadcastManager.getInstance(context).send(
                        Intent(
                            "com.soltetix.messenger.ACTION_MMS_RECEIVED"
                        ).putExtra("thread_id", message.threadId)
                    )
                }
                // Runs for null and non-null messages alike, so this branch always ends with the
                // field set to null.
                if (receiver.wakeLock != null && receiver.wakeLock!!.isHeld()) {
                    receiver.wakeLock!!.release()
                }
                receiver.wakeLock = null
                return unit
            }
            2 -> {
                // A null uri skips the scroll, but the send is still logged, with second used as
                // the analytics type string.
                val uri = value as Uri?
                val activity: ChatBaseActivity = firstArg as AirMsgChatActivity
                    if (uri != null) {
                        val fragment: ChatMessagesFragment? = activity.getChatMessagesFragment()
                        if (fragment != null) {
                            fragment.scrollAfterDelay(0L)
                        }
                    }
                AppUtils.logEvent(
                    activity,
                    App.AnalyticsEvent.MessageSent,
                    "transport",
                    "AirMsg",
                    "type",
                    secondArg as String
                )
                return unit
            }
            3 -> {
                // value must be a non-null Int here, or the cast fails. Posting hands the value
                // and callback to the handler's thread instead of the caller's.
                val intValue = value as Int
                val callback = secondArg as BackupProgressCallback
                (firstArg as Handler).post(DelayedAction(intValue, 1, callback))
                return unit
            }
            4 -> {
                val intValue = value as Int
                val builder = secondArg as NotificationCompat.Builder
                // With a max of 100, value reads as a percentage, so 40 fills two fifths of the
                // bar. Clearing indeterminate makes the bar show that fill.
                builder.max = 100
                builder.progress = intValue
                builder.indeterminate = false
                val notification = builder.build()
                // A foreground type of 1 is passed only on API 29 and above, where foreground
                // service types exist, and older versions get 0. The same notification id 7 is
                // passed on every call.
                val foregroundType = if (Build.VERSION.SDK_INT >= 29) 1 else 0
                (firstArg as BackupWorker)
                    .setForegroundAsync(ForegroundInfo(7, notification, foregroundType))
                return unit
            }
            5 -> {
                // The dialog is dismissed before the text is sent through the chat activity.
                val text = value as String
                (firstArg as AlertDialog).dismiss()
                (secondArg as ChatActivity).sendText(text)
                return unit
            }
            6 -> {
                val uri = value as Uri?
                val activity = firstArg as ChatActivity
                // Hides the overlay and scrolls the list before the sent message is looked up, so
                // the screen updates even when no message is found.
                activity.binding.overlayContainer.setVisibility(View.GONE)
                    val chatMessagesFragment: ChatMessagesFragment? = activity.getChatMessagesFragment()
                    if (chatMessagesFragment != null) {
                        chatMessagesFragment.scrollAfterDelay(0L)
                    }
                // Any non-zero sendTime calls onPickerClosed before the lookup.
                if (activity.sendTime != 0L) {
                    activity.onPickerClosed()
                }
                // The message id is the uri's last segment, so ".../57" gives 57. A null uri or
                // segment gives 0, and a segment that is not a number throws
                // NumberFormatException.
                val parseLong = uri?.lastPathSegment?.toLong() ?: 0L
                val message = MessageHelper.findBySystemId(activity, 1, parseLong)
                if (message != null) {
                    // The found message takes over the parts of the message held in second before
                    // the send time picks a branch.
                    message.parts = (secondArg as Message2).parts
                    // A sendTime of 0 passes this check, so only a time in the future takes the
                    // background branch.
                    if (activity.sendTime <= System.currentTimeMillis()) {
                        android.support.v4.media.session.a_2.l(message, activity)
                        activity.replaceOverlay(false)
                    } else {
                        AppUtils.getApp(activity)
                        // A future sendTime starts a HistoryItem through App.runInBackground and
                        // leaves the overlay in place.
                        App.runInBackground(
                            HistoryItem(activity, 0),
                            null
                        )
                    }
                }
                return unit
            }
            7 -> {
                // A null address list is replaced by an empty list, so showAddress always receives
                // a list.
                val list = value as List<*>?
                (firstArg as LocationActivity).showAddress(
                    secondArg as LatLng,
                    list ?: ArrayList<Any?>()
                )
                return unit
             }
            8 -> {
                val message = value as Message2
                val context = firstArg as Context
                    // A non-activity context always loads. An activity context loads only while it
                    // is not destroyed, because Glide.with throws for a destroyed activity.
                    if (context !is Activity || !context.isDestroyed()) {
                        val parts = message.parts
                        if (parts != null) {
                            // Only the first part is used, and an empty or absent list leaves the
                            // thumbnail untouched.
                            val messageMedia = parts.firstOrNull() as MessageMedia?
                            if (messageMedia != null) {
                                val holder = secondArg as MediaViewHolder
                                (com.bumptech.glide.Glide.with(context).load(messageMedia.data)
                                    .centerCrop())
                                        .into(holder.thumbnail)
                                // A 200 ms fade from transparent to opaque runs on the thumbnail
                                // as the load starts.
                                val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
                                alphaAnimation.setDuration(200L)
                                holder.thumbnail.startAnimation(alphaAnimation)
                            }
                        }
                }
                return unit
            }
            9 -> {
                val holder = firstArg as MediaViewHolder
                // The loader is made visible before its animation is set, so it shows even when
                // the message has no media.
                holder.loadingAnimation.setVisibility(View.VISIBLE)
                val message = secondArg as Message2
                val parts = message.parts
                val media = if (parts != null) parts.firstOrNull() as MessageMedia? else null
                // Missing media gives an empty byte array, which is still handed to Lottie as the
                // animation source.
                val data = media?.data ?: ByteArray(0)
                val byteArrayInputStream = ByteArrayInputStream(data)
                // The cache key is "mms" followed directly by the id and the timestamp, so id 42
                // and timestamp 1700 give "mms421700".
                val sb = StringBuilder()
                sb.append("mms")
                val messageId = message.messageId
                sb.append(messageId)
                val timestamp = message.timestamp
                sb.append(timestamp)
                val key = sb.toString()
                val loadingAnimation: LottieAnimationView = holder.loadingAnimation
                loadingAnimation.setAnimation(byteArrayInputStream, key)
                loadingAnimation.setRepeatCount(-1)
                loadingAnimation.playAnimation()
                return unit
            }
            10 -> {
                val date = value as Long
                // Sized for the single date column. The row is addressed by appending the message
                // id to the messages uri, so id 12 gives ".../12".
                val contentValues = ContentValues(1)
                contentValues.put("date", date)
                val holder = firstArg as MessageViewHolder
                holder.itemView.getContext().getContentResolver().update(
                    ContentUris.withAppendedId(
                        Provider.messagesUri,
                        (secondArg as Message2).messageId
                    ),
                    contentValues,
                    null,
                    null
                )
                val context = holder.itemView.getContext()
                // After the row update, a HistoryItem is started through App.runInBackground with
                // a null second argument.
                AppUtils.getApp(context)
                App.runInBackground(
                    HistoryItem(context, 0),
                    null
                )
                return unit
            }
            11 -> {
                // value is the failure count, and the progress snackbar is dismissed in every
                // case.
                val num = value as Int?
                (firstArg as Snackbar).dismiss()
                val activity: Activity = secondArg as ChatActivity
                // The error snackbar needs a live window, so it is skipped while the activity is
                // finishing. The background run below depends only on the count: 2 failures show
                // the message and start it, while 0 or null do neither.
                if (!activity.isFinishing() && num != null && num > 0) {
                    Snackbar.make(
                        activity.getWindow().getDecorView(),
                        R.string.msg_delete_error_some,
                        0
                    ).show()
                }
                if (num != null && num > 0) {
                    AppUtils.getApp(activity)
                    App.runInBackground(
                    HistoryItem(activity, 0),
                    null
                )
                }
                return unit
            }
            12 -> {
                val parts = (firstArg as Message2).parts
                val media = if (parts != null) parts.firstOrNull() as MessageMedia? else null
                val activity = secondArg as MmsDetailActivity
                // pendingSave is set before the early return, so it is updated even for a
                // destroyed activity, and it becomes null when there is no media.
                activity.pendingSave = media
                if (activity.isDestroyed || media == null) {
                    return unit
                }
                // A null mime type, or one not starting with "video/" such as "image/jpeg", takes
                // the image path. A type like "video/mp4" takes the video path.
                if (media.mimeType == null || !media.mimeType!!.startsWith("video/")) {
                    com.bumptech.glide.Glide.with(activity).load(media.data)
                        .listener(MmsImageLoadListener(activity))
                        .into(activity.binding.imageView)
                } else {
                    // The video path swaps the image view for the play button. It wires the
                    // prepared and completion listeners before the uri is set, so neither event
                    // fires unobserved.
                    activity.binding.imageView.setVisibility(View.GONE)
                    activity.binding.playButton.setVisibility(View.VISIBLE)
                    activity.binding.videoView.setOnPreparedListener(
                        VideoPreparedListener(
                            activity
                        )
                    )
                    activity.binding.videoView.setOnCompletionListener(
                        MediaCompletionListener2(
                            activity,
                            1
                        )
                    )
                    activity.binding.videoView.setVideoURI(media.uri)
                }
                return unit
            }
            13 -> {
                // value is the chat id, and it is passed both to sendMessageToChat and to the
                // cleanup listener.
                val boxedId = value as Long
                val longValue = boxedId
                val chatContext = secondArg as ChatContext
                val message = chatContext.message
                val address = message.address
                val body = message.body
                val parts = message.parts
                // The mime type and data come from the first part only. With no parts, both are
                // null and only the body is sent.
                val media = if (parts != null) parts.firstOrNull() as MessageMedia? else null
                val mimeType = if (media != null) media.mimeType else null
                val parts2 = message.parts
                val data = if (parts2 != null) {
                    val messageMedia = parts2.firstOrNull() as MessageMedia?
                    if (messageMedia != null) messageMedia.data else null
                } else null
                // A null address is sent as an empty string, and the MessageAttachmentCleanup
                // built from the chat context, manager and chat id goes in as the last argument.
                val manager = firstArg as TelegramManager
                manager.sendMessageToChat(
                    boxedId,
                    address ?: "",
                    message.threadId,
                    body,
                    mimeType,
                    data,
                    MessageAttachmentCleanup(
                        chatContext,
                        manager,
                        longValue
                    )
                )
                return unit
            }
            14 -> {
                (firstArg as () -> Any?).invoke()
                // The function in first runs before the activity check, so it runs even when the
                // activity is finishing. The result and interstitial follow only for a live
                // activity.
                val activity = secondArg as WallpaperPreviewActivity
                if (!activity.isFinishing()) {
                    activity.setResult(-1)
                    activity.showInterstitial(true, null)
                }
                return unit
            }
            // Passes the message in second to the function in first and ignores value.
            15 -> {
                (firstArg as (Message2) -> Any?).invoke(secondArg as Message2)
                return unit
            }
            16 -> {
                // A chat id of 0 sends nothing. Otherwise, the collected ids are copied into a
                // LongArray for TDLib's DeleteMessages, with false as its third argument and no
                // result handler.
                val longValue = value as Long
                if (longValue != 0L) {
                    val longArray = (secondArg as ArrayList<Long>).toLongArray()
                    val request = TdApi.DeleteMessages(longValue, longArray, false)
                    (firstArg as TelegramManager).send(request, null)
                }
                return unit
            }
            17 -> {
                val subId = value as String
                val game = firstArg as Games.Game
                val str =
                    if (game.url.contains("?", false)) "&" else "?"
                val targetUrl = StringUtils.appendParam(
                    game.url,
                    str,
                    "sub=",
                    subId
                )
                AppUtils.logDebug(
                    "GamesAdapter.onBindViewHolder",
                    "Starting game $targetUrl"
                )
                val view = secondArg as View
                // The game activity is started from the view's context, with the built URL as its
                // data.
                view.getContext().startActivity(
                    Intent(
                        view.getContext(), GameActivity::class.java
                    )
                        .setData(Uri.parse(targetUrl))
                )
                return unit
            }
            18 -> {
                val longValue = value as Long
                val holder = firstArg as ConversationViewHolder
                // A user id of 0 hides the badge. Any other id shows the online or offline
                // drawable, chosen by the manager's isRecentlyOnline for that id.
                if (longValue != 0L) {
                    holder.badge
                        .setVisibility(View.VISIBLE)
                    holder.badge
                        .setImageResource(
                            if ((secondArg as TelegramManager).isRecentlyOnline(longValue))
                                R.drawable.presence_online
                            else
                                R.drawable.presence_offline
                        )
                } else {
                    holder.badge
                        .setVisibility(View.GONE)
                }
                return unit
            }
            19 -> {
                val string = value as String
                // The dialog is kept as the binding's payload and may be null. It is dismissed
                // before the string goes to the adapter.
                val dialog = (firstArg as BottomNavBinding).payload as AlertDialog?
                if (dialog != null) {
                    dialog.dismiss()
                }
                (secondArg as StringCallbackAdapter).invoke(string)
                return unit
            }
            20 -> {
                val longValue = value as Long
                val holder = firstArg as ContactViewHolder
                // Same presence logic as kind 18, applied to the contact's phone icon.
                if (longValue != 0L) {
                    holder.phoneIcon
                        .setVisibility(View.VISIBLE)
                    holder.phoneIcon
                        .setImageResource(
                            if ((secondArg as TelegramManager).isRecentlyOnline(longValue))
                                R.drawable.presence_online
                            else
                                R.drawable.presence_offline
                        )
                } else {
                    holder.phoneIcon
                        .setVisibility(View.GONE)
                }
                return unit
            }
            21 -> {
                // A null message opens nothing.
                val message = value as Message2?
                if (message != null) {
                    AppUtils.logDebug(
                        "MainActivity.openFirstChatWithDeepLink",
                        "Opening chat detail"
                    )
                    // The address is asserted non-null, so a message without one throws here. The
                    // thread id and second, a nullable deep-link action, travel in the bundle.
                    val address = message.address!!
                    val bundle = Bundle()
                    bundle.putLong("com.soltetix.messenger.chat.EXTRA_THREAD_ID", message.threadId)
                    bundle.putString(
                        "com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION",
                        secondArg as String?
                    )
                    (firstArg as MainActivity).openChat(bundle, address)
                }
                return unit
            }
            22 -> {
                val launcher = value as BillingClient?
                val activity: BaseActivity = firstArg as CoinsPurchaseActivity

                // The pending purchase callback is set before the client check, so it is in place
                // even when value is null and no flow starts.
                activity.app.pendingPurchaseCallback = CallbackDispatcher(activity, 3)
                if (launcher != null) {
                    // A one-time product needs no offer token; build() checks the details.
                    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(secondArg as ProductDetails)
                        .build()
                    // Exactly one product goes into the flow, launched from the coins activity.
                    launcher.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build())
                }
                return unit
            }
            23 -> {
                val launcher = value as BillingClient?
                if (launcher != null) {
                    val productDetails = secondArg as ProductDetails
                    // Starts empty, so a null offer list, an empty list and a null token all reach
                    // the emptiness check below.
                    var offerToken2 = ""
                    val subscriptionOffers = productDetails.subscriptionOfferDetails
                    if (subscriptionOffers != null) {
                        val subscriptionOffer = subscriptionOffers.firstOrNull()
                        if (subscriptionOffer != null) {
                            val offerToken = subscriptionOffer.offerToken
                            if (offerToken != null) {
                                offerToken2 = offerToken
                            }
                        }
                    }
                    // An empty token throws IllegalArgumentException out of invoke instead of
                    // launching a flow.
                    if (TextUtils.isEmpty(offerToken2)) {
                        throw IllegalArgumentException("offerToken can not be empty")
                    } else {
                        // The subscription is bought through the token of its first offer.
                        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken2)
                            .build()
                        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
                        launcher.launchBillingFlow(firstArg as PremiumActivity, params)
                    }
                }
                return unit
            }
            24 -> {
                val response = value as PremiumActivity.Companion.PurchaseValidatorResponse
                AppUtils.logDebug(
                    "PremiumActivity.checkSubscriptions",
                    "Premium subscription expires " + Date(response.expires)
                )
                val prefs = firstArg as Prefs
                // The expiry only moves forward: a stored 2000 with a response of 1500 stays 2000,
                // while a response of 2500 replaces it. The optional callback gets the response
                // either way.
                if (response.expires > prefs.premiumExpires) {
                    prefs.premiumExpires = response.expires
                }
                val callback = secondArg as PremiumResultCallback?
                if (callback != null) {
                    callback.invoke(response)
                }
                return unit
            }
            25 -> {
                val launcher = value as BillingClient?
                if (launcher != null) {
                    // Exactly one SkuDetails goes into the flow.
                    val params = BillingFlowParams.newBuilder().setSkuDetails(secondArg as SkuDetails).build()
                    launcher.launchBillingFlow(firstArg as PremiumSaleActivity, params)
                }
                return unit
            }
            26 -> {
                // Only true counts as unlocked, so false and null take the refund branch.
                val unlocked = value == true
                val repository = firstArg as StickerRepository
                val app = repository.app
                val pendingCallbacks = repository.pendingCallbacks
                val set = secondArg as StickerSet
                    if (unlocked) {
                        // The unlock time is stored under "setUnlocked" plus the set id, so id 7
                        // gives "setUnlocked7".
                        repository.prefs.edit()
                            .putLong(
                                "setUnlocked" + set.id,
                                System.currentTimeMillis()
                            )
                            .apply()
                        // The set id is put at the front of a copy of the order list, and the copy
                        // is assigned back to the repository.
                        val orderList = repository.stickerSetOrder.toMutableList()
                        orderList.add(0, set.id)
                        repository.stickerSetOrder = orderList
                        // A waiting callback gets 100 on unlock and -1 on failure.
                        val callback = pendingCallbacks[set.id] as ((Int) -> Any?)?
                        if (callback != null) {
                            callback.invoke(100)
                        }
                        AppUtils.logEvent(
                            app,
                            App.AnalyticsEvent.StickerSetUnlocked,
                            "stickerSetId",
                            set.id.toString()
                        )
                    } else {
                        val callback = pendingCallbacks[set.id] as ((Int) -> Any?)?
                        if (callback != null) {
                            callback.invoke(-1)
                        }
                        val prefs2 = AppUtils.getApp(app).prefs
                        val coins = prefs2.coins
                        // The set's price goes back to the coin balance, so 120 coins and a price
                        // of 50 leave 170.
                        prefs2.coins = set.price + coins
                    }
                // The entry is removed on both paths, so each pending callback is invoked at most
                // once from here.
                pendingCallbacks.remove(set.id)
                return unit
            }
            27 -> {
                val string = value as String
                // An empty number stops here, as does a number with no thread, meaning a thread id
                // of 0.
                if (string.length != 0) {
                    val manager = firstArg as TelegramManager
                    val threadIdForNumber = MessageHelper.getThreadIdForNumber(manager.app, string)
                    if (threadIdForNumber != 0L) {
                        val appContext: Context =
                            ContextUtils.appContext
                        // The blocked-chat check runs only when this resource flag is true and the
                        // message is incoming, so outgoing messages are never dropped by it.
                        val enabled =
                            appContext.getResources().getBoolean(R.bool.pref_default_notification_key)
                        val updateNewMessage = secondArg as TdApi.UpdateNewMessage
                        val app = manager.app
                            if (enabled && !updateNewMessage.message.isOutgoing) {
                                if (AppUtils.getApp(app).prefs
                                        .isChatBlocked(string)
                                ) {
                                    return unit
                                }
                            }
                        // The fourth argument is 1 for outgoing and 0 for incoming messages. A
                        // null uri means no change notifications, stats or broadcast follow.
                        val uri = manager.insertMessage(
                            updateNewMessage.message,
                            string,
                            threadIdForNumber,
                            if (updateNewMessage.message.isOutgoing) 1 else 0,
                            false
                        )
                        if (uri != null) {
                            // Both the conversation list uri and this thread's uri are notified,
                            // so observers of either one see the change.
                            app.getContentResolver()
                                .notifyChange(Provider.conversationsUri, null)
                            app.getContentResolver().notifyChange(
                                ContentUris.withAppendedId(
                                    Provider.threadUri,
                                    threadIdForNumber
                                ), null
                            )
                            if (!updateNewMessage.message.isOutgoing) {
                                // Content with no mime type is treated as "text/plain". That value
                                // also picks the broadcast below: text gives the SMS action, and
                                // anything else gives the MMS action.
                                var mimeType = TelegramManager.mimeTypeOf(
                                    updateNewMessage.message.content
                                )
                                if (mimeType == null) {
                                    mimeType = "text/plain"
                                }
                                AppUtils.logEvent(
                                    app,
                                    App.AnalyticsEvent.MessageReceived,
                                    "transport",
                                    "Telegram",
                                    "type",
                                    mimeType
                                )
                                val prefs = AppUtils.getApp(app).prefs.prefs
                                // Same read-increment-write of the received counter as the MMS
                                // path, so a missing key stores 1.
                                prefs.edit().putInt("statsReceived", prefs.getInt("statsReceived", 0) + 1).apply()
                                val lastPathSegment = uri.getLastPathSegment()
                                // The row id comes from the stored uri's last segment, so ".../88"
                                // gives 88, and a missing segment gives 0.
                                MessageHelper.notifyMessage(
                                    app, if (lastPathSegment != null) lastPathSegment.toLong() else 0L, null
                                )
                                LocalBroadcastManager.getInstance(app)
                                    .send(
                                        Intent(
                                            if (mimeType == "text/plain") "com.soltetix.messenger.ACTION_SMS_RECEIVED" else mmsAction
                                        )
                                        .putExtra("thread_id", threadIdForNumber)
                                    )
                            }
                        }
                    }
                }
                return unit
            }
            28 -> {
                val result = value as TdApi.Object
                // second is called exactly once: with the "+"-prefixed number when the result is a
                // user with a phone number, and with an empty string otherwise.
                val callback = secondArg as (String) -> Any?
                if (result is TdApi.User && result.phoneNumber != null &&
                    result.phoneNumber.length > 0
                ) {
                    val user = result
                    // A number such as "12345" becomes "+12345", and that form is used for the
                    // thread lookup, the stored user and the callback.
                    val phoneNumber = "+" + user.phoneNumber
                    val manager = firstArg as TelegramManager
                    manager.users.put(
                        user.id,
                        Telegram.User().apply {
                            this.userId = user.id
                            // The first and last names are joined and then trimmed, so "Ann" with
                            // an empty last name gives "Ann" with no trailing space.
                            this.name = (user.firstName + " " + user.lastName).trim()
                            this.phoneNumber = phoneNumber
                            this.threadId = MessageHelper.getThreadIdForNumber(manager.app, phoneNumber)
                        }
                    )
                    // The whole user map is written as JSON under "userMap" each time a user is
                    // added. A null preferences object or editor skips the write, but the callback
                    // still runs.
                    val psm = manager.preferences
                    if (psm != null) {
                        val editor = psm.edit()
                        if (editor != null) {
                            val gsonUserMap = editor.putString(
                                "userMap",
                                Gson().toJson(manager.users.values)
                            )
                            if (gsonUserMap != null) {
                                gsonUserMap.apply()
                            }
                        }
                    }
                    callback.invoke(phoneNumber)
                    return unit
                }
                callback.invoke("")
                return unit
            }
            else -> {
                // Same user handling as kind 28, but the handler receives the thread id found for
                // the number, or 0 when the result is not a user with a phone number.
                val result = value as TdApi.Object
                val handler = secondArg as ActionHandler
                if (result is TdApi.User && result.phoneNumber != null &&
                    result.phoneNumber.length > 0
                ) {
                    val user = result
                    val phoneNumber = "+" + user.phoneNumber
                    val manager = firstArg as TelegramManager
                    // The thread id is looked up once and used both in the stored user and in the
                    // handler call.
                    val threadIdForNumber = MessageHelper.getThreadIdForNumber(
                        manager.app, phoneNumber
                    )
                    manager.users.put(
                        user.id,
                        Telegram.User().apply {
                            this.userId = user.id
                            this.name = (user.firstName + " " + user.lastName).trim()
                            this.phoneNumber = phoneNumber
                            this.threadId = threadIdForNumber
                        }
                    )
                    val psm = manager.preferences
                    if (psm != null) {
                        val editor = psm.edit()
                        if (editor != null) {
                            val gsonUserMap = editor.putString(
                                "userMap",
                                Gson().toJson(manager.users.values)
                            )
                            if (gsonUserMap != null) {
                                gsonUserMap.apply()
                            }
                        }
                    }
                    handler.invoke(threadIdForNumber)
                    return unit
                }
                handler.invoke(0L)
                return unit
            }
        }
    }
}
