/*
 * Binds one contact row of a RecyclerView from the cursor's current row: the name, an
 * E.164-formatted phone, the avatar, a first-letter section header, the invite button and two
 * icons. The subtitle and phone icon are not filled here. Background lookups are started with
 * callbacks that get this holder, through SubtitleUpdater and MessengerCallback. bind expects the
 * cursor on the row to show, and the header step may leave it one row earlier.
 */
package app.contacts

import android.content.pm.PackageManager
import android.database.Cursor
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.actions.ActionHandler
import app.actions.MessengerCallback
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.ui.PhoneNumberFormatter
import app.util.ContextUtils
import com.soltetix.messenger.App
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import java.util.Locale

/**
 * hideBadge hides overflowIcon for the holder's lifetime and lets actionButton show for rows that
 * are not selected.
 */
class ContactViewHolder(view: View, val hideBadge: Boolean) : RecyclerView.ViewHolder(view) {
    val sectionHeader: TextView? = view.findViewById(R.id.textSection)
    val avatar: ImageView = view.findViewById(R.id.imageView)
    val phoneIcon: ImageView? = view.findViewById(R.id.imagePresence)
    val nameView: TextView = view.findViewById(R.id.textName)
    val secondaryText: TextView? = view.findViewById(R.id.textOrganization)
    val overflowIcon: ImageView? = view.findViewById(R.id.imageOverflow)
    val actionButton: Button? = view.findViewById(R.id.btnInvite)
    val rowView: View = view.findViewById(R.id.layoutRow)

    /**
     * Set to the bound contact's id on each bind when the layout has secondaryText; stays -1
     * otherwise.
     */
    var boundId: Long = -1

    init {
        overflowIcon?.visibility = if (hideBadge) View.GONE else View.VISIBLE
    }

    fun bind(cursor: Cursor, selected: Boolean, pending: Boolean) {
        // The display_name and _id columns are read without checking their index, so the cursor
        // must provide them; a null name becomes "".
        val name = cursor.getString(cursor.getColumnIndex("display_name")) ?: ""
        val contactId = cursor.getLong(cursor.getColumnIndex("_id"))

        var phone = ""
        val phoneIndex = cursor.getColumnIndex("data1")
        // data1 is optional; without it phone stays empty, which later hides phoneIcon.
        if (phoneIndex >= 0) {
            phone = PhoneNumberFormatter.formatE164(nameView.getContext(), cursor.getString(phoneIndex) ?: "")
        }

        // Rows with id -1 get a placeholder colour and no photo, with the name in both text slots;
        // other rows pass the phone and photo_uri.
        if (contactId == -1L) {
            val res = itemView.getContext().getResources()
            ContextUtils.loadAvatar(
                nameView,
                avatar,
                name,
                name,
                null,
                ResourcesCompat.getColor(res, R.color.avatar_placeholder, null)
            )
        } else {
            ContextUtils.loadAvatar(nameView, avatar, name, phone, cursor.getString(cursor.getColumnIndex("photo_uri")), null)
        }

        secondaryText?.let { text ->
            text.visibility = View.GONE
            // The subtitle is hidden at the start of every bind, so a recycled row never keeps the
            // previous contact's text.
            boundId = contactId
            val ctx = nameView.getContext()
            val callback = SubtitleUpdater(this, contactId)
            val checkSelfPermission = ContextCompat.checkSelfPermission(ctx, "android.permission.READ_CONTACTS")

            // Without READ_CONTACTS no lookup runs and the subtitle stays hidden.
            if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
                AppUtils.getApp(ctx)
                App.runInBackground(ContactLookupTask(ctx, contactId, 1), ActionHandler(callback, 21))
            }
        }

        sectionHeader?.let { header ->
            val c = if (name.length > 0) name.substring(0, 1).lowercase(Locale.ROOT) else null

            // Note: moves the cursor to the previous row to compare first letters
            var prevName: String? = null
            // The first row has no predecessor, so prev stays null. For example "Bob" after "anna"
            // gives "b" vs "a" and shows "B", while "anna" after "Adam" hides it.
            if (!cursor.isFirst && cursor.moveToPrevious()) {
                val prevNameStart = cursor.getString(cursor.getColumnIndex("display_name")) ?: ""
                prevName = prevNameStart
            }
            val prev = if (prevName != null && prevName.length > 0) prevName.substring(0, 1).lowercase(Locale.ROOT) else null
            val same = c == prev
            val upperC = if (name.length > 0) name.substring(0, 1).uppercase(Locale.ROOT) else null
            header.setText(upperC)
            // Rows with id -1 never show a header.
            header.visibility = if (!same && contactId != -1L) View.VISIBLE else View.GONE
        }

        actionButton?.let { button ->
            button.visibility = if (hideBadge && !selected) View.VISIBLE else View.GONE
        }
        actionButton?.let { button ->
            val string = if (pending) "" else button.context?.getString(R.string.contact_invite)
            button.text = string
        }
        actionButton?.let { button ->
            button.setBackgroundResource(if (pending) R.drawable.bg_invite_pending else R.drawable.bg_invite)
        }
        actionButton?.let { button ->
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(if (pending) R.drawable.ic_invite_sent else 0, 0, 0, 0)
        }

        val texture = AppUtils.getApp(itemView.context).telegram
        // The lookup runs only with texture configured and a non-empty phone. In that case
        // phoneIcon's visibility is left unchanged here.
        if (texture.isConfigured && phoneIcon != null && phone.length > 0) {
            texture.findUserId(phone, "", MessengerCallback(20, this, texture))
        } else if (phoneIcon != null) {
            phoneIcon.visibility = View.GONE
        }
    }
}
