package app.ui;

import android.view.View;

import androidx.recyclerview.widget.I0_2;

/**
 * ViewHolder for a single item.
 **/
public final class ItemViewHolder extends I0_2
{
    /**
     * Adds no state and only hands the item view to the superclass.
     */
    public ItemViewHolder(View v)
    {
        super(v);
    }
}
