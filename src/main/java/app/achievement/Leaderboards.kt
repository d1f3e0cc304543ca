package app.achievement

/** Achievement2's leaderboard ids (achievementIds) under the name the receiver reads them by. */
typealias Leaderboards = Achievement2
