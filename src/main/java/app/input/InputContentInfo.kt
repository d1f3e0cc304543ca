package app.input

/** Rich content an input method commits (androidx InputContentInfoCompat), under the name the input code uses. */
typealias InputContentInfo = androidx.core.view.inputmethod.InputContentInfoCompat
