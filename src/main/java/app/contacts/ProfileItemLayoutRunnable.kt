/*
 * Applies the profile carousel scaling to a row's item view; PhotoGridAdapter posts it so it runs
 * after the row has been laid out.
 */
package app.contacts

import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.main.ProfileActivity

class ProfileItemLayoutRunnable(val activity: ProfileActivity, val holder: RecyclerView.ViewHolder, val xScale: Float) : Runnable {
    override fun run() {
        val view = holder.itemView
        ProfileActivity.applyCarouselScale(activity, view, xScale)
    }
}
