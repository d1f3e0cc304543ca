package app.contacts

import android.content.Context
import android.database.Cursor
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ItemLongClickListener
import databinding.ContactsBinding
import app.ui.AdViewHolder
import app.ui.CursorRecyclerAdapter
import app.ui.PhoneNumberFormatter
import app.util.ContextUtils
import app.actions.MessengerCallback
import app.db.message.Message2
import app.wifidirect.AirMsgPeer
import app.wifidirect.DialogClickListener
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.utils.ConversationContactCache
import java.text.DateFormat
import java.util.Date

class ConversationAdapter: CursorRecyclerAdapter
{
    private var source: Any? = null
    private var owner: Any? = null

    private var headerPosition = 0
    private var footerPosition = 0

    private var mode = 0

    constructor(c: Context, headerPos: Int, footerPos: Int) : super(c)
    {
        headerPosition = headerPos
        footerPosition = footerPos
    }

    constructor(cfr: ContactListFragment, cb: ContactsBinding, c: Context, headerPos: Int, footerPos: Int) : this(c, headerPos, footerPos)
    {
        mode = 1
        source = cfr
        owner = cb
    }

    constructor(c: Context, clf: ChatListFragment, headerPos: Int, footerPos: Int) : this(c, headerPos, footerPos)
    {
        mode = 0
        source = c
        owner = clf
    }

    override fun getItem(position: Int): Cursor?
    {
        var pos = position
        if (footerPosition != -1 && pos >= footerPosition) pos--
        if (headerPosition != -1 && pos >= headerPosition) pos--
        return super.getItem(pos)
    }

    override fun bindView(viewHolder: RecyclerView.ViewHolder, cursor: Cursor)
    {
        when(mode) {
            0 -> {
                val msg = Message2(cursor)
                val holder = viewHolder as ConversationViewHolder

                val threadUnreadCounts = (owner as ChatListFragment).threadUnreadCounts
                val threadId = msg.threadId
                val count = threadUnreadCounts[threadId] ?: 0

                val ctx = viewHolder.itemView.context
                val threadCache = (ctx.applicationContext as App).conversationContactCache
                var threadContact = threadCache.getContact(threadId)
                val messageNumber = msg.address

                if (threadContact == null) {
                    threadContact = ConversationContactCache.Contact(messageNumber ?: "", PhoneNumberFormatter.formatInternational(ctx, messageNumber ?: ""))
                }

                viewHolder.itemView.setOnClickListener(DialogClickListener(holder, 5, msg, ctx))
                viewHolder.itemView.setOnLongClickListener(ItemLongClickListener(1, ctx, msg))

                val name = threadContact.name
                val number = threadContact.number
                val photoUri = threadContact.photoUri

                ContextUtils.loadAvatar(holder.titleView, holder.avatar, name, number, photoUri, null)

                val transportType = msg.transportType
                val title = holder.titleView

                if (transportType == 3) {
                    val peer = AirMsgPeer(messageNumber)
                    title.text = peer.label

                    val icon = ContextCompat.getDrawable(ctx, R.drawable.ic_status_online)

                    if (icon != null) {
                        val wrapped = icon.mutate()

                        if (wrapped != null) {
                            val color = if (AppUtils.getApp(ctx).airMsg.connectedPeer == peer)
                                ContextCompat.getColor(ctx, R.color.lightGreen)
                            else
                                ContextCompat.getColor(ctx, R.color.colorDarkAccent)

                            wrapped.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                            title.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapped, null)
                        }
                    }
                }
                else title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

                if (count > 0) {
                    title.setTextAppearance(ctx, R.style.TextAppearance_MessengerTheme_ListItem_Primary_Summary_Bold)
                } else {
                    title.setTextAppearance(ctx, R.style.TextAppearance_MessengerTheme_ListItem_Primary)
                }

                val body = msg.getSnippet(ctx).replace('\n', ' ')
                holder.previewView.setText(body)

                val messageType = msg.type
                var statusLabel = 0

                if (messageType == 3) {
                    statusLabel = R.string.list_label_read
                } else {
                    val status = msg.status

                    if (status != -1 && (status and 64) != 0) {
                        statusLabel = R.string.list_label_scheduled
                    }
                    else {
                        val prefs = AppUtils.getApp(ctx).telegram

                        if (prefs.isOnline(messageNumber ?: "")) {
                            statusLabel = R.string.list_label_online
                        }
                        else {

                            if (prefs.isTyping(messageNumber ?: "")) {
                                statusLabel = R.string.list_label_typing
                            }
                        }
                    }
                }

                val subtitle = holder.subtitleView

                if (statusLabel != 0) {
                    subtitle.visibility = View.VISIBLE
                    val textColor = ContextCompat.getColor(holder.itemView.context, if (messageType == 3) R.color.grey_low else if (AppUtils.getApp(ctx).telegram.isTyping(messageNumber ?: "")) R.color.colorPrimary else R.color.grey_hint)
                    subtitle.setTextColor(textColor)
                    subtitle.setText(statusLabel)
                } else {
                    subtitle.visibility = View.GONE
                }

                val dateFormat = DateFormat.getDateInstance(3)
                val todayFormat = DateFormat.getDateInstance(3)
                val date = msg.date
                // Today's messages show the time, older ones the date
                val dateText = if (dateFormat.format(date) == todayFormat.format(Date()))
                    DateFormat.getTimeInstance(3).format(date)
                else
                    DateFormat.getDateInstance(3).format(date)

                holder.dateView.text = dateText

                val badgeVisibility = if (count > 0) View.VISIBLE else View.GONE
                val countView = holder.countView
                countView.visibility = badgeVisibility
                countView.text = count.toString()

                val prov = AppUtils.getApp(ctx).telegram

                if (prov.isConfigured && holder.badge != null) {
                    prov.findUserId(messageNumber ?: "", "", MessengerCallback(18, holder, prov))
                }
            }
            else -> {
                val contactViewHolder = viewHolder as ContactViewHolder
                val overflowIcon = contactViewHolder.overflowIcon
                if (overflowIcon != null) {
                    val frag = source as ContactListFragment
                    val visibility = if (frag.mode == 1 && frag.searchQuery != null) View.VISIBLE else View.GONE
                    overflowIcon.visibility = visibility
                }
                contactViewHolder.bind(cursor, false, false)
            }
        }
    }

    override fun getItemCount(): Int
    {
        var count = super.getItemCount()
        if (headerPosition != -1 && headerPosition < count) count++
        if (footerPosition != -1 && footerPosition < count) count++
        return count
    }

    override fun getItemId(position: Int): Long
    {
        if (getItemViewType(position) < 10) return -position.toLong()
        var pos = position
        if (footerPosition != -1 && pos >= footerPosition) pos--
        if (headerPosition != -1 && pos >= headerPosition) pos--
        return super.getItemId(pos)
    }

    override fun getItemViewType(position: Int): Int
    {
        // Types below 10 are the ad slots, 10 is a cursor row
        if (headerPosition != -1 && position == headerPosition) return 0
        if (footerPosition != -1 && position == footerPosition) return 1
        return 10
    }

    fun createBaseViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        if (viewType >= 10) throw RuntimeException("Base implementation cannot create other than viewType=TYPE_AD view holder")
        return AdViewHolder(parent, viewType == 1)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int)
    {
        if (getItemViewType(position) < 10) {
            (viewHolder as AdViewHolder).loadAd()
        }
        else super.onBindViewHolder(viewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return when(mode) {

            0 -> {
                if (viewType < 10) {
                    createBaseViewHolder(parent, viewType)
                }
                else {
                    val view = LayoutInflater.from(source as Context).inflate(R.layout.item_conversation, parent, false)
                    ConversationViewHolder(view)
                }
            }

            else -> {
                if (viewType < 10) {
                    createBaseViewHolder(parent, viewType)
                }
                else {
                    val frag = source as ContactListFragment
                    val view = LayoutInflater.from(frag.context).inflate(R.layout.listitem_thread, parent, false)
                    val viewHolder = ContactViewHolder(view, false)
                    val overflowIcon = viewHolder.overflowIcon
                    if (overflowIcon != null) overflowIcon.visibility = View.GONE
                    val callback = owner as ContactsBinding
                    viewHolder.rowView.setOnClickListener(DialogClickListener(frag, 6, callback, viewHolder))
                    viewHolder
                }
            }
        }
    }
}
