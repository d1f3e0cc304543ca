/*
 * Shows one stored MMS message full screen, with the contact's name and number in the toolbar, a
 * countdown for secret messages, and save and bookmark actions. onCreate builds the view binding,
 * checks the two intent extras and starts two loaders: loader 0 queries the contacts provider by
 * number, and loader 1 reads the message row. onLoadFinished keeps the message in the message
 * field and sets hasTimer, and onPrepareOptionsMenu reads both to choose the bookmark icon and
 * whether saving is offered. Saving goes through a storage permission request whose result comes
 * back to saveMedia, and a timer reschedules itself each second on the root view.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.util.ContextUtils
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.ortiz.touch.TouchImageView
import databinding.MmsDetailBinding
import app.actions.ActionClickListener
import actions.BaseActivity
import app.actions.DismissCallback
import app.actions.MessengerCallback
import helpers.MessageActions
import app.db.message.Message2
import app.db.message.MessageMedia
import permissions.PermissionUtils
import app.ui.PhoneNumberFormatter
import strings.SplitUtils
import views.ViewFinder

/**
 * Acts as its own loader callback, so both queries report to onLoadFinished and are told apart by
 * loader id.
 */
class MmsDetailActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    lateinit var binding: MmsDetailBinding
    lateinit var number: String

    /**
     * The message from the last load of loader 1, or null before the first row arrives or when no
     * row was found.
     */
    var message: Message2? = null
    /**
     * saveMedia does nothing while this is null.
     */
    var pendingSave: MessageMedia? = null
    /**
     * True only when the message's thread is a secret chat and time remains; it shows the
     * countdown and hides the save action.
     */
    var hasTimer = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(R.layout.activity_mms_detail, null, false)

        // Looks up a required child view and fails with its resource name when it is missing
        fun requireView(id: Int): View =
            ViewFinder.findChildViewById(id, view)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val container = requireView(R.id.adContainer) as FrameLayout
        val playButton = requireView(R.id.btnPlay) as ImageButton
        val group = requireView(R.id.groupVideoControls) as Group
        val imageView = requireView(R.id.imageZoom) as TouchImageView
        val progressBar = requireView(R.id.progressBar) as ProgressBar
        val timerText = requireView(R.id.textCountdown) as TextView
        val timeText = requireView(R.id.textMediaTime) as TextView
        val toolbar = requireView(R.id.toolbar) as Toolbar
        val videoView = requireView(R.id.videoView) as VideoView
        binding = MmsDetailBinding(
            view as ConstraintLayout, container, playButton, group, imageView,
            progressBar, timerText, timeText, toolbar, videoView
        )
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Both extras are required: if either is missing the error is logged and the screen closes
        // before any loader starts, since onCreateLoader reads the number and the message id.
        if (!intent.hasExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID") || !intent.hasExtra(
                "com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER"
            )
        ) {
            com.soltetix.messenger.AppUtils.logException(
                "MmsDetailActivity.onCreate",
                IllegalArgumentException("Intent missing extra data")
            )
            finish()
            return
        }

        number = intent.getStringExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER") ?: return
        supportActionBar?.title = PhoneNumberFormatter.formatInternational(this, number)

        // initLoader reuses an existing contact query across re-creation, while restartLoader
        // always re-reads the message row so its favourite and timer state are current.
        supportLoaderManager.initLoader(0, null, this)
        supportLoaderManager.restartLoader(1, null, this)

        binding.playButton.setOnClickListener(ActionClickListener(this, 8))

        rootView = binding.container
        // The back interstitial is only set up on configurations where the tablet resource is
        // false.
        if (!ContextUtils.appContext.resources.getBoolean(R.bool.tablet)) {
            updateBackInterstitial("MediaDetail")
        }
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return when (id) {
            0 -> {
                // Example: number "+1 555 0100" is URI-encoded and appended to the filter URI;
                // sorting by display_name makes the first row the alphabetically first matching
                // contact.
                val lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)
                )
                CursorLoader(
                    this, lookupUri,
                    null, null, null,
                    "display_name"
                )
            }
            else -> {
                // The row URI is the provider's content URI plus the message id; DEFAULT_ID is
                // only used if the extra vanished after the check in onCreate.
                val uri = ContentUris.withAppendedId(
                    Provider.CONTENT_URI,
                    intent.getLongExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", MmsDetailActivity.DEFAULT_ID.toLong())
                )
                CursorLoader(
                    this,
                    uri, null, null, null, null
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mms_detail_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val cursor = data
        when (loader.id) {
            0 -> {
                if (cursor != null && cursor.moveToFirst()) {
                    // A contact row with a null name gives an empty title, and the formatted
                    // number moves to the subtitle.
                    val name = cursor.getString(cursor.getColumnIndex("display_name")) ?: ""
                    supportActionBar?.title = name
                    supportActionBar?.subtitle = PhoneNumberFormatter.formatInternational(this, number)
                }
            }
            1 -> {
                if (cursor != null && cursor.moveToFirst()) {
                    val message =
                        Message2(cursor)
                            .also { this.message = it }

                    // For transport type 3 the title is the text after the first ";" in the
                    // address; "a;b;c" splits into "a" and "b;c" and gives "b;c", while an address
                    // without ";" sets the title to null.
                    if (message.transportType == 3) {
                        supportActionBar?.apply {
                            var parts = message.address?.split(";", limit = 2)
                            if (parts?.size != 2) {
                                parts = null
                            }
                            title = parts?.get(1)
                        }
                    }

                    // This must be decided before invalidateOptionsMenu so onPrepareOptionsMenu
                    // hides or shows the save action correctly.
                    hasTimer = app.secretChat.isSecretChat(message.threadId)
                            && app.secretChat.getRemainingMillis(message.messageId) > 0

                    binding.timerText.visibility = if (hasTimer) View.VISIBLE else View.GONE
                    invalidateOptionsMenu()

                    if (hasTimer) {
                        startTimer(message)
                    }

                    App.runInBackground(
                        DismissCallback(9, message, this),
                        MessengerCallback(12, message, this)
                    )
                } else {
                    // When no row exists the message field keeps its previous value and only an
                    // error icon is shown.
                    binding.imageView.setImageResource(R.drawable.ic_error_white_24dp)
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Do nothing
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                saveMedia()
                return true
            }
            R.id.action_bookmark -> {
                // After toggling the favourite the message is reloaded, and onLoadFinished then
                // invalidates the menu so the bookmark icon follows the stored state.
                message?.also {
                    MessageActions.setFavorite(binding.root, it)
                    supportLoaderManager.restartLoader(1, null, this)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.action_bookmark)?.also {
            // The filled icon needs both the bookmarks resource to be true and a loaded message
            // marked favourite; otherwise the outline icon is used.
            val iconId = when {
                ContextUtils.appContext.resources.getBoolean(R.bool.bookmarks)
                        && message?.isFavourite == true -> R.drawable.ic_bookmark_black_24dp
                else -> R.drawable.ic_bookmark_outline_24dp
            }
            it.icon = ContextCompat.getDrawable(this, iconId)
        }

        menu?.findItem(R.id.action_save)?.also {
            it.isVisible = !hasTimer
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request code 1 is the one saveMedia passes, so a full grant retries the save; any denied
        // result goes to the base class instead, and an empty result array passes the loop and
        // still calls saveMedia.
        if (requestCode == 1) {
            grantResults.forEach {
                if (it != PackageManager.PERMISSION_GRANTED) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    return
                }
            }

            saveMedia()
            return
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun saveMedia() {
        val messageService = pendingSave ?: return

        // The rationale text is the confirm_mms string plus an emoji, and the callback carries the
        // pending media so the save can proceed.
        PermissionUtils.requestPermissionWithRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            1,
            "${getString(R.string.confirm_mms)} \uD83D\uDE18",
            DismissCallback(10, this, messageService)
        )
    }

    /**
     * Returns early while finishing so a posted update does not touch views of a closing screen.
     */
    fun updateProgress() {
        if (isFinishing) {
            return
        }

        val icon = if (binding.videoView.isPlaying) R.drawable.ic_pause_circle_outline_black_24dp else R.drawable.ic_play_circle_outline_black_24dp
        binding.playButton.setImageResource(icon)

        // Progress is an integer percentage: at 30000 ms of 120000 ms, 3000000 / 120000 gives 25.
        val duration = binding.videoView.currentPosition * 100
        binding.progressBar.progress = duration / binding.videoView.duration

        val time = "${formatDuration(binding.videoView.currentPosition.toLong())}/${formatDuration(binding.videoView.duration.toLong())}"
        binding.timeText.text = time

        // Re-posts itself every 100 ms only while playing, so pausing or stopping ends the update
        // loop after one final refresh.
        if (binding.videoView.isPlaying) {
            binding.videoView.postDelayed({ updateProgress() }, 100)
        }
    }

    // Shows the remaining seconds of a secret message and closes the screen once it has expired
    fun startTimer(message: Message2) {
        // The screen closes only when the thread is a secret chat and exactly 0 ms remain;
        // otherwise whole seconds are shown, truncated, so 4500 ms displays "4", and the check
        // repeats after 1000 ms.
        var timeRemaining = app.secretChat
            .getRemainingMillis(message.messageId)

        if (app.secretChat.isSecretChat(
                message.threadId
            ) && timeRemaining == 0L
        ) {
            finish()
            return
        }

        binding.timerText.visibility = View.VISIBLE
        binding.timerText.text = (timeRemaining / 1000).toString()

        binding.root.postDelayed({
            startTimer(
                message
            )
        }, 1000)
    }

    companion object {
        const val DEFAULT_ID = 0

        /**
         * Minutes are not wrapped into hours: 125000 ms gives minutes "2" and seconds "5", 3725000
         * ms gives "62" and "5", and each part is passed to SplitUtils.pad with width 2.
         */
        fun formatDuration(duration: Long): String {
            val minutes = (duration / (1000 * 60)).toString()
            val seconds = ((duration / 1000) % 60).toString()

            return "${SplitUtils.pad(2, minutes)}:${SplitUtils.pad(2, seconds)}"
        }
    }
}
