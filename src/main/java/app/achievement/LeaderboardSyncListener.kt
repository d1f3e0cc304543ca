/*
 * Reconciles one achievement's local count with its Play Games leaderboard score once the score
 * fetch completes. The higher value wins and is copied to the lower side; equal values change
 * nothing. Afterwards `manager.restoreScores` is called with `payload` whether the fetch succeeded
 * or not.
 */
package app.achievement

import android.app.Activity
import android.content.Context
import app.actions.MultiActionReceiver
import app.holder.TaggedHolder
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.leaderboard.LeaderboardScore
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.soltetix.messenger.AppUtils

class LeaderboardSyncListener(
	val prefs: TaggedHolder,
	val type: Achievement,
	val activity: Activity,
	val leaderboardId: String,
	val manager: MultiActionReceiver,
	val context: Context,
	val payload: LinkedHashMap<Achievement, String>
) : OnCompleteListener<com.google.android.gms.games.AnnotatedData<LeaderboardScore>> {
	override fun onComplete(result: Task<com.google.android.gms.games.AnnotatedData<LeaderboardScore>>) {
		if (result.isSuccessful) {
			// A missing score counts as 0, so any positive local count is submitted.
			val remoteScore = result.result?.get()?.rawScore ?: 0L
			val localCount = prefs.getCountForType(type)
			val localScore = localCount.toLong()
			if (remoteScore > localScore) {
				AppUtils.logDebug("G10nReceiver.onSignedIn", "Restoring local score from Play Games: ${type} $localCount -> $remoteScore")
				// `toInt` truncates scores above the `Int` range.
				prefs.setCountForType(type, remoteScore.toInt())
			} else if (localScore > remoteScore) {
				AppUtils.logDebug("G10nReceiver.onSignedIn", "Restoring Play Games score from local: ${type} $remoteScore -> $localCount")
				PlayGames.getLeaderboardsClient(activity).submitScore(leaderboardId, localScore)
			}
		} else {
			AppUtils.logException("G10nReceiver.onSignedIn", result.exception ?: Exception("Unknown failure"))
		}

		// This is reached on both success and failure.
		manager.restoreScores(context, payload)
	}
}
