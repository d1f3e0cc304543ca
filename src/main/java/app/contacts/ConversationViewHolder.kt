package app.contacts

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.R
import com.soltetix.messenger.emoji.EmojiTextView

class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
    val avatar: ImageView = itemView.findViewById(R.id.avatar)
    val badge: ImageView? = itemView.findViewById(R.id.transport_icon)
    val titleView: TextView = itemView.findViewById(R.id.title)
    val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
    val previewView: EmojiTextView = itemView.findViewById(R.id.preview)
    val dateView: TextView = itemView.findViewById(R.id.date)
    val countView: TextView = itemView.findViewById(R.id.count)
    var conversationId = 0L
    var lastClickTime = 0L

    companion object
    {
        const val TYPE_CONVERSATION = 0
    }
}
