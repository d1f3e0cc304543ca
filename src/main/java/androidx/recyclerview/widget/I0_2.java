package androidx.recyclerview.widget;

import android.view.View;

/** A list item's view holder (RecyclerView.ViewHolder) under the name the Java holders extend. */
public abstract class I0_2 extends RecyclerView.ViewHolder {
    public I0_2(View itemView) {
        super(itemView);
    }
}
