package ui

/** Background tint helpers (setBackgroundTint, setBackgroundTintRes) of app.util2.AppUtils. */
typealias TintUtils = app.util2.AppUtils
