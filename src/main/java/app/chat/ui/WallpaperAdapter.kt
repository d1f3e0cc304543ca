package app.chat.ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ItemViewHolder
import com.soltetix.messenger.R

/**
 * The endless carousel of voice effects in the voice panel: the presets repeat along the list, so
 * the panel starts in its middle. Each card shows the effect's icon and name; a tap snaps the
 * carousel to that effect (ClickHandler kind 1).
 */
class WallpaperAdapter(
    private val fragment: VoiceRecordKeyboardFragment,
    private val activity: Activity,
    private val itemSize: Float
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = VoiceRecordKeyboardFragment.presets.size * 200

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemViewHolder(activity.layoutInflater.inflate(R.layout.list_item_voice_effect, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val index = position % VoiceRecordKeyboardFragment.presets.size
        val icon = VoiceRecordKeyboardFragment.presets.keys.elementAt(index)
        val view = holder.itemView
        if (icon != 0) view.findViewById<ImageView>(R.id.imageView).setImageResource(icon)
        else view.findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
        view.findViewById<TextView>(R.id.label).text = activity.getString(R.string.voice_effect_none + index)
        view.setOnClickListener(ClickHandler(index, 1, fragment))
        // Cards are sized by their distance from the centre once they are laid out.
        view.post { VoiceRecordKeyboardFragment.applyItemScale(fragment, view, itemSize, index) }
    }
}
