/*
 * Posted Runnable whose fields mean different things depending on kind. Kind 0 restores the chat
 * list's saved scroll position after a height change reported by RecyclerLayoutListener. Any other
 * kind reports sticker set progress as a percentage to the callback registered under that set's id
 * in the StickerRepository.
 */
package app.chat.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ActivityBinding;
import app.sticker.StickerRepository;

import com.soltetix.messenger.chat.ChatMessagesFragment;
import com.soltetix.messenger.sticker.StickerSet;

public final class DelayedAction implements Runnable {
    public final int kind;
    public final int offset;
    public final Object owner;
    public final int position;
    public final Object target;

    public DelayedAction(int position, Object target, Object owner, int offset, int kind) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void run() {
        kotlin.jvm.functions.Function1 progressCallback;
        switch (kind) {
            case 0:
                // Kind 0 expects target to be an ActivityBinding, owner a ChatMessagesFragment,
                // and position and offset the new bottom and top of the view.
                RecyclerView recyclerView = (RecyclerView)((ActivityBinding)target).recyclerView;
                RecyclerView.LayoutManager layoutManager = null;
                if (recyclerView != null) {
                    layoutManager = recyclerView.getLayoutManager();
                }
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                    ChatMessagesFragment chatMessagesFragment = (ChatMessagesFragment)owner;

                    // The offset is the new height minus the saved scrollOffset. For example,
                    // bottom 1800, top 200 and scrollOffset 300 put the saved row 1300 pixels from
                    // the top.
                    linearLayoutManager.scrollToPositionWithOffset(chatMessagesFragment.scrollPosition, position - offset - chatMessagesFragment.scrollOffset);
                }
                break;
            default:
                // Other kinds expect target to be a StickerRepository and owner a StickerSet, with
                // position as the amount done and offset as the total.
                StickerRepository stickerRepository = (StickerRepository) target;
                progressCallback = (kotlin.jvm.functions.Function1) stickerRepository.getPendingCallbacks().get(((StickerSet) owner).getId());
                if (progressCallback != null) {
                    // Multiplies before dividing so integer division keeps the percentage. For
                    // example, 3 of 8 gives 300 / 8 = 37.
                    progressCallback.invoke(position * 100 / offset);
                }
        }
    }
}
