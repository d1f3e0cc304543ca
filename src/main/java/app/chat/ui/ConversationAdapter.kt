/*
 * Binds chat message rows from a database cursor into recycler view holders and runs a
 * multi-select mode for them. getItemViewType reads each row to choose a type, onCreateViewHolder
 * turns that type into a layout, and bindView turns the row into a Message2 and fills in the
 * status icon, the header, the transport or SIM icon, the time, the text with search highlights,
 * and any media, vCard or audio content. startSelection opens an ActionMode and toggleSelection
 * adds or removes messages. onDestroyActionMode clears the selection. Every row is rebound after a
 * selection change, so its dimming and long-click handlers follow the selectedMessages state.
 */
package app.chat.ui

import android.content.Context
import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.ConversationContactCache
import app.actions.BaseActivity
import app.ui.CursorRecyclerAdapter
import app.db.message.Message2
import app.emoji.EmojiUtils
import app.translate.Translator
import app.util.ContextUtils
import app.media.MultiTypeHolder
import app.wifidirect.ClickActionListener
import app.wifidirect.DialogClickListener
import java.util.Date

/**
 * showSender and showHeader are passed unchanged to every MessageViewHolder, and selectionEnabled
 * decides whether startSelection can open selection mode.
 */
class ConversationAdapter(
    @JvmField val context: Context,
    val showSender: Boolean,
    val showHeader: Boolean,
    val selectionEnabled: Boolean
) : CursorRecyclerAdapter(context), ActionMode.Callback {
    /**
     * bindView matches rows against this list by messageId, while toggleSelection removes entries
     * using Message2 equality.
     */
    @JvmField val selectedMessages = ArrayList<Message2>()
    /**
     * Non-null only while selection mode is open: startSelection sets it and onDestroyActionMode
     * clears it.
     */
    @JvmField var actionMode: ActionMode? = null
    /**
     * Keyed by messageId; a translator's translatedText replaces the message body when the row is
     * bound.
     */
    @JvmField val translations: MutableMap<Long, Translator> = mutableMapOf()
    /**
     * When set, this one contact is used for every row instead of looking each thread up in the
     * cache.
     */
    var contact: ConversationContactCache.Contact? = null
    /**
     * Restored on the toolbar when selection ends, and used as the starting countdownColor on
     * every bind.
     */
    var defaultBackgroundColor: Int = 0
    var useAccentColor: Boolean = false
    /**
     * When non-empty, every case-insensitive match in the message text gets a background
     * highlight.
     */
    var searchQuery: String? = null
    @JvmField var mediaPlayer: MediaPlayer? = null
    /**
     * The pause icon is shown only when this id matches the row and mediaPlayer reports that it is
     * playing; both conditions must hold.
     */
    @JvmField var playingMessageId: Long = 0
    /** Sets playingMessageId (the audio player's prepared listener). */
    fun setPlayingMessageId(id: Long) {
        playingMessageId = id
    }
    /** playingMessageId under the name the favourites list uses. */
    var playingId: Long
        get() = playingMessageId
        set(value) {
            playingMessageId = value
        }
    /**
     * Both bubbles are mutated once in init so that tinting them does not change the drawable
     * shared from resources; every holder created here receives the same two instances.
     */
    @JvmField val incomingBubble: Drawable
    @JvmField val outgoingBubble: Drawable

    init {
        incomingBubble = ContextCompat.getDrawable(context, R.drawable.msg_in_message)!!.mutate()
        outgoingBubble = ContextCompat.getDrawable(context, R.drawable.msg_out_message)!!.mutate()
    }

    /**
     * Always returns true.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = true

    /**
     * Only the copy item does anything, and every item is reported as handled.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_copy) {
            val app = AppUtils.getApp(context)
            // When the configuration check passes and any selected message has transportType 4, a
            // two-button dialog is shown and selection mode stays open.
            if (app.telegram.isConfigured && selectedMessages.any { it.transportType == 4 }) {
                val dialog = MultiTypeHolder(
                    context, R.drawable.ic_messages_color,
                    context.getString(R.string.dialog_text_copy_title),
                    context.getString(R.string.can_forward_message)
                )
                dialog.setupButtonWithIcon(
                    context.getString(R.string.button_exclude), 0,
                    DialogAction(this, 0)
                )
                dialog.bindButton(
                    context.getString(R.string.button_forward),
                    DialogAction(this, 1)
                )
                dialog.showDialog()
                return true
            }

            (context as? ConversationActivity)?.onSelectionChanged(selectedMessages.map { it.messageId }.toLongArray(), false)
            actionMode?.finish()
        }
        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu?): Boolean {
        mode.menuInflater.inflate(R.menu.menu_conversation_selection, menu)
        // The copy icon is tinted with the accent colour; returning true lets the mode show.
        menu?.findItem(R.id.action_copy)?.let { item ->
            item.icon?.let { icon ->
                DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.color_accent))
                item.icon = icon
            }
        }
        return true
    }

    /**
     * The selection is cleared before notifyDataSetChanged so that rebound rows lose their dimming
     * and get their long-click handlers back.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        val activity = context as? BaseActivity
        activity?.window?.decorView?.findViewById<View>(R.id.text_toolbar)?.setBackgroundColor(defaultBackgroundColor)
        selectedMessages.clear()
        notifyDataSetChanged()
        actionMode = null
    }

    override fun bindView(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, cursor: Cursor) {
        val viewHolder = holder as MessageViewHolder
        val message = Message2(cursor)
        // Reset on each bind so a recycled holder does not keep the previous row's colour.
        viewHolder.countdownColor = defaultBackgroundColor
        val filter = searchQuery
        val translator = translations[message.messageId]
        // Steps the cursor back one row and then forward again, so the caller's position is kept.
        // For example, binding row 5 reads row 4 and returns to 5. The result is null on the first
        // row or if the move fails.
        val previous = if (cursor.isFirst || !cursor.moveToPrevious()) null else Message2(cursor).also { cursor.moveToNext() }
        val sent = viewHolder.isSent
        val status = viewHolder.statusImage
        val address = message.address
        // Sent holders use white when a status image exists; otherwise they use
        // bubble_friend_first offset by the address's colour index, which relies on consecutive
        // colour ids, e.g. index 2 gives bubble_friend_first + 2.
        if (sent) {
            val color = if (status != null) {
                R.color.white
            } else {
                val app = AppUtils.getApp(viewHolder.itemView.context)
                R.color.bubble_friend_first + app.prefs.getChatColorIndex(address ?: "")
            }
            viewHolder.countdownColor = ContextCompat.getColor(viewHolder.itemView.context, color)
        }

        val messageType = message.messageType
        val status2 = message.status
        val timestamp = message.date
        // Branch order matters: a status with bit 64 set gets the spam icon even when the row
        // would also match the scheduled case.
        when {
            status != null && status2 != -1 && status2 and 64 != 0 -> {
                status.visibility = View.VISIBLE
                status.setImageResource(R.drawable.ic_possible_spam)
                status.drawable.colorFilter = null
                bindClickAction(status, message, MessageHolderAction(viewHolder, message, 0))
            }
            // messageType 6 with a date more than 1000 ms in the future shows a tinted pending
            // icon. Without a status image this branch still wins, so nothing is changed.
            messageType == 6 && timestamp - System.currentTimeMillis() > 1000 -> {
                status?.let {
                    it.visibility = View.VISIBLE
                    it.setImageResource(R.drawable.ic_pending)
                    it.drawable.colorFilter = PorterDuffColorFilter(viewHolder.countdownColor, PorterDuff.Mode.SRC_IN)
                    bindClickAction(it, message, AdapterMessageAction(viewHolder, message, this, 1))
                }
            }
            else -> status?.visibility = View.GONE
        }

        // Fallback chain: the adapter-wide contact, then the cache entry for the thread, then a
        // contact built from the address as both name and number ("" when the address is null).
        val contactInfo = contact
            ?: AppUtils.getApp(viewHolder.itemView.context).conversationContactCache.getContact(message.threadId)
            ?: ConversationContactCache.Contact(address ?: "", address ?: "")

        ContextUtils.loadAvatar(null, viewHolder.iconImage, contactInfo.name, contactInfo.number, contactInfo.photoUri, viewHolder.countdownColor)

        viewHolder.iconImage?.apply {
            // INVISIBLE keeps the avatar's space, so consecutive rows with the same type and
            // address line up under one visible avatar.
            visibility = if (previous != null && previous.messageType == messageType && previous.address == address) View.INVISIBLE else View.VISIBLE
            // The listener is cleared on other holders because holders are recycled.
            if (sent) setOnClickListener(ClickActionListener(9, this, message)) else setOnClickListener(null)
        }

        val headerVisibility = if (sent) View.VISIBLE else View.GONE
        viewHolder.headerText.visibility = headerVisibility
        if (sent) {
            // The alpha byte is masked off to give #rrggbb; for example, 0xFF3366CC becomes
            // "#3366cc".
            val color = String.format("#%06x", ContextCompat.getColor(viewHolder.itemView.context, R.color.bubble_friend_first + AppUtils.getApp(viewHolder.itemView.context).prefs.getChatColorIndex(address ?: "")) and 0xFFFFFF)
            val dateText = MessageViewHolder.dateFormat.format(Date(timestamp))
            val timeText = MessageViewHolder.timeFormat.format(Date(timestamp))
            viewHolder.headerText.text = HtmlCompat.fromHtml("<b><font color='$color'>${contactInfo.name}</font></b> $dateText $timeText", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // transportType 4 gets its own icon, tinted colorSent when messageType is 1 or the status
        // is 2048. Other rows get a half-size SIM icon when subId >= 0 and a matching subscription
        // exists. Slots from 5 up share ic_sim_n; lower slots use ic_sim_1 + slot, so slot 1 gives
        // ic_sim_1 + 1.
        val icon = if (message.transportType == 4) {
            ResourcesCompat.getDrawable(viewHolder.itemView.context.resources, R.drawable.ic_transport_telegram, null)?.mutate()?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                val color = if (messageType == 1 || status2 == 2048) R.color.colorSent else R.color.body_text_color
                colorFilter = PorterDuffColorFilter(ContextCompat.getColor(viewHolder.itemView.context, color), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            val subId = message.subId
            if (subId >= 0) {
                val subscription = AppUtils.getApp(viewHolder.itemView.context).simSubscriptions.firstOrNull { it.subscriptionId == subId }
                subscription?.let {
                    val resId = if (it.simSlotIndex >= 5) R.drawable.ic_sim_n else R.drawable.ic_sim_1 + it.simSlotIndex
                    ResourcesCompat.getDrawable(viewHolder.itemView.context.resources, resId, null)?.apply {
                        setBounds(0, 0, intrinsicWidth / 2, intrinsicHeight / 2)
                        colorFilter = PorterDuffColorFilter(it.iconTint, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            } else null
        }

        val textColor = ContextCompat.getColor(viewHolder.itemView.context, if (useAccentColor) R.color.color_accent else R.color.body_text_color)
        // Only holders with a status image get a trailing icon: status 0 shows the sent icon, 2048
        // shows the sending icon, and any other status shows none.
        val statusIconDrawable = if (status != null) {
            when (status2) {
                0 -> ResourcesCompat.getDrawable(viewHolder.itemView.context.resources, R.drawable.ic_sent, null)
                2048 -> ResourcesCompat.getDrawable(viewHolder.itemView.context.resources, R.drawable.ic_sending, null)
                else -> null
            }?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                colorFilter = PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
            }
        } else null

        // Status 32, or a date in the future, shows the message's status text instead of the clock
        // time.
        val timeText = if (status2 == 32 || timestamp > System.currentTimeMillis()) message.getStatusText(viewHolder.itemView.context) else MessageViewHolder.timeFormat.format(Date(timestamp))
        viewHolder.timeText.apply {
            this.text = timeText
            setTextColor(textColor)
            setCompoundDrawablesRelative(icon, null, statusIconDrawable, null)
        }

        val titleText = viewHolder.titleText
        // A date title appears when this row's formatted date differs from the previous row's, or
        // when there is no previous row; today's date is replaced by text_today.
        if (viewHolder.showDateHeader) {
            val dateText = MessageViewHolder.dateFormat.format(Date(timestamp))
            val previousDate = previous?.let { MessageViewHolder.dateFormat.format(Date(it.date)) }
            if (dateText != previousDate) {
                titleText.visibility = View.VISIBLE
                titleText.text = if (dateText == MessageViewHolder.dateFormat.format(Date())) viewHolder.itemView.context.getText(R.string.text_today) else dateText
            } else {
                titleText.visibility = View.GONE
            }
        } else {
            titleText.visibility = View.GONE
        }

        val secretChat = AppUtils.getApp(viewHolder.itemView.context).secretChat.isSecretChat(message.threadId)
        // Lottie messages show no text. A translation's translatedText takes precedence over the
        // body.
        val displayText = if (message.mimeType == "application/json+lottie") "" else (translator?.translatedText ?: message.body ?: "")
        val selectable = !secretChat

        val messageText = viewHolder.messageText
        messageText?.let { messageTextView ->
            if (displayText.isNotEmpty()) {
                // Messages made only of emojis are shown large without a bubble
                if (displayText.isNotEmpty() && EmojiUtils.removeAllEmojis(displayText).isEmpty()) {
                    messageTextView.setBackgroundResource(R.drawable.bg_bubble_emoji)
                    // Unit 1 is dip: a single emoji is drawn at 72, and two or more emojis are
                    // drawn at 36.
                    messageTextView.setTextSize(1, if (EmojiUtils.findEmojis(displayText).size == 1) 72f else 36f)
                } else {
                    messageTextView.setBackgroundResource(R.drawable.bg_bubble_message)
                    val size = AppUtils.getApp(messageTextView.context).prefs.prefs.getInt("fontSize", 0)
                    // Each step of the fontSize preference adds 2 to a base of 16, so 0 gives 16
                    // and 2 gives 20.
                    messageTextView.textSize = size * 2 + 16f
                    if (status != null) messageTextView.background.setColorFilter(viewHolder.countdownColor, PorterDuff.Mode.SRC_IN)
                }

                // Both strings are lowercased, so the match ignores case; the result is -1 when
                // there is no query.
                var position = filter?.let { displayText.lowercase().indexOf(it.lowercase(), 0, ignoreCase = false) } ?: -1
                // Cleared on every bind; it is turned back on only for unhighlighted text that has
                // no emojis and is outside secret chats.
                messageTextView.setTextIsSelectable(false)
                if (filter != null && filter.isNotEmpty() && position != -1) {
                    // Highlight every occurrence of the search query
                    val spannable = SpannableString(displayText)
                    var startIndex = position
                    while (startIndex != -1) {
                        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE. The next search starts one
                        // character on, so overlapping matches are found: "aa" in "aaa" highlights
                        // positions 0 and 1.
                        spannable.setSpan(BackgroundColorSpan(ContextCompat.getColor(messageTextView.context, if (status != null) R.color.color_search else R.color.color_card)), startIndex, startIndex + filter.length, 33)
                        startIndex = displayText.lowercase().indexOf(filter.lowercase(), startIndex + 1, ignoreCase = false)
                    }
                    messageTextView.text = spannable
                } else {
                    messageTextView.text = displayText
                    if (EmojiUtils.findEmojis(displayText).isEmpty()) messageTextView.setTextIsSelectable(selectable)
                }
                // Clears any attachment icon left on a recycled view by a vCard row.
                messageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                // Exceptions from Linkify are ignored so the rest of the bind still runs.
                try { Linkify.addLinks(messageTextView, Linkify.ALL) } catch (_: Exception) {}
                messageTextView.visibility = View.VISIBLE
            } else {
                messageTextView.visibility = View.GONE
            }
        }

        viewHolder.bindMessage(message)
        val menuEnabled = ContextUtils.appContext.resources.getBoolean(R.bool.all_clients)
        // The menu button needs the all_clients resource set to true, a favourite or a message
        // with a mime type, and a chat that is not secret.
        val menuVisibility = if (menuEnabled && (message.favourite || message.mimeType != null) && !secretChat) View.VISIBLE else View.GONE
        viewHolder.menuButton.apply {
            visibility = menuVisibility
            setImageDrawable(if (message.favourite) viewHolder.heartFullIcon else viewHolder.heartEmptyIcon)
            invalidate()
            bindClickAction(this, message, MessageHolderAction(viewHolder, message, 5))
        }

        val avatarImage = viewHolder.avatarImage
        val animationView = viewHolder.animationView
        val audioView = viewHolder.audioView
        // These handlers are set first; the vCard branch below replaces them on the same view.
        messageText?.let {
            bindClickAction(it, message, AdapterMessageAction(viewHolder, message, this, 2))
            bindLongClickAction(it, message, null)
        }
        avatarImage?.let { bindLongClickAction(it, message, AdapterMessageAction(viewHolder, message, this, 3)) }
        animationView?.let { bindLongClickAction(it, message, AdapterMessageAction(viewHolder, message, this, 4)) }
        audioView?.let { bindClickAction(it, message, AdapterMessageAction(viewHolder, message, this, 5)) }

        val mimeType = message.mimeType
        val transportType = message.transportType
        // Media means transport 1, 3 or 4 with an image, video or lottie mime type; vCard matching
        // ignores case.
        val isMedia = transportType in arrayOf(1, 3, 4) && (mimeType?.startsWith("image/") == true || mimeType?.startsWith("video/") == true || mimeType == "application/json+lottie")
        val isVCard = transportType in arrayOf(1, 3, 4) && (mimeType?.lowercase() == "text/x-vcard" || mimeType?.lowercase() == "text/vcard")
        // The key joins the id and the date, e.g. "42/1000"; it decides whether a media row must
        // reload.
        val cachedText = "${message.messageId}/$timestamp"

        if (!isMedia) viewHolder.cachedText = cachedText
        val videoView = viewHolder.itemView.findViewById<View>(R.id.content_video)
        videoView?.visibility = if (isMedia && mimeType?.startsWith("video/") == true) View.VISIBLE else View.GONE
        avatarImage?.visibility = if (isMedia) View.VISIBLE else View.GONE
        if (!isMedia) animationView?.visibility = View.GONE

        if (isMedia && avatarImage != null) {
            // Skip reloading when this message's media is already shown
            if (cachedText != viewHolder.cachedText) {
                avatarImage.visibility = View.VISIBLE
                animationView?.visibility = View.GONE
                avatarImage.setImageDrawable(null)
                viewHolder.loadingText = cachedText
                message.loadPartsThen(viewHolder.itemView.context, ContactBindAction(viewHolder, cachedText, message, videoView, this, contactInfo))
            }
        } else if (isVCard && messageText != null) {
            // The attachment icon is tinted with countdownColor only when there is no status
            // image, and the click and long-click handlers are replaced.
            messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(viewHolder.itemView.context, R.drawable.ic_attachment)?.mutate()?.apply {
                    colorFilter = if (status != null) null else PorterDuffColorFilter(viewHolder.countdownColor, PorterDuff.Mode.SRC_ATOP)
                }, null, null, null
            )
            bindClickAction(messageText, message, MessageHolderAction(message, viewHolder, 1))
            bindLongClickAction(messageText, message, AdapterMessageAction(viewHolder, message, this, 0))
        } else if (mimeType?.startsWith("audio/") == true) {
            val playButton = audioView?.findViewById<ImageButton>(R.id.button_play)
            val isPlaying = playingMessageId == message.messageId && mediaPlayer?.isPlaying == true
            playButton?.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
            viewHolder.bindAudio(this, message)
            audioView?.findViewById<TextView>(R.id.text_title)?.text = message.body
            playButton?.setOnClickListener(AudioItemClickListener(this, message, 1))
            // With a status image, the audio bubble is tinted and the icons are left plain;
            // otherwise the icons are tinted and the bubble is plain. The icon is mutated first so
            // the tint stays on this view.
            if (status != null) {
                audioView?.background?.setColorFilter(PorterDuffColorFilter(viewHolder.countdownColor, PorterDuff.Mode.SRC_ATOP))
                playButton?.colorFilter = null
                audioView?.findViewById<ImageView>(R.id.image_icon)?.drawable?.colorFilter = null
            } else {
                audioView?.background?.colorFilter = null
                playButton?.colorFilter = PorterDuffColorFilter(viewHolder.countdownColor, PorterDuff.Mode.SRC_ATOP)
                audioView?.findViewById<ImageView>(R.id.image_icon)?.let { icon ->
                    icon.setImageDrawable(icon.drawable?.mutate()?.apply {
                        colorFilter = PorterDuffColorFilter(viewHolder.countdownColor, PorterDuff.Mode.SRC_ATOP)
                    })
                }
            }
        }

        val isSelected = selectedMessages.any { it.messageId == message.messageId }
        // Selected rows are dimmed to half alpha, matched by messageId.
        viewHolder.itemView.alpha = if (isSelected) 0.5f else 1.0f
        viewHolder.itemView.setOnClickListener(AudioItemClickListener(this, message, 0))
        viewHolder.itemView.setOnLongClickListener(ItemLongClickListener(0, this, message))
    }

    /**
     * messageType 1 with an audio mime returns 4; any other messageType 1 returns 2; other audio
     * returns 3. Everything else, including a missing cursor or a failed move, returns 1. For
     * example, type 1 with "audio/mp4" gives 4, which inflates item_message_reply.
     */
    override fun getItemViewType(position: Int): Int {
        cursor?.takeIf { it.moveToPosition(position) }?.let { c ->
            val msg = Message2(c)
            val type = msg.messageType
            if (type == 1) {
                val mime = msg.mimeType
                if (mime != null && mime.startsWith("audio/")) return 4
            }
            if (type == 1) return 2
            val mime = msg.mimeType
            if (mime != null && mime.startsWith("audio/")) return 3
        }
        return 1
    }

    fun hasSelectedMessages(): Boolean = selectedMessages.size > 0

    /** Redraws the audio progress of a playing row (posted by the holder every 100 ms). */
    fun bind(holder: MessageViewHolder, message: Message2) = holder.updatePlayback(this, message)

    /**
     * Every click goes through DialogClickListener with code 3; the action may be null.
     */
    fun bindClickAction(view: View, message: Message2?, action: (() -> Any?)?) {
        view.setOnClickListener(DialogClickListener(this, 3, message, action))
    }

    fun bindLongClickAction(view: View, message: Message2?, action: (() -> Any?)?) {
        // While anything is selected, or when there is no action, long click is removed and the
        // view is made non-clickable; the next rebind after selection ends restores it.
        if (hasSelectedMessages() || action == null) {
            view.setOnLongClickListener(null)
            view.isClickable = false
        } else {
            view.setOnLongClickListener(AudioItemLongClickListener(this, message, action))
        }
    }

    fun startSelection(msg: Message2): Boolean {
        // Returns false when selection is disabled or already active. The message is added before
        // the rows are redrawn so their long-click handlers are dropped; then the toolbar is
        // recoloured and the title shows the count, 1.
        if (!selectionEnabled || hasSelectedMessages()) return false
        selectedMessages.add(msg)
        notifyDataSetChanged()
        val activity = context as? BaseActivity
        actionMode = activity?.startSupportActionMode(this)
        activity?.window?.decorView?.findViewById<View>(R.id.text_toolbar)?.setBackgroundColor(ContextCompat.getColor(context, R.color.selected_foreground))
        actionMode?.title = context.getString(R.string.title_selected) + " " + selectedMessages.size
        return true
    }

    fun toggleSelection(msg: Message2) {
        // Removes the message if it is present and adds it otherwise. Removing the last one
        // restores the toolbar and finishes the mode, which calls onDestroyActionMode.
        if (!selectedMessages.remove(msg)) selectedMessages.add(msg)
        actionMode?.title = context.getString(R.string.title_selected) + " " + selectedMessages.size
        notifyDataSetChanged()
        if (!hasSelectedMessages()) {
            val activity = context as? BaseActivity
            activity?.window?.decorView?.findViewById<View>(R.id.text_toolbar)?.setBackgroundColor(defaultBackgroundColor)
            actionMode?.finish()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // Types 2, 3 and 4 pick the image, audio and reply layouts, and any other value gets the
        // plain message layout.
        val layout = when (viewType) {
            2 -> R.layout.item_message_image
            3 -> R.layout.item_message_audio
            4 -> R.layout.item_message_reply
            else -> R.layout.item_message
        }
        return MessageViewHolder(
            LayoutInflater.from(parent.context).inflate(layout, parent, false),
            showSender, incomingBubble, outgoingBubble, showHeader
        )
    }
}
