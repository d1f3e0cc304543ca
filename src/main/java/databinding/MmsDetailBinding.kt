package databinding

import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.ortiz.touch.TouchImageView

/** Views of the MMS viewer (layout activity_mms_detail): a zoomable image or a video with its controls. */
class MmsDetailBinding(
    val root: ConstraintLayout,
    /** Ad container of free users. */
    val container: FrameLayout,
    val playButton: ImageButton,
    /** The video controls, shown for a video only. */
    val group: Group,
    val imageView: TouchImageView,
    val progressBar: ProgressBar,
    /** Seconds left of a secret chat message. */
    val timerText: TextView,
    /** Video position and length. */
    val timeText: TextView,
    val toolbar: Toolbar,
    val videoView: VideoView
) {
    /** The zoomable image, as the image-load listener calls it. */
    val image: TouchImageView get() = imageView
}
