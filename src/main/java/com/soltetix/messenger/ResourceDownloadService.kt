/*
 * Downloads named resource files from a configurable server into filesDir, one at a time on the
 * IntentService worker thread, while a foreground progress notification is shown. onStartCommand
 * adds each requested name to queuedResources; onHandleIntent waits for the app's background
 * loading, moves the name from the queue to currentResource, then sends a conditional request
 * using the stored ETag. When nothing was ever fetched and the request fails, the bundled asset of
 * the same name is used instead. Saved archives are unpacked into filesDir and then deleted, so
 * for them the stored ETag is the only mark that they are present. Listeners get local progress
 * broadcasts of 0 at the start and 100 or -1 at the end, and some resources trigger reloads after
 * success.
 */
package com.soltetix.messenger

import android.app.IntentService
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import broadcast.LocalBroadcaster
import androidx.core.app.ServiceCompat
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.gson.Gson
import com.soltetix.messenger.AppUtils.getApp
import com.soltetix.messenger.AppUtils.logDebug
import com.soltetix.messenger.AppUtils.logEvent
import com.soltetix.messenger.AppUtils.logException
import app.actions.MultiTask
import http.HttpRequest
import notify.NotificationBuilder
import app.sticker.StickerSetListToken as StickerSetListType
import storage.PrefsHelper
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.zip.ZipInputStream

class ResourceDownloadService : IntentService("ResourceDownloadService") {

    init {
        // Makes onStartCommand return START_REDELIVER_INTENT, so a pending resource intent is
        // delivered again if the process is killed before it is handled.
        setIntentRedelivery(true)
    }

    /**
     * Copies a bundled asset over dest in 1024-byte chunks. It returns false on any exception; if
     * the asset cannot be opened, dest is not touched.
     */
    fun copyAsset(dest: File, asset: String): Boolean {
        try {
            val input = assets.open(asset)
            input.use {
                val output = dest.outputStream()
                output.use {
                    val buf = ByteArray(1024)
                    var len: Int
                    while (true) {
                        len = input.read(buf)
                        if (len == -1) break
                        output.write(buf, 0, len)
                    }
                }
            }

            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Extracts each file entry below filesDir, keeping its relative path, and deletes the archive
     * whether or not extraction succeeds. Directory entries are skipped because the parent
     * directories of each file are created on demand.
     */
    private fun unzip(zipFile: File): Boolean {
        try {
            val input = ZipInputStream(zipFile.inputStream())
            input.use {
                val buf = ByteArray(1024)
                var len: Int
                val dir = filesDir.canonicalPath

                while (true) {
                    val entry = input.nextEntry ?: break

                    if (entry.isDirectory) {
                        continue
                    }

                    // Canonical paths resolve "..", so an entry named ../x resolves outside dir
                    // and fails the prefix check below.
                    val file = File(filesDir, entry.name)

                    // skip entries that would end up outside the files directory
                    if (!file.canonicalPath.startsWith(dir)) {
                        continue
                    }

                    file.parentFile?.mkdirs()

                    val output = file.outputStream()

                    output.use {
                        while (true) {
                            len = input.read(buf)
                            if (len == -1) {
                                break
                            }
                            output.write(buf, 0, len)
                        }
                    }

                    input.closeEntry()
                }
            }

            zipFile.delete()

            return true
        } catch (e: Exception) {
            logException("ResourceDownloadService.downloadResource.unzip", e)
            zipFile.delete()
            return false
        } catch (e: Throwable) {
            zipFile.delete()
            throw e
        }
    }

    /**
     * The name stays in queuedResources through the wait below and is removed only just before it
     * becomes currentResource.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return

        val res = intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") ?: return
        val app = getApp(this)

        var notification = NotificationBuilder(this, "persistent")
        notification.notification.icon = R.drawable.ic_notification
        // Matching uses the unresolved name, which still holds its {packageName} placeholder;
        // unknown names get a generic title.
        notification.contentTitle = NotificationBuilder.limitLength(getString(when (res) {
            "avatars.{packageName}.zip" -> R.string.res_avatars
            "stickersets.{packageName}.zip" -> R.string.res_sticker_sets
            "ringtones.zip" -> R.string.res_ringtones
            else -> R.string.res_generic
        }))
        notification.contentText = NotificationBuilder.limitLength(getString(R.string.res_download_is_running))
        // Indeterminate progress with a zero maximum is shown until the download starts; the
        // notification is later handed to the progress listener.
        notification.progressMax = 0
        notification.progress = 0
        notification.progressIndeterminate = true
        notification.priority = -1

        try {
            // A service type value is passed only on API 34 and above. If the foreground start is
            // refused, the intent is dropped: the name stays queued and no end broadcast is sent.
            ServiceCompat.startForeground(this, 3, notification.build(), if (Build.VERSION.SDK_INT >= 34) 2048 else 0)
        } catch (e: IllegalStateException) {
            Firebase.crashlytics.log("Failed to start ResourceDownloadService.startForeground: $e")
            return
        }

        val ts = System.currentTimeMillis()

        // Polls every 500 ms, for at most 10 s (about 20 checks), while app.backgroundLoading stays
        // true.
        while (app.backgroundLoading && System.currentTimeMillis() - ts < 10 * 1000) {
            Thread.sleep(500)
        }

        currentResource = res
        synchronized(queuedResources) { queuedResources.remove(res) }

        LocalBroadcaster.getInstance(this).sendBroadcast(Intent("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS").also {
            it.putExtra("com.soltetix.messenger.EXTRA_RES", res)
            it.putExtra("com.soltetix.messenger.EXTRA_PROGRESS", 0)
        })

        var result = false

        // If background loading is still running after the wait, nothing is fetched and the run
        // ends with result false.
        if (!app.backgroundLoading) {
            val file = resolveFileName(this, res)

            if (app.isNetworkConnected) {
                val dest = File(filesDir, file)
                // A stored ETag means the resource was fetched before, and it makes the request
                // conditional.
                val etag = app.prefs.prefs.getString("resourceEtag_" + dest.name, null)

                logDebug("ResourceDownloadService.downloadResource", "Downloading $file")
                logEvent(this, App.AnalyticsEvent.ResDownloading, "file", file)

                // The base URL is the res_url preference when set, otherwise the string resource;
                // the resolved file name is appended to it directly.
                val status = HttpRequest((app.prefs.prefs.getString("res_url", null) ?: getString(R.string.res_url)) + file).use {
                    it.headers["Accept-Encoding"] = "identity"

                    if (etag != null) it.headers["If-None-Match"] = etag

                    try {
                        it.execute()

                        if (it.statusCode == 304) {
                            logDebug("ResourceDownloadService.downloadResource", "$file is up-to-date")
                            logEvent(this, App.AnalyticsEvent.ResDownloaded, "file", file)
                            return@use DOWNLOAD_UP_TO_DATE
                        } else if (it.statusCode / 100 == 2) {
                            logDebug("ResourceDownloadService.downloadResource", "Saving $file")

                            it.progressListener = MultiTask(this, 0, notification, res)
                            it.saveTo(dest)

                            // The new ETag is stored only after saveTo returns, so an interrupted
                            // save stores no ETag.
                            it.header("ETag")?.let { newEtag ->
                                app.prefs.prefs.edit().putString("resourceEtag_" + file, newEtag).apply()
                            }

                            logEvent(this, App.AnalyticsEvent.ResDownloaded, "file", file)
                            return@use DOWNLOAD_SAVED
                        } else {
                            return@use DOWNLOAD_FAILED
                        }
                    } catch (e: IOException) {
                        if (e !is UnknownHostException) logException("ResourceDownloadService.downloadResource.download", e)
                    }

                    // fall back to the bundled asset only if nothing was downloaded before
                    if (etag != null) return@use DOWNLOAD_FAILED
                    // Example: a resource with no ETag whose request throws gets the bundled asset
                    // copied to dest; for a zip, that copy is unpacked below.
                    return@use if (copyAsset(dest, file)) DOWNLOAD_SAVED else DOWNLOAD_FAILED
                }

                result = when (status) {
                    DOWNLOAD_UP_TO_DATE -> true
                    DOWNLOAD_SAVED -> {
                        // Only an existing .zip is unpacked, and the unzip result decides the
                        // outcome; a non-zip file or a missing dest counts as success.
                        if (!dest.exists() || !file.endsWith(".zip")) {
                            true
                        } else {
                            logDebug("ResourceDownloadService.downloadResource", "Unzipping $file")
                            unzip(dest)
                        }
                    }
                    else -> false
                }
            } else {
                logDebug("ResourceDownloadService.downloadResource", "Skipping $file as device is offline")
            }
        }

        currentResource = null

        // Follow-up work runs only after a saved file or a 304; offline, failed or skipped runs
        // change nothing here.
        if (result) {
            when (res) {
                "animated.zip" -> {
                    app.emojiHelper.handler?.let {
                        it.sendMessage(it.obtainMessage(1))
                    }
                }
                "emojione_android.ttf" -> app.emojiHelper.load()
                "avatars.{packageName}.zip" -> PrefsHelper.putBoolean(app.prefs.prefs, "newAvatarsDownloaded", true)
                "stickersets.{packageName}.zip" -> {
                    // Example: with package a.b, the sticker list is read from
                    // stickersets.a.b.json in filesDir. A missing or unparsable file leaves the
                    // sticker manager's stored JSON unchanged.
                    try {
                        val jsonFile = resolveFileName(this, res).replace(".zip", ".json")
                        val stickerManager = app.stickerManager
                        val json = File(filesDir, jsonFile).readText()
                        // parse once so that invalid JSON is not stored
                        Gson().fromJson<Any>(json, StickerSetListType().type)
                        stickerManager.prefs.edit().putString("json", json).apply()
                        stickerManager.reload()
                    } catch (ignored: Exception) {}
                }
            }
        }

        // Listeners see 100 on success and -1 after any failure, skip or offline run.
        LocalBroadcaster.getInstance(this).sendBroadcast(Intent("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS").also {
            it.putExtra("com.soltetix.messenger.EXTRA_RES", res)
            it.putExtra("com.soltetix.messenger.EXTRA_PROGRESS", if (result) 100 else -1)
        })

        // Removes the notification once this resource is finished.
        stopForeground(true)
    }

    /**
     * Runs on the main thread before the intent reaches the worker. Duplicates are kept: starting
     * the same name twice adds two entries and queues two runs, and each run removes one entry.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val res = intent?.getStringExtra("com.soltetix.messenger.EXTRA_RES")

        return if (res != null) {
            synchronized(queuedResources) { queuedResources.add(res) }

            super.onStartCommand(intent, flags, startId)
        } else {
            // Intents without a resource name are not passed to the worker.
            Service.START_REDELIVER_INTENT
        }
    }

    companion object {
        /**
         * Outcome codes of the HTTP step: failed, unchanged on the server (304), or bytes written
         * to dest.
         */
        @JvmStatic
        private val DOWNLOAD_FAILED = 0

        @JvmStatic
        private val DOWNLOAD_UP_TO_DATE = 1

        @JvmStatic
        private val DOWNLOAD_SAVED = 2

        @JvmField
        val queuedResources = ArrayList<String>()

        @JvmField
        var currentResource: String? = null

        /** The file name of a resource on the server and in filesDir: "{packageName}" becomes this package. */
        @JvmStatic
        fun resolveFileName(context: Context, res: String) = res.replace("{packageName}", context.packageName)

        /** Queues a download of the resource. */
        @JvmStatic
        fun start(context: Context, res: String) {
            context.startService(Intent(context, ResourceDownloadService::class.java).putExtra("com.soltetix.messenger.EXTRA_RES", res))
        }

        /** Whether the resource was fetched once: a kept file, or an unpacked archive whose ETag is stored. */
        @JvmStatic
        fun isDownloaded(context: Context, res: String): Boolean {
            val file = resolveFileName(context, res)
            // Example: after a sticker-set zip is unpacked its file is gone, so the resourceEtag_
            // key alone makes this true.
            return File(context.filesDir, file).exists() || getApp(context).prefs.prefs.contains("resourceEtag_$file")
        }

        /** Forgets a download, so that the next one fetches the resource whole. */
        @JvmStatic
        fun resetFilesDir(context: Context, res: String) {
            val file = resolveFileName(context, res)
            // Without the ETag, the next request is unconditional, and a failing request can fall
            // back to the bundled asset.
            getApp(context).prefs.prefs.edit().remove("resourceEtag_$file").apply()
            File(context.filesDir, file).delete()
        }
    }

}
