package app.chat.ui

import android.media.MediaPlayer
import com.soltetix.messenger.chat.MmsDetailActivity

/**
 * Playback end, chosen by kind: 1 (MmsDetailActivity) the MMS video ended: the play button and
 * progress show the end state; 2 (ChatVoiceFragment) the voice preview ended: the player is
 * released and the recorder views come back.
 */
class MediaCompletionListener2(val target: Any, val kind: Int) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        when (kind) {
            1 -> (target as MmsDetailActivity).updateProgress()
            else -> (target as ChatVoiceFragment).stopPlayback()
        }
    }
}
