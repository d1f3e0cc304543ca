/*
 * Tests Drive backup and restore of messages through SettingsBackupActivity and BackupWorker. Each
 * test points the driveRootUrl preference at a LocalDrive server and signs in with
 * LocalGoogleSignIn. SystemThreads answers conversation-id lookups under the mms-sms authority.
 * waitFor idles the main looper in 20 ms steps until a condition holds or 60 s pass, so assertions
 * run after views are updated asynchronously. runWorker builds WorkerParameters by hand to run
 * BackupWorker outside WorkManager's scheduler while recording the foreground notifications it
 * requests.
 */
package com.soltetix.messenger.backup

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.EmptyCoroutineContext
import androidx.work.WorkManager
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.run.LocalDrive
import com.soltetix.messenger.run.LocalGoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * The application under test; its prefs and content resolver are shared with the screens being
     * driven.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    /** The system's conversation ids (a device part): one id per address, as the telephony provider gives. */
    class SystemThreads : ContentProvider() {
        /**
         * Nothing to set up; it answers queries only.
         */
        override fun onCreate() = true
        /**
         * The id is 100 plus the length of the recipient parameter. For address 5551234 that gives
         * 107, the thread_id the test inserts; a missing recipient gives 100.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf<Any>(100L + (uri.getQueryParameter("recipient") ?: "").length)) }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are accepted and do nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Lets the background start finish before a test begins. */
    @Before
    fun started() = waitFor("start-up") { !app.backgroundLoading }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // After 60 s, check throws an IllegalStateException naming what was awaited.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Idling runs posted UI updates, and the sleep gives background threads time between
            // checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Message bodies ordered by date, so the comparisons follow insertion order.
     */
    private fun bodies(): List<String> =
        app.contentResolver.query(Provider.messageUri, arrayOf("body"), null, null, "date")!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun backUpToDriveThenRestore() {
        // use closes the server when the test ends.
        LocalDrive().use { drive ->
            app.prefs.prefs.edit().putString("driveRootUrl", drive.rootUrl).apply()
            // Registered under mms-sms, so the restore's thread lookups reach SystemThreads.
            Robolectric.setupContentProvider(SystemThreads::class.java, "mms-sms")
            for ((i, body) in listOf("hello", "see you at 8").withIndex()) {
                // Inserted through the provider's restore path with thread_id 107, the id
                // SystemThreads gives for this address.
                app.contentResolver.insert(Uri.withAppendedPath(Provider.messageUri, "restore"), ContentValues().apply {
                    put("transport_type", 0); put("type", 1); put("read", 1); put("status", 0)
                    // The dates differ by 1 ms, so ordering by date keeps the two bodies in
                    // insertion order.
                    put("address", "5551234"); put("body", body); put("date", 1_700_000_000_000L + i); put("thread_id", 107L)
                })
            }
            LocalGoogleSignIn.signIn(app)
            val activity = Robolectric.buildActivity(SettingsBackupActivity::class.java).setup().get()
            val binding = activity.binding
            // Signed in: the account and the (still empty) backup state are shown.
            waitFor("backup state") { binding.detailText.text.toString() == activity.getString(R.string.settings_item_backup_status_summary,
                activity.getString(R.string.settings_item_backup_status_no_backups)) }
            assertTrue(binding.switchButton.isChecked)
            assertEquals(LocalGoogleSignIn.ACCOUNT, binding.emailText.text.toString())
            // Restore stays disabled until a backup exists.
            assertFalse(binding.restoreButton.isEnabled)

            binding.backupButton.performClick()
            // A backup counts as done when the progress bar hides and restore becomes available.
            waitFor("backup") { binding.progressBar.visibility == View.GONE && binding.restoreButton.isEnabled }
            assertEquals(listOf("smsbackup.json"), drive.fileNames)

            // A download that does not match Drive's checksum is refused before anything is deleted.
            drive.damaged = true
            binding.restoreButton.performClick()
            waitFor("refused restore") { binding.progressBar.visibility == View.GONE }
            assertEquals("Failed to download backup file (checksum invalid)", binding.detailText.text.toString())
            assertEquals(listOf("hello", "see you at 8"), bodies())
            drive.damaged = false

            // Deleting everything first shows the restore really brings the messages back.
            app.contentResolver.delete(Provider.messageUri, null, null)
            assertEquals(emptyList<String>(), bodies())
            binding.restoreButton.performClick()
            waitFor("restore") { binding.progressBar.visibility == View.GONE }
            assertEquals(listOf("hello", "see you at 8"), bodies())
            assertTrue(binding.backupButton.isEnabled)
        }
    }

    /** Runs the scheduled backup as WorkManager would, recording the foreground notification it asks for. */
    private fun runWorker(shown: MutableList<ForegroundInfo>): ListenableWorker.Result {
        // Supplies the configuration, executors and worker factory the parameters need.
        val wm = WorkManagerImpl.getInstance(app)
        // Already completed, so progress and foreground updates return at once.
        val done = SettableFuture.create<Void>().apply { set(null) }
        // The final callback records each ForegroundInfo the worker asks for before it completes.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, EmptyCoroutineContext, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> done }, { _, _, info -> shown.add(info); done })
        // doWork runs on its own thread so waitFor can keep idling the main looper meanwhile.
        val pool = Executors.newSingleThreadExecutor()
        val result = pool.submit<ListenableWorker.Result> { BackupWorker(app, params).doWork() }
        // shutdown lets the single task finish and the thread end afterwards.
        pool.shutdown()
        waitFor("worker") { result.isDone }
        return result.get()
    }

    @Test
    fun chosenFrequencySchedulesTheBackupWorkerWhichRetriesUntilDriveTakesIt() {
        val drive = LocalDrive()
        app.prefs.prefs.edit().putString("driveRootUrl", drive.rootUrl).apply()
        LocalGoogleSignIn.signIn(app)
        val activity = Robolectric.buildActivity(SettingsBackupActivity::class.java).setup().get()
        activity.binding.frequencyLayout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        assertEquals(activity.getString(R.string.backup_frequency_daily), activity.binding.frequencyText.text.toString())
        val work = WorkManager.getInstance(app)
        waitFor("schedule") { work.getWorkInfosForUniqueWork("backup").get().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        // The unique "backup" work repeats every 24 hours.
        assertEquals(Duration.ofDays(1).toMillis(), work.getWorkInfosForUniqueWork("backup").get().single().periodicityInfo!!.repeatIntervalMillis)

        // The run shows its foreground notification; while Drive can't be reached it asks to retry, then succeeds.
        val shown = ArrayList<ForegroundInfo>()
        // With the server closed, the run asks to retry, yet it has already shown notification 7.
        drive.close()
        assertEquals(ListenableWorker.Result.retry(), runWorker(shown))
        assertEquals(7, shown.first().notificationId)
        LocalDrive().use { again ->
            app.prefs.prefs.edit().putString("driveRootUrl", again.rootUrl).apply()
            assertEquals(ListenableWorker.Result.success(), runWorker(shown))
            assertEquals(listOf("smsbackup.json"), again.fileNames)
        }
        // Turning backup off signs out and ends the schedule; turning it on asks the sign-in screen.
        activity.binding.switchButton.performClick()
        assertEquals(View.VISIBLE, activity.binding.signedOutText.visibility)
        waitFor("cancel") { work.getWorkInfosForUniqueWork("backup").get().single().state == WorkInfo.State.CANCELLED }
        activity.binding.switchButton.performClick()
        // Switching back on starts the sign-in screen for result with request code 1.
        assertEquals(1, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }
}
