/*
 * Shows a placeholder for an empty list. The init block inflates its layout, stacks it vertically
 * and pads it. bindEmptyState fills the icon, description and title, hides the button container
 * and makes the view visible. hide() only hides the view, so showing it again goes through
 * bindEmptyState.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.soltetix.messenger.R

class EmptyListView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_empty, this)
        orientation = VERTICAL
        // 24dp converted to whole pixels. For example, density 2.0 gives 48 px, so the left and
        // right padding are 96 px and the top and bottom padding are 48 px.
        val screenPadding = (24 * context.resources.displayMetrics.density).toInt()
        setPadding(2 * screenPadding, screenPadding, 2 * screenPadding, screenPadding)
    }

    /** Shows this view with [drawable], [description] and [title] (see the companion's bindEmptyState). */
    fun bindEmptyState(@DrawableRes drawable: Int, @StringRes description: Int, @StringRes title: Int) =
        Companion.bindEmptyState(this, drawable, description, title)

    companion object {
        fun bindEmptyState(
            view: EmptyListView,
            @DrawableRes drawable: Int,
            @StringRes description: Int,
            @StringRes title: Int
        ) {
            view.findViewById<ImageView>(R.id.icon).apply {
                // In landscape the icon is hidden and the drawable is never set, so any earlier
                // image stays in the ImageView.
                if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isVisible = false
                } else {
                    setImageResource(drawable)
                    isVisible = true
                }
            }

            view.findViewById<TextView>(R.id.description).apply {
                // A description id of 0 means no description, and the text view is hidden.
                if (description != 0) {
                    setText(description)
                    isVisible = true
                } else {
                    isVisible = false
                }
            }

            view.findViewById<TextView>(R.id.title).setText(title)

            // This method always hides the button container, whatever it showed before.
            view.findViewById<View>(R.id.button_container).isVisible = false

            view.isVisible = true
        }
    }

    fun hide() {
        isVisible = false
    }

}
