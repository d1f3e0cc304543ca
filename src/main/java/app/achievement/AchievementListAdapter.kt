/*
 * Serves two kinds of list, chosen by the constructor's `viewType` rather than the per-item type
 * passed in. With 0, the host must be `AchievementsActivity` and `items` must be `Achievement2`
 * values. Each row then shows progress, an unlocked or locked icon, an overlay and a name. With
 * any other value, the host must be `ProfileActivity` and each item becomes a small dot image. The
 * dot is selected when its position matches the `shortcutPager` page. A host of the wrong class
 * fails its cast.
 */
package app.achievement

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.actions.BaseActivity
import androidx.core.content.ContextCompat
import app.holder.TaggedHolder
import app.wifidirect.ClickActionListener
import app.wifidirect.ItemViewHolder
import com.soltetix.messenger.R
import com.soltetix.messenger.g10n.AchievementsActivity
import com.soltetix.messenger.main.ProfileActivity
import kotlin.math.min

class AchievementListAdapter(val items: List<Any>, val host: BaseActivity, val viewType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(group: ViewGroup, type: Int): RecyclerView.ViewHolder {
        // The `type` argument is ignored, so every row of one adapter uses the same layout.
        when (viewType) {
            0 -> {
                val host = host as AchievementsActivity
                return AchievementViewHolder(host.layoutInflater.inflate(R.layout.item_achievement, group, false))
            }
            else -> {
                val host = host as ProfileActivity
                val holder = ItemViewHolder(host.layoutInflater.inflate(R.layout.item_viewpager_pager, group, false))
                holder.itemView.let {
                    it.layoutParams = it.layoutParams.also { layoutParams ->
                        val dotSize = (8 * host.resources.displayMetrics.density).toInt()
                        layoutParams.height = dotSize
                        layoutParams.width = dotSize
                    }
                    (it as ImageView).setImageResource(R.drawable.avatar1)
                }
                return holder
            }
        }
    }

    override fun getItemCount(): Int {
        return when (viewType) {
            0 -> items.size
            else -> {
                val items = items as ArrayList<*>
                // Dots are hidden unless there are at least two pages: one item gives a count of
                // 0, and three give 3.
                if (items.size > 1) items.size else 0
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                holder as AchievementViewHolder
                val item = items[position] as Achievement2
                val app = (host as AchievementsActivity).app.gamification
                val type = item.type
                // For types whose ordinal lies between `COWBOY` and `SUPERHERO`, a stored
                // "sentCountMax" that reaches `type.limit` forces the count to the limit. For
                // example, with a limit of 10, a "sentCountMax" of 12 and a per-type count of 3,
                // the count shown is 10.
                val currentCount = (app.tagged as TaggedHolder).getCountForType(type).let {
                    if (type >= Achievement.COWBOY && type <= Achievement.SUPERHERO && (((host as AchievementsActivity).app.gamification.tagged as TaggedHolder).value as SharedPreferences).getInt("sentCountMax", 0) >= type.limit)
                        type.limit else it
                }

                holder.progressBar.let {
                    // The color resource is `imageLineColor0` plus the ordinal mod 15, which
                    // assumes 15 consecutive color ids. Ordinal 17, for example, gives
                    // `imageLineColor0` + 2.
                    val color = ContextCompat.getColor(it.context, type.ordinal % 15 + R.color.imageLineColor0)
                    it.min = min(currentCount, type.limit)
                    it.max = type.limit
                    it.setProgressColor(color)
                    it.animateProgress(currentCount)
                }
                // The enabled image is shown once the count reaches the limit; otherwise the
                // disabled image is shown.
                holder.icon.setImageResource(if (currentCount >= type.limit) item.imageResId else item.disableImageResId)
                // The overlay is visible under the same condition that picks the enabled image.
                holder.lockOverlay.visibility = if (currentCount < type.limit) View.GONE else View.VISIBLE
                holder.nameText.text = item.name
                holder.root.setOnClickListener(ClickActionListener(11, holder, item))
            }
            else -> {
                holder.itemView.let {
                    // Selection is set only when a row binds, so rows must be rebound when the
                    // pager page changes.
                    it.isSelected = position == (host as ProfileActivity).binding.shortcutPager.currentItem
                }
            }
        }
    }
}
