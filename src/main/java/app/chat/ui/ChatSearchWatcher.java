/*
 * Runs a message search each time the search field's text changes, then shows the result text and
 * enables or dims the previous and next match buttons. On every change it reaches the hosting
 * ChatBaseActivity through the fragment, asks that activity's messages fragment to search, and
 * afterwards reads the fragment's searchMatches list to set both buttons. If the activity is not a
 * ChatBaseActivity or has no messages fragment, nothing on screen changes.
 */
package app.chat.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.soltetix.messenger.chat.ChatMenuFragment;
import com.soltetix.messenger.chat.ChatMessagesFragment;

import java.util.ArrayList;

public final class ChatSearchWatcher implements TextWatcher {
    public final ImageButton nextButton;
    public final ChatMenuFragment fragment;
    public final ImageButton prevButton;
    public final TextView textView;

    public ChatSearchWatcher(ChatMenuFragment fragment, TextView textView, ImageButton prevButton, ImageButton nextButton) {
        this.fragment = fragment;
        this.textView = textView;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        FragmentActivity activity = this.fragment.getActivity();
        ChatBaseActivity chatBaseActivity = activity instanceof ChatBaseActivity ? (ChatBaseActivity)activity : null;
        String query = null;

        if (chatBaseActivity != null) {
            ChatMessagesFragment chatMessagesFragment = chatBaseActivity.getChatMessagesFragment();
            if (chatMessagesFragment != null) {

                // Empty or null text is passed to searchMessages as a null query, never as an
                // empty string.
                if (charSequence != null && charSequence.length() > 0) {
                    query = charSequence.toString();
                }
                String result = chatMessagesFragment.searchMessages(query);

                this.textView.setText(result);

                // searchMatches is read only after searchMessages returns, so the button state
                // reflects this query's matches.
                ArrayList<Integer> arrayList = chatMessagesFragment.searchMatches;
                boolean hasMatches = arrayList.size() > 0;
                prevButton.setEnabled(hasMatches);
                // With zero matches the button is disabled and drawn at half opacity; with one or
                // more matches it is enabled and fully opaque.
                prevButton.setAlpha(arrayList.size() > 0 ? 1.0F : 0.5F);

                boolean hasMatches2 = arrayList.size() > 0;
                nextButton.setEnabled(hasMatches2);
                nextButton.setAlpha(arrayList.size() > 0 ? 1.0F : 0.5F);
            }
        }
    }
}
