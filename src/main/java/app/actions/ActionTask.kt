/*
 * Runs one of thirteen unrelated actions chosen by the integer kind, and each branch casts the
 * untyped target, context and data slots to the types it expects. A caller fills the slots for one
 * action and later calls invoke, so if kind and the passed values do not match, the error shows up
 * only as a ClassCastException when invoke runs. The branches cover receiving a WAP push MMS and
 * requesting its download, clearing Wi-Fi Direct service discovery listeners, running a backup,
 * sending an SMS, translating a message, opening message details, a content-provider update,
 * saving a wallpaper bitmap, building the games list, downloading a sticker set, opening the
 * invite screen and showing a consent form. Any other kind records WorkManager progress. Most
 * branches return Unit, while the MMS, update, wallpaper, sticker and backup branches return a
 * value the caller can use.
 */
package app.actions

import app.chat.ui.SmsSendTask
import app.chat.ui.SendCallback
import app.chat.ui.MediaPlayerAction
import app.chat.ui.ConversationAdapter
import app.chat.ui.MessageViewHolder
import app.chat.ui.ProgressRunnable

import app.backup.BackupHelper
import app.backup.UiCallback
import androidx.core.content.ContextCompat
import app.consent.ConsentManager
import app.media.ChatListBinding
import androidx.work.impl.model.WorkProgress
import app.executors.PostedRunnable
import app.gamelist.CategoryList
import app.games.GamesAdapter
import app.games.GamesFragment
import app.messages.MessageStore
import app.db.message.Message2
import app.net.HttpRequest
import app.progress.ProgressUpdater
import app.achievement.Achievement
import app.stickers.StickerManager
import app.stickers.StickerUris
import app.translate.Translator
import app.wifidirect.WifiDirectManager
import androidx.work.Data
import app.work.WorkLogger

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo

import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.DeliveryInd
import com.google.android.mms.pdu_alt.NotificationInd
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPersister
import com.google.android.mms.pdu_alt.ReadOrigInd
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.WapDeliverReceiver
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.MmsDetailActivity
import com.soltetix.messenger.chat.WallpaperPreviewActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.games.Games
import com.soltetix.messenger.premium.InviteFriendsActivity
import com.soltetix.messenger.sticker.StickerSet
import com.soltetix.messenger.utils.ConversationContactCache.Contact
import com.soltetix.messenger.utils.NoInternetView
import com.soltetix.messenger.utils.OrientationGridLayoutManager

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.jvm.internal.Ref

/**
 * The four slots have no fixed meaning, and each branch of invoke reads them differently; for
 * example, kind 5 reads a MessageViewHolder from target, a Message2 from context and a Contact
 * from data.
 */
class ActionTask(val target: Any?, val kind: Int, val context: Any?, val data: Any?) : () -> Any?
{
    /**
     * Puts the arguments into the slots in a different order: address becomes target, index
     * selects the branch and contact becomes data, so index must be a kind that invoke handles for
     * these types.
     */
    constructor(context: Context, address: Comparable<*>?, contact: Any?, index: Int) : this(address, index, context, contact)
    /**
     * Fixes kind at 4, the translation branch. That branch casts context to ComponentActivity, so
     * the Context passed here must be an activity.
     */
    constructor(adapter: ConversationAdapter, message: Message2, context: Context) : this(adapter, 4, context, message)

    /**
     * Kinds are checked in order, and any value above 0xB, or any negative value, falls through to
     * the WorkManager progress code at the end.
     */
    override fun invoke(): Any?
    {
        if (kind == 0x0)
        {
            val receiver = target as WapDeliverReceiver
            val intent = data as Intent
            val decodeContentBytes = intent.getByteArrayExtra("data")
            // A null parse result means the push could not be decoded; it is only logged, and
            // false is returned.
            val pdu = PduParser(decodeContentBytes, true).parse()
            // This becomes the return value, and it is set to true only on the path that persists
            // a new notification and requests its download.
            var deleteTransactionMessage = false
            if (pdu == null) {
                AppUtils.logDebug("WapDeliverReceiver.receiveMms", "Invalid PUSH data")
            } else {
                val context: Context = this.context as Context
                val pduPersister = PduPersister.getPduPersister(context)
                // Declared outside the try so that both catch blocks can unregister the receiver
                // if it was registered before the failure.
                var resultReceiver: MmsResultReceiver? = null
                try {
                    val messageType = pdu.messageType
                    // 130 = notification indication, 134 = delivery report, 136 = read report
                    if (messageType != 130) {
                        // Any PDU type other than the three handled ones is logged and otherwise
                        // ignored.
                        if (messageType != 134 && messageType != 136) {
                            AppUtils.logDebug("WapDeliverReceiver.receiveMms", "Received unrecognized PDU type=" + pdu.messageType)
                        } else {
                            val messageId =
                                if (pdu.messageType == 134) (pdu as DeliveryInd).messageId else (pdu as ReadOrigInd).messageId
                            // The message id bytes, read as UTF-8, form the transaction key used
                            // to look up the matching stored send.
                            val mmsTransactionId = String(messageId!!, Charsets.UTF_8)
                            // Only a delivery report for a known transaction whose status is 129
                            // updates a message; read reports are matched by type but cause no
                            // write.
                            if (WapDeliverReceiver.findTransaction(context, mmsTransactionId) != -1L
                                && pdu is DeliveryInd && pdu.status == 129) {
                                val messageRowId = WapDeliverReceiver.findMessageId(context, mmsTransactionId)
                                if (messageRowId != null) {
                                    val message = MessageStore.getMessage(context, 1, messageRowId.toLong())
                                    if (message != null) {
                                        // Writes status 2048 to the app's own copy of the message,
                                        // found through the row id of the matching transaction.
                                        val values = ContentValues(1)
                                        values.put("status", 2048)
                                        context.contentResolver.update(
                                            ContentUris.withAppendedId(Provider.MESSAGES_URI, message.id), values, null, null
                                        )
                                    }
                                }
                            }
                        }
                        deleteTransactionMessage = false
                    } else {
                        val nInd = pdu as NotificationInd
                        var contentLocation: String? = nInd.contentLocation?.let { String(it, Charsets.UTF_8) }
                        // A notification without a content location is never treated as a
                        // duplicate and is still persisted; the location must then come from the
                        // stored row, or an MmsException is raised.
                        if (contentLocation == null || !WapDeliverReceiver.isDuplicate(context, contentLocation)) {
                            val uri = pduPersister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI, false, false, null, SmsManager.getDefaultSmsSubscriptionId())
                            // The location read back from the persisted row takes precedence over
                            // the one carried in the PDU.
                            val storedLocation = WapDeliverReceiver.getContentLocation(context, uri!!)
                            if (storedLocation == null) {
                                if (contentLocation == null) throw MmsException("Couldn't find MMS content location")
                            } else {
                                contentLocation = storedLocation
                            }
                            // A random suffix gives each download its own broadcast action, so the
                            // receiver registered below only sees the result of this request.
                            val action = "com.soltetix.messenger.WapDeliverReceiver." + UUID.randomUUID()
                            deleteTransactionMessage = true
                            resultReceiver = MmsResultReceiver(receiver, 1)
                            ContextCompat.registerReceiver(
                                context.applicationContext, resultReceiver, IntentFilter(action), 2)
                            val extension = ".dat"
                            val imagesDirectory = File(context.filesDir, "images")
                            if (!imagesDirectory.exists()) imagesDirectory.mkdirs()
                            // With the fixed extension ".dat" the first branch is taken, so
                            // downloads are named <uuid>.dat under files/images.
                            val finalExt = if (extension.startsWith(".")) extension else ".".plus(extension)
                            val targetFile = File(imagesDirectory, UUID.randomUUID().toString() + finalExt)
                            // Another process must write to this file, so it is shared through the
                            // FileProvider authority. getUriForFile throws
                            // IllegalArgumentException if that provider's configuration does not
                            // cover the files/images path.
                            val fileUri: Uri = FileProvider.getUriForFile(context, "com.soltetix.hide.sms.fileprovider", targetFile)
                            // The extras carry what the result receiver needs: where the file was
                            // written, the location it came from, and the persisted notification
                            // it belongs to.
                            val callbackIntent = Intent(action)
                                .putExtra("filePath", targetFile.path)
                                .putExtra("locationUrl", contentLocation)
                                .putExtra("triggerPush", true)
                                .putExtra("notificationIndUri", uri)
                            // The action is unique per request, so FLAG_CANCEL_CURRENT ensures
                            // that this broadcast carries exactly the extras built above.
                            val mmsCallback = PendingIntent.getBroadcast(
                                context, 0, callbackIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            // The system's phone process downloads the message and writes it to the file.
                            context.grantUriPermission("com.android.phone", fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            AppUtils.logDebug("WapDeliverReceiver.receiveMms", "Requesting MMS download to ${targetFile.path} from $contentLocation")
                            // The download finishes asynchronously and is reported through
                            // mmsCallback; this method returns before the download completes.
                            SmsManager.getDefault().downloadMultimediaMessage(context, contentLocation, fileUri, null, mmsCallback)
                            deleteTransactionMessage = true
                        } else {
                            AppUtils.logDebug("WapDeliverReceiver.receiveMms",
                                "Skip downloading duplicate message: ".plus(String(nInd.contentLocation, Charsets.UTF_8)))
                            deleteTransactionMessage = false
                        }
                    }
                } catch (ex: MmsException) {
                    // A failed step unregisters the result receiver if it was already registered,
                    // so the receiver does not outlive a request that was never made or could not
                    // complete.
                    AppUtils.logException("WapDeliverReceiver.receiveMms", ex)
                    resultReceiver?.let { context.applicationContext.unregisterReceiver(it) }
                } catch (ex: RuntimeException) {
                    AppUtils.logException("WapDeliverReceiver.receiveMms", ex)
                    resultReceiver?.let { context.applicationContext.unregisterReceiver(it) }
                }
                AppUtils.logDebug("WapDeliverReceiver.receiveMms", "PUSH Intent processed")
            }
            return deleteTransactionMessage
        }

        if (kind == 0x1)
        {
            val p2pManager = target as WifiDirectManager
            val channel = context as WifiP2pManager.Channel
            val manager = p2pManager.p2pManager as WifiP2pManager
            // Clears both DNS-SD response listeners on the channel before running the optional
            // follow-up.
            manager.setDnsSdResponseListeners(channel, null, null)
            @Suppress("UNCHECKED_CAST")
            (data as (() -> Any?)?)?.invoke()
            return Unit
        }
        if (kind == 0x2)
        {
            val context = context as Handler
            val callback = data as UiCallback
            // The backup reports through this wrapper, which is given the handler and the UI
            // callback.
            val backupCallback = MessengerCallback(3, context, callback)
            val result = (target as BackupHelper).backup { backupCallback(it) }
            // A non-null result is posted to the handler's thread for the UI callback, and the
            // post's boolean is returned; a null result is returned as is, and the callback is not
            // notified.
            if (result != null)
                return context.post(PostedRunnable(8, callback, result))
            return result
        }
        if (kind == 0x3)
        {
            val helper = target as ChatActivity
            // Thread, address and send time are read from the activity when invoke runs, so they
            // reflect its state at that moment rather than when the task was built.
            val threadId = helper.threadId
            val address = helper.address
            val subscriptionId = (data as SubscriptionInfo).subscriptionId
            val sendTime = helper.sendTime
            val text = context as String

            // Sends the text from context on the SIM subscription given in data.
            SmsSendTask(helper, threadId, address, text, subscriptionId, sendTime).send(SendCallback(helper, 1))
            return Unit
        }
        if (kind == 0x4)
        {
            val queue = (target as ConversationAdapter)
            val message = data as Message2
            // Translators are cached per message id in the adapter, so repeated requests reuse one
            // Translator; a null body is translated as an empty string.
            if (!queue.translations.containsKey(message.id))
                queue.translations[message.id] = Translator(message.body ?: "")
            val translate = queue.translations[message.id]!!
            translate.translate((context as ComponentActivity), MediaPlayerAction(queue, 1))
            return Unit
        }
        if (kind == 0x5)
        {
            val holder = target as MessageViewHolder
            val message = context as Message2
            val contact = data as Contact
            // Both building and starting the intent use the item view's context.
            val intent = Intent(holder.itemView.context, MmsDetailActivity::class.java)
                .putExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", message.id)
                .putExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER", contact.number)

            holder.itemView.context.startActivity(intent)
            return Unit
        }
        if (kind == 0x6)
        {
            val context = context as Context
            // Returns the number of rows the content resolver reports as updated.
            return context.contentResolver.update(target as Uri, data as ContentValues, null, null)
        }
        if (kind == 0x7)
        {
            val bitmap = data as Bitmap
            val activity: BaseActivity = (target as WallpaperPreviewActivity)
            val wallpaperName = context as String
            val fileOutputStream = FileOutputStream(activity.getWallpaperFile(wallpaperName))
            // The use block closes the stream even if compress throws, and the branch returns
            // compress's boolean.
            val result = fileOutputStream.use {
                // Only names ending in .png are written as PNG; any other name, such as wall.webp,
                // is stored as JPEG at quality 90, a value that PNG compression ignores.
                val format = if (wallpaperName.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                bitmap.compress(format, 90, it)
            }

            return result
        }
        if (kind == 0x8)
        {
            val binding = target as ChatListBinding
            val categories = context as CategoryList
            var visibility = 8
            // the no-internet view is shown only when there is nothing to list and the device is offline
            if (categories.all { (it as Games.Category).games.isEmpty() }) {
                if (!AppUtils.getApp((binding.root as ConstraintLayout).context).isNetworkConnected)
                    visibility = 0
            }
            (binding.noInternetView as NoInternetView).visibility = visibility
            val recycler = binding.recyclerView as RecyclerView
            val manager = recycler.layoutManager as? OrientationGridLayoutManager
            // Falls back to one span when the layout manager is missing or is of another type.
            val spans: Int = manager?.spanCount ?: 1
            val items = ArrayList<Any>()
            for (c in categories) {
                val category = c as Games.Category
                // Each category adds its header and its first six games. For example, three
                // categories give 21 items; a category with fewer games adds all it has.
                items.addAll(listOf(category) + category.games.take(6))
            }
            val fragment = data as GamesFragment
            // Both cell sizes are computed for the current span count, one small and one large,
            // and passed to the adapter.
            val smallSize = fragment.cellSize(spans, false)
            val largeSize = fragment.cellSize(spans, true)
            // Each call builds a new adapter, replacing any previous one.
            recycler.adapter = GamesAdapter(items.toMutableList(), smallSize, largeSize)
            return Unit
        }
        if (kind == 0x9)
        {
            val handler = data as Handler
            val stickerSet = target as StickerSet
            AppUtils.logDebug("StickerManager.unlockSet", "Downloading sticker set ${stickerSet.id}")
            // Each sticker has two images, medium then large, so steps run from 0 to 2n-1; for
            // example, step 5 is the large image of sticker index 2.
            val maxProgress = stickerSet.stickers.size * 2
            var step = 0
            while (true) {
                val stickerManager = context as StickerManager
                val appContext = stickerManager.context
                // The set is initialized only after every image step has been handled.
                if (step >= maxProgress) {
                    stickerSet.init(appContext)
                    return true
                }
                try {
                    val stickerImageUris = stickerSet.stickers[step / 2] as StickerUris
                    val uri = if (step % 2 == 0) stickerImageUris.mediumUri else stickerImageUris.largeUri
                    // Only https URIs are fetched; other schemes are skipped but still count as a
                    // progress step.
                    if (uri.scheme == "https") {
                        val response = HttpRequest(uri.toString())
                        response.execute()
                        val code = response.responseCode
                        // Any status outside 2xx, for example 404 (404 / 100 = 4), stops the whole
                        // set and returns false.
                        if (code / 100 != 2) {
                            AppUtils.logDebug(
                                "StickerManager.unlockSet",
                                "Failed to fetch $uri: $code ${response.responseMessage}"
                            )
                            return false
                        }
                        val file = File(
                            appContext.filesDir,
                            if (step % 2 == 0) stickerSet.getMediumFileName(step / 2) else stickerSet.getLargeFileName(
                                step / 2
                            )
                        )
                        response.saveTo(file)
                    }
                    // After each step, the step value from before the increment is posted to the
                    // handler's thread.
                    handler.post(ProgressRunnable(step, stickerManager, stickerSet, maxProgress, 1))
                    step++
                } catch (ex: Exception) {
                    AppUtils.logDebug("StickerManager.unlockSet", "Failed to download sticker set: $ex")
                    return false
                }
            }
        }
        if (kind == 0xA)
        {
            val context = this@ActionTask.context as Context
            // The minimum count is the achievement's limit minus the value in data; for example, a
            // limit of 5 with 2 in data gives 3.
            context.startActivity(Intent(context, InviteFriendsActivity::class.java)
                .putExtra("com.soltetix.messenger.premium.EXTRA_MODE_REWARD", true)
                .putExtra("com.soltetix.messenger.premium.EXTRA_MIN_COUNT", (target as Achievement).limit - (data as Int)))
            return Unit
        }
        if (kind == 0xB)
        {
            @Suppress("UNCHECKED_CAST")
            (target as ConsentManager).showConsentForm(this@ActionTask.context as Activity, data as () -> Any?)
            return Unit
        }

        // Records WorkManager progress for the work whose UUID is in context, inside an outer
        // transaction on the work database.
        val updater = target as ProgressUpdater
        val uuid = context as UUID
        val id: String = uuid.toString()
        val logger = WorkLogger.get()
        val progress: Data = data as Data
        val message = "Updating progress for " + uuid.toString() + " (" + progress + ")"
        val tag: String = ProgressUpdater.TAG
        logger.debug(tag, message)
        val database: WorkDatabase = updater.workDatabase
        database.beginTransaction()
        try
        {
            // A missing spec throws inside the try, so it is logged and rethrown, and the
            // transaction ends without being marked successful.
            val workSpec = database.workSpecDao().getWorkSpec(id)
                ?: throw IllegalStateException(
                    "Calls to setProgressAsync() must complete before a ListenableWorker" +
                            " signals completion of work by returning an instance of " + "Result.",
                )
            // 2 = running
            if (workSpec.state == androidx.work.WorkInfo.State.RUNNING)
            {
                // Progress is stored only while the work is running; in any other state a warning
                // is logged, and the outer transaction still commits.
                val entry = WorkProgress(id, progress)
                val progressDao = database.workProgressDao()
                val progressDb: WorkDatabase = progressDao.database as WorkDatabase_Impl
                // A nested transaction on the DAO's database wraps the insert and is marked
                // successful only if the insert returns normally.
                progressDb.assertNotSuspendingTransaction()
                progressDb.beginTransaction()
                try {
                    progressDao.insertAdapter.insert(entry)
                    progressDb.setTransactionSuccessful()
                } finally {
                    progressDb.endTransaction()
                }
            }
            else
                WorkLogger.get().warning(tag, "Ignoring setProgressAsync(...). WorkSpec ($id) is not " + "in a RUNNING state.")
            database.setTransactionSuccessful()
        }
        catch (throwable: Throwable)
        {
            WorkLogger.get().error(tag, "Error updating Worker progress", throwable)
            // The failure is rethrown after logging; the finally block still ends the transaction,
            // which rolls back because it was never marked successful.
            throw throwable
        }
        finally
        {
            database.endTransaction()
        }

        // Returns null whether or not progress was written.
        return null
    }
}
