package app.chat.ui

import android.widget.Button
import androidx.gridlayout.widget.GridLayout

/** Views of the attach panel (layout keyboard_attach_menu). */
class AttachMenuBinding(
    val root: GridLayout,
    val photoVideoButton: Button,
    val cameraButton: Button,
    val gifButton: Button,
    val contactButton: Button,
    val locationButton: Button,
    val scheduleButton: Button,
    val documentButton: Button
)
