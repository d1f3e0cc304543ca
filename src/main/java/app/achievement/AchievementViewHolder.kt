/*
 * Looks up the icon, progress bar, lock overlay and name views once per row, so
 * `AchievementListAdapter` can set them on every bind without searching the view tree again.
 */
package app.achievement

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.R
import com.soltetix.messenger.g10n.ProgressBar

class AchievementViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
    val icon: ImageView = root.findViewById(R.id.icon)
    val progressBar: ProgressBar = root.findViewById(R.id.progress)
    val lockOverlay: View = root.findViewById(R.id.lockOverlay)
    val nameText: TextView = root.findViewById(R.id.name)
}
