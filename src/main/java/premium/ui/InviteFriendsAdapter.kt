/*
 * Binds contact rows from a cursor to ContactViewHolder items, using each row's _id to look up
 * state kept in the activity. A row is shown as invited only when checkInvited is on and its id is
 * in invitedBefore. It is shown as selected when its id is in selectedContactIds.
 */
package premium.ui

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.contacts.ContactViewHolder
import app.ui.CursorRecyclerAdapter
import app.wifidirect.ClickActionListener
import com.soltetix.messenger.R
import com.soltetix.messenger.premium.InviteFriendsActivity

class InviteFriendsAdapter(val activity: InviteFriendsActivity) :
    CursorRecyclerAdapter(activity) {

    override fun bindView(viewHolder: RecyclerView.ViewHolder, cursor: Cursor) {
        with(viewHolder as ContactViewHolder) {
            val id: Long =
                cursor.getLong(cursor.getColumnIndex("_id"))
            val invited =
                activity.checkInvited
                        && activity.invitedBefore.contains(id)
            bind(
                cursor,
                invited,
                activity.selectedContactIds.contains(id)
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View = LayoutInflater.from(activity)
            .inflate(R.layout.contact_list_item, parent, false)
        val holder = ContactViewHolder(itemView, true)
        // The listener is attached once when a holder is created, not on each bind, so recycled
        // holders keep it. The safe call skips layouts without an action button.
        holder.actionButton?.setOnClickListener(
            ClickActionListener(
                21,
                activity,
                holder
            )
        )
        return holder
    }
}
