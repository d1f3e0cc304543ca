package databinding

import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout

/** Views of the chat menu panel (layout chat_menu_bar). */
class ChatBindingHolder(
    val rootView: ConstraintLayout,
    val blockButton: Button,
    val searchButton: Button,
    val exportButton: Button,
    val callButton: Button,
    val clearButton: Button,
    val privacyButton: Button,
    val wallpaperButton: Button,
    val actionButton: Button,
    val mediaButton: Button,
    val colorButton: Button,
    val walkingButton: Button,
    val muteButton: Button,
    val freeCoinsButton: Button,
    val settingsButton: Button
)
