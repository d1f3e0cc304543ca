/*
 * Builds and shows a contact card dialog whose content depends on whether the contact is saved,
 * which is signalled by a non-zero contactId. A saved contact gets its name, photo, formatted
 * number, and edit and view-profile buttons. An unsaved one gets its formatted number as the title
 * and an add-contact button. A dial button appears only when some app handles ACTION_DIAL, and the
 * block toggle is wired only inside a ChatActivity. An ad is added unless the user is premium. All
 * of this runs in the constructor, so creating the object shows the dialog.
 */
package app.chat.ui

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.actions.BaseActivity
import androidx.appcompat.app.AlertDialog
import app.ui.AdViewHolder
import app.ui.PhoneNumberFormatter
import app.util.ContextUtils
import app.wifidirect.ClickActionListener
import app.wifidirect.DialogClickListener
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.utils.ConversationContactCache

/**
 * contactId 0 means the number has no device contact; color tints the top icon of each action
 * button; callback receives the view-profile action.
 */
class ContactDialog(activity: BaseActivity, contact: ConversationContactCache.Contact, contactId: Long, color: Int, callback: ChatActionCallback) {
    val root: View =
        LayoutInflater.from(activity).inflate(R.layout.dialog_contact, null).apply {
            findViewById<TextView>(R.id.name).also {
                // For a saved contact the title is the contact name and the photo URI is passed.
                // Otherwise the title is the internationally formatted number and the photo
                // argument is null.
                ContextUtils.loadAvatar(
                    it,
                    findViewById(R.id.photo),
                    if (contactId != 0L) {
                        contact.name
                    } else {
                        PhoneNumberFormatter.formatInternational(activity, contact.number)
                    },
                    contact.number,
                    if (contactId != 0L) {
                        contact.photoUri
                    } else {
                        null
                    },
                    null
                )
            }
            // For an unsaved contact the title already shows the formatted number, so this second
            // phone line is hidden and cleared rather than repeating it.
            findViewById<TextView>(R.id.phone).also {
                it.visibility =
                    if (contactId != 0L) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                it.text =
                    if (contactId != 0L) {
                        PhoneNumberFormatter.formatInternational(
                            it.context,
                            contact.number
                        )
                    } else {
                        null
                    }
            }
            // The dialog is shown before the buttons are wired because every listener below needs
            // the shown dialog instance so it can dismiss it.
            AlertDialog.Builder(activity, 0).also { builder ->
                builder.setView(this)
                // A ColorDrawable with colour 0 is fully transparent, so only the inflated
                // layout's own background is visible around the card.
                builder.show().also { dialog ->
                    dialog.window?.setBackgroundDrawable(ColorDrawable(0))
                    // Edit is wired only for a saved contact, because it opens that contact by its
                    // id.
                    findViewById<View>(R.id.edit).also { v ->
                        v.visibility =
                            if (contactId != 0L) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        if (contactId != 0L) {
                            v.setOnClickListener(
                                EditContactClickListener(
                                    dialog,
                                    activity,
                                    contactId
                                )
                            )
                        }
                    }
                    // Add contact is the inverse of edit: it is visible only when contactId is 0,
                    // and its listener runs in mode 0 with the dialog, activity and contact.
                    findViewById<Button>(R.id.add_contact).also {
                        it.visibility =
                            if (contactId != 0L) {
                                View.GONE
                            } else {
                                View.VISIBLE
                            }

                        it.run {
                            // compoundDrawables[1] is the top drawable; the safe call skips
                            // tinting when the button has none.
                            compoundDrawables[1]?.colorFilter =
                                PorterDuffColorFilter(
                                    color,
                                    PorterDuff.Mode.SRC_ATOP
                                )
                        }

                        it.setOnClickListener(
                            ContactClickListener(
                                it,
                                dialog,
                                activity,
                                contact,
                                0
                            )
                        )
                    }
                    findViewById<Button>(R.id.view_profile).also {
                        it.visibility =
                            if (contactId != 0L) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }

                        it.run {
                            compoundDrawables[1]?.colorFilter =
                                PorterDuffColorFilter(
                                    color,
                                    PorterDuff.Mode.SRC_ATOP
                                )
                        }

                        // The listener receives the same dialog and the callback passed to this
                        // class.
                        it.setOnClickListener(
                            ClickActionListener(
                                7,
                                dialog,
                                callback
                            )
                        )
                    }
                    findViewById<Button>(R.id.view_contact_info).also {
                        // The tel: URI carries the raw, unformatted number.
                        val data = Uri.parse("tel:${contact.number}")
                        val intent = Intent(Intent.ACTION_DIAL, data)

                        // resolveActivity returns null when no installed app handles dialing, so
                        // the button is hidden rather than left to fail when tapped.
                        if (intent.resolveActivity(it.context.packageManager) != null) {
                            it.visibility = View.VISIBLE
                            it.run {
                                compoundDrawables[1]?.colorFilter =
                                    PorterDuffColorFilter(
                                        color,
                                        PorterDuff.Mode.SRC_ATOP
                                    )
                            }
                            it.setOnClickListener(
                                DialogClickListener(dialog, activity, contact)
                            )
                        }
                        else {
                            it.visibility = View.GONE
                        }
                    }
                    // Configured only when the inflating activity is a ChatActivity; otherwise the
                    // button keeps its layout defaults and gets no listener.
                    findViewById<Button>(R.id.block).also {
                        (it.context as? ChatActivity)?.also { chat ->
                            val isBlocked =
                                chat.app.prefs.isChatBlocked(chat.query)
                            // The label and icon both follow the chat's current blocked state, so
                            // the button always offers the opposite action.
                            it.text =
                                it.context.getString(
                                    if (isBlocked) {
                                        R.string.unblock
                                    } else {
                                        R.string.block
                                    }
                                )
                            // The icon is replaced before tinting, so the tint below applies to
                            // the new top drawable and not to the one from the layout.
                            it.setCompoundDrawablesRelativeWithIntrinsicBounds(
                                0,
                                if (isBlocked) {
                                    R.drawable.ic_block_unblock_avd_24dp
                                } else {
                                    R.drawable.ic_block_avd_24dp
                                },
                                0,
                                0
                            )
                            it.run {
                                compoundDrawables[1]?.colorFilter =
                                    PorterDuffColorFilter(
                                        color,
                                        PorterDuff.Mode.SRC_ATOP
                                    )
                            }
                            // Unlike view profile, this listener receives the ChatActivity itself
                            // rather than the callback.
                            it.setOnClickListener(
                                ClickActionListener(
                                    8,
                                    dialog,
                                    chat
                                )
                            )
                        }
                    }

                    // Ads are shown only to non-premium users. The flag is true when the screen is
                    // taller than 800 dp; for example, 2400 px at density 2.75 is about 873 dp.
                    if (!AppUtils.getApp(context).prefs.isPremium) {
                        findViewById<ViewGroup>(R.id.ad_container)!!.also { group ->
                            val adViewHolder =
                                AdViewHolder(
                                    group,
                                    context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density > 800.0f
                                )

                            adViewHolder.loadAd()
                            adViewHolder.collapse()
                            // The container is emptied before the holder's view is added, so it
                            // holds exactly that one ad view.
                            group.removeAllViews()
                            group.addView(adViewHolder.itemView)
                        }
                    }
                }
            }
        }
}
