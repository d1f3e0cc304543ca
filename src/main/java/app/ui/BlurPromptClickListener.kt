/*
 * Handles taps on the blur prompt's two buttons, picked by action: 0 for the set-default button
 * and any other value for the expander. Both paths end in either asking to become the default SMS
 * app or requesting permissions, except that an expanded prompt is collapsed instead. The prompt's
 * context must be an Activity, since both requests cast it to one.
 */
package app.ui

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.soltetix.messenger.AppUtils
import com.soltetix.messenger.R

class BlurPromptClickListener(val blurLayout: BlurPromptLayout, val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            // Asks to become the default SMS app (request code 1) unless it already is; otherwise
            // it requests the required permissions (request code 2).
            0 -> if (!AppUtils.getApp(blurLayout.context).isDefaultSmsApp()) {
                AppUtils.getApp(blurLayout.context).requestDefaultSmsApp(blurLayout.context as Activity, 1)
            } else ActivityCompat.requestPermissions(blurLayout.context as Activity,
                AppUtils.getApp(blurLayout.context).getRequiredPermissions().toTypedArray(), 2)

            else ->
                if (blurLayout.expanded) {
                    // Collapsing clears the flag and swaps the title, the set-default button and
                    // the tapped expander to their collapsed strings, chosen by the layout's
                    // blurTexts wording.
                    blurLayout.expanded = false
                    (blurLayout.findViewById<View>(R.id.expander_arrow) as ImageView).setImageResource(R.drawable.ic_chevron_down_black_24dp)
                    (blurLayout.findViewById<View>(R.id.title) as TextView).text = blurLayout.context.getString(R.string.unblur_messages_prompt)
                    (blurLayout.findViewById<View>(R.id.setdefaultapp) as Button).setText(if (blurLayout.blurTexts) R.string.make_me_default_collapsed else R.string.make_me_default_for_images_collapsed)
                    (view as TextView).setText(if (blurLayout.blurTexts) R.string.blur_more_collapsed else R.string.show_images_collapsed)
                } else if (!AppUtils.getApp(blurLayout.context).isDefaultSmsApp()) {
                    // When the prompt is not expanded, the expander acts like action 0; the
                    // hosting activity receives request code 1 or 2 in its result callbacks.
                    AppUtils.getApp(blurLayout.context).requestDefaultSmsApp(blurLayout.context as Activity, 1)
                } else {
                    ActivityCompat.requestPermissions(blurLayout.context as Activity,
                        AppUtils.getApp(blurLayout.context).getRequiredPermissions().toTypedArray(), 2)
                }
        }
    }
}
