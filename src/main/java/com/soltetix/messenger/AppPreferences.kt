package com.soltetix.messenger

/** The settings store (Prefs), under the name the dialog listeners use. */
typealias AppPreferences = app.actions.Prefs
