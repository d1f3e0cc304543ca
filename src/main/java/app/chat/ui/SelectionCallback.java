/*
 * Applies an action to the adapter's current selection. It collects the ids of selectedMessages in
 * selection order and passes them to the adapter's context, if that context is a
 * SelectionListener. Kind 0 passes false and any other kind passes true. In every case the action
 * mode is then finished, even when the context is not a listener and no ids are sent.
 */
package app.chat.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.UnitValue;
import app.db.message.Message2;
import app.util.ListUtils;
import app.util.ListUtils2;

public final class SelectionCallback implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final ConversationAdapter adapter;

    public SelectionCallback(ConversationAdapter conversationAdapter, int i) {
        this.kind = i;
        this.adapter = conversationAdapter;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Context context = this.adapter.context;
                SelectionListener listener = context instanceof SelectionListener ? (SelectionListener) context : null;
                if (listener != null) {
                    ArrayList<Message2> arrayList = this.adapter.selectedMessages;
                    Iterator iterator = arrayList.iterator();
                    // The ids go into a new list, separate from selectedMessages. A message that
                    // appears twice in the selection gives its id twice.
                    ArrayList arrayList2 = new ArrayList(ListUtils2.sizeOf(arrayList));
                    while (iterator.hasNext()) {
                        arrayList2.add(Long.valueOf(((Message2) iterator.next()).getId()));
                    }
                    List selectedIds = ListUtils.toList(arrayList2);
                    listener.onSelectionAction(selectedIds, false);
                }
                // Finishing happens after the listener call, so the listener receives the ids
                // before the selection UI ends.
                androidx.appcompat.view.ActionMode actionMode = this.adapter.actionMode;
                if (actionMode != null) {
                    actionMode.finish();
                }
                return UnitValue.INSTANCE;
            default:
                Context context2 = this.adapter.context;
                SelectionListener listener2 = context2 instanceof SelectionListener ? (SelectionListener) context2 : null;
                if (listener2 != null) {
                    ArrayList<Message2> arrayList3 = this.adapter.selectedMessages;
                    Iterator iterator2 = arrayList3.iterator();
                    ArrayList arrayList4 = new ArrayList(ListUtils2.sizeOf(arrayList3));
                    while (iterator2.hasNext()) {
                        arrayList4.add(Long.valueOf(((Message2) iterator2.next()).getId()));
                    }
                    List selectedIds2 = ListUtils.toList(arrayList4);
                    listener2.onSelectionAction(selectedIds2, true);
                }
                androidx.appcompat.view.ActionMode actionMode2 = this.adapter.actionMode;
                if (actionMode2 != null) {
                    actionMode2.finish();
                }
                return UnitValue.INSTANCE;
        }
    }
}
