package app.listener

import androidx.core.view.inputmethod.InputContentInfoCompat

/** The committed content itself, under the name of the wrapper's implementation field. */
internal val InputContentInfoCompat.impl: InputContentInfoCompat get() = this
