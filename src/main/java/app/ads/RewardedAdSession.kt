package app.ads

/** The ad manager, which holds the rewarded-ad state (rewardEarned), under the name the reward listener uses. */
typealias RewardedAdSession = app.ui.AdManager
