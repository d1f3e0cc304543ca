package com.soltetix.messenger.db

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.provider.Telephony
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.sync.MessageSyncUtils
import app.sync.MessageSyncUtils.Companion.isSyncRunning
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils

/**
 * Imports every conversation of the system SMS/MMS store into the message store, one thread at a
 * time through MessageSyncUtils.syncThread. While it runs it answers the ACTION_RUNNING probe.
 */
class SyncService : Service() {

    private val runningReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Being registered is the answer to the probe
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sync that is already running covers this request too
        if (isSyncRunning) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val broadcasts = LocalBroadcastManager.getInstance(this)
        broadcasts.registerReceiver(runningReceiver, IntentFilter("com.soltetix.messenger.db.ACTION_RUNNING"))
        val context = applicationContext
        App.runInBackground({ syncAll(context) }, {
            broadcasts.unregisterReceiver(runningReceiver)
            stopSelf(startId)
        })
        return START_NOT_STICKY
    }

    companion object {
        /** Held while a thread's rows are compared with the system store and rewritten. */
        @JvmField
        val lock = Any()

        @JvmStatic
        fun syncThread(context: Context, threadId: Long) = MessageSyncUtils.syncThread(context, threadId)

        /** Syncs every system thread and returns the number of messages imported. */
        @JvmStatic
        fun syncAll(context: Context): Int {
            val threadIds = ArrayList<Long>()
            try {
                context.contentResolver.query(Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(),
                    arrayOf(Telephony.Threads._ID), null, null, null)?.use {
                    while (it.moveToNext()) threadIds.add(it.getLong(0))
                }
            } catch (e: Exception) {
                AppUtils.logException("SyncService.syncAll", e)
            }
            var synced = 0
            for (threadId in threadIds) {
                try {
                    synced += MessageSyncUtils.syncThread(context, threadId)
                } catch (e: Exception) {
                    AppUtils.logException("SyncService.syncAll", e)
                }
            }
            AppUtils.logDebug("SyncService.syncAll", "Synced $synced messages from ${threadIds.size} threads")
            return synced
        }
    }
}
