package app.input

import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.widget.EditText

/**
 * Shrinks the field's text so the whole entry fits on its line, down to a third of [originalSize]
 * (pixels), and grows it back as the entry gets shorter.
 */
class TextSizeWatcher(private val editText: EditText, private val originalSize: Float) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val available = editText.width - editText.paddingLeft - editText.paddingRight
        val text = s?.toString() ?: ""
        var size = originalSize
        // Before the first layout the width is unknown, so the original size is kept.
        if (available > 0) {
            val paint = Paint(editText.paint)
            paint.textSize = size
            while (size > originalSize / 3 && paint.measureText(text) > available) {
                size *= 0.9f
                paint.textSize = size
            }
        }
        if (editText.textSize != size) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }
}
