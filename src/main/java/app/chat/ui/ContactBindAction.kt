package app.chat.ui

import android.view.View
import app.actions.ActionTask
import app.db.message.Message2
import com.bumptech.glide.Glide
import com.soltetix.messenger.utils.ConversationContactCache

/**
 * Shows the loaded image, video frame or Lottie animation of a media message in its row, once
 * Message2.loadPartsThen has read the parts. A holder that was rebound to another message while
 * the parts loaded (its loadingText is no longer [key]) is left alone. A tap on the media opens
 * MmsDetailActivity (ActionTask kind 5) for the chat's [contact].
 */
class ContactBindAction(
    private val holder: ChatDraft,
    private val key: String,
    private val message: Message2,
    private val videoView: View?,
    private val adapter: ConversationAdapter,
    private val contact: ConversationContactCache.Contact
) : (Message2) -> Any? {

    override fun invoke(loaded: Message2): Any? {
        if (holder.loadingText != key) return Unit
        holder.cachedText = key
        val media = loaded.parts?.firstOrNull() ?: return Unit
        holder.media = media
        val image = holder.avatarImage ?: return Unit
        val animation = holder.animationView
        if (media.mimeType == "application/json+lottie" && animation != null) {
            image.visibility = View.GONE
            animation.visibility = View.VISIBLE
            animation.setAnimationFromJson(String(media.data, Charsets.UTF_8), key)
            animation.playAnimation()
            adapter.bindClickAction(animation, message, ActionTask(holder, 5, message, contact))
        } else {
            // A video shows its first frame, read through its part URI.
            Glide.with(image).load(if (media.mimeType.startsWith("video/") && media.uri != null) media.uri else media.data).into(image)
            adapter.bindClickAction(image, message, ActionTask(holder, 5, message, contact))
            videoView?.let { adapter.bindClickAction(it, message, ActionTask(holder, 5, message, contact)) }
        }
        return Unit
    }
}
