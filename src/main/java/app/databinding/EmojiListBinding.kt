package app.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Hand-written view binding of the Telegram login screens: the code screen (layout fragment_input)
 * and the phone screen (layout fragment_input_spinner). Each screen builds it with its own views,
 * in the order it looks them up, and reads them under the names below.
 */
class EmojiListBinding private constructor(
    val root: ConstraintLayout,
    val submitButton: Button,
    val inputField: EditText,
    val progressBar: ProgressBar,
    val extraView: View,
    val toolbar: Toolbar,
    val messageField: View,
    val codeInput: EditText
) {
    /** Code screen: the code field, the message above it and the resend countdown. */
    constructor(root: ConstraintLayout, submitButton: Button, codeField: EditText, progressBar: ProgressBar,
                messageView: TextView, countdownView: TextView, toolbar: Toolbar) :
            this(root, submitButton, codeField, progressBar, countdownView, toolbar, messageView, codeField)

    /** Phone screen: the "+code" field, the number field and the country list. */
    constructor(root: ConstraintLayout, submitButton: Button, countryCodeField: EditText, phoneField: EditText,
                progressBar: ProgressBar, countrySpinner: Spinner, toolbar: Toolbar) :
            this(root, submitButton, countryCodeField, progressBar, countrySpinner, toolbar, countryCodeField, phoneField)

    val confirmButton: Button get() = submitButton
    val phoneInput: EditText get() = inputField
    val phoneEdit: EditText get() = codeInput
    val countrySpinner: Spinner get() = extraView as Spinner
}
