package app.actions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import app.listener.MultiCallback
import app.util2.AppUtils as AppUtils2
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.DefaultSmsAppActivity
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.lock.CalculatorActivity
import com.soltetix.messenger.utils.NoInternetView
import java.io.File

/**
 * Super-class for all activities. Contains the interstitial logic for back presses
 * and chat opening, wallpaper file management, the secure-window flag while a
 * password is set, and opening chats.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Only DefaultSmsAppActivity reports false by default, so every other activity is finished in
     * onCreate unless all required permissions are granted.
     */
    open val isNotDefaultSmsApp: Boolean
        get() = this !is DefaultSmsAppActivity
    var interceptBackPress = false
    var backCounter: String? = null
    var rootView: ViewGroup? = null
    /** The same ad container, under the name the sticker and games screens use. */
    var adContainer: ViewGroup?
        get() = rootView
        set(value) { rootView = value }
    /** The same ad container, under the name the media gallery uses. */
    var contentFrame: ViewGroup?
        get() = rootView
        set(value) { rootView = value }
    /** The same ad container, under the name the translation settings use. */
    var frameContainer: ViewGroup?
        get() = rootView
        set(value) { rootView = value }
    /** The same ad container, under the name the backup settings use. */
    var containerView: ViewGroup?
        get() = rootView
        set(value) { rootView = value }

    /** The day and night theme chooser of this screen. */
    fun getThemeHelper() = ThemeHelper(this)

    /** updateBackInterstitial under the name the media gallery uses. */
    fun populateFrame(backCounter: String?) = updateBackInterstitial(backCounter)

    val app: App get() = applicationContext as App

    override fun onSupportNavigateUp(): Boolean {
        handleBack()
        return true
    }

    /** The toolbar's up arrow; a screen that first undoes something of its own overrides it. */
    open fun handleBack() {
        onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        rootView?.let {
            app.adManager.showBannerAd(it)
        }
        // Re-evaluated on every resume, so setting or clearing the password takes effect the next
        // time any screen comes back. CalculatorActivity is always left capturable.
        if (app.prefs.password != null && this !is CalculatorActivity) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * A leading "video:" (6 characters) is dropped, so "video:a.mp4" and "a.mp4" both resolve to
     * wallpapers/a.mp4. The result of mkdirs is not checked.
     */
    fun getWallpaperFile(fileName: String): File {
        val folder = File(filesDir, "wallpapers")
        if (!folder.exists()) {
            folder.mkdirs()
        }

        var name = fileName
        if (name.startsWith("video:")) {
            name = name.substring(6)
        }
        return File(folder, name)
    }

    fun updateBackInterstitial(backCounter: String?) {
        // With no counter, back is always intercepted. With counter "Chat", the keys used are
        // "counterChatBack" and the remote value "intAdsFreqChatBack".
        interceptBackPress = if (backCounter != null) {
            app.prefs.checkCounterHit("counter${backCounter}Back", app.remoteConfig.getString("intAdsFreq${backCounter}Back"))
        } else {
            true
        }
        this.backCounter = backCounter
        if (interceptBackPress) {
            app.adManager.loadInterstitialAd()
        }
    }

    /**
     * The action runs before finish(), and both wait for the ad manager's callback.
     */
    fun showInterstitial(callAction: Boolean, action: (() -> Unit)?) {
        app.adManager.showInterstitialAd(this) {
            action?.invoke()
            if (callAction) {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // The counter is bumped on every back press, including ones that show an ad.
        // interceptBackPress is not recomputed here; only updateBackInterstitial changes it.
        if (backCounter != null) {
            app.prefs.incrementCounter("counter${backCounter}Back")
        }
        if (interceptBackPress) {
            showInterstitial(true, null)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate.
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content), MultiCallback(6))

        // finish() does not stop execution, so subclass onCreate code after super still runs for a
        // finished activity.
        if (!AppUtils2.isValidSignature(this) ||
            (isNotDefaultSmsApp && !app.hasAllPermissions())
        ) {
            AppUtils.logDebug("BaseActivity.onCreate", "Invalid package name or activity requires permissions - finishing")
            finish()
        }
    }

    /**
     * Open a chat with the given [phone] number with a set of [extras].
     * An interstitial ad may be shown first, depending on the chat-open counter.
     */
    fun openChat(extras: Bundle?, phone: String) {
        // The intent is built only when invoked, so after an ad it starts once the ad flow calls
        // back.
        val openChat = {
            val intent = Intent(this, ChatActivity::class.java)
                .setData(Uri.parse("smsto:$phone"))
                .putExtras(extras ?: Bundle())
            startActivityTimed(intent, null)
            Unit
        }

        if (app.prefs.checkCounterHit(
                "counterChatOpen",
                app.remoteConfig.getString("intAdsFreqChatOpen")
            )
        ) {
            // callAction is false so the current screen stays under the opened chat.
            showInterstitial(false, openChat)
        } else {
            openChat.invoke()
        }
    }

    fun logFirstOpen(screen: String) {
        // Logged once per screen name; the flag persists in preferences under
        // "screenOpened<screen>".
        if (!app.prefs.prefs.getBoolean("screenOpened${screen}", false)) {
            app.prefs.prefs.edit().putBoolean("screenOpened${screen}", true).apply()
            AppUtils.logEventWithParams(this, "${screen}1stOpen")
        }
    }

    fun showNoInternetDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_no_internet, null)
        val dialog = AlertDialog.Builder(this, R.style.NoInternetDialogTheme)
            .setView(dialogView)
            .show()

        dialogView.setOnClickListener {
            dialog.dismiss()
        }

        val noInternetView: NoInternetView = dialogView.findViewById(R.id.noInternetView)
        noInternetView.onClickedAway = {
            dialog.dismiss()
        }
    }

    /** startActivityTimed for an intent that may have no activity (a settings screen): then nothing happens. */
    fun startActivitySafely(intent: Intent, timedRequestCode: Int?) {
        try {
            startActivityTimed(intent, timedRequestCode)
        } catch (e: ActivityNotFoundException) {
            AppUtils.logException("BaseActivity.startActivitySafely", e)
        }
    }

    fun startActivityTimed(intent: Intent, timedRequestCode: Int?) {
        // While a password is set, lastSyncTime is pushed 60000 ms (one minute) ahead of now
        // before leaving.
        if (app.prefs.password != null) {
            app.lastSyncTime = System.currentTimeMillis() + 60000L
        }
        // A null request code means no result is expected.
        if (timedRequestCode != null) {
            startActivityForResult(intent, timedRequestCode)
        } else {
            startActivity(intent)
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0

        fun styleMenuItem(activity: BaseActivity, menuItem: MenuItem?, resId: Int = 0, text: String? = null): View? {
            val actionView = menuItem?.actionView
            // The ImageButton branch needs a nonzero resId. The TextView branch runs for any
            // resId, and 0 means no end drawable.
            when {
                actionView is ImageButton && resId != 0 -> {
                    actionView.setImageResource(resId)
                }
                menuItem?.actionView is TextView -> {
                    val buttonText = menuItem.actionView as TextView
                    buttonText.isClickable = true
                    buttonText.gravity = Gravity.CENTER_VERTICAL
                    buttonText.setTypeface(buttonText.typeface, Typeface.BOLD)
                    // The product is truncated before the integer halving: density 2.75 gives
                    // 16.5, then 16, then 8 px.
                    buttonText.compoundDrawablePadding = (buttonText.resources.displayMetrics.density * 6).toInt() / 2
                    buttonText.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0)
                    buttonText.text = text
                }
            }

            // Background and padding apply to any action view type, not only the two handled
            // above.
            val outValue = TypedValue()
            // Was a numeric attr id (type byte 0x03): aapt 1 puts attr at 0x01, so it is named here.
            activity.theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true)
            actionView?.setBackgroundResource(outValue.resourceId)
            // 6 dp vertical and 12 dp horizontal: at density 3 that is 18 and 36 px.
            val padding = (6 * activity.resources.displayMetrics.density).toInt()
            actionView?.setPadding(padding * 2, padding, padding * 2, padding)
            return actionView
        }
    }
}
