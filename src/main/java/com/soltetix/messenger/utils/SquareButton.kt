/*
 * Measures a button as a square: after normal measuring, its height is set equal to its measured
 * width, whatever height was requested.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class SquareButton(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredWidth)
    }

}
