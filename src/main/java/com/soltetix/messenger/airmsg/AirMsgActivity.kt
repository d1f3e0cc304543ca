/*
 * Runs a screen that starts and stops an AirMsg search and shows its status. onCreate binds the
 * layout's views into a HistoryItem, wires the listeners and, when all permissions are held, loads
 * two contact photos through the loader callbacks. startAirMsg works through a chain of checks:
 * Wi-Fi is on, fine location is granted, a GPS provider is enabled if present, and a profile name
 * is set. Only when every check passes does it call startSearch; a failed check shows a dialog or
 * a permission request instead. updateViews reads app.airMsg.status and sets visibility, texts,
 * the looping sound, the banner and the keep-screen-on flag from it. Status 3 leaves this screen
 * for AirMsgChatActivity.
 */
package com.soltetix.messenger.airmsg

import app.actions.BaseActivity
import app.actions.MultiActionReceiver
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import app.dispatch.ActionRunnable
import media.HistoryItem
import theme.ThemeTint
import ui.TintUtils
import app.util.ContextUtils
import views.ViewFinder
import wifidirect.BottomSheetAction
import wifidirect.ColorFilterCallback
import app.wifidirect.DialogClickListener
import app.wifidirect.ItemAdapter
import app.wifidirect.SettingsDialogClickListener

class AirMsgActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Assigned in onCreate before setContentView; every other method reads views through it, so
     * reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: HistoryItem

    /**
     * Looping radar sound, created lazily by updateViews during status 1 or 2 when in-app sounds
     * are on. It is paused in onStop and in other statuses, and released and cleared in onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Registered in onStart and unregistered in onStop, so status broadcasts only reach the
     * activity while it is started.
     */
    private val statusReceiver = MultiActionReceiver(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_airmsg, null, false)
        // Id of the view looked up last, reported when it is missing
        var viewId = R.id.adContainer
        // The run block returns null at the first missing view, and viewId still holds that view's
        // id. For example, if R.id.btnConfirm is absent, the lookups stop there and the thrown
        // message names btnConfirm rather than a later view.
        binding = run bind@{
            val adViewContainer = ViewFinder.findChild(viewId, view) as FrameLayout? ?: return@bind null
            viewId = R.id.airmsgBackground
            val backgroundView = ViewFinder.findChild(viewId, view) as View? ?: return@bind null
            viewId = R.id.btnAction
            val actionButton = ViewFinder.findChild(viewId, view) as Button? ?: return@bind null
            viewId = R.id.btnConfirm
            val actionImageButton = ViewFinder.findChild(viewId, view) as ImageButton? ?: return@bind null
            viewId = R.id.imageView
            val backgroundImage = ViewFinder.findChild(viewId, view) as ImageView? ?: return@bind null
            viewId = R.id.imageLeft
            val leftImage = ViewFinder.findChild(viewId, view) as ImageView? ?: return@bind null
            viewId = R.id.imageRight
            val rightImage = ViewFinder.findChild(viewId, view) as ImageView? ?: return@bind null
            viewId = R.id.lottieStatus
            val statusAnimation = ViewFinder.findChild(viewId, view) as LottieAnimationView? ?: return@bind null
            viewId = R.id.lottieToggle
            val toggleAnimation = ViewFinder.findChild(viewId, view) as LottieAnimationView? ?: return@bind null
            viewId = R.id.recyclerView
            val contactList = ViewFinder.findChild(viewId, view) as RecyclerView? ?: return@bind null
            viewId = R.id.description
            val description = ViewFinder.findChild(viewId, view) as TextView? ?: return@bind null
            viewId = R.id.title
            val title = ViewFinder.findChild(viewId, view) as TextView? ?: return@bind null
            viewId = R.id.toolbar
            val toolbar = ViewFinder.findChild(viewId, view) as Toolbar? ?: return@bind null
            // The inflated root must be a ConstraintLayout; if it is not, this cast throws
            // ClassCastException rather than the NullPointerException below.
            HistoryItem(
                view as ConstraintLayout, adViewContainer, backgroundView, actionButton,
                actionImageButton, backgroundImage, leftImage, rightImage, statusAnimation,
                toggleAnimation, contactList, description, title, toolbar
            )
        } ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(viewId)
        )
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The "**" key path matches every layer, so the colour filter supplied by the callback
        // applies to the whole animation.
        binding.toggleAnimation.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER,
            ColorFilterCallback(this, 0))
        binding.toggleAnimation.setOnClickListener(BottomSheetAction(this, 0))
        binding.statusAnimation.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER,
            ColorFilterCallback(this, 1))
        binding.contactList.adapter = ItemAdapter(this, 0)
        binding.contactList.layoutManager = CircularLayoutManager()
        TintUtils.setBackgroundTintRes(R.color.translucent,
            binding.backgroundImage)
        binding.leftImage.setImageDrawable(
            ContextUtils.createAvatarDrawable(
                this, "left", "left", null
            )
        )
        binding.rightImage.setImageDrawable(
            ContextUtils.createAvatarDrawable(
                this, "right", "right", null
            )
        )
        binding.actionButton.setOnClickListener(BottomSheetAction(this, 1))
        binding.actionImageButton.setOnClickListener(BottomSheetAction(this, 2))
        // Contacts are queried only when permissions are held; otherwise both avatars keep the
        // placeholder drawables set above.
        if (app.hasAllPermissions()) {
            LoaderManager.getInstance(this).initLoader(1, null, this)
        }
        // The extra starts the search at once, but only from status 0, so reopening the screen
        // during a search does not start a second one.
        if (intent.getBooleanExtra("com.soltetix.messenger.airmsg.EXTRA_TURNON", false) &&
            app.airMsg.status == 0
        ) {
            startAirMsg()
        }
    }

    /**
     * Selects contacts that have a thumbnail, in random order, so each load can show different
     * faces. The projection is null, so all columns are returned.
     */
    override fun onCreateLoader(id: Int, args: Bundle?) =
        CursorLoader(
            this, ContactsContract.Contacts
                .CONTENT_URI,
            null,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            + " IS NOT NULL",
            null, "random()"
        )

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // Only the first two rows are used: the first fills the left avatar and the second the
        // right. With one row, the right avatar keeps its placeholder; with none, both do.
        if (data != null && data.moveToFirst()) {
            val uri = data.getString(data.getColumnIndex(ContactsContract
                .CommonDataKinds
                .Phone.PHOTO_URI))
            ContextUtils.loadAvatar(null, binding.leftImage, "left",
                "left", uri, null)
            if (data.moveToNext()) {
                val uri2 = data.getString(data.getColumnIndex
                (ContactsContract
                    .CommonDataKinds.Phone.PHOTO_URI))
                ContextUtils.loadAvatar(null, binding.rightImage, "right", "right", uri2, null)
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions:
        Array<String>, grantResults: IntArray
    ) {
        // Request code 1 is the location request made in startAirMsg. Only when fine location is
        // now granted does the flow continue through toggleAirMsg, which starts the search from
        // status 0. Every other result goes to the superclass.
        if (requestCode == 1 && ContextCompat
                .checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            toggleAirMsg()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        ThemeTint.applyTint(binding.backgroundImage, -1)
        // Which branch runs depends on whether applyTint left a colour filter on the image.
        if (binding.backgroundImage.colorFilter != null) {
            val color = ResourcesCompat.getColor(resources, R.color.bluetooth_translucent, null)
            binding.backgroundImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            // Darken the tint colour to 80% brightness for the background
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Only the value channel changes, so hue and saturation are kept; for example, a value
            // of 1.0 becomes 0.8 and 0.5 becomes 0.4.
            hsv[2] *= 0.8f
            TintUtils.setBackgroundTint(Color.HSVToColor(hsv), binding.backgroundImage)
        } else {
            TintUtils.setBackgroundTintRes(R.color.translucent, binding.backgroundImage)
        }
    }

    override fun onStart() {
        super.onStart()
        // The views are refreshed before the receiver is registered, so the screen matches the
        // current status even if broadcasts were missed while stopped.
        updateViews()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                statusReceiver,
                IntentFilter("com.soltetix.messenger.airmsg.ACTION_STATUS_CHANGED"))
    }

    override fun onStop() {
        super.onStop()
        // Pausing instead of releasing keeps the player for the next updateViews, which resumes it
        // if the status is still 1 or 2.
        mediaPlayer?.pause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
        (statusReceiver)
        )
    }

    fun toggleAirMsg() {
        // Status 0 starts the search, and 2 and 3 reset it; status 1 and any other value do
        // nothing here.
        when (app.airMsg.status) {
            0 -> startAirMsg()
            2, 3 ->
                app.airMsg.reset()
        }
    }

    /** The status broadcast arrived: shows the new status. */
    fun updateUi() = updateViews()

    /** Shows the current status again (TaskRunnable kind 4). */
    fun refreshState() = updateViews()

    /** The profile name was entered in the name dialog: the start sequence runs again. */
    fun onProfileNameSaved() = startAirMsg()

    fun updateViews() {
        // Once the activity is finishing, later calls touch no views or sounds. This also stops a
        // repeated status 3 from opening a second chat activity.
        if (isFinishing) {
            return
        }
        val stylableResId = app.airMsg.status
        // Status 3 replaces this screen: it finishes and opens the chat with a data URI built from
        // "smsto:" and the peer. None of the views below are updated.
        if (stylableResId == 3) {
            finish()
            startActivity(Intent(this, AirMsgChatActivity::class.java)
                .setData(Uri.parse("smsto:" + app.airMsg
                    .peer)))
            return
        }
        // Status 0 shows the two avatars and hides the toggle; every other status that reaches
        // here does the reverse.
        binding.toggleAnimation.visibility = if (stylableResId == 0) View.GONE else View.VISIBLE
        binding.leftImage.visibility = if (stylableResId != 0) View.GONE else View.VISIBLE
        binding.rightImage.visibility = if (stylableResId != 0) View.GONE else View.VISIBLE
        if (stylableResId == 1 || stylableResId == 2) {
            binding.statusAnimation.playAnimation()
            // Sound starts only when in-app sounds are on and nothing is already playing, so
            // repeated updates during a search do not restart it. The player is created once per
            // instance and loops.
            if ((mediaPlayer == null || !mediaPlayer!!.isPlaying) &&
                app
                    .prefs.isInappSounds
            ) {
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(this,
                        R.raw.radar, AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes
                                .CONTENT_TYPE_SONIFICATION)
                            .build(), (getSystemService
                        (Context.AUDIO_SERVICE) as AudioManager)
                            .generateAudioSessionId())
                    mediaPlayer!!.isLooping = true
                }
                mediaPlayer?.start()
            }
        } else {
            // Setting frame 0 before cancelling leaves the animation on its first frame rather
            // than wherever it stopped.
            binding.statusAnimation.frame = 0
            binding.statusAnimation.cancelAnimation()
            mediaPlayer?.pause()
        }
        binding.actionImageButton.visibility = if (stylableResId == 1 || stylableResId == 2) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // For status 2 the title includes the peer's label, or an empty string when there is no
        // peer.
        binding.title.text = when (stylableResId) {
            0 -> getString(R.string.action_airmsg)
            1 -> getString(R.string.action_listening)
            2 ->
                getString(
                    R.string.action_connected, app.airMsg
                        .peer?.label ?: ""
                )
            else -> ""
        }
        binding.description.text = when (stylableResId) {
            0 -> getString(R.string.announcement_airmsg_initial)
            1 -> getString(R.string.announcement_wifidirect_discovery_initial)
            2 -> getString(R.string.announcement_wifidirect_discovery_failed)
            else -> ""
        }
        binding.contactList.visibility = if (stylableResId == 1 ||
            stylableResId == 2
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.contactList.adapter?.notifyDataSetChanged()
        // Outside statuses 1 and 2, the button reads Start at 0 and Stop otherwise, the banner is
        // removed and the screen may sleep. During a search, the button hides, a banner is
        // requested only while the container is empty, and the screen stays on.
        if (stylableResId != 1 && stylableResId != 2) {
            binding.actionButton.visibility = View.VISIBLE
            binding.actionButton.text = getString(if (stylableResId == 0) {
                R.string.action_start
            } else {
                R.string.action_stop
            })
            binding.adViewContainer.removeAllViews()
            window.clearFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON)
        } else {
            binding.actionButton.visibility = View.GONE
            if (binding.adViewContainer.childCount == 0) {
                app.adManager.showBannerAd(binding
                    .adViewContainer)
            }
            window.addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Each failed check below shows its dialog or request and goes no further. The search starts
     * only when all checks pass and the status is 0.
     */
    fun startAirMsg() {
        val wifiManager = applicationContext.getSystemService(
            Context
                .WIFI_SERVICE
        ) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            // From Android Q, apps cannot switch Wi-Fi on themselves, so the user is offered the
            // settings screen. Older versions enable it here and retry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.title_wifi_permission)
                    .setMessage(R.string.message_turn_on_wifi)
                    .setPositiveButton(R.string.settings,
                        SettingsDialogClickListener(this, 0))
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else {
                @Suppress("DEPRECATION") (applicationContext.getSystemService(
                    Context
                        .WIFI_SERVICE
                )as WifiManager).setWifiEnabled(true)
                // The retry runs the whole sequence again after 1000 ms. If Wi-Fi is still off by
                // then, it enables Wi-Fi and schedules another retry.
                binding.root.postDelayed({
                    startAirMsg()
                }, 1000L)
            }
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The answer arrives in onRequestPermissionsResult with request code 1.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 1
            )
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only devices that have a GPS provider are asked to enable it; without one, this
            // check is skipped.
            if (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.title_wifi_permission)
                    .setMessage(R.string.message_turn_on_location)
                    .setPositiveButton(R.string.settings,
                        SettingsDialogClickListener(this, 1))
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else if (app.prefs.profileName == null) {
                // With no profile name set, a name dialog is shown instead of searching. The done
                // button's listener receives the field, the activity and the dialog.
                @SuppressLint("InflateParams") val dialogView =
                    LayoutInflater.from(
                        ContextThemeWrapper(this,
                            R.style.AppThemeDialog)
                    )
                        .inflate(R.layout.dialog_pin, null)
                val addressView = dialogView.findViewById<EditText>(
                    R.id.address
                )
                addressView.setText(app.prefs.profileName)
                val builder = AlertDialog.Builder(this, R.style
                    .AppThemeDialog).setView(dialogView)
                val dialog = builder.show()
                dialog.window?.setBackgroundDrawableResource(R.drawable
                    .dialog_background)
                val doneButton = dialogView.findViewById<Button>(R.id.done)
                TintUtils.setBackgroundTintRes(R.color.bluetooth_translucent, doneButton)
                doneButton.setOnClickListener(DialogClickListener(addressView,
                    0, this, dialog))
                // Posted to the field's message queue, so it runs after the dialog's views are
                // attached.
                addressView.post(ActionRunnable(4,
                    addressView, this
                ))
            } else if (app.airMsg.status == 0) {
                // The event is logged only on this final branch, just before the search starts.
                AppUtils.logEvent(this, App.AnalyticsEvent.AirMsgSearch)
                app.airMsg.startSearch()
            }
        }
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
