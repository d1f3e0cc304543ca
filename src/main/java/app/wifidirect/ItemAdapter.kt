/*
 * Serves six list screens from one RecyclerView adapter, and kind picks the branch in each of the
 * three methods. The item count, the inflated layout and the binding all read state from the
 * hosting activity, which is cast to the screen kind expects. A mismatch throws
 * ClassCastException. Kinds 0 and 1 size the list from live collections, and kind 2 from
 * CalculatorActivity.keys. Kinds 3, 4 and the rest use fixed counts, so whatever binding indexes
 * by position must have at least that many entries. Holders are recycled, so binding resets the
 * visibility and listeners that an earlier row may have set.
 */
package app.wifidirect

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import app.chat.ui.ClickHandler
import app.chat.ui.PhoneActionListener
import app.intruder.BackspaceLongClickListener
import app.intruder.KeyViewHolder
import app.translate.LanguageItemClickListener
import app.translate.Translator
import app.util.ContextUtils
import app.util.tracing.StreamUtils
import app.util2.AppUtils
import com.bumptech.glide.b_2
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgActivity
import com.soltetix.messenger.chat.MmsContactActivity
import com.soltetix.messenger.lock.CalculatorActivity
import com.soltetix.messenger.lock.PasswordActivity
import com.soltetix.messenger.main.SettingsWallpaperActivity
import com.soltetix.messenger.translate.SettingsTranslationActivity
import ezvcard.property.Telephone

// One adapter for several screens; kind selects the screen and the item layout.
class ItemAdapter(
    val activity: BaseActivity,
    val kind: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each count must match what onBindViewHolder indexes for the same kind, or binding reads past
     * the end.
     */
    override fun getItemCount(): Int = when (kind) {
        0 -> (activity as AirMsgActivity).app.airMsg.peers.size
        1 -> {
            val pickerActivity = activity as MmsContactActivity
            // Phone numbers come first and then emails. For example, 2 phones and 1 email give 3
            // rows.
            pickerActivity.vcard.telephoneNumbers.size + pickerActivity.vcard.emails.size
        }
        2 -> CalculatorActivity.keys.size
        // Binding reads PasswordActivity.KEYPAD_VALUES[position], so that array needs at least 12
        // entries.
        3 -> 12
        // Positions 0 to 17 map to the default wallpaper and remote wallpapers 01 to 17.
        4 -> 18
        else -> 59
    }

    /**
     * Kinds 2 and 3 return KeyViewHolder, because their binding casts the holder to that type.
     * Kind 3 inflates from the parent's context, not from a cast activity.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (kind) {
        0 -> {
            val inflater = (activity as AirMsgActivity).layoutInflater.inflate(R.layout.list_airmsg_peer, parent, false)
            ItemViewHolder(inflater)
        }
        1 -> {
            val inflater = (activity as MmsContactActivity).layoutInflater.inflate(R.layout.list_vcard_entry, parent, false)
            ItemViewHolder(inflater)
        }
        2 -> {
            val inflater = (activity as CalculatorActivity).layoutInflater.inflate(R.layout.list_key_item_1, parent, false)
            KeyViewHolder(inflater)
        }
        3 -> {
            val inflater = LayoutInflater.from(parent.context).inflate(R.layout.list_item_hidden_keypad, parent, false)
            KeyViewHolder(inflater)
        }
        4 -> {
            val inflater = (activity as SettingsWallpaperActivity).layoutInflater.inflate(R.layout.list_item_wallpaper, parent, false)
            ItemViewHolder(inflater)
        }
        else -> {
            val inflater = (activity as SettingsTranslationActivity).layoutInflater.inflate(R.layout.list_item_translate_language, parent, false)
            ItemViewHolder(inflater)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (kind) {
            0 -> {
                val airMsgActivity = activity as AirMsgActivity
                val peer = airMsgActivity.app.airMsg.peers[position]
                // The old listener is cleared first, because a recycled row may return early below
                // while still holding a click handler from another peer.
                holder.itemView.setOnClickListener(null)

                // Mode 1 shows every peer and mode 2 shows only the peer whose token matches the
                // selected one. Any other mode hides all rows, which are still counted.
                val showPeer = when (airMsgActivity.app.airMsg.mode) {
                    1 -> true
                    2 -> peer.token == airMsgActivity.app.airMsg.selected?.token
                    else -> false
                }
                if (!showPeer) {
                    // A hidden row stays in the count but takes no space.
                    holder.itemView.setVisibility(View.GONE)
                    return
                }

                val indexImage = holder.itemView.findViewById<ImageView>(R.id.list_image)
                // The index image is 1-based, so position 0 shows 1.
                StreamUtils.setIndexImage(indexImage, position + 1)
                holder.itemView.setVisibility(View.VISIBLE)
                holder.itemView.findViewById<TextView>(R.id.line_1).text = peer.label

                if (airMsgActivity.app.airMsg.mode == 1) {
                    // Rows become clickable only in mode 1. In mode 2 the single visible peer is
                    // shown without a handler.
                    holder.itemView.setOnClickListener(ClickActionListener(0, airMsgActivity, peer))
                }
            }
            1 -> {
                val pickerActivity = activity as MmsContactActivity
                val telephones = pickerActivity.vcard.telephoneNumbers
                val emails = pickerActivity.vcard.emails
                // Positions below the phone count are phones and the rest are emails. With 2
                // phones, position 2 has no telephone and reads emails[0].
                val telephone: Telephone? =
                    if (position < telephones.size) telephones[position] else null

                val smsButton = holder.itemView.findViewById<View>(R.id.sms_button)
                // Email rows hide both buttons. They still keep any listener left from a recycled
                // phone row, but it cannot be tapped while the button is gone.
                smsButton.setVisibility(if (telephone != null) View.VISIBLE else View.GONE)
                if (telephone != null) {
                    smsButton.setOnClickListener(
                        PhoneActionListener(
                            smsButton,
                            telephone,
                            1
                        )
                    )
                }

                val callButton = holder.itemView.findViewById<View>(R.id.call_button)
                callButton.setVisibility(if (telephone != null) View.VISIBLE else View.GONE)
                if (telephone != null) {
                    callButton.setOnClickListener(
                        PhoneActionListener(
                            callButton,
                            telephone,
                            0
                        )
                    )
                }

                if (telephone != null) {
                    holder.itemView.findViewById<TextView>(R.id.line_1).text = telephone.text
                    holder.itemView.findViewById<TextView>(R.id.line_2).text =
                        telephone.types.firstOrNull()?.value
                } else {
                    // Subtracting the phone count turns the adapter position into an email index.
                    val email = emails[position - telephones.size]
                    holder.itemView.findViewById<TextView>(R.id.line_1).text = email.value
                    holder.itemView.findViewById<TextView>(R.id.line_2).text =
                        email.types.firstOrNull()?.value
                }
            }
            2 -> {
                val keyHolder = holder as KeyViewHolder
                val key = CalculatorActivity.keys[position]
                val keyButton = keyHolder.itemView as Button

                // The "=" check comes first. An "=" at position 3 gets daySecondTextDark text,
                // size 48 and an appThemeColor background, while other keys at positions 3, 7, 11
                // and so on get appThemeColor text.
                keyButton.setTextColor(
                    ContextCompat.getColor(
                        keyHolder.itemView.getContext(),
                        if (key == "=") R.color.daySecondTextDark else if (position % 4 == 3) R.color.appThemeColor else R.color.dayFirstTextDark
                    )
                )
                keyButton.setTextSize(if (position % 4 == 3) 48.0f else 32.0f)
                keyButton.setText(key)
                AppUtils.setBackgroundTintRes(
                    if (key == "=") R.color.appThemeColor else (if (position % 4 == 3) R.color.appHoloButtonColor else R.color.listGrayColor),
                    keyButton
                )

                val calculatorActivity = activity as CalculatorActivity
                // While unlocking, every key is enabled. Otherwise only backspace, "=" and keys
                // whose text sorts between "0" and "9" as strings are enabled, so single digits
                // pass and operator keys are dimmed.
                val isNumericOrUnlockKey =
                    calculatorActivity.isUnlocking || key >= "0" && key <= "9" || key == "⌫" || key == "="
                if (!isNumericOrUnlockKey) {
                    keyButton.setAlpha(0.3f)
                    keyButton.setEnabled(false)
                    // Clearing the listener stops a recycled button from keeping an enabled key's
                    // handler.
                    keyButton.setOnClickListener(null)
                } else {
                    keyButton.setAlpha(1.0f)
                    keyButton.setEnabled(true)
                    keyButton.setOnClickListener(
                        ClickActionListener(
                            14,
                            calculatorActivity,
                            key
                        )
                    )
                }

                // Only backspace gets a long-click handler. Others clear theirs, since a recycled
                // button may have been backspace before.
                if (key == "⌫") {
                    keyButton.setOnLongClickListener(BackspaceLongClickListener(calculatorActivity, 0))
                } else {
                    keyButton.setOnLongClickListener(null)
                }
            }
            3 -> {
                val keyHolder = holder as KeyViewHolder
                val keyValue = PasswordActivity.KEYPAD_VALUES[position]
                val keyButton = keyHolder.itemView as TextView
                // A null entry is INVISIBLE, not GONE, so it keeps its slot in the keypad layout.
                keyButton.setVisibility(if (keyValue != null) View.VISIBLE else View.INVISIBLE)

                val passwordActivity = activity as PasswordActivity
                // A null value counts as 0 here. Mode 0 and backspace (-1) get 28, everything else
                // 40. For example, mode 1 with value 5 gets size 40 and EMOJI_SYMBOLS[5].
                keyButton.setTextSize(if (passwordActivity.mode == 0 || (keyValue ?: 0) < 0) 28.0f else 40.0f)
                keyButton.setText(
                    when {
                        keyValue == null -> ""
                        keyValue == -1 -> "⌫"
                        // In mode 1 the key value is used as an index, so EMOJI_SYMBOLS needs an
                        // entry for every non-negative value in KEYPAD_VALUES.
                        passwordActivity.mode == 1 -> PasswordActivity.EMOJI_SYMBOLS[keyValue]
                        else -> keyValue.toString()
                    }
                )
                // The listener is attached for every slot, including null ones, and receives the
                // raw value, which may be null or -1.
                keyButton.setOnClickListener(
                    ClickActionListener(
                        16,
                        keyValue,
                        passwordActivity
                    )
                )
            }
            4 -> {
                val wallpaperImage = holder.itemView.findViewById<ImageView>(R.id.list_image)
                val wallpaperActivity = activity as SettingsWallpaperActivity
                // Position 0 loads the bundled default drawable. Every other position loads a
                // remote image, with the same progress placeholder and rounded corners.
                if (position == 0) {
                    com.bumptech.glide.Glide.with(wallpaperImage).load(
                        ResourcesCompat.getDrawable(
                            wallpaperActivity.getResources(),
                            R.drawable.wallpaper_default,
                            null
                        )
                    ).placeholder(AppUtils.createProgressDrawable(wallpaperImage.getContext())).transform(
                        com.bumptech.glide.load.resource.bitmap.RoundedCorners(
                            wallpaperActivity.getResources().getDimension(R.dimen.thumbnail_twenty).toInt()
                        )
                    ).into(wallpaperImage)
                } else {
                    val folder = wallpaperActivity.getResources().getString(R.string.app_folder)
                    com.bumptech.glide.Glide.with(wallpaperImage).load(
                        Uri.parse(
                            String.format(
                                "%swallpapers/wallpaper-%s%02d.png", *arrayOf(
                                    ContextUtils.appContext.getString(R.string.web) as Any,
                                    folder,
                                    position
                                )
                            )
                        )
                    ).placeholder(AppUtils.createProgressDrawable(wallpaperImage.getContext())).transform(
                        com.bumptech.glide.load.resource.bitmap.RoundedCorners(
                            wallpaperActivity.getResources().getDimension(R.dimen.thumbnail_twenty).toInt()
                        )
                    ).into(wallpaperImage)
                }

                // The check mark shows only on the position that the prefs map the current
                // wallpaper to. A null wallpaper is passed as an empty string.
                holder.itemView.findViewById<View>(R.id.selected_image).setVisibility(
                    if (position == wallpaperActivity.app.prefs.getWallpaperIndex(
                            wallpaperActivity.wallpaper ?: ""
                        )
                    ) View.VISIBLE else View.GONE
                )
                // ClickHandler gets the row position with action 5 and the activity.
                holder.itemView.setOnClickListener(
                    ClickHandler(
                        position,
                        5,
                        wallpaperActivity
                    )
                )
            }
            else -> {
                // Both views are hidden on every bind, so each language row shows only its name
                // and checkbox.
                holder.itemView.findViewById<View>(R.id.inner_image_view).setVisibility(View.GONE)
                holder.itemView.findViewById<View>(R.id.two_line_layout).setVisibility(View.GONE)

                val languageName = holder.itemView.findViewById<TextView>(R.id.line_1)
                val languages = Translator.LANGUAGES
                // The second element of each language pair is the displayed text. The first is
                // what the activity's languages collection is checked against.
                languageName.setText(languages[position].second)

                val languageImage = holder.itemView.findViewById<ImageView>(R.id.check_image)
                val translationActivity = activity as SettingsTranslationActivity
                val isSelected = translationActivity.languages.contains(languages[position].first)
                languageImage.setImageResource(if (isSelected) R.drawable.ic_check_box_24dp else R.drawable.ic_check_box_empty_24dp)
                // The tint is applied after the icon is set, with SRC_ATOP, so the checked and
                // empty icons take the selected or normal text color.
                languageImage.setColorFilter(
                    PorterDuffColorFilter(
                        ResourcesCompat.getColor(
                            languageImage.getResources(),
                            if (isSelected) R.color.lockOptionSelectedColor else R.color.dayTextColor,
                            null
                        ),
                        PorterDuff.Mode.SRC_ATOP
                    )
                )
                // The listener gets the selection state as it was at bind time, together with the
                // position.
                languageImage.setOnClickListener(
                    LanguageItemClickListener(
                        isSelected,
                        translationActivity,
                        position
                    )
                )
            }
        }
    }
}
