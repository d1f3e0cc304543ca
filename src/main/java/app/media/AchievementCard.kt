package app.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltetix.messenger.R
import com.soltetix.messenger.g10n.ProgressBar

/**
 * The progress card of one achievement, shown in a dialog as soon as it is built: its image in a
 * ring filled to [progress] (0..1) in [color], marked when unlocked, name, description and status. An action (what to do
 * next), a message and positive/negative answers appear once set; each closes the card first.
 */
class AchievementCard(
    context: Context,
    color: Int,
    progress: Float,
    imageRes: Int,
    unlocked: Boolean,
    name: String,
    description: String,
    status: String
) : DialogHolder() {
    val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_achievement, null)

    var message: String?
        get() = view.findViewById<TextView>(R.id.desc).text?.toString()
        set(value) {
            view.findViewById<TextView>(R.id.desc).apply {
                text = value
                visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }

    init {
        view.findViewById<ProgressBar>(R.id.progress).apply {
            max = 100
            setProgressColor(color)
            setCurrentProgress(progress * 100)
        }
        view.findViewById<ImageView>(R.id.icon).setImageResource(imageRes)
        view.findViewById<TextView>(R.id.name).text = name
        view.findViewById<TextView>(R.id.description).text = description
        view.findViewById<TextView>(R.id.status).text = status
        view.findViewById<View>(R.id.lockOverlay).visibility = if (unlocked) View.VISIBLE else View.GONE
        dialog = AlertDialog.Builder(context).setView(view).show()
    }

    fun setActionText(text: String) {
        view.findViewById<Button>(R.id.actionButton).apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    fun setActionListener(action: () -> Any?) = setButton(R.id.actionButton, action)

    fun setPositiveAction(action: () -> Any?) = setButton(R.id.primary, action)

    fun setNegativeAction(action: () -> Any?) = setButton(R.id.secondary, action)

    /** Runs [listener] when the card closes, however it is closed. */
    fun setListener(listener: (() -> Any?)?) {
        dialog?.setOnDismissListener { listener?.invoke() }
    }

    private fun setButton(id: Int, action: () -> Any?) {
        view.findViewById<Button>(id).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                dialog?.dismiss()
                action()
            }
        }
    }
}
