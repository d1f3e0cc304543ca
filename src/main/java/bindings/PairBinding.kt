package bindings

import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Hand-written view binding of the Telegram registration screen (layout activity_register): the
 * first and last name fields, the button that submits them and the progress shown meanwhile.
 */
class PairBinding(
    val root: ConstraintLayout,
    val firstView: EditText,
    val secondView: EditText,
    val button: Button,
    val progress: ProgressBar
) {
    val firstName: EditText get() = firstView
    val lastName: EditText get() = secondView
}
