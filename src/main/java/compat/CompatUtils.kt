package compat

/** Compatibility helpers (startForegroundCompat, setBackgroundTint ...) of app.util2.AppUtils. */
typealias CompatUtils = app.util2.AppUtils
