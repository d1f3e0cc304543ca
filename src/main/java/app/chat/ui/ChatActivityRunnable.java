/*
 * Holds deferred UI steps for a ChatActivity, with kind choosing the step. Kinds 0 to 4 show a
 * panel by number: 4, 3 plus a sticker set, 3, 5 and 2. Kind 5 pulses the secret button, 6 scrolls
 * the message list, 7 rebuilds the options menu and 8 and 9 refresh the background. Any other kind
 * opens the Giphy dialog.
 */
package app.chat.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.view.View;

import com.soltetix.messenger.chat.ChatActivity;
import com.soltetix.messenger.chat.ChatMessagesFragment;

public final class ChatActivityRunnable implements Runnable {
    public final int kind;
    public final ChatActivity activity;

    public ChatActivityRunnable(ChatActivity chatActivity, int i) {
        this.kind = i;
        this.activity = chatActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ChatActivity no = this.activity;
                int noTeaser = ChatActivity.DEFAULT_MODE;
                no.showPanel(4);
                break;
            case 1:
                int yesTeaser = ChatActivity.DEFAULT_MODE;
                ChatActivity activity = this.activity;
                // The sticker set id is read from the launching intent and is -1 when the extra is
                // absent.
                long longExtra = activity.getIntent().getLongExtra("com.soltetix.messenger.chat.EXTRA_STICKER_SET_ID", -1L);
                activity.showPanel(3);
                // The 100 ms delay lets panel 3, shown just above, exist before
                // DelayedTaskRunnable kind 0 looks it up to select this set's tab. If the panel is
                // not yet a StickerTabsFragment, no tab is selected.
                new Handler().postDelayed(new DelayedTaskRunnable(activity, longExtra, 0), 100L);
                break;
            case 2:
                ChatActivity teaser = this.activity;
                int quietTeaser = ChatActivity.DEFAULT_MODE;
                teaser.showPanel(3);
                break;
            case 3:
                ChatActivity longActivity = this.activity;
                int longMode = ChatActivity.DEFAULT_MODE;
                longActivity.showPanel(5);
                break;
            case 4:
                ChatActivity giphyActivity = this.activity;
                int giphyMode = ChatActivity.DEFAULT_MODE;
                giphyActivity.showPanel(2);
                break;
            case 5:
                View view = this.activity.secretButton;
                if (view != null) {
                    // Resetting the scale first means a repeated pulse always starts from normal
                    // size.
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    ObjectAnimator ofPropertyValuesHolder = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("scaleX", 1.3f), PropertyValuesHolder.ofFloat("scaleY", 1.3f));
                    ofPropertyValuesHolder.setDuration(300L);
                    // Mode 2 is reverse. With a repeat count of 3 there are 4 runs of 300 ms (grow
                    // to 1.3, shrink, grow, shrink), which take 1200 ms in all and end back at
                    // 1.0.
                    ofPropertyValuesHolder.setRepeatMode(2);
                    ofPropertyValuesHolder.setRepeatCount(3);
                    ofPropertyValuesHolder.start();
                    break;
                }
                break;
            case 6:
                ChatMessagesFragment messagesFragment = this.activity.getMessagesFragment();
                // The fragment can be null when it is not attached, and then no scroll happens.
                if (messagesFragment != null) {
                    messagesFragment.scrollAfterDelay(0L);
                }
                break;
            case 7:
                this.activity.invalidateOptionsMenu();
                break;
            case 8:
                this.activity.updateBackground();
                break;
            case 9:
                ChatActivity backgroundActivity = this.activity;
                int stickerSetId = ChatActivity.DEFAULT_MODE;
                backgroundActivity.updateBackground();
                break;
            default:
                ChatActivity giphyMode2 = this.activity;
                int teaserMode = ChatActivity.DEFAULT_MODE;
                giphyMode2.showGiphyDialog();
                break;
        }
    }
}
