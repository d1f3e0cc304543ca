/*
 * Builds and runs the chat screen's input bar: the text field, its action buttons and a SIM
 * selector. onCreateView gathers every child view into an InputBinding, and onViewCreated wires
 * listeners and picks the initial subscription through refreshSubscriptions and
 * selectSubscription. Text left unsent is saved as a type-3 row in onPause when the activity is
 * finishing. The loader callbacks read that row back into the field and then delete it. The
 * binding lives only between onCreateView and onDestroyView, so every method that touches it
 * checks for null first.
 */
package com.soltetix.messenger.chat

import views.InputBinding
import androidx.loader.app.LoaderManager.LoaderCallbacks
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.actions.ChatHostActivity
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChatInputCallback
import app.chat.ui.ChatInputClickListener
import app.chat.ui.GiphyDialogClickListener
import app.chat.ui.InputWatcher
import model.Message
import app.tasks.TaskRunnable
import app.translate.Translator
import app.util.ListUtils
import app.wifidirect.ActionRunnable
import app.wifidirect.ClickActionListener
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.speech.RecognizerIntent
import android.telephony.SubscriptionInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.ImeEditText
import viewbinding.ViewFinder
import strings.SplitUtils

class ChatInputFragment : Fragment(), LoaderCallbacks<Cursor> {
    /**
     * Set in onCreateView and cleared in onDestroyView; outside that window it is null and most
     * methods here do nothing.
     */
    var binding: InputBinding? = null
    val refreshTask = TaskRunnable(this, 9)
    /**
     * Holds -1 when the null entry (no SIM) is selected or when no subscription matched.
     */
    var selectedSubscriptionId = -1
    var messageId: Long = 0
    var inputHelper: Translator? = null
    /** When the Telegram typing action was last sent; 0 after the refresh task cancels it. */
    var lastChatActionTime = 0L
    /** The translation of the typed text (inputHelper) under the names its other callers use. */
    var translator: Translator?
        get() = inputHelper
        set(value) {
            inputHelper = value
        }
    var translation: Translator?
        get() = inputHelper
        set(value) {
            inputHelper = value
        }
    /**
     * Another name for lastChatActionTime; reads and writes go straight through to that field.
     */
    var lastTypingTime: Long
        get() = lastChatActionTime
        set(value) {
            lastChatActionTime = value
        }
    /**
     * Mirrors the app's SIM list, with an extra null entry at index 0 when ChatActivity reports a
     * user id; selectSubscription relies on that leading null when it maps an entry to its icon.
     */
    var subscriptions = arrayListOf<SubscriptionInfo?>()
    /**
     * Once true, refreshSubscriptions stops choosing a default and keeps the current selection.
     */
    var subscriptionChosen = false
    /**
     * Applied by updateButtonTints; stays 0 until something assigns it.
     */
    var tintColor = 0

    val inputField: ImeEditText?
        get() {
            val binding = this.binding
            return binding?.inputField
        }

    /**
     * Gives "" rather than null when the view is gone, so callers can test emptiness directly.
     */
    val inputText: String
        get() {
            val binding = this.binding
            return binding?.inputField?.text?.toString() ?: ""
        }

    /**
     * Rebuilds the subscription list from the app's SIMs, then picks a default unless one was
     * already chosen. The saved preference comes first. If that is -1 and setup is not done, the
     * SIM of a conversation message is used. If nothing matches, the list's first entry is used.
     */
    fun refreshSubscriptions() {
        val activity = getActivity()
        val app = (activity as? ChatActivity)?.app
        // Taken before the list is rebuilt, so that the check at the end can tell whether the null
        // entry has only just been added.
        val wasContainingNull = subscriptions.contains(null)
        val simSubscriptions = app?.simSubscriptions ?: emptyList()
        subscriptions = ListUtils.toArrayList(simSubscriptions)
        if ((getActivity() as? ChatActivity)?.telegramUserId != null) {
            subscriptions.add(0, null)
        }
        if (!subscriptionChosen) {
            var id = if (app != null) app.prefs.getSavedSubscriptionId() else null
            // id is null whenever app is null, so in practice this branch runs only with an app
            // whose saved id is -1 and whose setup is unfinished.
            if (id != null && id == -1 && (app == null || !app.prefs.isSubscriptionSetupDone())) {
                // Fall back to the SIM used by the latest SMS/MMS in the conversation
                id = (getActivity() as? ChatBaseActivity)?.chatMessagesFragment?.adapter?.cursor?.let {
                    // Moving to position count puts the cursor past the last row, so each
                    // moveToPrevious steps backward from the last row to the first.
                    it.moveToPosition(it.count)
                    while (it.moveToPrevious()) {
                        val message = Message(it)
                        val type = message.transportType
                        // The first row met with transportType 0 or 1 supplies its subId and marks
                        // the choice as made; if no row matches, the lambda yields -1.
                        if (type == 0 || type == 1) {
                            subscriptionChosen = true
                            return@let message.subId
                        }
                    }
                    -1
                }
            }
            // Example: id 7 with no subscription carrying that id falls back to whatever
            // ListUtils.first returns for the list, which may be the leading null entry.
            val info = subscriptions.firstOrNull { it?.subscriptionId == id } ?: ListUtils.first(subscriptions)
            selectSubscription(info, false)
        }
        // The null entry has just appeared, so it is selected once; later refreshes that already
        // had it leave the choice alone.
        if (!wasContainingNull && subscriptions.contains(null)) {
            selectSubscription(null, false)
        }
    }

    /**
     * Records the chosen id and sets the SIM icon. The icon id is an offset from sim_0 by the
     * subscription's position, not counting the leading null. Example: for the list [null, A, B],
     * choosing B gives index 2 − 1 = 1, so sim_0 + 1; null shows sim_multi.
     */
    fun selectSubscription(subscription: SubscriptionInfo?, showToast: Boolean) {
        selectedSubscriptionId = subscription?.subscriptionId ?: -1
        val hasNullAtStart = subscriptions.size > 0 && subscriptions[0] == null
        val binding = this.binding
        binding?.subscriptionButton?.setImageResource(
            if (subscription == null) {
                R.drawable.sim_multi
            } else {
                R.drawable.sim_0 + subscriptions.indexOf(subscription) - (if (hasNullAtStart) 1 else 0)
            }
        )
        if (showToast) {
            // Duration 0 is Toast.LENGTH_SHORT; the generic multi-SIM label is shown when there is
            // no display name.
            Toast.makeText(requireContext(), if (subscription?.displayName != null) subscription.displayName else getString(R.string.chat_multi_sim), 0).show()
        }
    }

    fun setInputText(value: String) {
        val binding = this.binding
        if (binding != null) {
            val inputField = binding.inputField
            if (inputField != null) {
                inputField.setText(value)
                // Moves the caret to the end of the new text.
                inputField.setSelection(binding.inputField.text!!.length)
            }
        }
    }

    fun setAttachVisible(visible: Boolean) {
        val binding = this.binding
        if (binding != null) {
            val attachButton = binding.attachButton
            if (attachButton != null) {
                // 0 and 8 are View.VISIBLE and View.GONE.
                attachButton.visibility = if (visible) 0 else 8
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is handled as a speech result, and -1 is Activity.RESULT_OK. Only the
        // first recognized string is used. The event is logged even when the result list is empty.
        if (requestCode == 1 && resultCode == -1 && data != null) {
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                setInputText(results[0])
            }
            val context = getContext()
            if (context != null) {
                AppUtils.logEvent(context, App.AnalyticsEvent.SpeechToText)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // With no "number" argument the query runs against an empty address and simply finds no
        // row.
        val address = args?.getString("number") ?: ""
        // Asks for rows with this address and type 3, the kind onPause writes. "LIMIT 1" is added
        // to the sort clause so that only the earliest such row by date comes back.
        return CursorLoader(requireContext(), Provider.messagesUri, null, "address=? AND type=3", arrayOf(address), "date LIMIT 1")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each required child is looked up by id, and a missing or wrongly typed view throws with
        // its resource name. The root is cast to ConstraintLayout without a check. The
        // InputBinding arguments must stay in the constructor's order.
        val inflate = getLayoutInflater().inflate(R.layout.view_chat_input, container, false)
        val btnGiphy = ViewFinder.findChildViewById(R.id.btn_giphy, inflate) as? Button ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.btn_giphy))
        val btnGallery = ViewFinder.findChildViewById(R.id.btn_gallery, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.btn_gallery))
        val emojiButton = ViewFinder.findChildViewById(R.id.emoji_button, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.emoji_button))
        val btnSpeech = ViewFinder.findChildViewById(R.id.btn_speech, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.btn_speech))
        val pickerButton = ViewFinder.findChildViewById(R.id.picker_button, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.picker_button))
        val menuButton = ViewFinder.findChildViewById(R.id.menu_button, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.menu_button))
        val subscriptionButton = ViewFinder.findChildViewById(R.id.subscription_button, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.subscription_button))
        val recordButton = ViewFinder.findChildViewById(R.id.record_button, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.record_button))
        val attachmentButton = ViewFinder.findChildViewById(R.id.attachment_button, inflate) as? android.widget.ImageButton ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.attachment_button))
        val btnAttach = ViewFinder.findChildViewById(R.id.btn_attach, inflate) as? Button ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.btn_attach))
        val inputField = ViewFinder.findChildViewById(R.id.chat_entry_box, inflate) as? ImeEditText ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.chat_entry_box))
        val stickerButton = ViewFinder.findChildViewById(R.id.sticker_button, inflate) as? android.widget.ImageView ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.sticker_button))
        val avatarView = ViewFinder.findChildViewById(R.id.avatar_view, inflate) as? android.widget.ImageView ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.avatar_view))
        val container2 = ViewFinder.findChildViewById(R.id.container, inflate) as? FrameLayout ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.container))
        val root = inflate as ConstraintLayout
        val inputContainer = ViewFinder.findChildViewById(R.id.input_container, inflate) as? ConstraintLayout ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.input_container))
        val textView = ViewFinder.findChildViewById(R.id.text_view, inflate) as? TextView ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.text_view))
        val textView2 = ViewFinder.findChildViewById(R.id.recording_progress_text, inflate) as? TextView ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.recording_progress_text))
        val separatorView = ViewFinder.findChildViewById(R.id.separator, inflate) ?: throw NullPointerException("Missing required view with ID: " + inflate.resources.getResourceName(R.id.separator))
        binding = InputBinding(root, btnGiphy, btnGallery, emojiButton, btnSpeech, pickerButton, menuButton, subscriptionButton, recordButton, attachmentButton, btnAttach, inputField, stickerButton, avatarView, container2, inputContainer, textView, textView2, separatorView)
        return root
    }

    override fun onDestroyView() {
        // Dropping the binding makes later calls from listeners or posted tasks see null instead
        // of a destroyed view.
        binding = null
        super.onDestroyView()
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val cursor = data
        // Only the first row is used. Its body fills the field and the row is deleted straight
        // away, so the same saved text is restored only once.
        if (cursor != null && cursor.moveToNext()) {
            val message = Message(cursor)
            setInputText(message.body ?: "")
            val activity: Context? = getActivity()
            if (activity != null) {
                activity.getContentResolver().delete(ContentUris.withAppendedId(Provider.messagesUri, message.messageId), null, null)
                if (activity is ChatBaseActivity) {
                    val binding = this.binding
                    if (binding != null) {
                        val root = binding.root
                        if (root != null) {
                            // Posted after 500 ms on the root view, and only when the host is a
                            // ChatBaseActivity and the view still exists.
                            root.postDelayed(TaskRunnable(activity, 8), 500)
                        }
                    }
                }
            }
        }
    }

    /**
     * No cursor is kept past onLoadFinished, so there is nothing to release here.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    override fun onPause() {
        super.onPause()
        val activity: Context? = getActivity()
        if (activity is ChatBaseActivity) {
            val text = this.inputText
            // Saves only when all three hold: the text is non-empty, the activity is finishing,
            // and pendingTime is non-zero. Pausing without finishing writes nothing.
            if (!SplitUtils.isEmptyText(text) && activity.isFinishing && activity.pendingTime != 0L) {
                val values = ContentValues(10)
                values.put("address", activity.query)
                values.put("date", System.currentTimeMillis())
                values.put("read", 1)
                values.put("body", text)
                values.put("type", 3)
                values.put("transport_type", 0)
                // Inserted under the conversation URI with pendingTime appended as its id; this
                // type-3 row is the one the loader later reads back and deletes.
                activity.getContentResolver().insert(ContentUris.withAppendedId(Provider.conversationUri, activity.pendingTime), values)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = this.binding ?: return
        binding.giphyButton.setOnClickListener(GiphyDialogClickListener(0))
        binding.inputField.addTextChangedListener(InputWatcher(this, 0))
        // Runs before the subscription button is hidden, so the selection and icon are set even
        // while the button is invisible.
        refreshSubscriptions()
        binding.subscriptionButton.setOnClickListener(ChatInputClickListener(this, 3))
        binding.attachmentButton.visibility = View.GONE
        binding.attachmentButton.setOnClickListener(ChatInputClickListener(this, 4))
        binding.subscriptionButton.visibility = View.GONE
        binding.speechButton.setOnClickListener(ChatInputClickListener(this, 5))
        binding.pickerButton.setOnClickListener(ClickActionListener(4, binding, this))
        binding.galleryButton.setOnClickListener(ChatInputClickListener(this, 6))
        binding.menuButton.setOnClickListener(ChatInputClickListener(this, 0))
        binding.emojiButton.setOnClickListener(ClickActionListener(3, this, view))
        // The record button gets its listener only when stickers are enabled; otherwise it is
        // removed from the layout.
        if (AppUtils.getApp(view.context).stickerManager.isStickersEnabled()) {
            binding.recordButton.setOnClickListener(ChatInputClickListener(this, 1))
        } else {
            binding.recordButton.setVisibility(View.GONE)
        }
        val hint = getArguments()?.getString("hint")
        if (hint != null) {
            binding.inputField.setHint(hint)
        }
        binding.inputField.setOnClickListener(ChatInputClickListener(this, 2))
        // Rich content from the keyboard goes to the same ChatInputCallback handler.
        binding.inputField.richContentListener = { ChatInputCallback(this, 2).invoke(it) }
        // IME_FLAG_NO_EXTRACT_UI | IME_FLAG_NO_FULLSCREEN
        binding.inputField.setImeOptions(301989888)
        // TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES
        binding.inputField.setRawInputType(16385)
        view.postDelayed(ActionRunnable(this, 5, view, binding), 10)
    }

    fun updateButtonTints() {
        // Sets tints from the host's chatMode, which is 0 when the host is not a ChatHostActivity.
        // Example: mode 3 with an empty field leaves the emoji button untinted but tints the
        // record button, while the sticker and speech buttons lose their tint. In modes 0 and 1
        // every button is tinted.
        val activity: Context? = getActivity()
        if (activity != null) {
            val binding = this.binding
            if (binding != null) {
                val mode = if (activity is ChatHostActivity) activity.chatMode else 0
                val text = binding.inputField.text
                // The emoji button loses its tint only when the field is empty and the mode is not
                // 0, 1 or 2.
                if (((text == null || text.length <= 0) && mode != 0 && mode != 1 && mode != 2)) {
                    binding.emojiButton.setColorFilter(null)
                } else {
                    binding.emojiButton.setColorFilter(tintColor)
                }
                if (mode == 0 || mode == 1 || mode == 3) {
                    binding.recordButton.setColorFilter(tintColor)
                } else {
                    binding.recordButton.setColorFilter(null)
                }
                if (mode == 0 || mode == 1 || mode == 4) {
                    binding.stickerButton.setColorFilter(tintColor)
                } else {
                    binding.stickerButton.setColorFilter(null)
                }
                if (mode == 0 || mode == 1) {
                    binding.speechButton.setColorFilter(tintColor)
                } else {
                    binding.speechButton.setColorFilter(null)
                }
                // These five views are tinted in every mode.
                binding.pickerButton.setColorFilter(tintColor)
                binding.menuButton.setColorFilter(tintColor)
                binding.attachmentButton.setColorFilter(tintColor)
                binding.subscriptionButton.setColorFilter(tintColor)
                binding.attachButton.setTextColor(tintColor)
            }
        }
    }
}
