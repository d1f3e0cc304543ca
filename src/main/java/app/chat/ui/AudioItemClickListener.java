/*
 * Handles taps on an audio message in a ConversationAdapter, with kind choosing between two
 * behaviours. Kind 0 toggles the message's selection while selection mode is active, and otherwise
 * passes the tap to the parent view. Any other kind controls playback through the adapter's shared
 * mediaPlayer and playingMessageId. It pauses or resumes the current message, or releases the old
 * player and hands loading of a new message to the message itself.
 */
package app.chat.ui;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewParent;

import app.db.message.Message2;

public final class AudioItemClickListener implements View.OnClickListener {
    public final int kind;
    public final ConversationAdapter adapter;
    public final Message2 item;

    public AudioItemClickListener(ConversationAdapter conversationAdapter, Message2 message2, int i) {
        this.kind = i;
        this.adapter = conversationAdapter;
        this.item = message2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ConversationAdapter conversationAdapter = this.adapter;
                if (conversationAdapter.hasSelectedMessages()) {
                    conversationAdapter.toggleSelection(this.item);
                    return;
                }
                // Passes the tap to the enclosing row so that the row's own click handling runs;
                // if the parent is not a View, nothing happens.
                ViewParent parent = view.getParent();
                View parentView = parent instanceof View ? (View) parent : null;
                if (parentView != null) {
                    parentView.performClick();
                    return;
                }
                return;
            default:
                Message2 message = this.item;
                ConversationAdapter adapter = this.adapter;
                long messageId = message.messageId;
                // Same message and currently playing: pause it. The next check handles the same
                // message when it is paused or finished.
                if (adapter.playingMessageId == messageId) {
                    MediaPlayer currentPlayer = adapter.mediaPlayer;
                    if (currentPlayer != null && currentPlayer.isPlaying()) {
                        MediaPlayer player = adapter.mediaPlayer;
                        if (player != null) {
                            player.pause();
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                if (adapter.playingMessageId == messageId) {
                    MediaPlayer player2 = adapter.mediaPlayer;
                    if (player2 != null) {
                        player2.start();
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
                MediaPlayer player3 = adapter.mediaPlayer;
                if (player3 != null) {
                    player3.release();
                }
                // 0L resets the playing id so that no message matches it until a new id is set.
                adapter.playingMessageId = 0L;

                MediaPlayerAction action = new MediaPlayerAction(adapter, 0);
                // The message loads its parts using the adapter's context, and a MediaPlayerAction
                // bound to this adapter is the step that follows.
                message.loadPartsThen(adapter.context, action);
                return;
        }
    }
}
