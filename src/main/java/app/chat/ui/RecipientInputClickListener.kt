/*
 * Applies the recipient screen's click action to the binding's g field as an EditText: action 0
 * empties it, 1 switches it to phone input and any other code to plain text, and each type change
 * is followed by updateButtons.
 */
package app.chat.ui

import android.text.InputType
import android.view.View
import android.widget.EditText
import com.soltetix.messenger.chat.RecipientInputActivity

class RecipientInputClickListener(
    private val activity: RecipientInputActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> (activity.binding.g as EditText).setText("")
            1 -> {
                (activity.binding.g as EditText).setInputType(InputType.TYPE_CLASS_PHONE)
                activity.updateButtons()
            }
            else -> {
                (activity.binding.g as EditText).setInputType(InputType.TYPE_CLASS_TEXT)
                activity.updateButtons()
            }
        }
    }
}
