/*
 * Forwards to holder.handleMessageAction(adapter, item), with kind choosing only the return value.
 * Kinds 0, 3 and 4 return Boolean.TRUE, and the others return UnitValue.INSTANCE. Only the
 * Boolean-returning kinds fit where the result is cast to Boolean, such as
 * AudioItemLongClickListener's fallback.
 */
package app.chat.ui;

import app.core.UnitValue;
import app.db.message.Message2;

public final class MessageActionCallback implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final ChatDraft holder;
    public final Message2 item;
    public final ConversationAdapter adapter;

    public MessageActionCallback(ChatDraft messageViewHolder, Message2 message2, ConversationAdapter conversationAdapter, int i) {
        this.kind = i;
        this.holder = messageViewHolder;
        this.item = message2;
        this.adapter = conversationAdapter;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.holder.handleMessageAction(this.adapter, this.item);
                return Boolean.TRUE;
            case 1:
                this.holder.handleMessageAction(this.adapter, this.item);
                return UnitValue.INSTANCE;
            case 2:
                this.holder.handleMessageAction(this.adapter, this.item);
                return UnitValue.INSTANCE;
            case 3:
                this.holder.handleMessageAction(this.adapter, this.item);
                return Boolean.TRUE;
            case 4:
                this.holder.handleMessageAction(this.adapter, this.item);
                return Boolean.TRUE;
            default:
                this.holder.handleMessageAction(this.adapter, this.item);
                return UnitValue.INSTANCE;
        }
    }
}
