package app.core

/** The app-wide context holder (app.util.ContextUtils: appContext), under the name the gamification code uses. */
typealias ContextHolder = app.util.ContextUtils
