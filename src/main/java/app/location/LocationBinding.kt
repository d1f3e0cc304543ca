package app.location

import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

/** Views of the location picker (layout activity_location); the map is a fragment of the layout. */
class LocationBinding(
    val root: ConstraintLayout,
    /** Moves the map to the device's last location. */
    val locateButton: ImageButton,
    /** Sends the location at the map's centre. */
    val confirmButton: Button,
    /** Shown while the address of the map's centre is looked up. */
    val progressBar: ProgressBar,
    val addressView: TextView,
    val toolbar: Toolbar
)
