/*
 * Draws a circular progress ring: a full outline in the background paint, with an arc on top that
 * starts at twelve o'clock and sweeps clockwise by currentProgress as a share of max. The init
 * block reads max, stroke width, colours, starting progress and animation length from the styled
 * attributes. onMeasure forces a square and fits the arc bounds inside it. animateProgress drives
 * setCurrentProgress through an ObjectAnimator, and each step invalidates the view so onDraw
 * repaints.
 */
package com.soltetix.messenger.g10n

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.annotation.Keep
import app.actions.Styleables

class ProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {
    /**
     * Length in milliseconds of each animateProgress run.
     */
    var duration = 1500L
    private var currentProgress = 0F
    var min = 0
    var max = 0

    private val arcBounds = RectF()
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Setting the width also requests a new layout, because onMeasure insets the arc bounds by
     * half the stroke width; otherwise a thicker stroke would be clipped at the view's edge.
     */
    var strokeWidth = 10F
        set(value) {
            field = value
            progressPaint.strokeWidth = value
            backgroundPaint.strokeWidth = value
            invalidate()
            requestLayout()
        }

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, Styleables.progressBar, 0, 0)
        try {
            min = typedArray.getInt(3, min)
            max = typedArray.getInt(2, max)
            // The assignment goes through the setter, so both paints get the width before anything
            // is drawn.
            strokeWidth =
                typedArray.getDimensionPixelSize(6, strokeWidth.toInt()).toFloat()
            setCurrentProgress(typedArray.getFloat(4, currentProgress))
            duration = typedArray.getInt(1, duration.toInt()).toLong()
            setProgressColor(typedArray.getInt(5, 0))
            setBgColor(typedArray.getInt(0, 0))
        } finally {
            typedArray.recycle()
        }
        progressPaint.style = Paint.Style.STROKE
        backgroundPaint.style = Paint.Style.STROKE
    }

    @Keep
    fun setCurrentProgress(progress: Float) {
        this.currentProgress = progress
        invalidate()
    }

    fun setBgColor(color: Int) {
        backgroundPaint.color = color
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
    }

    fun animateProgress(to: Int) = animateProgress(to.toFloat())

    fun animateProgress(to: Float) {
        // The animation starts from the present value, so a call made mid-animation continues from
        // wherever the ring currently is.
        ObjectAnimator.ofFloat(this, "currentProgress", currentProgress, to).apply {
            duration = this@ProgressBar.duration
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.apply {
            drawOval(arcBounds, backgroundPaint)
            // -90 degrees is twelve o'clock. For example, currentProgress 25 with max 100 sweeps
            // 360 * 25 / 100 = 90 degrees, a quarter ring.
            drawArc(arcBounds, -90f, 360 * currentProgress / max, false, progressPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val viewWidth = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec).toFloat()
        val viewHeight = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec).toFloat()
        // The smaller side wins, so a 300 by 200 space measures 200 by 200 and the ring stays
        // round.
        val size = minOf(viewWidth, viewHeight).toInt()
        setMeasuredDimension(size, size)
        // Insetting by half the stroke keeps the whole stroke inside the view: with size 200 and
        // stroke 10, the bounds run from 5 to 195.
        arcBounds.set(
            strokeWidth / 2F,
            strokeWidth / 2F,
            size - strokeWidth / 2F,
            size - strokeWidth / 2F
        )
    }
}
