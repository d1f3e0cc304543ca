/*
 * Lets key events edit an EditText's text; the wrapped view must be an EditText, or getEditable
 * throws.
 */
package app.emoji.picker

import android.text.Editable
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText

class EditTextInputConnection(val view: View) : BaseInputConnection(view, false) {

    override fun getEditable(): Editable =
            (view as EditText).editableText
}
