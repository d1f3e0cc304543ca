/*
 * Carries out the action of one ProfileActivity row, picked once by the mode given at
 * construction. Preference toggles write the flipped value and then read it back into the matching
 * switch. Other modes build email, share or store intents, open settings screens, or show dialogs
 * whose choices go to ProfileFontDialogListener, DialogClickListener and ProfileActionCallable.
 * All state is reached through activity.app.prefs and activity.binding, and mode 11 connects
 * TelegramConnector with ProfileCallback mode 1 so the result lands back on the same activity.
 */
package app.contacts

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.chat.ui.ChoiceDialog
import app.dispatch.ActionRunnable
import app.media2.MediaUtils.Companion.canShowOverlay
import app.overlay.showConfirmDialog
import app.telegram.TelegramConnector
import app.util.ContextUtils
import app.util.tracing.StreamUtils
import app.wifidirect.ClickActionListener
import app.wifidirect.DialogClickListener
import com.soltetix.messenger.App
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.backup.SettingsBackupActivity
import com.soltetix.messenger.lock.SettingsLockActivity
import com.soltetix.messenger.AppUtils.logEvent
import com.soltetix.messenger.AppUtils.logException
import com.soltetix.messenger.main.ProfileActivity
import com.soltetix.messenger.main.SettingsAvatarActivity
import com.soltetix.messenger.main.SettingsNotificationsActivity
import com.soltetix.messenger.main.SettingsRingtoneActivity
import com.soltetix.messenger.main.SettingsSimActivity
import com.soltetix.messenger.main.SettingsWallpaperActivity
import com.soltetix.messenger.premium.CoinsPurchaseActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.sticker.StickerStoreActivity
import com.soltetix.messenger.translate.SettingsTranslationActivity
import java.io.File
import java.util.Locale

// Click handler for the rows of ProfileActivity, selected by mode.
class ProfileClickListener(private val activity: ProfileActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Flips quickReply, treating a missing value as true, so the first tap stores
                // false. apply() updates the in-memory preferences at once, so the read on the
                // next line already sees the new value.
                activity.app.prefs.prefs.edit().putBoolean("quickReply", !activity.app.prefs.prefs.getBoolean("quickReply", true)).apply()
                activity.binding.quickReplySwitch.isChecked = activity.app.prefs.prefs.getBoolean("quickReply", true)
            }
            1 -> {
                // Same toggle pattern as quickReply, with deliveryReport also defaulting to true.
                activity.app.prefs.prefs.edit().putBoolean("deliveryReport", !activity.app.prefs.prefs.getBoolean("deliveryReport", true)).apply()
                activity.binding.deliverySwitch.isChecked = activity.app.prefs.prefs.getBoolean("deliveryReport", true)
            }
            2 -> {
                // SENDTO with a mailto: URI limits the chooser to apps that handle email.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ContextUtils.appContext.getString(R.string.developer_email)))
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.action_send_feedback))
                // The body starts with two CRLF line breaks, then the app name, a version string,
                // the Android release, the API level and the device locale's display name.
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "\r\n\r\nSent from ${activity.getString(R.string.app_name)} v3.26.2/231 Android ${Build.VERSION.RELEASE} API${Build.VERSION.SDK_INT} ${Locale.getDefault().displayName}",
                )
                activity.startActivityTimed(Intent.createChooser(intent, activity.getString(R.string.action_send_feedback)), null)
            }
            3 -> activity.app.requestDefaultSmsApp(activity, 2)
            4 -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                // The share text is the share_app template filled with the release_package string.
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app, ContextUtils.appContext.getString(R.string.release_package)))
                activity.startActivityTimed(Intent.createChooser(intent, activity.getString(R.string.action_share)), null)
            }
            5 -> StreamUtils.showRateDialog(activity)
            6 -> {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "text/plain"
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ContextUtils.appContext.getString(R.string.developer_email)))
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.premium_purchase))
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.premium_purchase_text))
                activity.startActivityTimed(Intent.createChooser(intent, activity.getString(R.string.premium_purchase)), null)
            }
            7 -> {
                // If starting the store subscriptions page throws ActivityNotFoundException, it is
                // logged under ProfileActivity.onSubscription and the tap has no other effect.
                try {
                    activity.startActivityTimed(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?package=${activity.packageName}"),
                        ),
                        null,
                    )
                } catch (e: ActivityNotFoundException) {
                    logException("ProfileActivity.onSubscription", e)
                }
            }
            8 -> activity.startActivity(Intent(activity, StickerStoreActivity::class.java))
            // Started for a result, which comes back to ProfileActivity under request code 1.
            9 -> activity.startActivityForResult(Intent(activity, PremiumActivity::class.java), 1)
            10 -> {
                // Marks lock as seen before the screen opens; modes 12 and 13 do the same for
                // wallpaper and airMsg.
                activity.app.prefs.setFeatureSeen("lock")
                activity.startActivity(Intent(activity, SettingsLockActivity::class.java))
            }
            11 -> {
                // The switch first shows the stored Telegram state; ProfileCallback mode 1 later
                // overwrites it with the Boolean the connector reports and calls setupShortcuts
                // again.
                activity.binding.telegramSwitch.isChecked = activity.app.prefs.isTelegramOn
                TelegramConnector(activity).connect(ProfileCallback(activity, 1))
                activity.setupShortcuts()
            }
            12 -> {
                activity.app.prefs.setFeatureSeen("wallpaper")
                activity.startActivity(Intent(activity, SettingsWallpaperActivity::class.java))
            }
            13 -> {
                activity.app.prefs.setFeatureSeen("airMsg")
                activity.startActivity(Intent(activity, AirMsgActivity::class.java))
            }
            14 -> activity.startActivity(Intent(activity, SettingsBackupActivity::class.java))
            15 -> activity.startActivity(Intent(activity, SettingsTranslationActivity::class.java))
            16 ->
                if (!activity.app.prefs.isChatHead && !canShowOverlay(activity)) {
                    showConfirmDialog(activity)
                } else {
                    activity.app.prefs.isChatHead(!activity.app.prefs.isChatHead)
                    activity.binding.chatHeadSwitch.isChecked = activity.app.prefs.isChatHead
                    // The event logged reflects the state after the toggle.
                    logEvent(activity, if (activity.app.prefs.isChatHead) App.AnalyticsEvent.ChatHeadActivated else App.AnalyticsEvent.ChatHeadDeactivated)
                }
            17 ->
                if (activity.app.isNetworkConnected) {
                    activity.startActivity(Intent(view.context, CoinsPurchaseActivity::class.java))
                } else {
                    activity.showNoInternetDialog()
                }
            18 -> {
                // Inflated without a parent; the view becomes the dialog's content through
                // setView.
                val rootView = activity.layoutInflater.inflate(R.layout.dialog_edit_profile, null)
                val editText = rootView.findViewById<EditText>(R.id.editText)
                editText.setText(activity.app.prefs.profileName)
                val alertDialogBuilder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                alertDialogBuilder.setView(rootView)
                val dialog = alertDialogBuilder.show()
                dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_rounded_black_shadow_holo)
                // Saving is handled by DialogClickListener mode 7, which receives the edit text,
                // the activity and the open dialog.
                rootView.findViewById<Button>(R.id.btnSave).setOnClickListener(
                    DialogClickListener(editText, 7, activity, dialog),
                )
                // Posted so ActionRunnable mode 22 runs after the dialog's view is attached and
                // laid out.
                editText.post(ActionRunnable(22, editText, activity))
            }
            // Modes 19 to 21 reuse other rows by simulating a click, so they behave exactly like
            // the help, backup and lock rows' own listeners.
            19 -> activity.binding.helpItem.performClick()
            20 -> activity.binding.backupItem.performClick()
            21 -> activity.binding.lockItem.performClick()
            22 -> activity.startActivity(Intent(activity, SettingsRingtoneActivity::class.java))
            23 -> {
                val choiceDialog =
                    ChoiceDialog(
                        activity,
                        ProfileActionCallable(activity, 2),
                        ProfileActionCallable(activity, 3),
                    )
                // The delete button is shown only when a saved profile.png exists in the app's
                // files directory; otherwise the dialog offers just the two ProfileActionCallable
                // choices.
                if (File(activity.filesDir, "profile.png").exists()) {
                    val deleteListener =
                        ClickActionListener(
                            2,
                            choiceDialog,
                            ProfileActionCallable(activity, 4),
                        )
                    choiceDialog.dismissButton.setOnClickListener(deleteListener)
                    choiceDialog.dismissButton.visibility = View.VISIBLE
                }
                choiceDialog.show(choiceDialog.dialogView, true, null)
            }
            24 -> {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.prefTitleFontSize)
                // The four labels map to positions 0 to 3. The checked item is the stored
                // fontSize, which defaults to 0 (very small), and the tapped position goes to
                // ProfileFontDialogListener mode 0.
                builder.setSingleChoiceItems(
                    arrayOf(
                        activity.getString(R.string.fontVerySmall),
                        activity.getString(R.string.fontSmall),
                        activity.getString(R.string.fontLarge),
                        activity.getString(R.string.fontExtraLarge),
                    ),
                    activity.app.prefs.prefs.getInt("fontSize", 0),
                    ProfileFontDialogListener(activity, 0),
                )
                // Cancel has no listener of its own, so AlertDialog just dismisses on it.
                builder.setNegativeButton(R.string.cancel, null)
                // The window exists only after show(), so the rounded background is applied to the
                // shown dialog.
                builder.show().window?.setBackgroundDrawableResource(R.drawable.dialog_rounded_black_shadow_holo)
            }
            25 -> activity.startActivity(Intent(activity, SettingsAvatarActivity::class.java))
            26 -> activity.startActivity(Intent(activity, SettingsSimActivity::class.java))
            27 -> activity.startActivity(Intent(activity, SettingsNotificationsActivity::class.java))
            28 -> {
                // Writes the negation of isPersistentNotification under the persistentNotification
                // key. It then syncs the switch, rebuilds the notification and logs only when the
                // result is off.
                activity.app.prefs.prefs.edit().putBoolean("persistentNotification", !activity.app.prefs.isPersistentNotification).apply()
                activity.binding.persistentSwitch.isChecked = activity.app.prefs.isPersistentNotification
                activity.app.updatePersistentNotification()
                if (!activity.app.prefs.isPersistentNotification) logEvent(activity, App.AnalyticsEvent.PersistentNotificationDisable)
            }
            else -> {
                // Marking nightMode as seen and hiding its row happen before the dialog opens,
                // whether or not a choice is made.
                activity.app.prefs.setFeatureSeen("nightMode")
                activity.binding.nightModeItem.visibility = View.GONE
                // The third "default" entry is added only on API 29 and above. Positions are the
                // stored nightMode values: 0 dark, 1 light, 2 default.
                val isAndroid10 = Build.VERSION.SDK_INT >= 29
                val items = mutableListOf(activity.getString(R.string.brightnessDark), activity.getString(R.string.brightnessLight))
                if (isAndroid10) {
                    items.add(activity.getString(R.string.default_))
                }
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.prefTitleNightMode)
                // The checked item is prefs.nightMode, and ProfileFontDialogListener mode 1
                // receives the tapped position.
                builder.setSingleChoiceItems(
                    items.toTypedArray(),
                    activity.app.prefs.nightMode,
                    ProfileFontDialogListener(activity, 1),
                )
                builder.setNegativeButton(R.string.cancel, null)
                builder.show().window?.setBackgroundDrawableResource(R.drawable.dialog_rounded_black_shadow_holo)
            }
        }
    }
}
