/*
 * Shows one conversation's messages in a RecyclerView fed by a CursorLoader, and keeps scroll
 * state, in-thread search and per-thread housekeeping around that list. Callers start a load with
 * reloadMessages; onCreateLoader builds a query on the thread's message URI, and onLoadFinished
 * hands the cursor to swapCursor, which updates the adapter, the last message and the scroll. The
 * view is inflated in onCreateView, the adapter is created in onViewCreated and wired to the list
 * in onActivityCreated, so adapter must not be touched before onViewCreated. The binding is nulled
 * in onDestroyView, which is why most view work checks it first, and two local broadcast receivers
 * are live only between onStart and onStop.
 */
package com.soltetix.messenger.chat

import app.binding.ActivityBinding
import app.actions.ActionClickListener
import app.actions.ChatHostActivity
import actions.DialogDismissListener
import app.actions.MessengerCallback
import app.chat.ui.ChatActionCallback
import app.chat.ui.ChatBaseActivity
import app.chat.ui.ChatScrollTask
import app.chat.ui.ChatUiCallback
import app.chat.ui.ConversationAdapter
import app.chat.ui.DownloadProgressReceiver
import app.chat.ui.RecyclerLayoutListener
import chatui.MessagesScrollListener
import app.chat.ui.StickerDialogAction
import app.chat.ui.StickerSelectAction
import message.Message
import app.ui.StickerEmojiPanel
import views.ViewLookup
import androidx.appcompat.app.AlertDialog
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.fragment.app.Fragment
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.os.Parcelable
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.NotificationService
import com.soltetix.messenger.R
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.ConversationContactCache
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class ChatMessagesFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Holds the views found in onCreateView; it is null before that and after onDestroyView.
   */
  @JvmField var binding: ActivityBinding? = null
  /**
   * Built from the cursor's last row in swapCursor, and null when there is no cursor or it has no
   * rows.
   */
  var lastMessage: Message? = null
  lateinit var adapter: ConversationAdapter

  /**
   * Pixel offset saved and restored alongside scrollPosition through the instance state bundle; it
   * defaults to 0.
   */
  @JvmField
  var scrollOffset: Int = 0
  /**
   * True until the first onLoadFinished with an activity attached, so the share and sticker checks
   * there run once per fragment instance.
   */
  var initialLoad: Boolean = true
  /**
   * -1 means no remembered position; resetScroll and swapCursor put it back to -1.
   */
  @JvmField var scrollPosition: Int = -1
  /**
   * Adapter positions of the rows matching the current search, in cursor order.
   */
  @JvmField val searchMatches: ArrayList<Int> = ArrayList<Int>()
  /**
   * Adapter position of the selected match, not its index in searchMatches; -1 when no search is
   * active.
   */
  @JvmField var matchIndex: Int = -1

  val scrollToLatest = ChatScrollTask(this, 1)
  val scrollListener = MessagesScrollListener(this, 0)

  val smsReceiver = DownloadProgressReceiver(this, 1)
  val downloadReceiver = DownloadProgressReceiver(this, 0)

  /**
   * With a positive thread id, restarts loader 1 so onCreateLoader rebuilds the query and
   * onLoadFinished delivers a new cursor; with the default 0 it only rebinds the rows already in
   * the adapter, which is what setContact uses.
   */
  fun reloadMessages(threadId: Long = 0, unreadOnly: Boolean = false) {
    if (threadId > 0) {
      AppUtils.logDebug("ChatMessagesFragment.reload", "Restarting loader for thread $threadId")
      val loaderManager = LoaderManager.getInstance(this)
      val args = Bundle()
      args.putLong("threadId", threadId)
      args.putBoolean("unreadOnly", unreadOnly)
      loaderManager.restartLoader(1, args, this)
    } else {
      adapter.notifyDataSetChanged()
    }
  }

  fun resetScroll() {
    AppUtils.logDebug("ChatMessagesFragment", "Resetting messages scroll")
    scrollPosition = -1
  }

  /**
   * A positive delay posts a scroll task on the root view, and nothing is posted if the view is
   * gone; zero or a negative delay clears the remembered position and runs scrollToLatest at once.
   */
  fun scrollAfterDelay(delay: Long) {
    if (delay > 0) {
      (binding?.root as ConstraintLayout?)?.postDelayed(ChatScrollTask(this, 2), delay)
    } else {
      resetScroll()
      scrollToLatest.run()
    }
  }

  /**
   * Returns the label from getMatchPosition after rebuilding the matches and setting the adapter's
   * highlight query.
   */
  fun searchMessages(query: String?): String {
    val lowerQuery = query?.lowercase(Locale.ROOT)
    searchMatches.clear()

    // A null query or one shorter than two characters clears the search instead of scanning.
    if (lowerQuery != null && lowerQuery.length >= 2) {
      // Collect the adapter positions of all messages whose body contains the query
      adapter.cursor?.let { cursor ->
        for (i in 0 until cursor.count) {
          // Each row is read into a Message and matched with Locale.ROOT lowercasing on both
          // sides; this moves the shared cursor, so rows are reached by position.
          if (cursor.moveToPosition(i)) {
            val message = Message(cursor)
            message.body?.lowercase(Locale.ROOT)?.let { body ->
              if (body.contains(lowerQuery, false)) {
                searchMatches.add(i)
              }
            }
          }
        }
      }

      // A selection that still matches is kept as the query changes; otherwise the first match is
      // selected and scrolled to. For example, with matches [3, 7, 12], matchIndex 7 stays at 7,
      // and matchIndex 5 jumps to 3.
      if (searchMatches.isNotEmpty() && !searchMatches.contains(matchIndex)) {
        matchIndex = searchMatches.first()
        (binding?.recyclerView as RecyclerView?)?.scrollToPosition(matchIndex)
      }
      // The adapter gets the query in its original case, not the lowercased copy.
      adapter.searchQuery = query
    } else {
      matchIndex = -1
      adapter.searchQuery = null
    }
    adapter.notifyDataSetChanged()
    return getMatchPosition()
  }

  /**
   * Gives a one-based rank and the count. For example, matches [3, 7, 12] with matchIndex 7 give
   * "2 / 3"; with no matches indexOf returns -1, so the label is "0 / 0".
   */
  fun getMatchPosition(): String {
    return "${searchMatches.indexOf(matchIndex) + 1} / ${searchMatches.size}"
  }

  /**
   * Runs only when both the activity and the binding exist; it restores scroll state and attaches
   * the layout manager, adapter and listeners to the list from onCreateView.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    val activity = activity
    if (activity != null && binding != null) {
      // Missing keys fall back to -1 for the position and 0 for the offset, the values that mean
      // no remembered scroll.
      scrollPosition =
        if (savedInstanceState != null && savedInstanceState.containsKey("ChatMessagesFragment.KEY_LAST_SCROLL_POSITION"))
          savedInstanceState.getInt("ChatMessagesFragment.KEY_LAST_SCROLL_POSITION")
        else -1

      scrollOffset =
        if (savedInstanceState != null && savedInstanceState.containsKey("ChatMessagesFragment.KEY_LAST_SCROLL_OFFSET"))
          savedInstanceState.getInt("ChatMessagesFragment.KEY_LAST_SCROLL_OFFSET")
        else 0

      val layoutManager = LinearLayoutManager(activity)
      val recyclerView = binding!!.recyclerView as RecyclerView
      recyclerView.layoutManager = layoutManager
      recyclerView.adapter = adapter

      val animator = recyclerView.itemAnimator
      if (animator != null) {
        // A zero change duration makes item changes, such as the full rebinds from
        // notifyDataSetChanged, redraw without a change animation.
        animator.changeDuration = 0L
      }

      if (activity is ChatHostActivity) {
        recyclerView.setOnClickListener(ActionClickListener(activity, 4))
      }

      recyclerView.addOnScrollListener(scrollListener)
      recyclerView.addOnLayoutChangeListener(RecyclerLayoutListener(this, binding!!))
      (binding!!.scrollToLatest as ImageButton).setOnClickListener(ActionClickListener(this, 5))
    }
  }

  /**
   * Missing args give thread id 0 and all messages; with unreadOnly the selection keeps only rows
   * with read=0.
   */
  override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
    val threadId = args?.getLong("threadId") ?: 0L
    val unreadOnly = args?.getBoolean("unreadOnly") ?: false

    AppUtils.logDebug(
      "ChatMessagesFragment.onCreateLoader",
      "Loading messages in thread $threadId"
    )
    val uri = ContentUris.withAppendedId(Provider.THREAD_MESSAGES_URI, threadId)
    return CursorLoader(requireContext(), uri, null, if (unreadOnly) "read=0" else null, null, null)
  }

  /**
   * Both views are required; missingId tracks which lookup failed, so the exception names that
   * view, and the scroll button is checked first.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = layoutInflater.inflate(R.layout.fragment_chat_messages, container, false)
    var missingId = R.id.btnScrollDown
    val button = ViewLookup.findChildViewById(R.id.btnScrollDown, view) as ImageButton?
    if (button != null) {
      missingId = R.id.recyclerView
      val recyclerView = ViewLookup.findChildViewById(R.id.recyclerView, view) as RecyclerView?
      if (recyclerView != null) {
        val layout = view as ConstraintLayout
        binding = ActivityBinding(layout, 9, button, recyclerView)
        return layout
      }
    }
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: " + resourceName)
  }

  /**
   * Releases any audio player held by the adapter and clears the playing message id before
   * dropping the binding, since the adapter object stays on the fragment.
   */
  override fun onDestroyView() {
    adapter.mediaPlayer?.release()
    adapter.mediaPlayer = null
    adapter.playingMessageId = 0L
    binding = null
    super.onDestroyView()
  }

  /**
   * A null cursor is logged and ignored, leaving the previous cursor in place; without an activity
   * nothing else happens, not even the swap.
   */
  override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
    if (data == null) {
      AppUtils.logException(
        "ChatMessagesFragment.onLoadFinished",
        Exception("Loader ${loader.id} returned no data")
      )
      return
    }

    val activity = activity ?: return
    swapCursor(data)

    // A closed cursor counts as empty; an empty thread in a ChatHostActivity posts a scroll task
    // after 50 ms.
    val count = if (data.isClosed) 0 else data.count
    if (count == 0 && activity is ChatHostActivity && binding != null) {
      (binding!!.root as ConstraintLayout).postDelayed(ChatScrollTask(this, 0), 50L)
    }

    if (initialLoad) {
      val chatActivity = activity as? ChatActivity
      if (chatActivity != null) {
        val intentText = chatActivity.intent.getCharSequenceExtra("android.intent.extra.TEXT")
          ?: chatActivity.intent.getStringExtra("sms_body")
        val intentStream = chatActivity.intent.getParcelableExtra<Parcelable>("android.intent.extra.STREAM")

        // The share and sticker handling runs only when the activity was opened with neither
        // shared text nor a stream and its query looks like a phone number.
        if (intentText == null && intentStream == null && Patterns.PHONE.matcher(chatActivity.query).matches()) {
          val currentOverlay = chatActivity.getCurrentOverlayView()
          // When messages exist, the panel is toggled only while the counterChatBack counter is 0,
          // and a current emoji or sticker overlay is replaced.
          if (count > 0) {
            if (chatActivity.app.prefs.getCounter("counterChatBack") == 0) {
              chatActivity.togglePanel()
            }
            if (currentOverlay is StickerEmojiPanel) {
              chatActivity.replaceOverlay(false)
            }

            if (chatActivity.app.stickerManager.canSuggest()) {
              // The suggestion dialog is shown at most once a day and on no more than three days
              val stickerPrefs = chatActivity.app.stickerManager.preferences
              val dateFormat = App.dateFormat
              val showCount = stickerPrefs.getInt("suggestDialogDaysShown", 0)
              val shownDate = stickerPrefs.getString("suggestDialogShown", null)
              // For example, a count of 2 with a stored date other than today's gives true, and
              // the count then rises to 3, after which this stays false; a stored date equal to
              // today's also gives false.
              val shouldShow = showCount < 3 && dateFormat.format(Date()) != shownDate

              if (shouldShow) {
                val stickersPanel = StickerEmojiPanel(chatActivity)
                // A panel whose visibility is GONE is not shown, and then the counters are not
                // advanced.
                if (stickersPanel.visibility != View.GONE) {
                  val alertBuilder = AlertDialog.Builder(chatActivity, 0)
                  alertBuilder.setView(stickersPanel)
                  val dialog = alertBuilder.show()
                  stickersPanel.onClose = DialogDismissListener(dialog, 1)
                  stickersPanel.onEmoji = MessengerCallback(5, dialog, chatActivity)
                  stickersPanel.onSticker = StickerDialogAction(dialog, chatActivity)

                  val prefsEditor = chatActivity.app.stickerManager.preferences
                  prefsEditor.edit()
                    .putInt("suggestDialogDaysShown", prefsEditor.getInt("suggestDialogDaysShown", 0) + 1)
                    .putString("suggestDialogShown", App.dateFormat.format(Date()))
                    .apply()
                }
              }
            }
          } else if (currentOverlay !is StickerEmojiPanel && !chatActivity.overlayViews.any { it is StickerEmojiPanel }) {
            // For an empty thread a sticker panel is added as an overlay, but only if neither the
            // current overlay nor any existing overlay already is one.
            val stickersPanel = StickerEmojiPanel(chatActivity)
            if (stickersPanel.visibility != View.GONE) {
              // The top padding is 50 dp in pixels, e.g. 150 px at density 3.0.
              stickersPanel.setPadding(0, (50 * stickersPanel.resources.displayMetrics.density).toInt(), 0, 0)
              stickersPanel.onClose = ChatActionCallback(chatActivity, 3)
              stickersPanel.onEmoji = ChatUiCallback(chatActivity, 1)
              stickersPanel.onSticker = StickerSelectAction(chatActivity, 0)
              chatActivity.addOverlayView(stickersPanel)
            }
          }
        }
      }
      // This is cleared even when the activity is not a ChatActivity, so these checks never run on
      // later reloads.
      initialLoad = false
    }

    // After each load, a ChatBaseActivity asks NotificationService to mark as read the thread URI
    // built from its pendingTime; any exception from startService is dropped.
    if (activity is ChatBaseActivity) {
      try {
        val intent = Intent(activity, NotificationService::class.java)
          .setAction("com.soltetix.messenger.ACTION_MARK_AS_READ")
          .setData(ContentUris.withAppendedId(Provider.THREAD_MESSAGES_URI, activity.pendingTime))
        activity.startService(intent)
      } catch (ignored: Exception) {
      }
    }
  }

  /**
   * Passing null clears lastMessage and detaches the old cursor from the adapter.
   */
  override fun onLoaderReset(loader: Loader<Cursor>) {
    swapCursor(null)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt("ChatMessagesFragment.KEY_LAST_SCROLL_POSITION", scrollPosition)
    outState.putInt("ChatMessagesFragment.KEY_LAST_SCROLL_OFFSET", scrollOffset)
  }

  /**
   * Receivers for incoming SMS and MMS and for download progress are registered here and
   * unregistered in onStop, so they fire only while the fragment is started.
   */
  override fun onStart() {
    super.onStart()
    LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
      smsReceiver,
      IntentFilter().apply {
        addAction("com.soltetix.messenger.ACTION_SMS_RECEIVED")
        addAction("com.soltetix.messenger.ACTION_MMS_RECEIVED")
      })
    LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
      downloadReceiver,
      IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS")
    )
  }

  override fun onStop() {
    super.onStop()
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(smsReceiver)
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadReceiver)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A new adapter is made for each created view, and the later lifecycle callbacks depend on
    // this having run first.
    adapter = ConversationAdapter(view.context, true, false, true)
  }

  /**
   * Sets the contact on the adapter and rebinds the existing rows without restarting the loader.
   */
  fun setContact(contact: ConversationContactCache.Contact?) {
    adapter.contact = contact
    reloadMessages()
  }

  fun swapCursor(cursor: Cursor?) {
    // Moving to the last row leaves the cursor positioned there when it is handed to the adapter.
    lastMessage = if (cursor?.moveToLast() == true) {
      Message(cursor)
    } else {
      null
    }

    val position = scrollPosition
    adapter.swapCursor(cursor)

    // A null cursor skips the scroll, but a ChatActivity still gets its quick-reply visibility and
    // input subscriptions refreshed either way.
    if (cursor != null) {
      // The position was read before the adapter swap; if it was unset then but is set now, it is
      // cleared again so scrollToLatest runs with no remembered position.
      if (position == -1 && scrollPosition != -1) {
        scrollPosition = -1
      }
      scrollToLatest.run()
    }

    (activity as? ChatActivity)?.updateQuickReplyVisibility()
    ((activity as? ChatActivity)?.chatInputFragment)?.refreshSubscriptions()
  }
}
