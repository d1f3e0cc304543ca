/*
 * Lays out a RecyclerView's first items around an ellipse inside its padding. Angles and per-item
 * scales are fixed once when the manager is constructed, so items keep their places across
 * relayouts. onLayoutChildren removes every view and places each one again on every pass.
 */
package com.soltetix.messenger.airmsg

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Collections

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import randomness.RandomSource

// Places up to eight children on an ellipse at shuffled, evenly spaced angles
class CircularLayoutManager : RecyclerView.LayoutManager() {
    @JvmField
    val itemCount = 8
    @JvmField
    val angles = ArrayList<Double>()
    @JvmField
    val scales = ArrayList<Double>()

    init {
        // offset is 0 to 44 degrees, less than one 45-degree step; e.g. offset 10 gives 10, 55,
        // 100 … 325 before the conversion to radians and the shuffle.
        val offset = RandomSource.DEFAULT.nextInt(45)
        for (i in 0 until itemCount) {
            angles.add((offset + 360 * i / itemCount) * Math.PI / 180)
        }
        Collections.shuffle(angles)
        for (i in 0 until itemCount) {
            // Every scale is 1.0, which puts each item on the full ellipse.
            scales.add(1.0)
        }
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(-2, -2)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        removeAllViews()
        // Items after the eighth are never laid out.
        val itemCount = min(itemCount, state.itemCount)
        for (i in 0 until itemCount) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val width = width - paddingStart - paddingEnd
            val height = height - paddingTop - paddingBottom
            // sin on x and minus cos on y put angle 0 at the top and run clockwise. The radius is
            // half the space left beside the child: with width 400, a child 100 wide and angle
            // 90°, x = 200 + 150 = 350, so the child spans 300 to 400 and touches the right edge.
            val x = (paddingStart + width / 2).toDouble() + (sin(angles[i]) * scales[i] * (width - child.measuredWidth)) / 2
            val y = (paddingTop + height / 2).toDouble() - (cos(angles[i]) * scales[i] * (height - child.measuredHeight)) / 2
            layoutDecoratedWithMargins(child,
                (x - child.measuredWidth / 2).toInt(),
                (y - child.measuredHeight / 2).toInt(),
                (x + child.measuredWidth / 2).toInt(),
                (y + child.measuredHeight / 2).toInt())
        }
    }
}
