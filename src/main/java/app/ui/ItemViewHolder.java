package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder for a single item.
 **/
public final class ItemViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Adds no state and only hands the item view to the superclass.
     */
    public ItemViewHolder(View v)
    {
        super(v);
    }
}
