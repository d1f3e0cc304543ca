/*
 * Runs one of sixteen unrelated click actions, chosen by the action code: codes 0 to 14 each have
 * their own branch, and any other code falls through to the suggestion branch. The fields first,
 * second and third hold that branch's objects without a type, and onClick casts them to what the
 * branch needs. Both constructors only fill the four fields and all are vals, so a listener
 * instance always performs the same action with the same objects. A payload of the wrong type for
 * its code fails with ClassCastException when clicked, not when the listener is built.
 */
package app.wifidirect

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import bindings.PairBinding
import app.util.ListUtils
import conversations.ChatHost
import conversations.ConversationSelector
import dialogs.DismissClickListener
import dialogs.ProviderPrompt
import intents.ConversationIntents
import app.contacts.ContactListFragment
import androidx.loader.app.LoaderManager
import app.ui.PhoneNumberFormatter
import databinding.ContactsBinding
import app.contacts.ContactViewHolder
import app.contacts.ConversationViewHolder
import app.contacts.RingtonePickerFragment
import model.Conversation
import pickers.DateTimeBinding
import stickers.StickerSetsFragment
import app.sticker.StickerStoreAdapter
import app.core.StringUtils
import widgets.MenuItemAction
import widgets.MenuItemHolder
import app.ui.PhoneNumbers
import widgets.SuggestionView
import com.soltetix.messenger.ActionCallback
import com.soltetix.messenger.App
import com.soltetix.messenger.AppHelper
import com.soltetix.messenger.AppPreferences
import com.soltetix.messenger.BackgroundTask
import app.actions.BaseActivity
import com.soltetix.messenger.ConfirmClickListener
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.ChatInputFragment
import com.soltetix.messenger.main.ProfileActivity
import com.soltetix.messenger.main.SettingsRingtoneActivity
import com.soltetix.messenger.sticker.StickerSet
import com.soltetix.messenger.sticker.StickerSetActivity
import com.soltetix.messenger.sticker.StickerStoreFragment
import com.soltetix.messenger.telegram.RegisterActivity
import com.soltetix.messenger.utils.ConversationContactCache
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TimePicker
import databinding.RingtoneListBinding
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView
import java.util.Calendar

class DialogClickListener : View.OnClickListener {
    /**
     * Picks the branch in onClick. Codes 0 to 14 have their own branch and every other value takes
     * the else branch.
     */
    @JvmField val action: Int
    /**
     * The three payload slots mean different things per action. The dial constructor stores third
     * as the dialog, first as the activity and second as the contact.
     */
    @JvmField val third: Any?
    @JvmField val first: Any?
    @JvmField val second: Any?

    constructor(dialog: DialogInterface, activity: BaseActivity, contact: ConversationContactCache.Contact) {
        // Fixes the code to 2, the dial branch, so callers only pass the dialog, activity and
        // contact.
        action = 2
        third = dialog
        first = activity
        second = contact
    }

    /**
     * Each branch reads only its own slots. Casts happen here, so a mismatch between action and
     * payload shows up only on the first click.
     */
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val text = first as EditText
                val current: CharSequence = text.text
                // Empty text makes the click do nothing and leaves the dialog open. Any non-empty
                // text, even spaces, is saved as the profile name.
                if (current.length > 0) {
                    val activity = second as AirMsgActivity
                    val preferences = activity.app.prefs
                    val name = text.text.toString()
                    preferences.prefs.edit().putString("profileName", name).apply()
                    (third as DialogInterface).dismiss()
                    // Runs after dismissal so the activity reacts only once the dialog is gone.
                    activity.onProfileNameSaved()
                }
            }
            1 -> {
                val host = second as ChatHost
                val address = host.address
                val preferences = first as AppPreferences
                // Flips the stored mark for this address. Unmarked becomes marked and the reverse,
                // based on the value read just before.
                preferences.setMarked(address, !preferences.isMarked(address))
                (third as ChatInputFragment).setMenuOpen(false)
                // The host is also cast to ChatActivity here, so this branch only works when the
                // ChatHost is that activity.
                val activity = host as ChatActivity
                val fragment = activity.getMenuFragment()
                // The menu fragment may be absent. In that case only the preference and the input
                // menu state change.
                if (fragment != null) {
                    fragment.update(activity)
                }
            }
            2 -> {
                (third as DialogInterface).dismiss()
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call. The dialog is dismissed before the activity starts.
                val intent = Intent(
                    "android.intent.action.DIAL",
                    Uri.parse("tel:" + (second as ConversationContactCache.Contact).number)
                )
                val activity = first as BaseActivity
                activity.startActivitySafely(intent, null)
            }
            3 -> {
                val selector = first as ConversationSelector
                // In selection mode a click toggles this conversation. Otherwise the stored lambda
                // runs, normally to open it.
                if (selector.isSelecting()) {
                    selector.toggleSelection(second as Conversation)
                } else {
                    (third as Function0<*>).invoke()
                }
            }
            // The order matters: the shared flag is cleared, then the sheet dismissed, then the
            // callback read from the ObjectRef at click time. A callback stored after this
            // listener was built still runs, and a null one is skipped.
            4 -> {
                (first as kotlin.jvm.internal.Ref.BooleanRef).element = false
                (second as BottomSheetDialog).dismiss()
                val callback = (third as kotlin.jvm.internal.Ref.ObjectRef<*>).element as Function0<*>?
                callback?.invoke()
            }
            5 -> {
                // Example: lastClickTime 10000 and a click at 10800 gives 800, which is ignored. A
                // click at 11001 gives 1001, which passes and stores the new time.
                val currentTimeMillis = System.currentTimeMillis()
                val holder = first as ConversationViewHolder
                // Ignores clicks within one second of the previous one
                if (currentTimeMillis - holder.lastClickTime > 1000L) {
                    holder.lastClickTime = System.currentTimeMillis()
                    val conversation = second as Conversation
                    val type = conversation.transportType
                    val context = third as Context
                    // Type 3 conversations open through ConversationIntents with the item view's
                    // context. All other types go through the activity's openConversation.
                    if (type == 3) {
                        val itemContext = holder.itemView.context
                        context.startActivity(ConversationIntents.create(conversation, itemContext))
                    } else {
                        // If the context is not a BaseActivity, the click opens nothing, though
                        // lastClickTime was already updated.
                        val activity = context as? BaseActivity
                        if (activity != null) {
                            val title = conversation.title ?: ""
                            val bundle = Bundle()
                            bundle.putLong("com.soltetix.messenger.chat.EXTRA_THREAD_ID", conversation.threadId)
                            // The thread id travels in the bundle and a missing title becomes an
                            // empty string.
                            activity.openConversation(bundle, title)
                        }
                    }
                }
            }
            6 -> {
                val binding = second as ContactsBinding
                // Stays null when the list has no adapter, which sends the click to the
                // typed-number path below.
                var id: Long? = null
                val adapter = (binding.recyclerView as AlphabetIndexFastScrollRecyclerView).adapter
                if (adapter != null) {
                    id = adapter.getItemId(
                        (binding.recyclerView as AlphabetIndexFastScrollRecyclerView)
                            .getChildAdapterPosition((third as ContactViewHolder).itemView)
                    )
                }
                val fragment = first as ContactListFragment
                // A null adapter or an id of -1 falls back to the typed search text. That path
                // throws if searchQuery is null.
                if (id != null && id != -1L) {
                    val bundle = Bundle()
                    bundle.putLong("LOADER_CONTACT_PHONENUMBERS_CONTACT_ID", id)
                    // Loader 2 is restarted with the contact id, and the fragment is the loader
                    // callback. The chosen contact's numbers therefore arrive through the
                    // fragment's loader handling, not here.
                    LoaderManager.getInstance(fragment).restartLoader(2, bundle, fragment)
                } else {
                    val context = fragment.requireContext()
                    val searchText = fragment.searchQuery!!
                    // The typed search text is formatted to E.164 before the fragment receives it
                    // as the selected number.
                    fragment.selectNumber(PhoneNumberFormatter.formatE164(context, searchText))
                }
            }
            7 -> {
                val text = first as EditText
                val current: CharSequence = text.text
                // Same save as action 0, but the profile screen then refreshes its own label
                // instead of calling back.
                if (current.length > 0) {
                    val activity = second as ProfileActivity
                    val preferences = activity.app.prefs
                    val name = text.text.toString()
                    preferences.prefs.edit().putString("profileName", name).apply()
                    (third as DialogInterface).dismiss()
                    val binding = activity.binding
                    // Rereads the stored name, falling back to the default string when the
                    // preference yields null.
                    val profileName = activity.app.prefs.profileName
                        ?: activity.getString(R.string.default_profile_name)
                    binding.profileName.setText(profileName)
                }
            }
            8 -> {
                val fragment = first as RingtonePickerFragment
                val selectingActivity = fragment.activity as? SettingsRingtoneActivity
                val ringtone = second as Ringtone
                // The chosen ringtone's uri is stored on the settings activity only when the
                // fragment sits in that activity.
                if (selectingActivity != null) {
                    selectingActivity.selectedRingtone = ringtone.uri
                }
                val adapter = (third as RingtoneListBinding).recyclerView.adapter
                // Redraws the whole list so the new selection marker shows.
                adapter?.notifyDataSetChanged()
                val playingActivity = fragment.activity as? SettingsRingtoneActivity
                if (playingActivity != null) {
                    val notificationUri = ringtone.getNotificationUri()
                    if (notificationUri != null) {
                        // The player is reset before each preview, so a ringtone already playing
                        // stops first. prepare() runs synchronously on the click thread.
                        try {
                            playingActivity.mediaPlayer.reset()
                            playingActivity.mediaPlayer.setDataSource(playingActivity, notificationUri)
                            playingActivity.mediaPlayer.prepare()
                            playingActivity.mediaPlayer.start()
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            9 -> {
                // Opens the set by id. EXTRA_SEND_FINISHES is true, and the fragment starts the
                // activity so results return to it.
                val intent = Intent(second as Context, StickerSetActivity::class.java)
                    .putExtra("StickerSetActivity.EXTRA_STICKER_SET_ID", (third as StickerSet).id)
                    .putExtra("StickerSetActivity.EXTRA_SEND_FINISHES", true)
                (first as StickerSetsFragment).startActivity(intent)
            }
            10 -> {
                val stickerPreferences = AppHelper.from((first as StickerStoreAdapter).context).getStickerPreferences()
                val set = second as StickerSet
                // Removing the set's unlock key and its id from the saved list both happen before
                // the background task starts.
                stickerPreferences.prefs.edit().remove("setUnlocked" + set.id).apply()
                val list = ListUtils.toArrayList(stickerPreferences.getSetIds())
                list.remove(set.id)
                stickerPreferences.saveSetIds(list)
                AppHelper.from(stickerPreferences.context)
                // Task 18 runs in the background with the set and preferences, while the fragment
                // refreshes right away without waiting for it.
                App.runInBackground(BackgroundTask(18, set, stickerPreferences), null)
                (third as StickerStoreFragment).refresh()
            }
            11 -> {
                val binding = first as PairBinding
                val firstText = (binding.firstView as EditText).text
                // Both fields must contain non-blank text after trimming. Otherwise the click does
                // nothing and no dialog appears.
                if (StringUtils.trim(firstText).length != 0) {
                    val secondText = (binding.secondView as EditText).text
                    if (StringUtils.trim(secondText).length != 0) {
                        val activity = second as RegisterActivity
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(R.string.register_confirm_title)
                        builder.setMessage(third as String)
                        // Confirming hands the binding and activity to ConfirmClickListener, and
                        // "edit" just dismisses, leaving the fields as entered.
                        builder.setPositiveButton(R.string.register_confirm_ok, ConfirmClickListener(1, binding, activity))
                        builder.setNegativeButton(R.string.register_confirm_edit, DismissClickListener(1))
                        builder.show()
                    }
                }
            }
            12 -> {
                (first as BottomSheetDialog).dismiss()
                val prompt = second as ProviderPrompt
                // The sheet is dismissed first. A disabled provider is then reported to the
                // activity and the callback is not run.
                val enabled = prompt.app.isProviderEnabled()
                val activity = prompt.activity
                if (!enabled) {
                    (activity as BaseActivity).onProviderDisabled()
                } else {
                    val app = prompt.app
                    app.getMessageProvider().initialize()
                    // The error dialog only warns. The callback still receives true whether or not
                    // initialization succeeded.
                    if (!app.getMessageProvider().isInitialized()) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(R.string.free_messages_title)
                        builder.setMessage("Free message provider failed to initialize, please try reinstalling the application or contact support.")
                        builder.setPositiveButton(R.string.permission_ok, DismissClickListener(2))
                        builder.show()
                    }
                    (third as Function1<Boolean, *>).invoke(true)
                }
            }
            13 -> {
                val item = first as MenuItemAction
                // A direct action takes priority over the intent. The intent starts only when the
                // holder view's context is an Activity, and the third callback runs in every case.
                val callback = item.action
                if (callback != null) {
                    callback.invoke()
                } else {
                    val intent = item.intent
                    if (intent != null) {
                        val context = (second as MenuItemHolder).view.context
                        val activity = context as? Activity
                        activity?.startActivity(intent)
                    }
                }
                (third as ActionCallback).invoke()
            }
            14 -> {
                val binding = first as DateTimeBinding
                val visibility = (binding.datePicker as DatePicker).visibility
                val timePicker = binding.timePicker as TimePicker
                val datePicker = binding.datePicker as DatePicker
                // First click switches from the date to the time picker, the second one confirms
                if (visibility == 0) {
                    // Visibility 0 is VISIBLE and 8 is GONE, so the first click swaps the date
                    // picker out for the time picker.
                    datePicker.visibility = 8
                    timePicker.visibility = 0
                } else {
                    val instance = Calendar.getInstance()
                    // Calendar fields 1, 2, 5, 11, 12, 13 and 14 are YEAR, MONTH, DAY_OF_MONTH,
                    // HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. For example, a picked 5 March
                    // at 14:30 yields that local time at 14:30:00.000.
                    instance.set(1, datePicker.year)
                    instance.set(2, datePicker.month)
                    instance.set(5, datePicker.dayOfMonth)
                    instance.set(11, timePicker.hour)
                    instance.set(12, timePicker.minute)
                    instance.set(13, 0)
                    instance.set(14, 0)
                    (second as Function1<Long, *>).invoke(instance.timeInMillis)
                    (third as DialogInterface).dismiss()
                }
            }
            else -> {
                val suggestionView = first as SuggestionView
                val context = suggestionView.context
                // Stores 3 under suggestDialogDaysShown on every click, even when no suggestion
                // handler is set.
                AppHelper.from(context).getStickerPreferences().prefs.edit().putInt("suggestDialogDaysShown", 3).apply()
                val onSuggestion = suggestionView.onSuggestion
                if (onSuggestion != null) {
                    // The ObjectRef element is asserted non-null, so an unset item throws here.
                    // The IntRef supplies the index passed along with it.
                    val item = (second as kotlin.jvm.internal.Ref.ObjectRef<*>).element!!
                    onSuggestion.invoke(item, (third as kotlin.jvm.internal.Ref.IntRef).element)
                }
            }
        }
    }

    /**
     * The general constructor takes first before action. Callers pass the payload slots around the
     * code in that order.
     */
    constructor(first: Any?, action: Int, second: Any?, third: Any?) {
        this.action = action
        this.first = first
        this.second = second
        this.third = third
    }
}
