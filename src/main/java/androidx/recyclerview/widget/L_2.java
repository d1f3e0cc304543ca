package androidx.recyclerview.widget;

/** An ItemTouchHelper under the name the drag-sort code creates it by. */
public class L_2 extends ItemTouchHelper {
    public L_2(ItemTouchHelper.Callback callback) {
        super(callback);
    }
}
