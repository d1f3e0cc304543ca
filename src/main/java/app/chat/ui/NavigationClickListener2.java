/*
 * Steps through search matches or starts voice input, depending on kind. Kinds 0 and 1 move
 * selectedMatch to the previous or next entry of fragment.matches and scroll the list to that
 * position. Any other kind launches free-form speech recognition.
 */
package app.chat.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import app.databinding.ChatsBinding;

import java.util.ArrayList;

public final class NavigationClickListener2 implements View.OnClickListener {
    public final int kind;
    public final FavouritesFragment fragment;

    public NavigationClickListener2(FavouritesFragment favouritesFragment, int i) {
        this.kind = i;
        this.fragment = favouritesFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FavouritesFragment fragment;
        int index;
        ChatsBinding chatsBinding;
        switch (this.kind) {
            case 0:
                fragment = this.fragment;
                ArrayList matches = fragment.matches;
                // indexOf returns -1 when selectedMatch is not in the list. With matches [3, 8,
                // 15] and selection 8, the index is 1 and "previous" moves to 3. At index 0 or -1
                // nothing moves.
                index = matches.indexOf(Integer.valueOf(fragment.selectedMatch));
                if (index > 0) {
                    int position = index - 1;

                    int newPosition = ((Number) matches.get(position)).intValue();
                    fragment.selectedMatch = newPosition;

                    chatsBinding = fragment.binding;
                    if (chatsBinding != null) {
                        chatsBinding.recyclerView.scrollToPosition(newPosition);
                    }
                }
                return;
            case 1:
                fragment = this.fragment;
                ArrayList matches2 = fragment.matches;
                index = matches2.indexOf(Integer.valueOf(fragment.selectedMatch));
                // With matches [3, 8, 15] and selection 8, "next" moves to 15. If the selection is
                // not in the list, the index is -1 and "next" jumps to the first entry, 3. An
                // empty list does nothing.
                if (index < matches2.size() - 1) {
                    int position2 = index + 1;

                    int newPosition2 = ((Number) matches2.get(position2)).intValue();
                    // selectedMatch is updated even when the binding is null, so the next step
                    // still starts from the new match.
                    fragment.selectedMatch = newPosition2;

                    chatsBinding = fragment.binding;
                    if (chatsBinding != null) {
                        chatsBinding.recyclerView.scrollToPosition(newPosition2);
                    }
                }
                return;
            default:
                fragment = this.fragment;
                try {
                    // Request code 1 identifies the result in onActivityResult. If no recognizer
                    // is installed, the exception is swallowed and the tap does nothing.
                    fragment.startActivityForResult(new Intent("android.speech.action.RECOGNIZE_SPEECH")
                            .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form"), 1);
                } catch (ActivityNotFoundException e) {
                    // no speech recognizer available
                }
                return;
        }
    }
}
