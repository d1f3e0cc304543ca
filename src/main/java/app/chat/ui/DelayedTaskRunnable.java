/*
 * Runs a deferred step on a target object using a long value, with kind choosing how the target is
 * cast and used. Kind 0 selects a sticker tab in ChatActivity's panel 3, and kind 1 sets up the
 * recording progress UI of a VoiceRecordKeyboardFragment. Any other kind selects a tab directly on
 * a StickerTabsFragment. The target must match the kind, or the cast throws ClassCastException.
 */
package app.chat.ui;

import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.soltetix.messenger.R;
import com.soltetix.messenger.chat.ChatActivity;

import app.databinding.EmojiTabsBinding;
import app.sticker.StickerTabsFragment;

public final class DelayedTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final long value;

    public DelayedTaskRunnable(Object obj, long j, int i) {
        this.kind = i;
        this.target = obj;
        this.value = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) this.target;
                int teaserMode = ChatActivity.DEFAULT_MODE;
                // Panel 3 is the one ChatActivityRunnable kind 1 shows before posting this
                // runnable. If it is missing or of another type, nothing is selected.
                Fragment fragment = chatActivity.getPanelFragment(3);
                StickerTabsFragment stickerTabs = fragment instanceof StickerTabsFragment ? (StickerTabsFragment) fragment : null;
                if (stickerTabs != null) {
                    stickerTabs.selectTabById(this.value);
                    break;
                }
                break;
            case 1:
                VoiceRecordKeyboardFragment voiceRecordKeyboardFragment = (VoiceRecordKeyboardFragment) this.target;
                EmojiTabsBinding binding = voiceRecordKeyboardFragment.binding;
                // The binding is null once the fragment's view is gone, and the step is then
                // skipped.
                if (binding != null) {
                    ProgressBar progressBar = (ProgressBar) binding.progressBar;
                    // 0 is View.VISIBLE.
                    progressBar.setVisibility(0);
                    ((ProgressBar) binding.progressBar).setMax((int) this.value / 100);
                    ImageButton sendButton = (ImageButton) binding.actionButton;
                    sendButton.setImageResource(R.drawable.ic_media_stop);
                    // updateProgress runs after the max is set, so progress is measured against
                    // the new maximum.
                    voiceRecordKeyboardFragment.updateProgress();
                    break;
                }
                break;
            default:
                StickerTabsFragment stickerTabsFragment = (StickerTabsFragment) this.target;
                stickerTabsFragment.selectTabById(this.value);
                break;
        }
    }
}
