/*
 * Handles the confirm button of a dialog. It stores the chosen items and multi-select flag in the
 * shared SelectionState, then asks the AppProvider for this activity to handle the request for
 * conversationId.
 */
package app.chat.ui;

import android.content.DialogInterface;

import com.soltetix.messenger.AppProvider;
import com.soltetix.messenger.chat.ChatActivity;

import java.util.List;

import app.state.SelectionState;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final SelectionState settings;
    public final List selectedItems;
    public final boolean multiSelect;
    public final ChatActivity activity;
    public final int conversationId;

    public ConfirmDialogClickListener(SelectionState e, List list, boolean z, ChatActivity chatActivity, int i) {
        this.settings = e;
        this.selectedItems = list;
        this.multiSelect = z;
        this.activity = chatActivity;
        this.conversationId = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The state is written before handleRequest runs, so anything that request reads sees the
        // new values. The stored list is the same object passed to the constructor. The button
        // index argument is not read, so every button acts the same.
        this.settings.items = this.selectedItems;
        this.settings.multiSelect = this.multiSelect;

        ChatActivity activity = this.activity;
        AppProvider.from(activity).handleRequest(activity, this.conversationId);
    }
}
