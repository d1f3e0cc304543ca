package app.binding

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Views of the backup settings (activity_settings_backup). The description line shows the backup
 * state and its details (last backup, or the error), so stateText and detailText are the same view;
 * the title shows what runs (statusText).
 */
class SettingsBackupBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val container: FrameLayout,
    @JvmField val backupButton: Button,
    @JvmField val restoreButton: Button,
    @JvmField val detailsLayout: LinearLayoutCompat,
    @JvmField val frequencyLayout: LinearLayoutCompat,
    @JvmField val progressBar: ProgressBar,
    @JvmField val switchButton: SwitchCompat,
    @JvmField val emailText: TextView,
    @JvmField val frequencyText: TextView,
    @JvmField val signedOutText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val statusText: TextView,
    @JvmField val toolbar: Toolbar
) {
    val backupSwitch: SwitchCompat get() = switchButton
    val stateText: TextView get() = detailText
}
