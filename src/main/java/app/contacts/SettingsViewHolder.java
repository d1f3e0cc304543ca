/*
 * RecyclerView holder that keeps the row view, the MessengerCallback passed in, and a title
 * TextView looked up once at construction.
 */
package app.contacts;

import app.actions.MessengerCallback;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltetix.messenger.R;

public final class SettingsViewHolder extends RecyclerView.ViewHolder {
    public final MessengerCallback adapter;
    public final View itemView;
    public final TextView titleView;

    public SettingsViewHolder(View view, MessengerCallback messengerCallback) {
        super(view);
        this.itemView = view;
        this.adapter = messengerCallback;
        // Looked up once here so binding does not repeat findViewById; this is null if the layout
        // lacks that id.
        this.titleView = (TextView) view.findViewById(R.id.MainSlot87);
    }
}
