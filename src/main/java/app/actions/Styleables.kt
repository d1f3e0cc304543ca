package app.actions

import com.soltetix.messenger.R

/** Attribute sets of the app's custom views. */
object Styleables {
    /** g10n.ProgressBar: 0 bgColor, 1 duration, 2 max, 3 min, 4 progress, 5 progressColor, 6 strokeWidth. */
    @JvmField
    val progressBar: IntArray = R.styleable.G10nProgressBar
}
