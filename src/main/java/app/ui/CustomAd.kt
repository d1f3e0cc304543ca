package app.ui

import android.content.Intent

/**
 * Data class representing a custom in-app advertisement
 *
 * @property title Resource ID for the ad title/headline
 * @property text Resource ID for the ad description text
 * @property icon Resource ID for the ad icon
 * @property image Resource ID for the ad image
 * @property intent Optional intent to launch when ad is clicked
 * @property action Optional custom action to execute when ad is clicked
 */
data class CustomAd(
	val title: Int,
	val text: Int,
	val icon: Int,
	val image: Int,
	val intent: Intent? = null,
	val action: (() -> Unit)? = null
)
