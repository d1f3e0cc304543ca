package databinding

import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Views of layout fragment_ringtone_list (RingtonePickerFragment).
 */
class RingtoneListBinding(val root: LinearLayout, val recyclerView: RecyclerView, val addButton: Button)
