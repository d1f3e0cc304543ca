/*
 * Handles the previous (direction 0) and next (any other direction) buttons of chat search. On
 * each click it reaches the messages fragment through the hosting ChatBaseActivity and finds the
 * slot of the current matchIndex in searchMatches. It then moves one slot, stores that match as
 * the new matchIndex and scrolls the list to it. Finally it writes the fragment's getMatchPosition
 * text into the label. If the activity or fragment is missing, the label is set to null, which
 * TextView shows as empty.
 */
package app.chat.ui;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ActivityBinding;

import com.soltetix.messenger.chat.ChatMenuFragment;
import com.soltetix.messenger.chat.ChatMessagesFragment;

import java.util.ArrayList;

public final class NavigationClickListener implements View.OnClickListener {
    public final int direction;
    public final ChatMenuFragment fragment;
    public final TextView textView;

    public NavigationClickListener(TextView textView, ChatMenuFragment fragment, int direction) {
        this.direction = direction;
        this.textView = textView;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        String matchPosition;
        switch (this.direction) {
            case 0:
                FragmentActivity activity = this.fragment.getActivity();
                ChatBaseActivity chatBaseActivity = null;
                if (activity instanceof ChatBaseActivity) {
                    chatBaseActivity = (ChatBaseActivity)activity;
                }
                matchPosition = null;
                if (chatBaseActivity != null) {
                    ChatMessagesFragment chatMessagesFragment2 = chatBaseActivity.getChatMessagesFragment();
                    matchPosition = null;
                    if (chatMessagesFragment2 != null) {
                        ArrayList<Integer> arrayList2 = chatMessagesFragment2.searchMatches;
                        // matchIndex is narrowed to int and boxed as Integer because indexOf
                        // compares with equals, and a boxed value of another type would never
                        // equal the list's Integer elements. A value not in the list gives -1.
                        int n2 = arrayList2.indexOf(Integer.valueOf((int)chatMessagesFragment2.matchIndex));
                        // Slot 0 and not-found (-1) both leave the position unchanged. With
                        // matches [4, 9, 15] and matchIndex 9, the slot is 1, so matchIndex
                        // becomes 4.
                        if (n2 > 0) {
                            // n2 is reused here: it held the slot and now holds the list position
                            // that is scrolled to.
                            chatMessagesFragment2.matchIndex = n2 = arrayList2.get(n2 - 1).intValue();
                            ActivityBinding activityBinding2 = chatMessagesFragment2.binding;
                            if (activityBinding2 != null) {
                                ((RecyclerView)activityBinding2.recyclerView).scrollToPosition(n2);
                            }
                        }
                        // Called even when no move happened, so the label is refreshed either way.
                        matchPosition = chatMessagesFragment2.getMatchPosition();
                    }
                }
                this.textView.setText(matchPosition);
                return;
            default:
                FragmentActivity activity2 = this.fragment.getActivity();
                ChatBaseActivity chatBaseActivity2 = null;

                if (activity2 instanceof ChatBaseActivity) {
                    chatBaseActivity2 = (ChatBaseActivity)activity2;
                }
                matchPosition = null;
                if (chatBaseActivity2 != null) {
                    ChatMessagesFragment chatMessagesFragment = chatBaseActivity2.getChatMessagesFragment();
                    matchPosition = null;
                    if (chatMessagesFragment != null) {
                        ArrayList<Integer> arrayList = chatMessagesFragment.searchMatches;
                        int n = arrayList.indexOf(Integer.valueOf((int)chatMessagesFragment.matchIndex));
                        // At the last slot nothing moves; with [4, 9, 15] at 15, slot 2 < 2 fails.
                        // A matchIndex not in a non-empty list gives -1, which passes and jumps to
                        // the first match. An empty list fails because -1 < -1 is false.
                        if (n < arrayList.size() - 1) {
                            chatMessagesFragment.matchIndex = n = arrayList.get(n + 1).intValue();
                            ActivityBinding activityBinding = chatMessagesFragment.binding;
                            if (activityBinding != null) {
                                ((RecyclerView)activityBinding.recyclerView).scrollToPosition(n);
                            }
                        }
                        // Label text comes from the fragment after matchIndex has been updated.
                        matchPosition = chatMessagesFragment.getMatchPosition();
                    }
                }
                this.textView.setText(matchPosition);
        }
    }
}
