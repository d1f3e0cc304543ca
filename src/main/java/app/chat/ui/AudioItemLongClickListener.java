/*
 * Handles a long press on an audio message. While any messages are selected, it toggles this
 * message's selection and consumes the event; otherwise it returns whatever fallbackAction
 * decides.
 */
package app.chat.ui;

import android.view.View;

import app.db.message.Message2;

public final class AudioItemLongClickListener implements View.OnLongClickListener {
    public final ConversationAdapter adapter;
    public final Message2 item;
    public final kotlin.jvm.functions.Function0 fallbackAction;

    public AudioItemLongClickListener(ConversationAdapter conversationAdapter, Message2 message2, kotlin.jvm.functions.Function0 function0) {
        this.adapter = conversationAdapter;
        this.item = message2;
        this.fallbackAction = function0;
    }

    @Override
    public final boolean onLongClick(View view) {
        ConversationAdapter adapter = this.adapter;

        if (adapter.hasSelectedMessages()) {
            adapter.toggleSelection(this.item);
            return true;
        } else {
            // The fallback must return a Boolean, and its value becomes the long-click result,
            // where true means consumed. A non-Boolean result throws ClassCastException and a null
            // result throws NullPointerException.
            Boolean result = (Boolean) this.fallbackAction.invoke();
            return result.booleanValue();
        }
    }
}
