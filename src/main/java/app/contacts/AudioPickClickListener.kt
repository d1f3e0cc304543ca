/*
 * Opens the system content picker for audio files, wrapped in a chooser titled with the
 * select-audio string, and passes it to the fragment's launchPicker, which handles launching and
 * any result.
 */
package app.contacts

import android.content.Intent
import android.view.View
import com.soltetix.messenger.R

class AudioPickClickListener(val activity: RingtonePickerFragment, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (this.mode) {
            0 -> {
                val intent = Intent("android.intent.action.GET_CONTENT").setType("audio/*")
                val intent3 = Intent.createChooser(intent, activity.getString(R.string.select_audio_file))
                activity.launchPicker(intent3)
                return
            }
            else -> {
                val intent2 = Intent("android.intent.action.GET_CONTENT").setType("audio/*")
                val intent4 = Intent.createChooser(intent2, activity.getString(R.string.select_audio_file))
                activity.launchPicker(intent4)
                return
            }
        }
    }
}
