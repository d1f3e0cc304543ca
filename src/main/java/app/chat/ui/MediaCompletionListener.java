/*
 * When playback ends, refreshes the single adapter row whose position was captured when playback
 * was requested. If the list shifted in the meantime, a different row is refreshed.
 */
package app.chat.ui;

import android.media.MediaPlayer;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int position;
    public final MediaAdapter adapter;

    public MediaCompletionListener(MediaAdapter audioAdapter, int i) {
        this.adapter = audioAdapter;
        this.position = i;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.adapter.notifyItemChanged(this.position);
    }
}
