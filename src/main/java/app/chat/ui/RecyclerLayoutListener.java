/*
 * Watches the chat list's layout and, when its height changes (for example when the visible area
 * shrinks), posts a kind 0 DelayedAction that restores the fragment's saved scroll position.
 * Nothing is posted when the fragment holds no saved position.
 */
package app.chat.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.ActivityBinding;

import com.soltetix.messenger.chat.ChatMessagesFragment;

public final class RecyclerLayoutListener implements View.OnLayoutChangeListener {
    public final ChatMessagesFragment fragment;
    public final ActivityBinding recyclerHolder;

    public RecyclerLayoutListener(ChatMessagesFragment fragment, ActivityBinding recyclerHolder) {
        this.fragment = fragment;
        this.recyclerHolder = recyclerHolder;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Compares the old height with the new one, so width-only changes are ignored. For
        // example, an old height of 1600 and a new one of 1000 differ by 600 and trigger a
        // restore.
        if (oldBottom - oldTop - (bottom - top) != 0) {
            ChatMessagesFragment fragment = this.fragment;
            // A scrollPosition of -1 skips the restore. Posting defers the scroll until after the
            // current layout pass, passing the new bottom and top as position and offset.
            if (fragment.scrollPosition != -1) {
                ((RecyclerView)this.recyclerHolder.recyclerView).post(new DelayedAction(bottom, this.recyclerHolder, fragment, top, 0));
            }

        }
    }
}
