/*
 * A RecyclerView adapter that lists ringtones as radio buttons. A button is checked when its uri
 * equals the hosting settings activity's selected ringtone, and a tap goes to the fragment's
 * dialog listener together with the list binding. Type 2 lists also show a delete button for each
 * row.
 */
package app.contacts

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import databinding.RingtoneListBinding
import androidx.recyclerview.widget.RecyclerView
import app.wifidirect.ClickActionListener
import app.wifidirect.DialogClickListener
import app.ui.ItemViewHolder
import com.soltetix.messenger.R
import com.soltetix.messenger.Ringtone
import com.soltetix.messenger.main.SettingsRingtoneActivity

class RingtoneAdapter(val ringtones: List<Ringtone>, val fragment: RingtonePickerFragment, val type: Int, val binding: RingtoneListBinding) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return this.ringtones.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val obj = this.ringtones.get(position)
        val button = viewHolder.itemView.findViewById<RadioButton>(R.id.radioRingtone)
        button.setText(obj.name)
        val activity = this.fragment.activity as? SettingsRingtoneActivity
        // If the fragment's activity is not a SettingsRingtoneActivity, the left side is null, and
        // == then matches only a null uri.
        val isChecked = activity?.selectedRingtone == obj.uri
        button.setChecked(isChecked)
        button.setOnClickListener(DialogClickListener(this.fragment, 8, obj, this.binding))
        val imageView = viewHolder.itemView.findViewById<View>(R.id.btnDeleteRingtone)
        if (this.type == 2) {
            // The 48 dp padding is converted to pixels. For example, a density of 2.0 gives 96 px.
            val scale = this.fragment.getResources().displayMetrics.density
            button.setCompoundDrawablePadding((48 * scale).toInt())
            imageView.setVisibility(0)
            imageView.setOnClickListener(ClickActionListener(20, this.fragment, obj))
            return
        }
        // Rows are recycled, so non-type-2 lists must hide the delete button each time, or it
        // could stay visible from an earlier bind. Visibility 8 is GONE.
        imageView.setVisibility(8)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = this.fragment.getLayoutInflater().inflate(R.layout.row_ringtone, parent, false)
        return ItemViewHolder(view)
    }
}
