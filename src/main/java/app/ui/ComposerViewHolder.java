/*
 * Binds a composer row's edit text, send button and attach button by resource id. It also keeps a
 * reference to its SearchHeaderAdapter and a mutable selected flag.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.soltetix.messenger.R;

/**
 * ViewHolder for the composer.
 **/
public final class ComposerViewHolder extends RecyclerView.ViewHolder
{
    public final SearchHeaderAdapter owner;
    public final ImageButton sendButton;
    public final ImageButton attachButton;
    public final EditText editText;
    public boolean selected;

    public ComposerViewHolder(SearchHeaderAdapter owner, View v)
    {
        super(v);

        this.owner = owner;

        // The inflated view must contain all three ids, or the matching fields end up null.
        editText = v.findViewById(R.id.editText);
        sendButton = v.findViewById(R.id.sendButton);
        attachButton = v.findViewById(R.id.attachButton);
    }
}
