/*
 * Handles taps on the detail screen's location button. With permission recorded as granted it
 * opens the record's coordinates in a map app; otherwise it works toward fine location permission.
 */
package app.intruder

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import app.actions.PermissionRequestListener
import androidx.core.content.ContextCompat
import app.intruder.EmojiListBinding
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.soltetix.messenger.R

class LocationButtonListener(
    val permissionGranted: Boolean,
    val fragment: IntruderDetailFragment,
    val binding: EmojiListBinding
) : View.OnClickListener {

    override fun onClick(view: View) {
        // permissionGranted was captured at view creation, so permission is checked again here. If
        // it has been granted since, the button is only hidden (INVISIBLE).
        if (!permissionGranted) {
            val activity = fragment.activity
            if (activity != null) {
                val rationale = fragment.getString(R.string.permission_location_rationale)
                val permission = "android.permission.ACCESS_FINE_LOCATION"
                
                val isGranted = ContextCompat.checkSelfPermission(activity, permission)
                if (isGranted == 0) {
                    (binding.locationButton as Button).setVisibility(4)
                } else {
                    // When a rationale is due, a dialog explains it first and its OK button passes
                    // the request on with code 0; otherwise permission is requested directly with
                    // the same code.
                    val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                    if (shouldShowRationale) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setMessage(rationale)
                        builder.setPositiveButton(
                            R.string.permission_ok,
                            PermissionRequestListener(activity, permission, 0)
                        )
                        builder.show()
                    } else {
                        ActivityCompat.requestPermissions(activity, arrayOf(permission), 0)
                    }
                }
            }
        } else {
            val lat = fragment.intruder.lat
            val lng = fragment.intruder.lng
            // A geo URI with a q parameter marks the given point; lat 10.5, lng -20.25 gives
            // geo:0,0?q=10.5,-20.25.
            val uri = Uri.parse("geo:0,0?q=$lat,$lng")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            fragment.startActivity(intent)
        }
    }
}
