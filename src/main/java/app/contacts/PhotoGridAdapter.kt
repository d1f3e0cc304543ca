/*
 * A RecyclerView adapter for the profile photo carousel that shows a fixed number of rows, each
 * mapped onto one of the activity's avatars by wrapping the position. With one avatar, the row is
 * a square sized by xScale. With more, a posted runnable scales each row after layout, and a tap
 * is routed to the activity with the row position.
 */
package app.contacts

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ClickHandler
import app.util.tracing.StreamUtils
import app.ui.ItemViewHolder
import com.soltetix.messenger.R
import com.soltetix.messenger.main.ProfileActivity

class PhotoGridAdapter(@JvmField val itemCount: Int, val activity: ProfileActivity, val xScale: Float) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = this.itemCount

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView.findViewById<ImageView>(R.id.imageView)
        view!!
        val xPhotos = activity.avatarCount
        // The position wraps over the avatar count, so with 3 avatars position 7 shows index 1. A
        // single avatar passes -1 instead.
        val bitmapIndex: Int = if (xPhotos != 1) position % xPhotos else -1
        StreamUtils.bindImage(view, bitmapIndex)
        // A single photo gets a fixed square of xScale pixels and returns early, so it gets no
        // carousel scaling and no click handler.
        if (xPhotos == 1) {
            val xPixelPhoto = xScale.toInt()
            view.getLayoutParams().width = xPixelPhoto
            view.getLayoutParams().height = xPixelPhoto
            return
        }
        // Posting defers the scaling until the item view has been laid out and has real
        // dimensions.
        view.post(ProfileItemLayoutRunnable(activity, holder, xScale))
        view.setOnClickListener(ClickHandler(position, 4, activity))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = activity.getLayoutInflater().inflate(R.layout.row_gallery_photo, parent, false)
        return ItemViewHolder(view)
    }
}
