/*
 * Builds the profile and settings screen: a horizontal avatar carousel, a pager of optional
 * shortcut cards, and a long list of settings rows whose visibility comes from boolean resources
 * and stored preferences. onCreate wires every row to a numbered ProfileClickListener and applies
 * the resource flags. onResume re-applies the state that can change while the screen is away:
 * shortcuts, premium badges, switches and the coin menu item. Avatar images are files named
 * profileNN.png in filesDir; the carousel repeats them over a long virtual list and snaps the
 * chosen one to the screen center. Camera capture stores its target URI in cameraUri, which
 * survives recreation through the saved-instance bundle, so the request-code-5 result can still
 * find the photo.
 */
package com.soltetix.messenger.main

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.games.PlayGames
import com.soltetix.messenger.g10n.AchievementsActivity
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.premium.PremiumActivity

import app.actions.BaseActivity
import app.actions.DismissCallback
import app.actions.MultiActionReceiver
import app.achievement.AchievementListAdapter
import app.chat.ui.ScrollHandler
import app.contacts.PageListAdapter
import app.contacts.PhotoGridAdapter
import app.contacts.ProfileActionCallable
import app.contacts.ProfileActionRunnable
import app.contacts.ProfileCallback
import app.contacts.ProfileClickListener
import app.contacts.ProfileLongClickListener
import databinding.ProfileBinding
import app.emoji.picker.PageSelectListener
import app.listener.CallbackAdapter
import app.media2.MediaUtils
import androidx.core.view.ViewCompat
import app.ui.DownloadItemHolder
import app.util.ContextUtils
import app.util.handleActivityResult
import app.util.showPermissionDialog

import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.UUID

import kotlin.math.abs

/**
 * Two receivers follow the lifecycle in pairs: profileReceiver is registered in onCreate and
 * unregistered in onDestroy, while the avatar downloader's progress receiver is registered in
 * onStart and unregistered in onStop.
 */
@Suppress("KotlinConstantConditions")
class ProfileActivity : BaseActivity()
{
    lateinit var binding: ProfileBinding

    /**
     * True only after a fresh launch (no saved state); onResume uses it once to act on the
     * EXTRA_OPEN intent extra, then clears it so later resumes don't repeat the action.
     */
    var firstResume  = false
    /**
     * Display width in pixels, measured lazily by setupAvatarPager; snapAvatarToCenter and
     * applyCarouselScale use half of it as the screen center.
     */
    var screenWidth  = 0
    /**
     * Number of avatar images: 1 plus the number of consecutive profile00.png, profile01.png, …
     * files, so it is never below 1.
     */
    var avatarCount  = 1
    /**
     * Created in setupAvatarPager, which onCreate calls before onStart, so onStart normally finds
     * it set.
     */
    var avatarDownloader: DownloadItemHolder? = null
    /**
     * File URI the camera app writes to; set by launchCameraCapture and read back when request
     * code 5 returns.
     */
    var cameraUri: Uri? = null

    /**
     * One shared instance, so removeCallbacks in scheduleAvatarAutoScroll can cancel a post that
     * is still pending.
     */
    val scrollRunnable  = ProfileActionRunnable(this, 1)
    val profileReceiver = MultiActionReceiver(this, 10)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Restored before anything else so that a camera result delivered after the activity was
        // recreated still has its target URI.
        cameraUri = savedInstanceState?.getParcelable(KEY_CAMERA_URI)
        binding   = ProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        if (null != supportActionBar)
        {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // Resetting to 0 forces setupAvatarPager to measure the display again.
        screenWidth = 0
        setupAvatarPager()
        binding.profileName.text = app.prefs.profileName ?: getString(R.string.default_motto)
        binding.profileName.setOnClickListener(
                ProfileClickListener(this, 18)
        )
        // The sent-message count leads to the achievements it earns.
        binding.statsSentText.setOnClickListener { startActivity(Intent(this, AchievementsActivity::class.java)) }

        // The message statistics and the background contact task run only when the dualSim
        // resource flag is set.
        if (ContextUtils.appContext.resources.getBoolean(R.bool.dualSim))
        {
            // Sent and received message statistics
            val prefs = app.prefs
            // Missing counters read as 0.
            binding.statsSentText.text =
                    prefs.prefs.getInt("statsSent", 0).toString()
            binding.statsReceivedText.text =
                    prefs.prefs.getInt("statsReceived", 0).toString()
            // Only when all permissions are granted
            if (app.hasAllPermissions())
            {
                // Runs off the main thread, and its result is handed to ProfileCallback; the task
                // is skipped unless every permission is granted.
                val contactCallable = ProfileActionCallable(this, 0)
                App.runInBackground(contactCallable, ProfileCallback(this, 2))
            }
        }

        setupShortcuts()

        binding.premiumButton.setOnClickListener(
                ProfileClickListener(this, 3)
        )
        binding.legacyView.visibility = GONE

        binding.lockItem.setOnClickListener(
                ProfileClickListener(this, 9)
        )
        binding.backupItem.setOnClickListener(
                ProfileClickListener(this, 10)
        )

        val resolver = ContextUtils.appContext.getString(R.string.google_play_service_id)
        // An empty service id hides the sharing row entirely; onResume checks the same string
        // before it syncs telegramSwitch.
        if (resolver.isEmpty())
        {
            binding.sharingItem.visibility = GONE
        }
        else
        {
            // The switch reads as on if either the preference is on or the telegram helper already
            // reports itself configured.
            val towPhone = app.prefs.isTelegramOn || app.telegram.isConfigured
            binding.telegramSwitch.isChecked = towPhone
            binding.sharingItem.setOnClickListener(
                    ProfileClickListener(this, 11)
            )
        }

        binding.statusItem.setOnClickListener(
                ProfileClickListener(this, 12)
        )
        binding.shareItem.setOnClickListener(
                ProfileClickListener(this, 13)
        )
        binding.helpItem.setOnClickListener(
                ProfileClickListener(this, 14)
        )
        binding.aboutItem.setOnClickListener(
                ProfileClickListener(this, 15)
        )
        binding.chatHeadSwitch.isChecked = app.prefs.isChatHead
        binding.bubbleItem.setOnClickListener(
                ProfileClickListener(this, 16)
        )
        binding.themeItem.setOnClickListener(
                ProfileClickListener(this, 22)
        )
        binding.walletItem.setOnClickListener(
                ProfileClickListener(this, 24)
        )
        binding.coinsItem.setOnClickListener(
                ProfileClickListener(this, 25)
        )

        // The accounts row is useful only when the device has more than one SIM subscription.
        if (app.simSubscriptions.size > 1)
        {
            binding.accountsItem.setOnClickListener(
                    ProfileClickListener(this, 26)
            )
        } else
        {
            binding.accountsItem.visibility = GONE
        }

        binding.languageItem.setOnClickListener(
                ProfileClickListener(this, 27)
        )
        binding.persistentSwitch.isChecked = app.prefs.isPersistentNotification
        binding.quietItem.setOnClickListener(
                ProfileClickListener(this, 28)
        )
        binding.darkModeItem.setOnClickListener(
                ProfileClickListener(this, 29)
        )
        // Defaults to true when the preference was never written.
        val reply = app.prefs.prefs.getBoolean("quickReply", true)
        binding.quickReplySwitch.isChecked = reply

        binding.passcodeItem.setOnClickListener(
                ProfileClickListener(this, 0)
        )

        // Also defaults to true when never written.
        val report = app.prefs.prefs.getBoolean("deliveryReport", true)
        binding.deliverySwitch.isChecked = report
        binding.soundItem.setOnClickListener(
                ProfileClickListener(this, 1)
        )
        binding.termsItem.setOnClickListener(
                ProfileClickListener(this, 2)
        )
        binding.privacyItem.setOnClickListener(
                ProfileClickListener(this, 4)
        )
        binding.logoutItem.setOnClickListener(
                ProfileClickListener(this, 5)
        )
        // Logout and feedback each get a separate long-press action in addition to the tap.
        binding.logoutItem.setOnLongClickListener(
                ProfileLongClickListener(this, 0)
        )
        binding.feedbackItem.setOnClickListener(
                ProfileClickListener(this, 6)
        )
        binding.feedbackItem.setOnLongClickListener(
                ProfileLongClickListener(this, 1)
        )
        binding.supportItem.setOnClickListener(
                ProfileClickListener(this, 7)
        )
        binding.inviteItem.setOnClickListener(
                ProfileClickListener(this, 8)
        )

        // With colorfulIcons, each shortcut icon gets a tinted background. The color resource id
        // is accentColor plus an offset of 0–14 derived from the package-name hash and the child
        // index, so neighbouring icons step through the color ids that follow accentColor. With a
        // hash of 100, child 0 uses offset 10 and child 5 uses offset 0.
        if (ContextUtils.appContext.resources.getBoolean(R.bool.colorfulIcons))
        {
            for (i in 0 until binding.shortcutsContainer.childCount)
            {
                val child = binding.shortcutsContainer.getChildAt(i)
                // Only LinearLayout children whose first child is an ImageView are treated as icon
                // rows; every other child is left untouched.
                if (child is LinearLayout)
                {
                    if (child.childCount > 0 && child.getChildAt(0) is ImageView)
                    {
                        val iconView = child.getChildAt(
                                0
                        )
                        ViewCompat.setBackgroundTintList(
                                iconView, ColorStateList.valueOf(ContextCompat.getColor(this,
                                R.color.accentColor + (Math.abs(
                                        packageName.hashCode()
                                ) + i) % 15))
                        )
                    }
                }
            }
        }
        else
        {
            // Without colorful icons, the background and padding are removed and a single iconTint
            // color is applied instead.
            for (i in 0 until binding.shortcutsContainer.childCount)
            {
                val child = binding.shortcutsContainer.getChildAt(i)
                if (child is LinearLayout)
                {
                    if (child.childCount > 0 && child.getChildAt(0) is ImageView)
                    {
                        val imageView = child.getChildAt(
                                0
                        ) as ImageView
                        imageView.background = null
                        imageView.setPadding(0, 0, 0, 0)
                        imageView.imageTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(
                                        this, R.color.iconTint
                                )
                        )
                    }
                }
            }
        }

        // Records that the profile screen has been opened at least once.
        app.prefs.prefs.edit { putBoolean("profileShown", true) }
        // A null bundle means a fresh start rather than a restore after rotation or process
        // recreation.
        firstResume = savedInstanceState == null
        rootView = binding.contentView
        updateBackInterstitial("Profile")
        // Updates to this action reach updateProfile through profileReceiver; it is unregistered
        // in onDestroy.
        val intentFilter = IntentFilter("com.soltetix.messenger.ACTION_TELEGRAM_ONOFF")
        LocalBroadcastManager.getInstance(this).registerReceiver(profileReceiver, intentFilter)

        if (ContextUtils.appContext.resources.getBoolean(R.bool.showCoins))
        {
            binding.coinsItem.visibility = VISIBLE
        }
        else
        {
            binding.coinsItem.visibility = GONE
        }

        if (ContextUtils.appContext.resources.getBoolean(R.bool.showName))
        {
            binding.profileName.visibility = VISIBLE
        }
        else
        {
            binding.profileName.visibility = GONE
        }

        // The avatar download area needs both showCoins and showAvatars.
        if (!ContextUtils.appContext.resources.getBoolean(R.bool.showCoins)
            || !ContextUtils.appContext.resources.getBoolean(R.bool.showAvatars))
        {
            binding.downloadContainer.visibility = GONE
        }

        if (ContextUtils.appContext.resources.getBoolean(R.bool.dualSim))
        {
            binding.contactsItem.visibility = VISIBLE
        }
        else
        {
            binding.contactsItem.visibility = GONE
        }

        // The lock row is offered only to non-premium users, and only when the pinLock flag is on.
        if (!app.prefs.isPremium && ContextUtils.appContext.resources.getBoolean(R.bool.pinLock))
        {
            binding.lockItem.visibility = VISIBLE
        }
        else
        {
            binding.lockItem.visibility = GONE
        }

        if (ContextUtils.appContext.resources.getBoolean(R.bool.showCloseButton))
        {
            binding.shareItem.visibility = VISIBLE
        }
        else
        {
            binding.shareItem.visibility = GONE
        }

        if (ContextUtils.appContext.resources.getBoolean(R.bool.showBubble))
        {
            binding.bubbleItem.visibility = VISIBLE
        }
        else
        {
            binding.bubbleItem.visibility = GONE
        }

        if (ContextUtils.appContext.resources.getBoolean(R.bool.isDarkTheme))
        {
            binding.darkModeItem.visibility = VISIBLE
        }
        else
        {
            binding.darkModeItem.visibility = GONE
        }

        if (ContextUtils.appContext.resources.getBoolean(R.bool.showQuietHours))
        {
            binding.quietItem.visibility = VISIBLE
        }
        else
        {
            binding.quietItem.visibility = GONE
        }

        // Whether loadStickerSets returns true decides this row here and also the coin menu item
        // in both menu callbacks.
        if (!app.stickerManager.loadStickerSets())
        {
            binding.inviteItem.visibility = GONE
        }
        else
        {
            binding.inviteItem.visibility = View.VISIBLE
        }
    }

    override fun onStart()
    {
        super.onStart()

        if (null != avatarDownloader)
        {
            // Re-registers the progress receiver that onStop removed, so download progress shows
            // again after returning to the screen.
            avatarDownloader!!.registerProgressReceiver()
        }
    }

    override fun onStop()
    {
        super.onStop()

        if (null != avatarDownloader)
        {
            // Unregisters through the downloader view's context, using the same receiver object
            // that onStart registered.
            LocalBroadcastManager.getInstance(avatarDownloader!!.itemView.context)
                    .unregisterReceiver(avatarDownloader!!.progressReceiver)
        }
    }

    /** Telegram was turned on or off elsewhere: the switch and the shortcuts follow. */
    fun updateProfile()
    {
        binding.telegramSwitch.isChecked = app.prefs.isTelegramOn || app.telegram.isConfigured
        setupShortcuts()
    }

    fun setupAvatarPager()
    {
        // Measures only once per setup; onCreate resets the value to 0 before calling.
        if (screenWidth == 0)
        {
            val point = Point()
            windowManager.defaultDisplay.getSize(point)
            screenWidth = point.x
        }

        // Counts upward from profile00.png and stops at the first missing index. With
        // profile00.png and profile01.png present, avatarCount ends at 3.
        avatarCount = 1
        while (File(
                        filesDir,
                        String.format(Locale.US, "profile%02d.png", avatarCount - 1)
                ).exists()
        )
        {
            avatarCount++
        }

        // mutate() gives this drawable its own state, so the color filter doesn't tint other users
        // of the same resource.
        val drawable = ResourcesCompat.getDrawable(
                resources, R.drawable.ic_side_traymedia, null
        )!!.mutate()
        val color = ResourcesCompat.getColor(resources, R.color.textColorSecondary, null)
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        avatarDownloader = DownloadItemHolder(
                binding.downloadContainer, "avatars.{packageName}.zip", drawable, "", -1
        )
        // Retry on the downloader runs ProfileActionCallable with code 1.
        avatarDownloader!!.onRetry = ProfileActionCallable(
                this, 1
        )

        val startBtn = binding.downloadContainer
                .findViewById<View>(R.id.downloadStart)
        // The start button may not exist in the container layout, so the pulse is added only if it
        // is found.
        if (null != startBtn)
        {
            startBtn.scaleX = 1.0f
            startBtn.scaleY = 1.0f
            val hSX = PropertyValuesHolder.ofFloat("scaleX", 1.1f)
            val hSY = PropertyValuesHolder.ofFloat("scaleY", 1.1f)

            // Pulses the start button between 1.0 and 1.1 scale forever, 1 s each way.
            val animator = ObjectAnimator.ofPropertyValuesHolder(startBtn, hSX, hSY)
            animator.duration = 1000
            animator.repeatMode = ValueAnimator.REVERSE
            animator.repeatCount = ValueAnimator.INFINITE
            animator.start()
        }

        binding.cameraButton.setOnClickListener(
                ProfileClickListener(this, 23)
        )

        // A single avatar gets one item. Otherwise the list holds 200 copies of the cycle so it
        // feels endless. With 3 avatars that gives 600 items.
        val dCount    = if (avatarCount == 1) 1 else avatarCount * 200
        val intBase   = R.dimen.avatarSize
        val avatarSize = this.resources.getDimension(intBase)

        binding.avatarList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false)
        binding.avatarList.layoutManager = layoutManager
        binding.avatarList.adapter       = PhotoGridAdapter(dCount, this, avatarSize)

        if (avatarCount > 1)
        {
            // Clears any earlier handler so that running the setup again leaves only one
            // ScrollHandler on the list.
            binding.avatarList.clearOnScrollListeners()
            val scrollHandler = ScrollHandler(
                    this, layoutManager, avatarSize,
                    1
            )
            binding.avatarList.addOnScrollListener(scrollHandler)
            val index = app.prefs.prefs.getInt("avatarIndex", 0)
            // avatarCount * 100 is a multiple of avatarCount, so the start position lands in the
            // middle of the list and position % avatarCount equals the saved index. With 3 avatars
            // and index 2, the list starts at 302, leaving about 100 cycles to scroll in either
            // direction.
            val itemPos = avatarCount * 100 + index
            val layoutmgr = binding.avatarList.layoutManager
            val gerManage: LinearLayoutManager? = null
            val instanceofManage: LinearLayoutManager? = if (layoutmgr is LinearLayoutManager) layoutmgr else gerManage
            if (null != instanceofManage)
            {
                // Left offset that puts the item's center at the screen center. With a width of
                // 1080 and an avatar size of 300, the offset is 390 px.
                val scrollOffset = ((screenWidth - avatarSize) / 2).toInt()
                instanceofManage.scrollToPositionWithOffset(itemPos, scrollOffset)
            }
        }
    }

    fun scheduleAvatarAutoScroll()
    {
        // Cancels any pending auto-advance first so repeated calls from setupShortcuts never stack
        // posts.
        binding.shortcutPager.removeCallbacks(scrollRunnable)
        val adapter = binding.shortcutPager.adapter
        if (adapter != null)
        {
            val count = adapter.count
            // Auto-advance runs after 5 s, and only when the pager has at least two pages.
            if (count >= 2)
            {
                binding.shortcutPager.postDelayed(
                        scrollRunnable, 5000
                )
            }
        }
    }

    fun snapAvatarToCenter(index: Int)
    {
        // Assumes the layout manager set in setupAvatarPager; the cast throws if another one is
        // installed.
        val lm = binding.avatarList.layoutManager as LinearLayoutManager
        val dimension = resources.getDimension(R.dimen.avatarSize)

        // find snapped view closest to center
        var bestOffset   = screenWidth
        var bestIndex    = RecyclerView.NO_POSITION
        var centeredView: View? = null
        for (i in lm.findFirstVisibleItemPosition()..lm.findLastVisibleItemPosition())
        {
            val view = lm.findViewByPosition(i) ?: continue
            // An item's center is its left edge plus half the avatar size. delta is positive when
            // that center lies right of the screen middle, so scrolling by delta brings the item
            // to the middle.
            val centerX = (dimension / 2 + view.left).toInt()
            val delta   = centerX - screenWidth / 2
            if (abs(delta) < abs(bestOffset))
            {
                bestOffset   = delta
                bestIndex    = i
                centeredView = view
            }
        }

        // align desired item to same position; -1 keeps the centered item
        var desiredIndex = bestIndex
        if (index != -1)
        {
            // Moves to the same cycle as the centered item and picks slot index within it. With
            // avatarCount 3, bestIndex 301 and index 2, the target is 300 + 2 = 302.
            desiredIndex = bestIndex / avatarCount * avatarCount + index
        }

        // loop if needed
        if (desiredIndex > bestIndex + avatarCount / 2)
             desiredIndex -= avatarCount
        else if (desiredIndex < bestIndex - avatarCount / 2)
             desiredIndex += avatarCount

        if (bestIndex != RecyclerView.NO_POSITION)
        {
            // Stores the slot, not the list position, so setupAvatarPager can rebuild the same
            // choice: 303 % 3 saves 0. Nothing is stored or logged when no item was visible.
            app.prefs.prefs.edit {
                putInt("avatarIndex", desiredIndex % avatarCount) }
            AppUtils.logEvent(
                    this, App.AnalyticsEvent.ProfileImageChanged,
                    "index", app.prefs.prefs.getInt("avatarIndex", 0).toString()
            )
        }

        if (centeredView != null)
        {
            // The total scroll is the distance that centers the current item plus whole avatar
            // widths to the target. Moving from 302 to 303 with an avatar size of 300 and
            // bestOffset 20 scrolls 320 px.
            val deltaPixels = (desiredIndex - bestIndex) * dimension
            val totalScroll = bestOffset + deltaPixels.toInt()
            binding.avatarList.smoothScrollBy(totalScroll, 0)
        }
    }

    fun setupShortcuts()
    {
        val shortcuts = ArrayList<View>()
        // Each shortcut is inflated inside a throwaway root and then detached with removeView,
        // because a view that still has a parent cannot be added to the pager's pages.
        val root = layoutInflater.inflate(R.layout.layout_shortcuts, null) as ViewGroup

        var v = root.findViewById<ViewGroup>(R.id.backupShortcut)
        root.removeView(v)
        // The backup card is shown only when showBackup is set and the telegram helper is not
        // configured.
        if (ContextUtils.appContext.resources.getBoolean(R.bool.showBackup) && !app.telegram.isConfigured)
        {
            shortcuts.add(v)
            v.setOnClickListener(ProfileClickListener(this, 19))
        }
        v = root.findViewById(R.id.intrusionShortcut)
        root.removeView(v)
        // The intrusion card needs the locationRequired and showLocation flags, at least one
        // front-facing camera, no password used yet, and the "lock" feature not yet seen.
        if (ContextUtils.appContext.resources.getBoolean(R.bool.locationRequired))
        {
            if (ContextUtils.appContext.resources.getBoolean(R.bool.showLocation))
            {
                val info = CameraInfo()
                var found = false
                // Stops at the first front-facing camera; the loop only checks whether one exists.
                for (i in 0 until Camera.getNumberOfCameras())
                {
                    Camera.getCameraInfo(i, info)
                    if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
                    {
                        found = true
                        break
                    }
                }
                if (found && !app.prefs.prefs.getBoolean("passwordUsed", false)
                        && !app.prefs.isFeatureSeen("lock"))
                {
                    shortcuts.add(v)
                    v.setOnClickListener(ProfileClickListener(this, 20))
                }
            }
        }
        v = root.findViewById(R.id.smsScam)
        root.removeView(v)
        // The smsScam card is shown only when showForward is set and the user is not premium.
        if (ContextUtils.appContext.resources.getBoolean(R.bool.showForward) && !app.prefs.isPremium)
        {
            shortcuts.add(v)
            v.setOnClickListener(ProfileClickListener(this, 21))
        }

        // The pager is hidden when no shortcut qualified, though it still receives an empty
        // adapter.
        binding.shortcutPager.visibility = if (shortcuts.isEmpty()) GONE else VISIBLE
        binding.shortcutPager.adapter = PageListAdapter(shortcuts)
        // This method runs on every resume and after several activity results, so old page
        // listeners are cleared before one is added.
        binding.shortcutPager.clearOnPageChangeListeners()
        binding.shortcutPager.addOnPageChangeListener(
                PageSelectListener(this, 3)
        )

        val layoutManager = LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false)
        binding.shortcutList.layoutManager = layoutManager
        // The horizontal shortcut list is built from the same shortcut views as the pager.
        binding.shortcutList.adapter = AchievementListAdapter(shortcuts, this, 1)
        scheduleAvatarAutoScroll()
    }

    override fun onDestroy()
    {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(profileReceiver)
        super.onDestroy()
    }

    override fun onResume()
    {
        super.onResume()
        // Causes onPrepareOptionsMenu to run again, so the coin count in the toolbar reflects any
        // change made on another screen.
        invalidateOptionsMenu()
        setupShortcuts()
        // The premium button is hidden while the app is the default SMS app.
        binding.premiumButton.visibility =
                if (app.isDefaultSmsApp()) GONE else VISIBLE

        if (!app.prefs.isFeatureSeen("premium"))
        {
            binding.premiumBadge.visibility = VISIBLE
        }
        else
        {
            binding.premiumBadge.visibility = GONE
        }

        val sharingKey = ContextUtils.appContext.getString(
                R.string.google_play_service_id
        )
        // The switch is synced only when the sharing row exists, matching the check in onCreate.
        if (sharingKey.length > 0)
        {
            val towPhone = app.prefs.isTelegramOn || app.telegram.isConfigured
            binding.telegramSwitch.isChecked = towPhone
        }

        // These rows work as "new feature" prompts: each stays visible until its feature is marked
        // as seen.
        binding.wallpaperItem.visibility =
                if (app.prefs.isFeatureSeen("wallpaper")) GONE else VISIBLE
        binding.nightModeItem.visibility =
                if (app.prefs.isFeatureSeen("nightMode")) GONE else VISIBLE

        // The support row needs premium plus an expiry value below the fixed cutoff in this
        // expression.
        binding.supportItem.visibility =
                if (app.prefs.isPremium && app.prefs.premiumExpires < 4102444800000L)
                {
                    VISIBLE
                }
                else
                {
                    GONE
                }

        if (firstResume)
        {
            firstResume = false
            // Only these two extra values trigger an action; any other value, or none, does
            // nothing.
            val extra = intent.getStringExtra("com.soltetix.messenger.EXTRA_OPEN")
            when (extra)
            {
                "freeMessages"  ->
                {
                    // Runs ProfileActionRunnable with code 0 on the main thread after a 100 ms
                    // delay rather than right away.
                    Handler(Looper.getMainLooper()).postDelayed(ProfileActionRunnable(this, 0), 100)
                    return
                }

                "settingsDarkMode" ->
                {
                    // Simulates a tap, so the dark-mode row's own click listener does the work.
                    binding.darkModeItem.performClick()
                    return
                }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean
    {
        // Refreshes the coin count each time the menu is prepared; when loadStickerSets is false,
        // the item stays as onCreateOptionsMenu left it.
        val shareItem = menu?.findItem(R.id.strobe)
        if (app.stickerManager.loadStickerSets())
        {
            BaseActivity.styleMenuItem(
                    this, shareItem, R.drawable.ic_coins,
                    AppUtils.getApp(this).prefs.coins.toString()
            )
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.profile_menu, menu)

        if (menu != null)
        {
            val shareItem = menu.findItem(R.id.strobe)
            if (null != shareItem)
            {
                if (app.stickerManager.loadStickerSets())
                {
                    // styleMenuItem may return no view; the click listener and animation are
                    // attached only when it returns one.
                    val tv = BaseActivity.styleMenuItem(
                            this, shareItem, R.drawable.ic_coins,
                            app.prefs.coins.toString()
                    )
                    tv?.setOnClickListener(
                            ProfileClickListener(this, 17)
                    )
                    if (tv != null)
                    {
                        tv.scaleX = 1.0f
                        tv.scaleY = 1.0f
                        val hSX = PropertyValuesHolder.ofFloat("scaleX", 1.3f)
                        val hSY = PropertyValuesHolder.ofFloat("scaleY", 1.3f)

                        // repeatCount 5 means six 300 ms passes (1.8 s) alternating between
                        // growing to 1.3 and shrinking back. Six is even, so the label ends at its
                        // normal scale.
                        val duration = ObjectAnimator.ofPropertyValuesHolder(tv, hSX, hSY)
                        duration.duration = 300
                        duration.repeatMode = ValueAnimator.REVERSE
                        duration.repeatCount = 5
                        duration.start()
                    }
                }
                else
                {
                    // Without sticker sets, the coin item is hidden instead of styled.
                    shareItem.isVisible = false
                }
            }
        }

        if (menu != null)
        {
            val upgradeItem = menu.findItem(R.id.upgrade)
            if (null != upgradeItem)
            {
                // Upgrade is offered only to non-premium users, and only in builds whose has_ads
                // flag is set.
                upgradeItem.isVisible = !app.prefs.isPremium &&
                                        ContextUtils.appContext.resources.getBoolean(R.bool.has_ads)
            }
        }

        // Returning true makes the menu show.
        return true
    }

    @Deprecated("Deprecated in Java")
    @SuppressLint("MissingSuperCall")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // The content URI returned by a picker; only request code 3 uses it.
        val result = data?.data

        // Request 1 is the PremiumActivity launched from the upgrade menu item. It is checked
        // before handleActivityResult so that helper never sees that code.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            showPermissionDialog(this)
            setupShortcuts()
            return
        }

        // When the shared helper consumes the result, the shortcuts are rebuilt, since their
        // conditions may have changed.
        if (handleActivityResult(this, requestCode, resultCode))
        {
            setupShortcuts()
            return
        }

        if (requestCode == 2 && resultCode == RESULT_OK)
        {
            startService(Intent(this, SyncService::class.java))
            return
        }

        // A picked image and a camera capture (request 5) go through the same background
        // DismissCallback with code 16, and their results go to ProfileCallback with code 3.
        if (requestCode == 3 && resultCode == RESULT_OK && result != null)
        {
            val c = DismissCallback(16, this, result)
            val r = ProfileCallback(this, 3)
            App.runInBackground(c, r)
            return
        }

        if (requestCode == 5 && resultCode == RESULT_OK)
        {
            // Uses the URI saved before the camera was launched; the returned Intent is not used
            // for this request.
            val result = cameraUri
            if (result != null)
            {
                val c = DismissCallback(16, this, result)
                val r = ProfileCallback(this, 3)
                App.runInBackground(c, r)
                return
            }
        }

        // Handles the overlay permission result: the chat-head switch is synced to the stored
        // preference and the new state is logged.
        if (MediaUtils.onOverlayPermissionResult(this, requestCode))
        {
            binding.chatHeadSwitch.isChecked = app.prefs.isChatHead
            val event   =
                    if (app.prefs.isChatHead)
                    {
                        App.AnalyticsEvent.ChatHeadActivated
                    }
                    else
                    {
                        App.AnalyticsEvent.ChatHeadDeactivated
                    }
            AppUtils.logEvent(this, event)
            return
        }

        // For request 7, the method returns whenever data is present, whether or not sign-in
        // succeeded.
        if (requestCode == 7 && data != null)
        {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result != null && result.isSuccess)
            {
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        Intent("com.soltetix.messenger.ACTION_SIGNED_IN")
                )
                // After a successful sign-in, the leaderboard intent is requested asynchronously,
                // and CallbackAdapter forwards the success to ProfileCallback with code 0.
                val client = PlayGames.getLeaderboardsClient(this)
                val intent = client.getLeaderboardIntent("LEADERBOARD_ID")
                val callback = ProfileCallback(this, 0)
                intent.addOnSuccessListener(CallbackAdapter(callback, 8))
            }
            return
        }

        // Only reached for codes no branch above handled, which is why the missing-super lint
        // warning is suppressed.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    )
    {
        // Request 4 checks the camera permission as it stands now rather than reading
        // grantResults, and starts the capture if it is granted.
        if (requestCode == 4 && ContextCompat.checkSelfPermission(
                        this, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
        )
        {
            launchCameraCapture()
            return
        }
        else if (requestCode == 6)
        {
            // Request 6 turns phone quick reply on only when both READ_PHONE_STATE and
            // READ_CALL_LOG are granted; otherwise the request falls through to super.
            val phoneStatePermission   =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            if (phoneStatePermission == PackageManager.PERMISSION_GRANTED)
            {
                val callLogPermission  = ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_CALL_LOG
                )
                if (callLogPermission == PackageManager.PERMISSION_GRANTED)
                {
                    app.prefs.prefs.edit { putBoolean("phoneQuickReply", true) }
                    // The switch is set from the value just written, so it reads as on.
                    binding.phoneQuickReplySwitch.isChecked = app.prefs.prefs.getBoolean("phoneQuickReply", false)
                    return
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == R.id.upgrade)
        {
            val intent = Intent(this, PremiumActivity::class.java)
            // Its result comes back as request code 1 in onActivityResult.
            startActivityForResult(intent, 1)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun launchCameraCapture()
    {
        // Captured photos go to an images folder under filesDir, created on first use.
        val folder = File(filesDir, "images")
        if (!folder.exists())
        {
            folder.mkdirs()
        }
        // A random UUID name keeps one capture from overwriting another; the extension check
        // leaves ".jpg" unchanged.
        val id   = UUID.randomUUID()
        val extension = ".jpg"
        val ext  = if (!extension.startsWith(".")) ".$extension" else extension
        val name   = "$id$ext"
        val file   = File(folder, name)
        // The file is shared with the camera app through a FileProvider URI rather than a raw file
        // path. The authority string must match the provider declared for this app.
        cameraUri = FileProvider.getUriForFile(
                this, "com.soltetix.hide.sms.fileprovider", file
        )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        // Request code 5 routes the result to the camera branch of onActivityResult.
        startActivityTimed(intent, 5)
    }

    public override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // Pairs with the restore in onCreate, so a pending capture survives recreation of the
        // activity.
        outState.putParcelable(KEY_CAMERA_URI, cameraUri)
    }

    companion object
    {
        // Bundle key for cameraUri.
        const val KEY_CAMERA_URI = "ProfileActivity.KEY_CAMERA_URI"

        // Scales the avatar image by its distance from the screen center
        @JvmStatic fun applyCarouselScale(
                activity: ProfileActivity, child: View, avatarSize: Float
        )
        {
            // Resizes the child's downloadDone view according to how far the child's center is
            // from the screen center.
            val square  = child.findViewById<View>(R.id.downloadDone)
            val sqParams = square.layoutParams
            val screenLt = (activity.screenWidth / 2).toFloat()
            val childLt  = (child.left + avatarSize / 2)
            val ratio    = abs(screenLt - childLt)

            // At least one avatar width away from center, the view is held at two thirds of the
            // avatar size.
            if (ratio >= avatarSize)
            {
                val scaled = (avatarSize * 2 / 3).toInt()
                sqParams.height = scaled
                sqParams.width  = scaled
            }
            else
            {
                // Inside that range the size grows linearly to the full avatar size at the center.
                // With an avatar size of 300 and a distance of 150, the fraction is 0.5, giving
                // (2.5 × 300) / 3 = 250 px.
                val fraction = (avatarSize - ratio) / avatarSize
                val scaled   = ((2 + fraction) * avatarSize / 3).toInt()
                sqParams.height = scaled
                sqParams.width  = scaled
            }

            // The layout params are assigned back so the view requests a new layout with the new
            // size.
            square.layoutParams = sqParams
        }
    }
}
