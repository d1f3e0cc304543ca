/*
 * Dispatches clicks for many unrelated screens through one listener: the integer action picks a
 * branch, and obj is cast to the type that branch expects, so each pairing of action and object
 * must match or the cast throws ClassCastException. Most branches call into the screen, start an
 * activity or change a view. A few keep small state machines, such as voice recording and the
 * translation toggle. The secondary constructor fixes action 0 for highlight dialog buttons and
 * stores the button's own callback, which runs after the dialog closes. Any action above 22 throws
 * UnsupportedOperationException.
 */
package app.actions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.chat.ui.VoiceRecordKeyboardFragment
import app.contacts.ContactListFragment
import app.databinding.ChatsBinding
import app.intruder.IntruderDetailFragment
import app.media.MultiTypeHolder
import app.sticker.StickerTabsFragment
import androidx.core.app.ActivityCompat
import app.ui.ComposerViewHolder
import app.ui.DownloadItemHolder
import app.ui.StickerEmojiPanel
import com.soltetix.messenger.R
import com.soltetix.messenger.ResourceDownloadService
import com.facebook.internal.WebDialog
import com.facebook.login.DeviceAuthDialog
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.google.android.material.datepicker.MaterialDatePicker
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.DefaultSmsAppActivity
import com.soltetix.messenger.bubble.ChatHeadService
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatMenuFragment
import com.soltetix.messenger.chat.ChatMessagesFragment
import com.soltetix.messenger.chat.MmsContactActivity
import com.soltetix.messenger.chat.MmsDetailActivity
import com.soltetix.messenger.games.GameActivity
import com.soltetix.messenger.lock.CalculatorOnboardingActivity
import com.soltetix.messenger.lock.PasswordResetActivity
import com.soltetix.messenger.premium.InviteFriendsActivity
import com.soltetix.messenger.sticker.StickerStoreActivity
import com.soltetix.messenger.telegram.CodeInputActivity
import com.soltetix.messenger.translate.SettingsTranslationActivity
import ezvcard.property.Email

/**
 * obj is untyped so one class can serve every branch; action is fixed at construction and chosen
 * from on each click.
 */
class ActionClickListener(val obj: Any, val action: Int) : View.OnClickListener {

    /** A highlight dialog button's own action, run after action 0 has dismissed the dialog. */
    var onClick: (() -> Any?)? = null

    /**
     * Binds to a MultiTypeHolder with action 0 and keeps the button callback in the onClick
     * property, not the method of the same name.
     */
    constructor(holder: MultiTypeHolder, onClick: (() -> Any?)?, index: Int) : this(holder, 0) {
        this.onClick = onClick
    }

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // Dismisses the holder's dialog first, then runs the button callback; a null
                // secondary or a null callback is skipped.
                val holder = obj as MultiTypeHolder
                (holder.secondary as AlertDialog?)?.dismiss()
                onClick?.invoke()
            }
            1 -> {
                // Asks for every permission the app reports as required; the answer arrives in the
                // activity's onRequestPermissionsResult with request code 2.
                ActivityCompat.requestPermissions(
                    obj as DefaultSmsAppActivity,
                    obj.app.getRequiredPermissions().toTypedArray(),
                    2
                )
            }
            2 -> {
                obj as ChatHeadService
                obj.stopSelf()
            }
            3 -> (obj as ChatMenuFragment).callContact()
            4 -> {
                val parent = obj as FragmentActivity
                // A panel shown in ChatActivity is closed before switching to page 0; other
                // activities switch page directly.
                if (parent is ChatActivity) {
                    val chatActivity = parent as ChatActivity?
                    if (chatActivity!!.isPanelShown) {
                        chatActivity.togglePanel()
                    }
                }
                (parent as ChatHostActivity).setPage(0)
            }
            5 -> {
                val frag = obj as ChatMessagesFragment
                // Resets scrollPosition to -1 first, then runs the scrollToLatest runnable
                // synchronously on this thread.
                frag.scrollPosition = -1
                frag.scrollToLatest.run()
            }
            6 -> {
                val binding = obj as ChatsBinding
                (binding.editText as EditText).setText("")
            }
            7 -> {
                val activity = obj as MmsContactActivity
                // Builds a contact-insert intent from the vCard: the name, then up to three phones
                // and three emails, each with the first of its types as the type extra, or null if
                // it has none.
                val intent = Intent(Intent.ACTION_INSERT)
                    .setType(ContactsContract.Contacts.CONTENT_TYPE)
                    .putExtra(ContactsContract.Intents.Insert.NAME, activity.vcard.formattedName.value)

                val phones = activity.vcard.telephoneNumbers
                // Each size check fills one more slot: with two numbers, primary and secondary are
                // set and the third check is skipped; a fourth number is dropped.
                if (phones.size >= 1) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phones[0].text)
                        .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, phones[0].types.firstOrNull()?.value)
                }
                if (phones.size >= 2) {
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phones[1].text)
                        .putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, phones[1].types.firstOrNull()?.value)
                }
                if (phones.size >= 3) {
                    // No ContactsContract constant is used for the third slot, so these extra keys
                    // are written as plain strings.
                    intent.putExtra("tertiary_phone", phones[2].text)
                        .putExtra("tertiary_phone_type", phones[2].types.firstOrNull()?.value)
                }

                val emails: List<Email> = activity.vcard.emails
                if (emails.size >= 1) {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emails[0].value)
                        .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, emails[0].types.firstOrNull()?.value)
                }
                if (emails.size >= 2) {
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, emails[1].value)
                        .putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, emails[1].types.firstOrNull()?.value)
                }
                if (emails.size >= 3) {
                    intent.putExtra("tertiary_email", emails[2].value)
                        .putExtra("tertiary_email_type", emails[2].types.firstOrNull()?.value)
                }

                activity.startActivityTimed(intent, null)
                // The screen finishes right after the insert screen is started, whatever the
                // contacts app then does.
                activity.finish()
            }
            8 -> {
                val activity = obj as MmsDetailActivity
                val binding = activity.binding
                // Toggles playback, then updates the progress display for the new state in either
                // case.
                if (binding.videoView.isPlaying) {
                    binding.videoView.pause()
                } else {
                    binding.videoView.start()
                }
                activity.updateProgress()
            }
            9 -> {
                val frag = obj as VoiceRecordKeyboardFragment
                // Two flags give the states: nothing recorded and idle starts recording; recording
                // with no result stops it; with a recording, a live player is stopped, otherwise
                // the preset is applied and playback starts with it and an empty completion
                // callback.
                if (!frag.hasRecording() && !frag.isRecording()) {
                    frag.startRecording()
                } else if (!frag.hasRecording() && frag.isRecording()) {
                    frag.stopRecording()
                } else {
                    if (frag.player != null) {
                        frag.stopPlayback()
                    } else {
                        frag.applyPreset {
                            preset -> frag.startPlayback(preset) { }
                        }
                    }
                }
            }
            // Behaves as a back press on the game screen.
            10 -> (obj as GameActivity).onBackPressed()
            11 -> {
                val act = obj as CalculatorOnboardingActivity
                // Finishes and turns off the exit animation; overridePendingTransition has to come
                // right after finish to take effect.
                act.finish()
                act.overridePendingTransition(0, 0)
            }
            12 -> {
                // The location settings intent carries FLAG_ACTIVITY_NEW_TASK and is started from
                // the fragment.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (obj as IntruderDetailFragment).startActivity(intent)
            }
            // Shows the interstitial with callAction true; its callback finishes the screen with
            // no exit animation.
            13 -> (obj as PasswordResetActivity).showInterstitial(true, {
                val act = obj as Activity
                act.finish()
                act.overridePendingTransition(0, 0)
            })
            14 -> {
                val frag = obj as ContactListFragment
                // If no contacts app handles the insert, the click does nothing.
                try {
                    frag.startActivity(
                        Intent(Intent.ACTION_INSERT)
                            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                    )
                } catch (e: ActivityNotFoundException) {
                    // No contacts app can handle the insert
                }
            }
            15 -> {
                val activity = obj as InviteFriendsActivity
                // A premium user must pick at least maxInvites contacts; with fewer, for example 2
                // of 3, the click is ignored. Non-premium users go on with any count.
                if (activity.isPremium && activity.selectedContactIds.size < activity.maxInvites) return
                if (activity.isPremium) {
                    AppUtils.logEvent(activity, App.AnalyticsEvent.PremiumInvite)
                }
                // The button is hidden and a progress bar shown while invitations send; a GONE
                // button takes no further clicks.
                val binding = activity.binding
                (binding.inviteButton as Button).visibility = View.GONE
                (binding.progressBar as ProgressBar).visibility = View.VISIBLE

                activity.app
                // The invitations go out in the background; then an interstitial shows before
                // ActionHandler 13 saves the invited list and finishes.
                App.runInBackground(
                    { activity.sendInvitations() },
                    { result -> activity.showInterstitial(false) {
                        ActionHandler(activity, 13).invoke(result)
                    } })
            }
            16 -> {
                val frag = obj as StickerTabsFragment
                // The result comes back to the fragment's onActivityResult with request code
                // 14859; the extra is a boolean set to true.
                val intent = Intent(v.context, StickerStoreActivity::class.java)
                    .putExtra("StickerSetActivity.EXTRA_SEND_FINISHES", true)
                frag.startActivityForResult(intent, 14859)
            }
            17 -> {
                val activity = obj as CodeInputActivity
                // Looks up two client packages in turn; info stays null only if neither is
                // installed.
                var info: ApplicationInfo?
                try {
                    info = activity.packageManager.getApplicationInfo("org.telegram.messenger", 0)
                } catch (ignored: PackageManager.NameNotFoundException) {
                    try {
                        info = activity.packageManager.getApplicationInfo("org.thunderdog.challegram", 0)
                    } catch (e2: PackageManager.NameNotFoundException) {
                        info = null
                    }
                }
                // With no client installed, a dialog offers a store link; the store intent starts
                // only if some app resolves it.
                if (info == null) {
                    val title = activity.getString(R.string.telegram_install_title)
                    val message = activity.getString(R.string.telegram_install_message)
                    val holder = MultiTypeHolder(activity, R.drawable.ic_dialog_telegram_install, title, message)
                    holder.setupButtonWithIcon(activity.getString(R.string.telegram_install_button), 0) {
                        val store = Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=org.telegram.messenger"))
                        if (store.resolveActivity(activity.packageManager) != null) {
                            activity.startActivityTimed(store, null)
                        }
                    }
                    holder.showDialog()
                } else {
                    // Opens the installed client by its launch intent; a package with no launcher
                    // activity gives null and nothing happens.
                    val launch = activity.packageManager.getLaunchIntentForPackage(info.packageName)
                    if (launch != null) {
                        activity.startActivityTimed(launch, null)
                    }
                }
            }
            18 -> {
                val activity = obj as SettingsTranslationActivity
                // The default is true. Enabled flips to a stored false; disabled removes the key
                // so the default true returns. Fresh install: the first click stores false, the
                // next removes it and reads true again.
                activity.app.prefs.prefs.also {
                    val enabled = it.getBoolean("translate", true)
                    if (enabled) it.edit().putBoolean("translate", !enabled).apply()
                    else it.edit().remove("translate").apply()
                }
                // The event is chosen from the value read after the edit, so it matches the new
                // state; apply updates the in-memory preferences at once.
                AppUtils.logEvent(
                    activity,
                    if (activity.app.prefs.prefs.getBoolean("translate", true)) App.AnalyticsEvent.TranslateActivated
                    else App.AnalyticsEvent.TranslateDeactivated
                )
            }
            19 -> {
                val holder = obj as DownloadItemHolder
                val app = AppUtils.getApp(holder.itemView.context)
                val itemView = holder.itemView
                // Online, the download service starts for this resource and the row is refreshed;
                // offline, the dialog shows only when the view's context is a BaseActivity,
                // otherwise the click does nothing.
                if (app.isNetworkConnected) {
                    ResourceDownloadService.start(itemView.context, holder.resourceId)
                    holder.updateViews()
                } else {
                    val context = itemView.context
                    val activity = if (context is BaseActivity) context else null
                    activity?.showNoInternetDialog()
                }
            }
            20 -> {
                // Calls the panel's close callback only if one is set.
                val close = (obj as StickerEmojiPanel).onClose
                if (close != null) {
                    close()
                }
            }
            21 -> {
                val holder = obj as ComposerViewHolder
                // Clears the composer text.
                holder.editText.setText("")
            }
            // Cancels the web dialog.
            22 -> (obj as WebDialog).cancel()
            // Actions 23 to 28 and the fallback need the libraries' internals and are left out.
            else -> throw UnsupportedOperationException("library click handlers: library internals") /* 23 -> DeviceAuthDialog.m(obj as DeviceAuthDialog, v)
            24 -> NetworkStateItemViewHolder.a(obj as NetworkStateItemViewHolder, v)
            25 -> GPHMediaTypeView.c(obj as GPHMediaTypeView, v)
            26 -> GPHVideoControls.d(obj as () -> Unit, v)
            27 -> GiphyDialogFragment.l(obj as GiphyDialogFragment, v)
            28 -> UserProfileInfoDialog.c(obj as UserProfileInfoDialog, v)
            else -> MaterialDatePicker.k(obj as MaterialDatePicker<*>, v) */
        }
    }
}
