package app.chat.ui

import android.media.MediaPlayer
import app.db.message.Message2
import com.soltetix.messenger.AppUtils

/**
 * Results for the chat's message list, chosen by kind:
 * 0 a message's parts were loaded: its first audio part plays in the list's player (the row shows
 * it once prepared, MediaPreparedListener kind 1);
 * 1 a message's translation finished: the rows are redrawn, so the translated text shows.
 */
class MediaPlayerAction(val adapter: ConversationAdapter, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val message = value as Message2
                val part = message.parts?.firstOrNull { it.mimeType.startsWith("audio/") } ?: return
                val uri = part.uri ?: return
                val player = MediaPlayer()
                try {
                    player.setDataSource(adapter.context, uri)
                    player.setOnPreparedListener(MediaPreparedListener(player, adapter, message, 1))
                    player.setOnCompletionListener { adapter.notifyDataSetChanged() }
                    player.prepareAsync()
                    adapter.mediaPlayer = player
                } catch (e: Exception) {
                    AppUtils.logException("ConversationAdapter.playAudio", e)
                    player.release()
                }
            }
            else -> adapter.notifyDataSetChanged()
        }
    }
}
