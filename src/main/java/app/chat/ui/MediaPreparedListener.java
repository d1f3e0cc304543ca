/*
 * Starts playback once async preparation finishes, then records the playing message on the adapter
 * and refreshes every row. Kind 0 treats the adapter as a MediaAdapter and any other kind as a
 * ConversationAdapter. The adapter's class must match the kind, or the cast throws
 * ClassCastException.
 */
package app.chat.ui;

import android.media.MediaPlayer;

import app.db.message.Message2;
import app.ui.CursorRecyclerAdapter;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int kind;
    public final CursorRecyclerAdapter adapter;
    public final MediaPlayer player;
    public final Message2 item;

    public MediaPreparedListener(MediaPlayer mediaPlayer, CursorRecyclerAdapter cursorRecyclerAdapter, Message2 message, int i) {
        this.kind = i;
        this.player = mediaPlayer;
        this.adapter = cursorRecyclerAdapter;
        this.item = message;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0:
                this.onPrepared_kind0(mediaPlayer);
                break;
            default:
                this.onPrepared_kind1(mediaPlayer);
                break;
        }
    }

    public final void onPrepared_kind0(MediaPlayer mediaPlayer) {
        // Starts this.player, the player this listener was built for, not the callback argument.
        this.player.start();
        Long id = this.item.getId();
        MediaAdapter audioAdapter = (MediaAdapter) this.adapter;
        // The id is set only after start, so a row shows as playing only once preparation is done.
        // The full refresh also rebinds the row that played before.
        audioAdapter.playingId = id;
        audioAdapter.notifyDataSetChanged();
    }

    public final void onPrepared_kind1(MediaPlayer mediaPlayer) {
        this.player.start();
        long messageId = this.item.getId();
        ConversationAdapter conversationAdapter = (ConversationAdapter) this.adapter;
        conversationAdapter.setPlayingMessageId(messageId);
        conversationAdapter.notifyDataSetChanged();
    }
}
