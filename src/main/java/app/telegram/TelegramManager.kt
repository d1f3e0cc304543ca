/*
 * Connects the app to Telegram through one TDLib client and mirrors what it reports into shared
 * preferences and the app's message content provider. initialize must run first: it opens the
 * "telegram" preferences, creates the client and reloads the saved user cache. After that,
 * onUpdate receives every client update. It fills the users map, stores last-online times and
 * broadcasts them, moves the login screens along the authorization states, and updates or deletes
 * provider rows matched by TDLib message id. Outgoing text and media go through sendMessageToChat,
 * sendMessageContent and send, and incoming messages become provider rows through insertMessage.
 * close sends Close, drops the client and announces that Telegram is off.
 */
package app.telegram

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.actions.ActionHandler
import app.actions.AuthUpdateHandler
import app.actions.MessengerCallback
import app.chat.ui.CallbackHub
import app.chat.ui.ResultHandler
import app.files.AttachmentFileHelper
import app.notify.MessageHelper
import app.tasks.TaskRunnable
import app.util2.AppUtils as TextUtils
import app.util.ContextUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.telegram.CodeInputActivity
import com.soltetix.messenger.telegram.PhoneInputActivity
import com.soltetix.messenger.telegram.RegisterActivity
import com.soltetix.messenger.telegram.Telegram.User
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.property.StructuredName
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import java.io.Closeable
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the mutable state shared by every method: the client, the preferences and the user cache.
 * Until initialize succeeds, client and preferences are null. send then answers each request with
 * an error object, and preference reads fall back to their defaults, so isRecentlyOnline returns
 * false for everyone.
 */
class TelegramManager(val app: App) : Closeable {

    /**
     * Assigned by initialize and cleared by close; send and isConfigured read it each time rather
     * than keeping a copy.
     */
    var client: Client? = null
    /**
     * Stores the keys "userMap", "lastOnline<id>", "chatExists<id>" and "myId". Every access uses
     * safe calls, so writes made before initialize are skipped and reads return the given
     * defaults.
     */
    var preferences: SharedPreferences? = null
    /**
     * Set only when the phone-number screen is opened during login. The ready state consumes it
     * once to log the registration event and post the delayed task, and close resets it.
     */
    var pendingRegistration = false
    /**
     * Keyed by TDLib user id. It is filled from the saved "userMap" JSON in initialize and again
     * on each user update; a concurrent map lets lookups run while updates write to it.
     */
    val users = ConcurrentHashMap<Long, User>()

    /**
     * True only when the API id resource is non-empty and a client exists, so a Client.create
     * failure in initialize also leaves it false.
     */
    val isConfigured: Boolean
        get() = ContextUtils.appContext.getString(R.string.TelegramApiId)
            .isNotEmpty() && client != null

    /**
     * Matches the stored number exactly, including the leading "+" that onUpdate adds, so
     * "+15550100" and "15550100" do not match. The callback runs synchronously and gets 0 when no
     * cached user matches.
     */
    fun findUserId(phoneNumber: String, name: String, callback: (Long) -> Any?) {
        val user = users.values.firstOrNull { it.phoneNumber == phoneNumber }
        callback.invoke(user?.userId ?: 0L)
    }

    /** The Telegram user of a thread (findUserByThreadId). */
    fun getUser(threadId: Long): User? = findUserByThreadId(threadId)

    /** Whether a message to the user can go out now: seen within the last week (isRecentlyOnline). */
    fun canMessage(userId: Long): Boolean = isRecentlyOnline(userId)

    /** Sends text or one media file to the user's chat (sendMessageToChat). */
    fun sendMessage(userId: Long?, phoneNumber: String, threadId: Long, text: String?, mimeType: String?, data: ByteArray?, callback: (Any?, Any?) -> Unit) =
        sendMessageToChat(userId, phoneNumber, threadId, text, mimeType, data, callback)

    /**
     * Thread ids are resolved through MessageHelper when a user update arrives, so this returns
     * null for users not seen since the cache was last saved.
     */
    fun findUserByThreadId(threadId: Long): User? {
        return users.values.firstOrNull { it.threadId == threadId }
    }

    /**
     * Unknown numbers are offline; known ones get the same seven-day test as isRecentlyOnline.
     */
    fun isOnline(phoneNumber: String): Boolean {
        val user = users.values.firstOrNull { it.phoneNumber == phoneNumber } ?: return false
        return isRecentlyOnline(user.userId)
    }

    // A chat action such as typing stores 1 as the last-online time until it is cancelled.
    fun isTyping(phoneNumber: String): Boolean {
        // Only the exact marker value counts; a stored real timestamp, however recent, reads as
        // not typing.
        val user = users.values.firstOrNull { it.phoneNumber == phoneNumber } ?: return false
        return preferences?.getLong("lastOnline${user.userId}", 0) == 1L
    }

    /**
     * A missing key or null preferences give 0, which is the epoch and fails the window. Example:
     * a value stored 3 days ago differs from now by about 259200000 ms, which is within 604800000,
     * so the result is true; 8 days ago gives false.
     */
    fun isRecentlyOnline(userId: Long): Boolean {
        val lastOnlineTimestamp = preferences?.getLong("lastOnline$userId", 0) ?: 0
        // 1 marks a user who is currently performing a chat action
        if (lastOnlineTimestamp == 1L) return true
        val lastOnlineDate = Date(lastOnlineTimestamp)
        // 604800000 ms is 7 × 24 × 3600 × 1000, i.e. seven days; the comparison is inclusive.
        return System.currentTimeMillis() - lastOnlineDate.time <= 604800000L
    }

    /**
     * Picks one of four texts using 30000 ms (30 seconds) and 43200000 ms (12 hours) as
     * thresholds. Example: 10 s ago shows the online text, 5 h ago shows the time of day, and 2
     * days ago shows only the date. A missing key reads as the epoch and lands in the date branch.
     */
    fun lastOnlineText(userId: Long): String {
        var lastOnlineTimestamp = 0L
        val p = preferences
        if (p != null) {
            lastOnlineTimestamp = p.getLong("lastOnline$userId", 0)
        }
        val lastOnline = Date(lastOnlineTimestamp)
        val context = app
        // 1 marks a user who is currently performing a chat action
        return if (lastOnlineTimestamp == 1L) {
            context.getString(R.string.TelegramRecentlyOnline)
        } else if (System.currentTimeMillis() - lastOnline.time <= 30000L) {
            context.getString(R.string.TelegramOnline)
        } else if (System.currentTimeMillis() - lastOnline.time <= 43200000L) {
            TextUtils.getFormattedString(
                context,
                R.string.TelegramLastOnlineAt,
                DateFormat.getTimeFormat(context).format(lastOnline)
            )
        } else {
            TextUtils.getFormattedString(
                context,
                R.string.TelegramLastOnlineAt,
                DateFormat.getDateFormat(context).format(lastOnline)
            )
        }
    }

    /**
     * Dispatches on the constructor id and casts the object to match. Branches either write
     * preferences or provider rows directly, or hand off to requestPhoneNumber or send, whose
     * callbacks finish the work later.
     */
    fun onUpdate(update: TdApi.Object) {
        val app = this.app
        when (update.constructor) {
            TdApi.UpdateUser.CONSTRUCTOR -> {
                update as TdApi.UpdateUser
                val user = update.user
                val phoneNumber = "+" + user.phoneNumber
                // TDLib gave an empty phone number, so the user is neither cached nor saved, and
                // no last-online time is stored for them.
                if (phoneNumber == "+") return
                val newUser = User()
                newUser.userId = user.id
                // trim drops the separator when a part is empty, so "Ann" with an empty last name
                // becomes "Ann".
                newUser.name = (user.firstName + " " + user.lastName).trim()
                newUser.phoneNumber = phoneNumber
                newUser.threadId = MessageHelper.getThreadIdForNumber(app, phoneNumber)
                users[user.id] = newUser
                // The whole cache is re-serialized on each user update and written together with
                // the last-online time in one apply.
                preferences?.edit()?.putString("userMap", Gson().toJson(users.values))
                    ?.putLong(
                        "lastOnline${user.id}",
                        lastOnlineTime(update.user.status)
                    )?.apply()
                // Listeners get the user id so they can refresh just that contact's online text.
                LocalBroadcastManager.getInstance(app)
                    .sendBroadcast(
                        Intent("com.soltetix.messenger.telegram.ACTION_LAST_ONLINE_CHANGED")
                            .putExtra("com.soltetix.messenger.telegram.EXTRA_TELEGRAM_USER_ID", user.id)
                    )
            }
            TdApi.UpdateDeleteMessages.CONSTRUCTOR -> {
                AppUtils.logDebug("Telegram.onUpdate", "<- $update")
                (update as TdApi.UpdateDeleteMessages).run {
                    // When fromCache is set the branch returns and no provider row is removed.
                    when (fromCache) {
                        true -> return
                        else -> messageIds.forEach {
                            // Each TDLib id is looked up as a system id; ids with no stored row
                            // are skipped silently.
                            MessageHelper.findBySystemId(app, 4, it)?.messageId?.let { id ->
                                val uri = ContentUris.withAppendedId(Provider.MESSAGES_URI, id)
                                    .buildUpon()
                                    .appendQueryParameter("deleteInTransport", "false")
                                    .build()
                                app.contentResolver.delete(uri, null, null)
                            }
                        }
                    }
                }
            }
            TdApi.UpdateUserFullInfo.CONSTRUCTOR -> {
                update as TdApi.UpdateUserFullInfo
                // The last entry of the size list is the one fetched; without a photo the update
                // is dropped before any request.
                val fileId = update.userFullInfo.photo?.sizes?.last()?.photo?.id ?: return
                requestPhoneNumber(update.userId, ContentFetcher(this, fileId, update))
            }
            TdApi.UpdateChatReadOutbox.CONSTRUCTOR -> {
                update as TdApi.UpdateChatReadOutbox
                val userId = update.chatId
                // The same handler is invoked directly with a cached thread id, or passed on to
                // the GetUser response when the user is not cached.
                val callback = ActionHandler(this, 19)
                // does user exist in directory?
                val user = users[update.chatId]
                // A cached user answers synchronously, with no request to the client.
                if (user != null) {
                    callback.invoke(user.threadId)
                    return
                }
                // no user, query
                send(TdApi.GetUser(userId), MessengerCallback(29, this, callback))
            }
            TdApi.UpdateChatAction.CONSTRUCTOR -> {
                val status = update as TdApi.UpdateChatAction
                // Any action other than cancel stores the marker 1, which isTyping,
                // isRecentlyOnline and lastOnlineText all check first. Cancel stores the current
                // time, which lastOnlineText then shows as online for the next 30 seconds.
                preferences?.edit()?.putLong(
                    "lastOnline${status.chatId}",
                    if (status.action is TdApi.ChatActionCancel) System.currentTimeMillis() else 1
                )?.apply()
                LocalBroadcastManager.getInstance(app)
                    .sendBroadcast(
                        Intent("com.soltetix.messenger.telegram.ACTION_LAST_ONLINE_CHANGED")
                            .putExtra("com.soltetix.messenger.telegram.EXTRA_TELEGRAM_USER_ID", status.chatId)
                    )
            }
            TdApi.UpdateUserStatus.CONSTRUCTOR -> {
                update as TdApi.UpdateUserStatus
                // The status is converted by lastOnlineTime, so an offline status stores its real
                // time and a last-week status stores now minus seven days.
                preferences?.edit()?.putLong(
                    "lastOnline${update.userId}",
                    lastOnlineTime(update.status)
                )?.apply()
                LocalBroadcastManager.getInstance(app)
                    .sendBroadcast(
                        Intent("com.soltetix.messenger.telegram.ACTION_LAST_ONLINE_CHANGED")
                            .putExtra("com.soltetix.messenger.telegram.EXTRA_TELEGRAM_USER_ID", update.userId)
                    )
            }
            TdApi.UpdateNewChat.CONSTRUCTOR -> {
                update as TdApi.UpdateNewChat
                val chatId = update.chat.id
                val callback = ResultHandler(1)
                // The phone number is resolved first, from the cache or through GetUser, before
                // the lookup callback runs.
                requestPhoneNumber(chatId, PhoneNumberLookup(callback, this, chatId, 0L, 0))
                // indicate chat exists
                preferences?.edit()?.putBoolean("chatExists${update.chat.id}", true)?.apply()
            }
            TdApi.UpdateMessageSendSucceeded.CONSTRUCTOR -> {
                AppUtils.logDebug("Telegram.onUpdate", "<- $update")
                update as TdApi.UpdateMessageSendSucceeded
                // The row found by the temporary id gets status 0, the server date converted from
                // seconds to milliseconds, and the new id as system_id.
                MessageHelper.findBySystemId(
                    app,
                    4,
                    update.oldMessageId
                )?.messageId?.let { id ->
                    val values = ContentValues()
                    values.put("status", 0)
                    values.put("date", update.message.date * 1000L)
                    values.put("system_id", update.message.id)
                    app.contentResolver.update(
                        ContentUris.withAppendedId(
                            Provider.MESSAGES_URI,
                            id
                        ), values, null, null
                    )
                }
            }
            TdApi.UpdateAuthorizationState.CONSTRUCTOR -> {
                update as TdApi.UpdateAuthorizationState
                val state = update.authorizationState
                AppUtils.logDebug("Telegram.onUpdateAuthorizationState", "<- $state")
                when (state.constructor) {
                    // Sends the client parameters the first time TDLib asks for them; later login
                    // steps arrive as further state updates.
                    TdApi.AuthorizationStateWaitTdlibParameters.CONSTRUCTOR -> {
                        val telegramPhone = ContextUtils.appContext
                            .getString(R.string.TelegramApiId)
                        // The database directory is the parent of the "tdlib" database path, i.e.
                        // the app's databases folder.
                        val databaseDirectoryPath = app.getDatabasePath("tdlib").parent
                        // The resource holds the application id and the hash separated by the
                        // first '/'. For "123/abc" this gives 123 and "abc".
                        val applicationId = telegramPhone.substring(0, telegramPhone.indexOf('/')).toInt()
                        val apiHash = telegramPhone.substring(telegramPhone.indexOf('/') + 1)
                        val systemLanguageCode = Locale.getDefault().language
                        val deviceDescriptor = Build.MANUFACTURER + " " + Build.MODEL
                        val appVersion = "3.26.2"
                        val fileDatabaseDirectory = ""
                        send(
                            TdApi.SetTdlibParameters(
                                false,
                                databaseDirectoryPath,
                                fileDatabaseDirectory,
                                null,
                                true,
                                true,
                                true,
                                false,
                                applicationId,
                                apiHash,
                                systemLanguageCode,
                                deviceDescriptor,
                                "",
                                appVersion
                            ), AuthUpdateHandler(5)
                        )
                    }
                    // Login is complete. Sends a series of requests in turn (online option, chat
                    // loading, push token), then runs the registration step if one is pending.
                    TdApi.AuthorizationStateReady.CONSTRUCTOR -> {
                        // save online state in app
                        AppUtils.getApp(app).prefs.prefs.edit().putBoolean("telegramOn", true).apply()
                        // notify screen to close (if necessary)
                        val context = AppUtils.getApp(app).currentActivity
                        // An input screen still in front from the login flow is closed.
                        if (context is BaseInputActivity) {
                            context.finish()
                        }
                        send(TdApi.SetOption("online", TdApi.OptionValueBoolean(true)), AuthUpdateHandler(6))
                        // start syncing
                        send(TdApi.LoadChats(TdApi.ChatListMain(), 100), null)
                        send(TdApi.LoadChats(TdApi.ChatListArchive(), 100), null)
                        // register push token
                        FirebaseMessaging.getInstance().token.addOnCompleteListener(PushTokenHandler(this))
                        // proceed with next step of registration, if necessary
                        if (pendingRegistration) {
                            pendingRegistration = false
                            AppUtils.logEvent(app, App.AnalyticsEvent.TelegramRegistered)
                            // The task runs on the main looper 500 ms later rather than inside
                            // this update callback.
                            Handler(Looper.getMainLooper()).postDelayed(
                                TaskRunnable(this, 23),
                                500
                            )
                        }
                        // notify anyone who cares
                        LocalBroadcastManager.getInstance(app)
                            .sendBroadcast(Intent("com.soltetix.messenger.ACTION_TELEGRAM_ONOFF"))
                    }
                    TdApi.AuthorizationStateWaitPhoneNumber.CONSTRUCTOR -> {
                        // open phone screen and mark registration as pending
                        when (val activity = AppUtils.getApp(app).currentActivity) {
                            null -> {
                            }
                            else -> {
                                pendingRegistration = true
                                activity.startActivity(Intent(activity, PhoneInputActivity::class.java))
                            }
                        }
                    }
                    TdApi.AuthorizationStateWaitCode.CONSTRUCTOR -> {
                        // notify phone screen that code has been sent
                        val activity = AppUtils.getApp(app).currentActivity ?: return
                        if (activity is BaseInputActivity) {
                            activity.finish()
                        }
                        state as TdApi.AuthorizationStateWaitCode
                        // Only these four code types open the code screen; any other type just
                        // closes the input screen.
                        state.codeInfo.type?.run {
                            when {
                                this is TdApi.AuthenticationCodeTypeTelegramMessage
                                    || this is TdApi.AuthenticationCodeTypeSms
                                    || this is TdApi.AuthenticationCodeTypeCall
                                    || this is TdApi.AuthenticationCodeTypeMissedCall -> {
                                    val length = when (val type = state.codeInfo.type) {
                                        is TdApi.AuthenticationCodeTypeTelegramMessage -> type.length
                                        is TdApi.AuthenticationCodeTypeSms -> type.length
                                        is TdApi.AuthenticationCodeTypeCall -> type.length
                                        is TdApi.AuthenticationCodeTypeMissedCall -> type.length
                                        else -> 5
                                    }
                                    // The code screen gets the phone number, the expected code
                                    // length and whether the code arrives as a Telegram message.
                                    activity.startActivity(
                                        Intent(
                                            activity,
                                            CodeInputActivity::class.java
                                        )
                                            .putExtra(
                                                "com.soltetix.messenger.telegram.EXTRA_PHONE_NUMBER",
                                                state.codeInfo.phoneNumber
                                            )
                                            .putExtra("com.soltetix.messenger.telegram.EXTRA_CODE_LENGTH", length)
                                            .putExtra(
                                                "com.soltetix.messenger.telegram.EXTRA_CODE_TELEGRAM",
                                                state.codeInfo.type is TdApi.AuthenticationCodeTypeTelegramMessage
                                            )
                                    )
                                }
                            }
                        }
                    }
                    TdApi.AuthorizationStateWaitRegistration.CONSTRUCTOR -> {
                        // Opens the sign-up screen with the plain text of the terms of service.
                        val activity = AppUtils.getApp(app).currentActivity ?: return
                        if (activity is BaseInputActivity) {
                            activity.finish()
                        }
                        activity.startActivity(
                            Intent(
                                activity,
                                RegisterActivity::class.java
                            )
                                .putExtra(
                                    "com.soltetix.messenger.telegram.EXTRA_TERMS",
                                    (state as TdApi.AuthorizationStateWaitRegistration).termsOfService.text.text
                                )
                        )
                    }
                    // Only closes an open input screen; no password screen is started here.
                    TdApi.AuthorizationStateWaitPassword.CONSTRUCTOR -> {
                        // notify screens to close (if necessary)
                        val activity = AppUtils.getApp(app).currentActivity ?: return
                        if (activity is BaseInputActivity) {
                            activity.finish()
                        }
                    }
                    // states that need no handling
                    154449270, 445855311, 860166378, 1526047584 -> {
                    }
                    else -> {
                        // Listed states are ignored quietly; any other state is only logged.
                        AppUtils.logDebug(
                            "Telegram.onAuthorizationStateUpdate",
                            "<- WARN Unsupported auth update ${state.constructor}"
                        )
                    }
                }
            }
            TdApi.UpdateOption.CONSTRUCTOR -> {
                update as TdApi.UpdateOption
                // The decoded value is used only for the log line.
                val value = when (update.value.constructor) {
                    TdApi.OptionValueBoolean.CONSTRUCTOR -> (update.value as TdApi.OptionValueBoolean).value
                    TdApi.OptionValueInteger.CONSTRUCTOR -> (update.value as TdApi.OptionValueInteger).value
                    TdApi.OptionValueString.CONSTRUCTOR -> (update.value as TdApi.OptionValueString).value
                    else -> null
                }
                AppUtils.logDebug("Telegram.onUpdateOption", "${update.name} = $value")
                // The own user id is saved so insertMessage can drop messages in the chat with
                // oneself.
                if (update.name == "my_id") {
                    preferences?.edit()?.putLong("myId", (update.value as TdApi.OptionValueInteger).value)?.apply()
                }
            }
            TdApi.UpdateNewMessage.CONSTRUCTOR -> {
                AppUtils.logDebug("Telegram.onUpdate", "<- $update")
                update as TdApi.UpdateNewMessage
                // The phone number of the message's chat is resolved first; the callback receives
                // it together with the update.
                val callback = MessengerCallback(27, this@TelegramManager, update)
                requestPhoneNumber(update.message.chatId, callback)
            }
            // updates that are neither handled nor logged
            -923244537, 78987721 -> {
            }
            else -> AppUtils.logDebug("Telegram.onUpdate", "<- ${update::class.java.simpleName}") // ignored
        }
    }

    /**
     * With no client the callback gets Error(-1, …) synchronously and nothing is queued. Otherwise
     * the response arrives later through the CallbackHub wrapper, and a null callback is allowed.
     */
    fun send(function: TdApi.Function<*>, callback: ((TdApi.Object) -> Any?)?) {
        val client = this.client
        if (client == null) {
            callback?.invoke(TdApi.Error(-1, "Telegram not initialized"))
            return
        }
        AppUtils.logDebug("Telegram.send", "-> ${function.javaClass.simpleName}")
        client.send(function, CallbackHub(5, callback, this))
    }

    fun initialize() {
        val telegramPhone = ContextUtils.appContext.getString(R.string.TelegramApiId)
        // An empty API id leaves preferences and client null, so the manager stays unconfigured.
        if (telegramPhone.isEmpty()) return
        // Opened before the client starts, so that its first updates (my_id, users) are kept.
        preferences = app.getSharedPreferences("telegram", Context.MODE_PRIVATE)
        try {
            client = Client.create(
                PushTokenHandler(this), // update handler
                ClientExceptionHandler(this, 0), // update exception handler
                ClientExceptionHandler(this, 1) // default exception handler
            )
        } catch (ignored: Throwable) {
            return
        }
        // Verbosity 2 is sent without a callback, so its result is not checked.
        send(TdApi.SetLogVerbosityLevel(2), null)
        // A missing "userMap" key parses "[]" into an empty list. The map is cleared first so
        // entries not in the saved JSON are dropped.
        val mapJson = Gson().fromJson<List<User>>(
            preferences?.getString("userMap", "[]") ?: "[]",
            object : TypeToken<ArrayList<User>>() {}.type
        )
        users.clear()
        mapJson.forEach { users[it.userId] = it }
    }

    /**
     * Gives up with callback(null, null) when the user id is null or 0, or when the user is
     * outside the seven-day window; a typing marker counts as inside. If the chat is known to
     * exist, the content goes out at once with the user id as chat id. Otherwise CreatePrivateChat
     * runs first, and PrivateChatCallback receives all the original arguments.
     */
    fun sendMessageToChat(
        userId: Long?,
        phoneNumber: String,
        threadId: Long,
        text: String?,
        mimeType: String?,
        data: ByteArray?,
        callback: (Any?, Any?) -> Any?
    ) {
        if (userId == null || userId == 0L) {
            callback.invoke(null, null)
            return
        }
        if (!isRecentlyOnline(userId)) {
            callback.invoke(null, null)
            return
        }
        val exists = preferences?.getBoolean("chatExists$userId", false) ?: false
        if (exists) {
            sendMessageContent(userId, phoneNumber, threadId, text, mimeType, data, callback)
        } else {
            send(
                TdApi.CreatePrivateChat(userId, true),
                PrivateChatCallback(
                    this,
                    userId,
                    phoneNumber,
                    threadId,
                    text,
                    mimeType,
                    data,
                    callback
                )
            )
        }
    }

    /**
     * The first matching branch wins, so order matters. A gif becomes an animation before the
     * image checks, "image/png" becomes a sticker before the photo branch, and other images become
     * photos. Text is sent only when there is no mime type and no data, so text given together
     * with data is not attached as a caption. An unmatched mime type leaves the content null.
     */
    fun sendMessageContent(
        chatId: Long,
        address: String,
        threadId: Long,
        text: String?,
        mimeType: String?,
        data: ByteArray?,
        callback: (Any?, Any?) -> Any?
    ) {
        val content: TdApi.InputMessageContent? = when {
            text != null && mimeType == null && data == null -> TdApi.InputMessageText(
                TdApi.FormattedText(text, arrayOf()),
                null,
                false
            )
            mimeType == "image/gif" && data != null && mimeType != null -> animated(
                mimeType,
                data
            )
            data != null && mimeType != null && mimeType.startsWith("image/") && mimeType == "image/png" -> webp(
                mimeType,
                data
            )
            data != null && mimeType != null && mimeType.startsWith("image/") -> photo(
                mimeType,
                data
            )
            data != null && mimeType != null && mimeType.startsWith("video/") -> video(
                mimeType,
                data
            )
            data != null && mimeType != null && mimeType.startsWith("audio/") -> voiceNote(
                mimeType,
                data
            )
            // The vCard check ignores case, so "TEXT/VCARD" also becomes a contact.
            data != null && mimeType != null && (mimeType.lowercase(Locale.ROOT) == "text/x-vcard"
                || mimeType.lowercase(Locale.ROOT) == "text/vcard") -> contact(mimeType, data)
            else -> null
        }
        // The message goes to the main thread with no reply, options or markup.
        // MessageSentCallback receives the original inputs so it can report back to the caller.
        send(
            TdApi.SendMessage(chatId, 0, null, null, null, content),
            MessageSentCallback(
                this,
                mimeType,
                text,
                address,
                threadId,
                data,
                callback
            )
        )
    }

    /**
     * Each media helper writes the bytes to the file chosen by AttachmentFileHelper for the mime
     * type, and passes only its local path to TDLib. Sizes and durations are left at zero.
     */
    private fun photo(mimeType: String?, data: ByteArray): TdApi.InputMessageContent? {
        val file = AttachmentFileHelper(app).fileFor(mimeType)
        file.writeBytes(data)
        return TdApi.InputMessagePhoto(
            TdApi.InputFileLocal(file.path),
            null,
            intArrayOf(),
            0,
            0,
            null,
            false,
            null,
            false,
        )
    }

    /**
     * The gif is written to disk the same way and sent with zero duration and zero size.
     */
    private fun animated(mimeType: String?, data: ByteArray): TdApi.InputMessageContent? {
        val file = AttachmentFileHelper(app).fileFor(mimeType)
        file.writeBytes(data)
        return TdApi.InputMessageAnimation(
            TdApi.InputFileLocal(file.path),
            null,
            intArrayOf(),
            0,
            0,
            0,
            null,
            false,
            false
        )
    }

    /**
     * The video is sent from its local file with zero duration and dimensions, without a thumbnail
     * or caption.
     */
    private fun video(mimeType: String?, data: ByteArray): TdApi.InputMessageContent? {
        val file = AttachmentFileHelper(app).fileFor(mimeType)
        file.writeBytes(data)
        return TdApi.InputMessageVideo(
            TdApi.InputFileLocal(file.path),
            null,
            intArrayOf(),
            0,
            0,
            0,
            false,
            null,
            false,
            null,
            false
        )
    }

    /**
     * The voice note has duration 0 and no waveform or caption.
     */
    private fun voiceNote(mimeType: String?, data: ByteArray): TdApi.InputMessageContent? {
        val file = AttachmentFileHelper(app).fileFor(mimeType)
        file.writeBytes(data)
        return TdApi.InputMessageVoiceNote(
            TdApi.InputFileLocal(file.path),
            0,
            null,
            null,
            null
        )
    }

    /**
     * The PNG is sent as a sticker from its file, with zero width and height and no emoji.
     */
    private fun webp(mimeType: String?, data: ByteArray): TdApi.InputMessageContent? {
        val file = AttachmentFileHelper(app).fileFor(mimeType)
        file.writeBytes(data)
        return TdApi.InputMessageSticker(
            TdApi.InputFileLocal(file.path),
            null,
            0,
            0,
            null
        )
    }

    /**
     * Uses the first vCard parsed from the UTF-8 text: its first telephone number, or "" if it has
     * none, and its formatted name. The full original text goes into the vcard field.
     */
    private fun contact(
        mimeType: String?,
        data: ByteArray
    ): TdApi.InputMessageContent? {
        val vcard: VCard? = Ezvcard.parse(String(data, Charsets.UTF_8)).first()
        return if (vcard != null) {
            TdApi.InputMessageContact(
                TdApi.Contact(
                    vcard.telephoneNumbers.firstOrNull()?.text ?: "",
                    null,
                    vcard.formattedName.value,
                    String(data, Charsets.UTF_8),
                    0
                )
            )
        } else {
            null
        }
    }

    override fun close() {
        // The client is closed, its reference is dropped and any half-finished registration is
        // forgotten. Listeners are told that Telegram is off.
        send(TdApi.Close(), null)
        // Cleared only after Close has been handed to send, because send answers with an error
        // once client is null.
        client = null
        pendingRegistration = false
        LocalBroadcastManager.getInstance(app)
            .sendBroadcast(Intent("com.soltetix.messenger.ACTION_TELEGRAM_ONOFF"))
    }

    /**
     * A cached user answers synchronously with its "+"-prefixed number; otherwise GetUser is sent
     * and MessengerCallback receives the callback.
     */
    fun requestPhoneNumber(tdlibContactId: Long, callback: (String) -> Any?) {
        users[tdlibContactId]?.let {
            callback.invoke(it.phoneNumber)
            return
        }
        send(TdApi.GetUser(tdlibContactId), MessengerCallback(28, this, callback))
    }

    /**
     * Returns null for unsupported content, for the chat with oneself and when the provider insert
     * fails. A message already stored returns the existing row's URI, with no second row and no
     * download.
     */
    fun insertMessage(
        message: TdApi.Message,
        originatingAddress: String,
        threadId: Long,
        seen: Int,
        sent: Boolean
    ): Uri? {
        // limit message types here
        if (!supportedConstructors.contains(message.content.constructor)) {
            AppUtils.logDebug(
                "Telegram.insertMessage",
                "Unsupported message content ${message.content}"
            )
            return null
        }
        // ignore any messages to self
        if (message.chatId == preferences?.getLong("myId", 0)) {
            AppUtils.logDebug(
                "Telegram.insertMessage",
                "Ignoring note to self ${message.content}"
            )
            return null
        }
        // check for duplicate message
        MessageHelper.findBySystemId(
            app, 4, message.id
        )?.let { return it.uri }
        AppUtils.logDebug("Telegram.insertMessage", "Inserting $message")
        val values = ContentValues()
        // Outgoing messages get type 2 and incoming ones type 1.
        values.put("type", if (message.isOutgoing) 2 else 1)
        values.put(
            "status",
            when {
                // Outgoing messages with no sending state use the sent flag to choose between 2048
                // and 0. Pending gets 32, failed gets 64, and incoming messages get 0.
                message.isOutgoing && message.sendingState == null -> if (sent) 2048 else 0
                message.isOutgoing && message.sendingState is TdApi.MessageSendingStatePending -> 32
                message.isOutgoing && message.sendingState is TdApi.MessageSendingStateFailed -> 64
                else -> 0
            }
        )
        values.put("address", originatingAddress)
        // TDLib dates are in seconds, hence the conversion to milliseconds.
        values.put("date", message.date * 1000L)
        values.put(
            "body",
            when (message.content.constructor) {
                TdApi.MessageText.CONSTRUCTOR -> (message.content as TdApi.MessageText).text.text
                // Durations are shown as mm:ss; for example 125 seconds gives "02" and "05", i.e.
                // "02:05".
                TdApi.MessageAudio.CONSTRUCTOR -> (message.content as TdApi.MessageAudio).audio.duration.let {
                    (it / 60).toString().padStart(2, '0') + ":" + (it % 60).toString().padStart(2, '0')
                }
                TdApi.MessageVoiceNote.CONSTRUCTOR -> (message.content as TdApi.MessageVoiceNote).voiceNote.duration.let {
                    (it / 60).toString().padStart(2, '0') + ":" + (it % 60).toString().padStart(2, '0')
                }
                TdApi.MessageVideo.CONSTRUCTOR -> (message.content as TdApi.MessageVideo).caption.text
                // Latitude and longitude are passed as format arguments to the location string
                // resource.
                TdApi.MessageLocation.CONSTRUCTOR -> app.getString(
                    R.string.TelegramLocation,
                    (message.content as TdApi.MessageLocation).location.latitude,
                    (message.content as TdApi.MessageLocation).location.longitude
                )
                TdApi.MessageContact.CONSTRUCTOR -> (message.content as TdApi.MessageContact).contact.let { (it.firstName + " " + it.lastName).trim() }
                TdApi.MessagePhoto.CONSTRUCTOR -> (message.content as TdApi.MessagePhoto).caption.text
                TdApi.MessageSticker.CONSTRUCTOR -> (message.content as TdApi.MessageSticker).sticker.emoji
                TdApi.MessageAnimatedEmoji.CONSTRUCTOR -> (message.content as TdApi.MessageAnimatedEmoji).emoji
                TdApi.MessageAnimation.CONSTRUCTOR -> (message.content as TdApi.MessageAnimation).caption.text
                else -> ""
            }
        )
        values.put("transport_type", 4)
        values.put("read", seen)
        values.put("system_id", message.id)
        values.put("mms_type", mimeTypeOf(message.content))
        // The row is inserted under the thread's URI. A null result returns before any download or
        // vCard file is written.
        val uri = app.contentResolver.insert(
            ContentUris.withAppendedId(Provider.THREAD_MESSAGES_URI, threadId),
            values
        ) ?: return null
        // Selects the TDLib file to fetch. A photo uses its last size, and an animated emoji may
        // have no sticker; text, location and contact messages give null.
        val fileId = when (message.content.constructor) {
            TdApi.MessageAnimatedEmoji.CONSTRUCTOR -> (message.content as TdApi.MessageAnimatedEmoji).animatedEmoji.sticker?.sticker?.id
            TdApi.MessageAnimation.CONSTRUCTOR -> (message.content as TdApi.MessageAnimation).animation.animation.id
            TdApi.MessagePhoto.CONSTRUCTOR -> (message.content as TdApi.MessagePhoto).photo.sizes.lastOrNull()?.photo?.id
            TdApi.MessageSticker.CONSTRUCTOR -> (message.content as TdApi.MessageSticker).sticker.sticker.id
            TdApi.MessageAudio.CONSTRUCTOR -> (message.content as TdApi.MessageAudio).audio.audio.id
            TdApi.MessageVoiceNote.CONSTRUCTOR -> (message.content as TdApi.MessageVoiceNote).voiceNote.voice.id
            TdApi.MessageVideo.CONSTRUCTOR -> (message.content as TdApi.MessageVideo).video.video.id
            else -> null
        }

        // The file is named after the new row id; row 42 gives "telegram42.mms" in filesDir. The
        // same name serves both downloads and vCards.
        val file = File(
            app.filesDir,
            "telegram${uri.lastPathSegment?.toLong() ?: 0}.mms"
        )
        fileId?.run {
            // An existing file skips the download, so the same file is not fetched twice.
            if (!file.exists()) {
                AppUtils.logDebug(
                    "Telegram.syncChat",
                    "Downloading file $this for message ${uri.lastPathSegment?.toLong() ?: 0}"
                )
                // The download uses priority 10, offset 0 and limit 0, and synchronous true, so
                // the callback fires only when the file is complete.
                send(
                    TdApi.DownloadFile(this, 10, 0, 0, true),
                    FileCopyCallback(this, file, message, this@TelegramManager, threadId)
                )
            }
        }
        when (message.content.constructor) {
            // Contacts have no TDLib file, so their vCard is written here: the received text if
            // there is one, otherwise a card built from the name and number.
            TdApi.MessageContact.CONSTRUCTOR -> {
                val contact = (message.content as TdApi.MessageContact).contact
                if (contact.vcard.isNotEmpty()) {
                    file.writeText(contact.vcard)
                } else {
                    val vcard = VCard()
                    vcard.structuredName = StructuredName()
                    vcard.structuredName.given = contact.firstName
                    vcard.structuredName.family = contact.lastName
                    // First name "Ann" with an empty last name gives the formatted name "Ann".
                    vcard.setFormattedName((contact.firstName + " " + contact.lastName).trim())
                    vcard.addTelephoneNumber(contact.phoneNumber)
                    file.writeText(Ezvcard.write(vcard).go())
                }
            }
        }
        return uri
    }

    companion object {
        /**
         * insertMessage rejects any content whose constructor is not listed here. The body,
         * file-id and mime-type lookups handle these types.
         */
        @JvmField
        val supportedConstructors = arrayOf(
            TdApi.MessageAnimatedEmoji.CONSTRUCTOR,
            TdApi.MessageAnimation.CONSTRUCTOR,
            TdApi.MessageAudio.CONSTRUCTOR,
            TdApi.MessageContact.CONSTRUCTOR,
            TdApi.MessageLocation.CONSTRUCTOR,
            TdApi.MessagePhoto.CONSTRUCTOR,
            TdApi.MessageSticker.CONSTRUCTOR,
            TdApi.MessageText.CONSTRUCTOR,
            TdApi.MessageVideo.CONSTRUCTOR,
            TdApi.MessageVoiceNote.CONSTRUCTOR
        )

        /**
         * Converts a status to milliseconds. Online and recently give now, offline gives wasOnline
         * seconds × 1000, last week gives now minus 604800000 (seven days), and last month gives
         * now minus 2592000000 (30 days). Any other status gives 0. The last-week value already
         * falls just outside isRecentlyOnline's inclusive seven-day window.
         */
        @JvmStatic
        fun lastOnlineTime(updateUserStatus: TdApi.UserStatus): Long {
            return when (updateUserStatus) {
                is TdApi.UserStatusOnline,
                is TdApi.UserStatusRecently -> System.currentTimeMillis()
                is TdApi.UserStatusOffline -> updateUserStatus.wasOnline * 1000L
                is TdApi.UserStatusLastWeek -> System.currentTimeMillis() - 604800000L
                is TdApi.UserStatusLastMonth -> System.currentTimeMillis() - 2592000000L
                else -> 0L
            }
        }

        /**
         * Photos are always reported as JPEG and contacts as vCard. Stickers and animated emoji
         * map their format to Lottie JSON, WebM or WebP, and types without a mapping give null.
         */
        @JvmStatic
        fun mimeTypeOf(messageContent: TdApi.MessageContent): String? {
            return when (messageContent.constructor) {
                TdApi.MessageAnimation.CONSTRUCTOR -> (messageContent as TdApi.MessageAnimation).animation.mimeType
                TdApi.MessageAudio.CONSTRUCTOR -> (messageContent as TdApi.MessageAudio).audio.mimeType
                TdApi.MessagePhoto.CONSTRUCTOR -> "image/jpeg"
                TdApi.MessageSticker.CONSTRUCTOR -> when ((messageContent as TdApi.MessageSticker).sticker.format) {
                    is TdApi.StickerFormatTgs -> "application/json+lottie"
                    is TdApi.StickerFormatWebm -> "video/webm"
                    else -> "image/webp"
                }
                // An animated emoji without a sticker has a null format and falls through to
                // "image/webp".
                TdApi.MessageAnimatedEmoji.CONSTRUCTOR -> when ((messageContent as TdApi.MessageAnimatedEmoji).animatedEmoji.sticker?.format) {
                    is TdApi.StickerFormatTgs -> "application/json+lottie"
                    is TdApi.StickerFormatWebm -> "video/webm"
                    else -> "image/webp"
                }
                TdApi.MessageVideo.CONSTRUCTOR -> (messageContent as TdApi.MessageVideo).video.mimeType
                TdApi.MessageVoiceNote.CONSTRUCTOR -> (messageContent as TdApi.MessageVoiceNote).voiceNote.mimeType
                TdApi.MessageContact.CONSTRUCTOR -> "text/x-vcard"
                else -> null
            }
        }
    }
}
