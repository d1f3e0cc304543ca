package app.actions

/** The settings store (Prefs: recently used emoji ...), under the name the emoji grid uses. */
typealias EmojiSettings = Prefs
