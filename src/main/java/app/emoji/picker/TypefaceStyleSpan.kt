/*
 * Span that draws and measures text with a given Typeface object instead of a family name, faking
 * the styles the new typeface lacks.
 */
package app.emoji.picker

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class TypefaceStyleSpan(private val typeface: Typeface) : TypefaceSpan("sans-serif") {

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds, typeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint, typeface)
    }

    companion object {
        fun applyTypeface(paint: TextPaint, typeface: Typeface) {
            // A paint with no typeface counts as normal style.
            val oldStyle = paint.typeface?.style ?: 0
            // Styles the old typeface had but the new one lacks are faked on the paint
            val fake = oldStyle and typeface.style.inv()
            // For example, bold-italic text given a regular typeface gets fake bold and a -0.25
            // skew.
            if ((fake and Typeface.BOLD) != 0) {
                paint.isFakeBoldText = true
            }
            if ((fake and Typeface.ITALIC) != 0) {
                paint.textSkewX = -0.25f
            }
            paint.typeface = typeface
        }
    }
}
