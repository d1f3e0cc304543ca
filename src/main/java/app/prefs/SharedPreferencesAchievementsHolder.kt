package app.prefs

/** The achievement counters (a TaggedHolder on the "g10n" preferences) under the receiver's name. */
typealias SharedPreferencesAchievementsHolder = app.holder.TaggedHolder
