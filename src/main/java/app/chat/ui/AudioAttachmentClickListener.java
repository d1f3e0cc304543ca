/*
 * Plays or pauses the audio attachment of an MMS message shown in a MediaAdapter row. If the
 * adapter's playingId matches this message, a tap pauses or resumes the adapter's single
 * mediaPlayer and refreshes the row. Otherwise it releases the old player, reads this message's
 * parts from the MMS part table and starts async preparation of the first audio part.
 * MediaPreparedListener then starts playback and sets playingId, and MediaCompletionListener
 * refreshes the row when playback ends. The adapter's mediaPlayer and playingId fields are shared
 * by every row bound to that adapter.
 */
package app.chat.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import app.db.message.Message2;
import kotlin.text.StringsKt;

public final class AudioAttachmentClickListener implements View.OnClickListener {
    public final MediaAdapter adapter;
    public final Context context;
    public final Message2 item;
    public final int position;

    public AudioAttachmentClickListener(MediaAdapter adapter, Message2 item, int i, Context context) {
        this.adapter = adapter;
        this.item = item;
        this.position = i;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        try {
            MediaAdapter adapter = this.adapter;
            Long playingId = adapter.playingId;
            Message2 item = this.item;

            // This message is already loaded, so toggle between pause and resume instead of
            // loading it again.
            if (playingId != null && playingId == item.messageId) {
                MediaPlayer activePlayer = adapter.mediaPlayer;
                if (activePlayer != null && activePlayer.isPlaying()) {
                    MediaPlayer player = adapter.mediaPlayer;
                    if (player != null) {
                        player.pause();
                    }
                } else {
                    MediaPlayer player = adapter.mediaPlayer;
                    if (player != null) {
                        player.start();
                    }
                }
                adapter.notifyItemChanged(this.position);
                return;
            }

            MediaPlayer oldPlayer = adapter.mediaPlayer;
            if (oldPlayer != null) {
                oldPlayer.release();
            }
            // Clearing the id means no row matches as playing until the prepared callback sets it
            // for the new message.
            adapter.playingId = null;

            Context context = this.context;
            ContentResolver resolver = context.getContentResolver();
            Uri mmsPartUri = Uri.parse("content://mms/part");
            // The selection "mid=<systemId>" limits the query to parts of this message, and the
            // null projection returns every column.
            Cursor partsCursor = resolver.query(mmsPartUri, null, "mid=" + item.getSystemId(), null, null);

            if (partsCursor != null) {
                try {
                    while (partsCursor.moveToNext()) {
                        String contentType = partsCursor.getString(partsCursor.getColumnIndex("ct"));
                        // Skips parts with no content type or a type that does not start with
                        // "audio/"; ignoreCase is false, so "audio/amr" passes and "image/jpeg" is
                        // skipped.
                        if (contentType == null || !StringsKt.startsWith(contentType, "audio/", false)) {
                            continue;
                        }

                        MediaPlayer player = new MediaPlayer();
                        Uri partUri = Uri.parse("content://mms/part/" + partsCursor.getString(partsCursor.getColumnIndex("_id")));
                        player.setDataSource(context, partUri);
                        // Kind 0 makes MediaPreparedListener treat the adapter as a MediaAdapter.
                        player.setOnPreparedListener(new MediaPreparedListener(player, adapter, item, 0));
                        player.setOnCompletionListener(new MediaCompletionListener(adapter, this.position));
                        // prepareAsync returns at once and playback only starts in the prepared
                        // callback.
                        player.prepareAsync();
                        adapter.mediaPlayer = player;
                        // Stops after the first audio part, so any later audio parts are not
                        // played.
                        break;
                    }
                } catch (Throwable thrown) {
                    try {
                        throw thrown;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(partsCursor, thrown);
                    }
                }
                partsCursor.close();
            }
        } catch (Throwable undeclared) {
            // Sends any throwable on unchanged, including checked ones such as an IOException from
            // setDataSource, which onClick cannot declare.
            throw rethrow(undeclared);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the compiler accepts a checked throwable here and
     * nothing is wrapped at runtime.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable undeclared) throws T {
        throw (T) undeclared;
    }
}
