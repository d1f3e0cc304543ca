/*
 * Routes broadcasts from many sources through one receiver class, using an integer selector that
 * is fixed at construction. Each branch of onReceive casts target to the owner type that branch
 * expects and calls back into it. The Wi-Fi Direct branch turns peer-to-peer broadcasts into
 * state-machine moves on WifiDirectManager, through processNetworkChange. The achievement branch
 * counts sent and received messages, invitations and sign-ins in a SharedPreferences-backed
 * holder, queues popups and submits Play Games leaderboard scores. updateTelegramTab restores
 * leaderboard scores one entry per call, handing the shrinking map to LeaderboardSyncListener.
 */
package app.actions

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ProgressBar
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.WapDeliverReceiver
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.airmsg.AirMsgChatActivity
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.main.ProfileActivity
import com.soltetix.messenger.telegram.CodeInputActivity
import com.soltetix.messenger.utils.QuickReplyView
import app.achievement.Achievement
import app.achievement.AchievementPopups
import app.achievement.Leaderboards
import app.achievement.LevelAchievement
import app.achievement.LeaderboardSyncListener
import app.achievement.SignInCompleteListener
import app.chat.ui.ChatBaseActivity
import app.contacts.ChatListFragment
import app.core.ContextHolder
import app.emoji.picker.EditTextInputConnection
import app.emoji.picker.EmojiListFragment
import app.emoji.picker.EmojiTabsFragment
import app.prefs.SharedPreferencesAchievementsHolder
import app.tasks.DeferredTask
import app.text.ResourceStrings
import app.ui.DownloadItemHolder
import app.actions.ActivityActionListener
import app.wifidirect.Adjustments
import app.wifidirect.GroupInfoListener
import app.wifidirect.WifiDirectManager
import app.wifidirect.WifiDirectState
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Calendar
import java.util.regex.Pattern

// One receiver class serving many broadcast sources; "type" selects the behaviour and "target" the owner.
class MultiActionReceiver(@JvmField var target: Any?, @JvmField val type: Int) : BroadcastReceiver() {

    /**
     * With no arguments, the receiver has no target and selects type 8, the achievement branch.
     * That branch reads its state from the application and only later stores a lazily created
     * GamesSignInClient in target.
     */
    constructor() : this(null, 8)

    companion object {
        // @JvmField exposes enabled to Java as a plain static field. pendingFlag reads and writes
        // through it, so the two names can never disagree, and one value is shared by every
        // receiver instance.
        @JvmField
        var enabled = false

        /** The same flag under the name the achievement popups use: a popup or card is showing. */
        var pendingFlag: Boolean
            get() = enabled
            set(value) { enabled = value }
    }

    /**
     * Has two possible outcomes. It accepts a new group when the manager state is between DISCOVER
     * and CREATING_GROUP, the group is formed and connected, and any required device is in the
     * group. It tears down when the state is between CREATING_GROUP and CONNECTED and the group is
     * unformed or disconnected. A formed, connected group that lacks the required device in
     * CREATING_GROUP matches neither case, so nothing happens. GroupInfoListener is built with
     * this receiver and the same info objects.
     */
    fun processNetworkChange(info: WifiP2pInfo, networkInfo: NetworkInfo, group: WifiP2pGroup) {
        AppUtils.logDebug("WiFiDirectBroadcastReceiver.processNetworkChange", "INFO: peerInfo = \n" + info + "\nnetworkInfo = \n" + networkInfo + "\ngroupInfo = \n" + group)
        // The cast holds only for receivers whose target is a WifiDirectManager. Any other target
        // throws ClassCastException here.
        val benchmarkService = target as WifiDirectManager
        var address: InetAddress? = null
        if ((benchmarkService.state as WifiDirectState).isGreaterOrEqualThan(WifiDirectState.DISCOVER)) {
            val state = benchmarkService.state as WifiDirectState
            if (state.isLessOrEqualThan(WifiDirectState.CREATING_GROUP) && info.groupFormed && networkInfo.isConnected) {
                // The required peer address comes from the manager. When it is null, no particular
                // device has to be in the group.
                val benchmarkService1 = benchmarkService.targetAddress as String?
                val action3 = (benchmarkService.state as WifiDirectState) == WifiDirectState.CREATING_GROUP
                var message = true
                // Without a required device, a group is accepted only outside CREATING_GROUP. For
                // example, with no target address the group is accepted in DISCOVER (message =
                // true) but ignored in CREATING_GROUP (message = false).
                if (benchmarkService1 == null) {
                    message = !action3
                } else {
                    val owner = group.owner
                    // When the owner is missing or is a different device, the group still passes
                    // if the required address appears among its clients.
                    if (owner == null || owner.deviceAddress != benchmarkService1) {
                        // The required device may also be one of the group's clients
                        message = group.clientList.any { it.deviceAddress == benchmarkService1 }
                        if (!message) {
                            AppUtils.logDebug("WiFiDirectBroadcastReceiver.groupContainsDevice", "WARNING: Group: " + group.networkName + " is missing required device: " + benchmarkService1)
                        }
                    }
                }
                if (message) {
                    // The group owner keeps a null address. A client takes the owner's address
                    // from the P2P info, and the require below needs one of the two.
                    val groupOwner = group.isGroupOwner
                    if (!group.isGroupOwner) {
                        address = info.groupOwnerAddress
                    }
                    // The allowed range given to checkState is DISCOVER to CREATING_GROUP, the
                    // same range the outer conditions have already enforced.
                    benchmarkService.checkState("groupCreated", WifiDirectState.DISCOVER, WifiDirectState.CREATING_GROUP)
                    // Throws IllegalArgumentException when this device is a client but the P2P
                    // info carried no owner address.
                    require(groupOwner || address != null) { "asd" }
                    AppUtils.logDebug("WifiDirectManager.groupCreated", "INFO: Network connected")
                    // The state moves to GROUP_CREATED before service discovery is stopped. The
                    // Adjustments object, carrying the owner flag and address, is handed to
                    // stopServiceDiscovery.
                    benchmarkService.stateMachine(WifiDirectState.GROUP_CREATED)
                    benchmarkService.stopServiceDiscovery("group created", Adjustments(benchmarkService, groupOwner, address))
                    // Returning here keeps the disconnect check below from running after a group
                    // was accepted.
                    return
                }
            }
        }
        // This is the teardown range. Any state from CREATING_GROUP to CONNECTED counts as
        // disconnected once the group is unformed or the network reports not connected.
        if ((benchmarkService.state as WifiDirectState).isGreaterOrEqualThan(WifiDirectState.CREATING_GROUP)
                && (benchmarkService.state as WifiDirectState).isLessOrEqualThan(WifiDirectState.CONNECTED)
                && (!info.groupFormed || !networkInfo.isConnected)) {
            val message1 = "WiFiDirectBroadcastReceiver.processNetworkChange"
            val action3 = "WARNING: Network got disconnected or is invalid"
            AppUtils.logDebug(message1, action3)
            val state = benchmarkService.state as WifiDirectState
            // Captures the state as it was before teardown, in a DeferredAction tagged 3. It is
            // passed on as the listener's follow-up action.
            val message = DeferredAction(3, benchmarkService, state)
            // The server socket is closed with failures ignored by runCatching. The field is then
            // nulled so later code sees no open listener.
            val listener = benchmarkService.serverSocket as ServerSocket?
            if (listener != null) {
                runCatching { listener.close() }
            }
            benchmarkService.serverSocket = null
            val adjust3 = "network disconnected"
            benchmarkService.stopServiceDiscovery(adjust3, ActivityActionListener(benchmarkService, adjust3, false, message))
        }
    }

    /**
     * Only the first achievement's counter is incremented. All listed achievements are tiers that
     * read that shared count. Each tier whose limit exactly equals the new count is queued once.
     * For example, a stored count of 9 and a tier limit of 10 gives nextCount 10, so that tier
     * fires; at 11 it no longer matches. An empty argument list changes nothing.
     */
    fun updateAchievements(context: Context, vararg achievements: Achievement) {
        if (achievements.isNotEmpty()) {
            val gamification = AppUtils.getApp(context).gamification
            val action = achievements[0]

            // getCountForType and setCountForType both use achievements[0], so the other arguments
            // never get counters of their own here.
            val sharedPreferencesAchievementsHolder = gamification.holder as SharedPreferencesAchievementsHolder
            val count = sharedPreferencesAchievementsHolder.getCountForType(action)
            val nextCount = count + 1
            sharedPreferencesAchievementsHolder.setCountForType(achievements[0], nextCount)

            for (achievement in achievements) {
                if (nextCount == achievement.limit) {
                    val name: String = achievement.name

                    // The pending list is stored as one comma-joined string under
                    // achievementsOrLevelUpsPending. A name already in the list is not added
                    // again.
                    val achievementsOrLevelUpsPending = sharedPreferencesAchievementsHolder.getPendingAchievements()
                    if (!achievementsOrLevelUpsPending.contains(name)) {
                        achievementsOrLevelUpsPending.add(name)
                        (sharedPreferencesAchievementsHolder.sharedPreferences as SharedPreferences).edit()
                                .putString("achievementsOrLevelUpsPending", achievementsOrLevelUpsPending.joinToString(","))
                                .apply()
                    }

                    // A popup is shown only while at least one activity is started. Otherwise the
                    // name stays queued for a later showPendingPopup call.
                    if (AppUtils.getApp(context).startedActivities > 0) {
                        AchievementPopups.showPendingPopup(context)
                    }
                }

                // Every listed achievement with an entry in achievementIds has the new count
                // submitted, whether or not its limit was reached. Entries without an id yield
                // null and skip submission.
                val id = (Leaderboards.achievementIds as Map<*, *>)[achievement] as String?

                val currentActivity: Activity? = AppUtils.getApp(context).currentActivity

                // Submission requires a sign-in client stored in target and a current activity. If
                // either is missing, the count is kept only locally.
                if (id != null && (target as GamesSignInClient?) != null && currentActivity != null) {
                    PlayGames.getLeaderboardsClient(currentActivity).submitScore(id, nextCount.toLong())
                }
            }
        }
    }

    /** Brings local counts and leaderboards level, one leaderboard after the other. */
    fun restoreScores(context: Context, scores: MutableMap<Achievement, String>) =
        updateTelegramTab(context, scores as? LinkedHashMap ?: LinkedHashMap(scores))

    /**
     * Handles only the first remaining entry per call. It removes that entry, starts an
     * asynchronous load of the player's score for that leaderboard and returns. The listener
     * receives the holder, this receiver, the context and the shortened map. If no activity is
     * current, the entry is still removed and the loop moves on, so that entry is dropped rather
     * than retried.
     */
    fun updateTelegramTab(context: Context, scores: LinkedHashMap<Achievement, String>) {
        if (scores.isNotEmpty()) {
            val gamification = AppUtils.getApp(context).gamification
            // Iterating over a toList() snapshot lets entries be removed from scores inside the
            // loop without a ConcurrentModificationException.
            for ((achievement, leaderboardId) in scores.toList()) {
                scores.remove(achievement)

                AppUtils.logDebug("G10nReceiver.onSignedIn", "Restoring score for $achievement")
                val activity = AppUtils.getApp(context).currentActivity ?: continue
                PlayGames.getLeaderboardsClient(activity)
                        .loadCurrentPlayerLeaderboardScore(leaderboardId, 2, 0)
                        .addOnCompleteListener(LeaderboardSyncListener((gamification.holder as SharedPreferencesAchievementsHolder), achievement, activity, leaderboardId, this, context, scores))
                return
            }
        }
    }

    /**
     * The branch is fixed by type. Most branches dereference intent or context with !!, so a null
     * there throws. Types 7, 12 and 13 check intent for null first.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (type) {
            0 -> {
                // backgroundLoading is cleared before continueOnCreate runs, so the splash code
                // sees loading as finished.
                if (intent!!.action == "com.soltetix.messenger.ACTION_BACKGROUND_LOADING_FINISHED") {
                    val b: SplashActivity = this.target as SplashActivity
                    b.backgroundLoading = false
                    b.continueOnCreate()
                }
            }
            1 -> {
                AppUtils.getApp(context!!)
                val b: WapDeliverReceiver = this.target as WapDeliverReceiver
                // Delivery is handed to App.runInBackground as a DeferredAction and a
                // DeliverCallback, both built from the owning WapDeliverReceiver and the context.
                App.runInBackground(DeferredAction(b, context, intent!!), DeliverCallback(b, context))
            }
            2 -> {
                val action = intent!!.action
                if (action == "com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED") {
                    val b: AirMsgActivity = this.target as AirMsgActivity
                    b.updateUi()
                }
            }
            // Type 3 does not check the action. Every broadcast this receiver gets triggers a
            // layout update.
            3 -> {
                val b: AirMsgChatActivity = this.target as AirMsgChatActivity
                b.updateChatLayout()
            }
            4 -> {
                AppUtils.logDebug("WiFiDirectBroadcastReceiver.onReceive", "FINE: action = " + intent!!.action)
                val action = intent.action
                if (action != null) {
                    val b = this.target as WifiDirectManager
                    if (action == "android.net.wifi.p2p.STATE_CHANGED") {
                        // A missing extra defaults to 1, the platform's disabled value, so only
                        // the enabled value 2 counts as enabled.
                        val p2pState = intent.getIntExtra("wifi_p2p_state", 1)
                        // When P2P is reported not enabled while Wi-Fi itself is in state 2,
                        // enabling, the broadcast is ignored. This keeps a transient disable from
                        // tearing anything down.
                        if (p2pState != 2) {
                            val wifiManager = context!!.applicationContext.getSystemService("wifi") as WifiManager
                            // Wait while Wi-Fi is still switching on
                            if (wifiManager.wifiState == 2) {
                                return
                            }
                        }
                        val none = WifiDirectState.NONE
                        // While the manager is still at NONE or below, enable and disable
                        // broadcasts are ignored.
                        if ((b.state as WifiDirectState).isGreaterThan(none)) {
                            val isEnabled = p2pState == 2
                            AppUtils.logDebug("WifiDirectManager.setEnabled", "FINE: enabled = $isEnabled")
                            b.checkState("setEnabled($isEnabled)", WifiDirectState.INITIALIZING, WifiDirectState.CONNECTED)
                            // Re-enabling returns the manager to NONE only from DISABLED. An
                            // enable broadcast in any other state changes nothing.
                            if (isEnabled && (b.state as WifiDirectState) == WifiDirectState.DISABLED) {
                                b.stateMachine(none)
                            } else if (!isEnabled) {
                                val state = b.state as WifiDirectState
                                val disabled = WifiDirectState.DISABLED
                                if (state != disabled) {
                                    // States below DISABLED have nothing open and switch directly.
                                    // States above it first close the server socket and stop
                                    // service discovery, with ManagerAction(b, 2) as the
                                    // follow-up.
                                    if (state.isLessThan(disabled)) {
                                        b.stateMachine(disabled)
                                    } else {
                                        val callback = ManagerAction(b, 2)
                                        val socket = b.serverSocket as ServerSocket?
                                        if (socket != null) {
                                            runCatching { socket.close() }
                                        }
                                        b.serverSocket = null
                                        b.stopServiceDiscovery("disabled", ActivityActionListener(b, "disabled", false, callback))
                                    }
                                }
                            }
                        }
                    } else if (action == "android.net.wifi.p2p.CONNECTION_STATE_CHANGE") {
                        // These string keys are the platform's extra names for the P2P info and
                        // network info in a connection-change broadcast.
                        val peerInfo = intent.getParcelableExtra<WifiP2pInfo>("wifiP2pInfo")
                        val networkInfo = intent.getParcelableExtra<NetworkInfo>("networkInfo")
                        // Missing P2P info is treated as a broken connection, but only while a
                        // group is being created or is active. In other states it is just logged.
                        if (peerInfo == null) {
                            AppUtils.logDebug("WiFiDirectBroadcastReceiver.onReceive", "SEVERE: Connection changed: peer info = null")
                            if ((b.state as WifiDirectState).isGreaterOrEqualThan(WifiDirectState.CREATING_GROUP)
                                    && (b.state as WifiDirectState).isLessOrEqualThan(WifiDirectState.CONNECTED)) {
                                b.disconnect()
                            }
                        } else if (networkInfo == null) {
                            AppUtils.logDebug("WiFiDirectBroadcastReceiver.onReceive", "SEVERE: Connection changed: network info = null")
                            if ((b.state as WifiDirectState).isGreaterOrEqualThan(WifiDirectState.CREATING_GROUP)
                                    && (b.state as WifiDirectState).isLessOrEqualThan(WifiDirectState.CONNECTED)) {
                                b.disconnect()
                            }
                        } else {
                            // The group is usually in the broadcast. When it is absent,
                            // requestGroupInfo fetches it asynchronously and the broadcast is
                            // handled later by the listener.
                            val groupInfo = intent.getParcelableExtra<WifiP2pGroup>("p2pGroupInfo")
                            if (groupInfo == null) {
                                // Group info is missing from the broadcast, so ask the manager for it
                                val channel = b.channel as WifiP2pManager.Channel?
                                if (channel != null) {
                                    // When the channel is null, no request is made and this
                                    // connection change is dropped.
                                    val listener = GroupInfoListener(this, peerInfo, networkInfo, b)
                                    (b.p2pManager as WifiP2pManager).requestGroupInfo(channel, listener)
                                }
                            } else {
                                processNetworkChange(peerInfo, networkInfo, groupInfo)
                            }
                        }
                    }
                }
            }
            5 -> {
                AppUtils.logDebug("ChatActivity.telegramOnOff", "onReceive")
                val b: ChatActivity = this.target as ChatActivity
                // Restarts loader 1 with the activity as its callbacks, then refreshes the
                // messages fragment if one is attached.
                androidx.loader.app.LoaderManager.getInstance(b).restartLoader(1, null, b)
                val chatMessagesFragment = b.chatMessagesFragment
                chatMessagesFragment?.refreshMessages()
            }
            6 -> {
                // A broadcast without thread_id reads as 0, so it matches only an owner whose
                // threadId is 0.
                val longExtra = intent!!.getLongExtra("thread_id", 0L)
                val b: ChatBaseActivity = this.target as ChatBaseActivity
                if (longExtra == b.threadId) {
                    // Setting the result code to 0 passes that result to later receivers of an
                    // ordered broadcast, and the received sound plays for the open thread.
                    resultCode = 0
                    b.playSound(R.raw.received)
                }
            }
            7 -> {
                val b: EmojiTabsFragment = this.target as EmojiTabsFragment
                if (intent != null) {
                    val action = intent.action
                    // An emoji broadcast inserts text and never reaches the download-progress
                    // handling below, because of the return further down.
                    if (action == "com.soltetix.messenger.emoji.ACTION_EMOJI" && intent.hasExtra("com.soltetix.messenger.emoji.EXTRA_EMOJI")) {
                        if (intent.hasExtra("com.soltetix.messenger.emoji.EXTRA_RECENT_CHANGED")
                                && intent.getBooleanExtra("com.soltetix.messenger.emoji.EXTRA_RECENT_CHANGED", false)) {
                            // The recent-emoji tab is redrawn only when the extra is present and
                            // true.
                            val pagerAdapter = b.pagerAdapter
                            if (pagerAdapter != null) {
                                (pagerAdapter.recentFragment as EmojiListFragment).adapter?.notifyDataSetChanged()
                            }
                        }
                        // The input connection is cached in downloadListener. It is built from the
                        // activity's focused view only when none is cached yet. With no activity
                        // or no focused view, it stays null and no key event is sent.
                        var editTextInputConnection = b.downloadListener
                        if (editTextInputConnection == null) {
                            val activity: Activity? = b.activity
                            if (activity != null) {
                                val currentFocus = activity.currentFocus
                                editTextInputConnection = if (currentFocus != null) EditTextInputConnection(currentFocus) else null
                            } else {
                                editTextInputConnection = null
                            }
                        }
                        b.downloadListener = editTextInputConnection
                        // The emoji string goes as a KeyEvent carrying characters rather than a
                        // key code, so the focused view inserts it as text.
                        editTextInputConnection?.sendKeyEvent(KeyEvent(System.currentTimeMillis(), intent.getStringExtra("com.soltetix.messenger.emoji.EXTRA_EMOJI"), -1, 16))
                        return
                    }
                }
                if (intent != null && intent.action == "com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"
                        && intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") == "emojione_android.ttf") {
                    val intExtra = intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", 0)
                    // A progress value strictly between 0 and 100 moves the bar. A value of 0,
                    // which is also the default when the extra is missing, or 100 refreshes the
                    // download state instead.
                    if (intExtra != 0 && intExtra != 100) {
                        val binding = b.binding
                        if (binding != null) {
                            val progressBar = binding.progressBar as ProgressBar
                            progressBar.isIndeterminate = false
                            progressBar.progress = intExtra
                        }
                    } else {
                        b.updateDownloadState()
                        // At 100 the fragment is detached and attached in one transaction, which
                        // rebuilds its view now that the font file exists.
                        if (intExtra == 100) {
                            val fragmentManager = b.fragmentManager
                            if (fragmentManager != null) {
                                val transaction = fragmentManager.beginTransaction()
                                transaction.detach(b)
                                transaction.attach(b)
                                transaction.commit()
                            }
                        }
                    }
                }
            }
            8 -> {
                val gamification = AppUtils.getApp(context!!).gamification
                val action = intent!!.action
                if (action != null) {
                    val holder = gamification.holder as SharedPreferencesAchievementsHolder
                    when (action) {
                        "com.soltetix.messenger.ACTION_MMS_SENT", "com.soltetix.messenger.ACTION_SMS_SENT" -> {
                            // Field 11 of Calendar is HOUR_OF_DAY, 0 to 23. For example, 13:40
                            // gives 13, which falls in 11 to 13 and picks GOURMET. Hours 0 to 4
                            // fall through to ZOMBIE.
                            val hour = Calendar.getInstance().get(11)
                            updateAchievements(context,
                                    if (5 <= hour && hour < 8) Achievement.EARLY_BIRD
                                    else if (8 <= hour && hour < 11) Achievement.BEST_EMPLOYEE
                                    else if (11 <= hour && hour < 14) Achievement.GOURMET
                                    else if (14 <= hour && hour < 20) Achievement.SOCIAL
                                    else if (20 <= hour && hour < 24) Achievement.VAMPIRE
                                    else Achievement.ZOMBIE)
                            val cowboy = Achievement.COWBOY
                            val cowboyCount = holder.getCountForType(cowboy)
                            val prefs = holder.sharedPreferences as SharedPreferences
                            // While the COWBOY count is below sentCountMax, it is raised quietly
                            // with no tier check. For example, with a max of 5, a count of 3
                            // becomes 4 silently, while a count of 5 goes through
                            // updateAchievements, which makes it 6 and checks the tiers. A missing
                            // key reads as 0, so then every send is checked.
                            if (cowboyCount < prefs.getInt("sentCountMax", 0)) {
                                holder.setCountForType(cowboy, cowboyCount + 1)
                            } else {
                                updateAchievements(context, cowboy, Achievement.PIRATE, Achievement.FLASH, Achievement.NINJA,
                                        Achievement.BOSS, Achievement.SUPERHERO)
                            }
                            val overall = Achievement.OVERALL
                            // OVERALL is incremented first and then re-read. The loop compares the
                            // new total against each LevelAchievement limit, using the same
                            // pending-list and popup rules as updateAchievements.
                            updateAchievements(context, overall)
                            val overallCount = holder.getCountForType(overall)
                            for (level in LevelAchievement.entries) {
                                if (overallCount == level.limit) {
                                    val name = level.name
                                    val achievementsOrLevelUpsPending = holder.getPendingAchievements()
                                    if (!achievementsOrLevelUpsPending.contains(name)) {
                                        achievementsOrLevelUpsPending.add(name)
                                        prefs.edit().putString("achievementsOrLevelUpsPending",
                                                achievementsOrLevelUpsPending.joinToString(",")).apply()
                                    }
                                    if (AppUtils.getApp(context).startedActivities > 0) {
                                        AchievementPopups.showPendingPopup(context)
                                    }
                                }
                            }
                            // Sending the invitation text counts as an invitation
                            if (intent.action == "com.soltetix.messenger.ACTION_SMS_SENT") {
                                val text = intent.getCharSequenceExtra("android.intent.extra.TEXT")
                                val args = arrayOf<Any?>(ContextHolder.appContext.getString(R.string.download_link))
                                // Only a text exactly equal to the formatted invitation message,
                                // including the download link argument, counts. It raises
                                // ACTION_INVITATION_SENT through LocalBroadcastManager, an action
                                // the last case of this branch handles.
                                if (text == ResourceStrings.format(context, R.string.invite_message, *args)) {
                                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.soltetix.messenger.ACTION_INVITATION_SENT"))
                                }
                            }
                        }
                        "com.soltetix.messenger.ACTION_MAINACTIVITY_STARTED" -> AchievementPopups.showPendingPopup(context)
                        "com.soltetix.messenger.ACTION_APP_OPENED" -> {
                            // Automatic sign-in is on unless the preference is explicitly false,
                            // since a missing key reads as true.
                            if (!(holder.sharedPreferences as SharedPreferences).getBoolean("autoSignInToGoogle", true)) {
                                return
                            }
                            // The sign-in client is created at most once per receiver and kept in
                            // target. Creating it needs a current activity; without one, this
                            // broadcast does nothing. PlayGamesSdk.initialize runs before the
                            // client is requested.
                            val client: GamesSignInClient?
                            if ((target as GamesSignInClient?) == null) {
                                PlayGamesSdk.initialize(context)
                                val activity = AppUtils.getApp(context).currentActivity
                                if (activity == null) {
                                    client = null
                                } else {
                                    target = PlayGames.getGamesSignInClient(activity)
                                    client = target as GamesSignInClient
                                }
                            } else {
                                client = target as GamesSignInClient
                            }
                            // The final argument is 0 here and 1 on the ACTION_SIGNED_IN path.
                            // Apart from the preference check above, this is the only difference
                            // between the two paths.
                            client?.isAuthenticated()?.addOnCompleteListener(SignInCompleteListener(holder, this, context, 0))
                        }
                        "com.soltetix.messenger.ACTION_MMS_RECEIVED", "com.soltetix.messenger.ACTION_SMS_RECEIVED" ->
                            updateAchievements(context, Achievement.POPULAR, Achievement.SUPERSTAR, Achievement.LOVER,
                                    Achievement.KING, Achievement.LEGEND, Achievement.ALIEN)
                        "com.soltetix.messenger.ACTION_SIGNED_IN" -> {
                            // Same lazy client lookup as for ACTION_APP_OPENED, but with no
                            // preference check, so this path always proceeds when an activity is
                            // available.
                            val client: GamesSignInClient?
                            if ((target as GamesSignInClient?) == null) {
                                PlayGamesSdk.initialize(context)
                                val activity = AppUtils.getApp(context).currentActivity
                                if (activity == null) {
                                    client = null
                                } else {
                                    target = PlayGames.getGamesSignInClient(activity)
                                    client = target as GamesSignInClient
                                }
                            } else {
                                client = target as GamesSignInClient
                            }
                            client?.isAuthenticated()?.addOnCompleteListener(SignInCompleteListener(holder, this, context, 1))
                        }
                        "com.soltetix.messenger.ACTION_INVITATION_SENT" ->
                            updateAchievements(context, Achievement.FIRST_FRIEND, Achievement.FRIENDSHIP, Achievement.MY_GANG)
                    }
                }
            }
            9 -> {
                val action = intent!!.action
                // Only the status-changed action redraws the list. The adapter may be null, in
                // which case nothing happens.
                if (action == "com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED") {
                    (this.target as ChatListFragment).adapter?.notifyDataSetChanged()
                }
            }
            10 -> {
                (this.target as ProfileActivity).updateProfile()
            }
            11 -> {
                // Accepts a notify-message broadcast whose body contains "telegram" in any letter
                // case. The first run of digits fills the code field, so for "Telegram code 12345"
                // the field gets "12345".
                val stringExtra = intent!!.getStringExtra("body")
                if (stringExtra != null && intent.action == "com.soltetix.messenger.ACTION_NOTIFY_MESSAGE"
                        && stringExtra.contains("telegram", true)) {
                    val matcher = Pattern.compile("\\d+").matcher(stringExtra)
                    if (matcher.find()) {
                        // The result code is set only when a number was found. Bodies without
                        // digits leave the broadcast untouched.
                        resultCode = 0
                        ((this.target as CodeInputActivity).binding.codeInput as EditText).setText(matcher.group())
                    }
                }
            }
            12 -> {
                if (intent != null && intent.action == "com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS") {
                    val stringExtra = intent.getStringExtra("com.soltetix.messenger.EXTRA_RES")
                    val b = this.target as DownloadItemHolder
                    // Only progress for this holder's own resource name is handled. Values between
                    // 0 and 100 exclusive move the bar, while 0 or 100 refresh the state, and at
                    // 100 the optional onDownloaded callback runs.
                    if (stringExtra == b.resourceName) {
                        val intExtra = intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", 0)
                        if (intExtra != 0 && intExtra != 100) {
                            b.progressBar?.isIndeterminate = false
                            b.progressBar?.progress = intExtra
                        } else {
                            b.updateState()
                            if (intExtra == 100) {
                                b.onDownloaded?.invoke()
                            }
                        }
                    }
                }
            }
            // A refresh happens only when either of the two listed resources reports exactly 100.
            // The progress default of -1 means a broadcast without a progress value never triggers
            // one.
            13 -> {
                if (intent != null && intent.action == "com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"
                        && (intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") == "emojione_android.ttf"
                        || intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") == "animated.zip")
                        && intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", -1) == 100) {
                    (this.target as QuickReplyView).refresh()
                }
            }
            14 -> {
                // The g field chooses which group of actions is matched. Each matched action calls
                // b with true or false, and unmatched actions are only logged.
                val b = this.target as Z0.a_2
                when (b.g) {
                    0 -> {
                        val action = intent!!.action
                        if (action != null) {
                            androidx.work.Logger.get().debug(androidx.work.Logger.tagWithPrefix("BatteryChrgTracker"), "Received $action")
                            when (action) {
                                "android.intent.action.ACTION_POWER_DISCONNECTED" -> b.b(false)
                                "android.os.action.DISCHARGING" -> b.b(false)
                                "android.os.action.CHARGING" -> b.b(true)
                                "android.intent.action.ACTION_POWER_CONNECTED" -> b.b(true)
                            }
                        }
                    }
                    // Only the low and okay actions are matched here. Any other action is logged
                    // and ignored.
                    1 -> {
                        if (intent!!.action != null) {
                            androidx.work.Logger.get().debug(androidx.work.Logger.tagWithPrefix("BatteryNotLowTracker"), "Received " + intent.action)
                            when (intent.action) {
                                "android.intent.action.BATTERY_LOW" -> b.b(false)
                                "android.intent.action.BATTERY_OKAY" -> b.b(true)
                            }
                        }
                    }
                    else -> {
                        // Every g value other than 0 and 1 lands in this storage case.
                        if (intent!!.action != null) {
                            androidx.work.Logger.get().debug(androidx.work.Logger.tagWithPrefix("StorageNotLowTracker"), "Received " + intent.action)
                            when (intent.action) {
                                "android.intent.action.DEVICE_STORAGE_OK" -> b.b(true)
                                "android.intent.action.DEVICE_STORAGE_LOW" -> b.b(false)
                            }
                        }
                    }
                }
            }
            else -> (this.target as DeferredTask).onBroadcast()
        }
    }
}
