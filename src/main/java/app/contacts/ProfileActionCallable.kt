/*
 * Runs one of several profile actions chosen by mode and returns a result. Mode 0 returns a count
 * of contact phone entries. Modes 1 to 3 return Unit after showing the avatar pager, opening an
 * image picker, or starting camera capture behind a permission check. Every other mode deletes the
 * stored profile picture and refreshes the avatar list.
 */
package app.contacts

import android.content.Intent
import android.provider.ContactsContract
import app.actions.PermissionRequestListener
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.util.ContextUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.main.ProfileActivity
import java.io.File

class ProfileActionCallable(val activity: ProfileActivity, val mode: Int) : Function0<Any> {
    override fun invoke(): Any {
        when (this.mode) {
            0 -> {
                // Phone.CONTENT_URI has one row per phone number, so a contact with two numbers is
                // counted twice. Rows are sorted by lower-cased display name.
                var prefList = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(
                        "contact_id",
                        "display_name",
                        "data1",
                        "photo_uri",
                    ),
                    "has_phone_number = 1",
                    null,
                    "lower(display_name) ASC",
                )
                // A null cursor from the resolver yields a count of 0 instead of failing.
                return if (prefList != null) {
                    var res = 0
                    prefList.use {
                        // The count comes from the in-memory copy, and use closes the original
                        // cursor even if copying throws.
                        val cr = ContextUtils.copyToMemoryCell(prefList, null)
                        res = cr.count
                    }
                    res
                } else {
                    0
                }
            }
            1 -> {
                activity.setupAvatarPager()
                return Unit
            }
            2 -> {
                // Request code 3 tags the gallery pick, so the activity's result handling must
                // check for the same value.
                activity.startActivityTimed(
                    Intent("android.intent.action.PICK").setType("image/*"),
                    3,
                )
                return Unit
            }
            3 -> {
                val explain = "${activity.getString(R.string.give_permission_to_take_photo)} \uD83D\uDCF7"
                // A result of 0 is PERMISSION_GRANTED, so capture starts immediately when the
                // camera is already allowed.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == 0) {
                    activity.launchCameraCapture()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.CAMERA")) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(explain)
                    builder.setPositiveButton(R.string.allow, PermissionRequestListener(activity, "android.permission.CAMERA", 4))
                    builder.show()
                } else {
                    // Code 4 must match what the activity's permission-result callback expects in
                    // order to continue to capture.
                    ActivityCompat.requestPermissions(activity, arrayOf("android.permission.CAMERA"), 4)
                }
                return Unit
            }
            else -> {
                // Deleting profile.png when it does not exist just returns false. The pager is
                // then moved to the first avatar and redrawn.
                val defaultProfileFile = File(activity.filesDir, "profile.png")
                defaultProfileFile.delete()
                activity.snapAvatarToCenter(0)
                val pagerAdapter = activity.binding.avatarList.adapter
                pagerAdapter?.notifyDataSetChanged()
                return Unit
            }
        }
    }
}
