/*
 * Binds each cursor row of the media list by wrapping it in a Message2 and choosing a layout by
 * MIME type. The types are image or video, document, audio, the exact Lottie type, and everything
 * else. Each branch sets the thumbnail, the action button's icon, tint and visibility, the text
 * line, and, in most branches, a click listener. mediaPlayer and playingId live on the adapter and
 * are shared with AudioAttachmentClickListener, which receives the adapter itself. Each audio bind
 * checks them to decide between the play and pause icons. onCreateViewHolder looks up the holder's
 * views once, and bindView reuses them for every row.
 */
package app.chat.ui

import android.database.Cursor
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.actions.MessengerCallback
import app.db.message.Message2
import app.ui.CursorRecyclerAdapter
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.MediaActivity
import androidx.core.content.ContextCompat
import mime.MimeTypes

class MediaAdapter(val activity: MediaActivity) : CursorRecyclerAdapter(activity) {

    /**
     * These hold playback for the whole list; a null playingId means no row counts as playing.
     */
    @JvmField var mediaPlayer: MediaPlayer? = null
    @JvmField var playingId: Long? = null

    override fun bindView(viewHolder: RecyclerView.ViewHolder, cursor: Cursor) {
        val mediaViewHolder = viewHolder as MediaViewHolder
        val message = Message2(cursor)
        val position = cursor.position
        val context = mediaViewHolder.itemView.context
        // The loading animation is hidden at the start of every bind, whatever the type.
        mediaViewHolder.loadingAnimation.visibility = View.GONE

        val durationText = mediaViewHolder.durationText
        val actionButton = mediaViewHolder.actionButton

        // Both image and video rows take this branch; a null MIME type skips it.
        if ((message.mimeType != null && message.mimeType!!.startsWith("image/")) || (message.mimeType != null && message.mimeType!!.startsWith("video/"))) {

            // This branch does not clear the thumbnail; the holder is handed to the callback built
            // with code 8.
            message.loadPartsThen(context, MessengerCallback(8, context, mediaViewHolder))

            // The tint is cleared because a recycled holder may still carry the tint from the
            // audio branch.
            actionButton.clearColorFilter()
            actionButton.setImageResource(R.drawable.ic_video_play)
            actionButton.visibility = if (message.mimeType != null && message.mimeType!!.startsWith("video/")) View.VISIBLE else View.GONE
            // Recycled holders may still show a document or audio body, so the text is reset.
            durationText.text = ""

            // The context-first constructor selects mode 0, which opens MmsDetailActivity for the
            // message.
            mediaViewHolder.itemView.setOnClickListener(MessageClickListener(context, message))

        } else if (MimeTypes.isDocument(message.mimeType)) {
            mediaViewHolder.thumbnail.setImageDrawable(null)
            actionButton.visibility = View.VISIBLE
            actionButton.clearColorFilter()
            actionButton.setImageResource(R.drawable.ic_media_document)
            durationText.text = message.body

            // The message-first constructor selects mode 1, which shares the message after its
            // parts load.
            mediaViewHolder.itemView.setOnClickListener(MessageClickListener(message, context))

        } else if (message.mimeType != null && message.mimeType!!.startsWith("audio/")) {
            mediaViewHolder.thumbnail.setImageDrawable(null)
            actionButton.visibility = View.VISIBLE
            actionButton.setColorFilter(ContextCompat.getColor(context, R.color.media_audio_tint))

            // This shows the pause icon only while this row's message is the one playing. For
            // example, with playingId 42 and a row of messageId 42, a playing player gives pause;
            // if the player is paused, or the row is 43, it gives play.
            val isPlaying = playingId != null && playingId == message.messageId && mediaPlayer != null && mediaPlayer!!.isPlaying
            actionButton.setImageResource(if (isPlaying) R.drawable.ic_media_pause else R.drawable.ic_media_play)

            durationText.text = message.body

            // The adapter is passed so the listener can update the shared player state, and the
            // position identifies the row.
            mediaViewHolder.itemView.setOnClickListener(
                AudioAttachmentClickListener(
                    this,
                    message,
                    position,
                    context
                )
            )

        } else if (message.mimeType == "application/json+lottie") {

            // The Lottie type is matched exactly, and the holder and message go to the callback
            // built with code 9.
            message.loadPartsThen(context, MessengerCallback(9, mediaViewHolder, message))

            mediaViewHolder.thumbnail.setImageDrawable(null)
            actionButton.visibility = View.GONE
            durationText.text = ""

        } else {
            // Any other type gets a generic file icon and an empty text line.
            mediaViewHolder.thumbnail.setImageDrawable(null)
            actionButton.visibility = View.VISIBLE
            actionButton.clearColorFilter()
            actionButton.setImageResource(R.drawable.ic_media_file)
            durationText.text = ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.list_item_media, parent, false)
        val viewHolder = MediaViewHolder(view)
        // Views are found once per holder, so bindView does no lookups.
        viewHolder.thumbnail = view.findViewById(R.id.media_image)
        viewHolder.loadingAnimation = view.findViewById(R.id.loading_animation)
        viewHolder.actionButton = view.findViewById(R.id.attachment_button)
        viewHolder.durationText = view.findViewById(R.id.duration)
        return viewHolder
    }
}
