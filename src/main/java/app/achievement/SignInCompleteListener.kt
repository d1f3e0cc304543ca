/*
 * Handles a Play Games sign-in result. Any failed or unauthenticated result does nothing. For a
 * successful, authenticated result, both modes set "autoSignInToGoogle" to false and start score
 * restoration with a copy of `achievementIds`. Mode 0 also records today's date under
 * "appOpenedLastDay". On the first such sign-in of a day, it calls `updateAchievements` for the
 * medal and trophy types.
 */
package app.achievement

import android.content.Context
import android.content.SharedPreferences
import app.actions.MultiActionReceiver
import app.holder.TaggedHolder
import com.google.android.gms.games.AuthenticationResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.soltetix.messenger.App
import java.util.Date

class SignInCompleteListener(val prefs: TaggedHolder, val manager: MultiActionReceiver, val context: Context, val mode: Int) : OnCompleteListener<AuthenticationResult> {
    override fun onComplete(result: Task<AuthenticationResult>) {
        when (mode) {
            0 -> {
                if (result.isSuccessful && result.result.isAuthenticated) {
                    (prefs.value as SharedPreferences).edit().putBoolean("autoSignInToGoogle", false).apply()
                    // `toMutableMap` gives `restoreScores` its own copy, leaving the shared
                    // companion map unchanged.
                    manager.restoreScores(context, Achievement2.achievementIds.toMutableMap())
                    val dateString = App.dateFormat.format(Date())
                    val appOpenedLastDay = (prefs.value as SharedPreferences).getString("appOpenedLastDay", "")
                    // A missing stored date compares as an empty string, so a first run counts as
                    // a new day. Dates from `App.dateFormat` are compared as strings.
                    if ((appOpenedLastDay ?: "") != dateString) {
                        (prefs.value as SharedPreferences).edit().putString("appOpenedLastDay", dateString).apply()
                        manager.updateAchievements(context, Achievement.BRONZE_MEDAL, Achievement.SILVER_MEDAL, Achievement.GOLDEN_MEDAL,
                            Achievement.BRONZE_TROPHY, Achievement.SILVER_TROPHY, Achievement.GOLDEN_TROPHY)
                    }
                }
            }
            else -> {
                if (result.isSuccessful && result.result.isAuthenticated) {
                    (prefs.value as SharedPreferences).edit().putBoolean("autoSignInToGoogle", false).apply()
                    manager.restoreScores(context, Achievement2.achievementIds.toMutableMap())
                }
            }
        }
    }
}
