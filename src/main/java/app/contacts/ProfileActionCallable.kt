package app.contacts

import android.content.Intent
import android.provider.ContactsContract
import app.actions.PermissionRequestListener
import app.compat.ColorResolver
import app.dialog.AlertDialogBuilder
import app.tasks.PermissionRequester
import app.util.ContextUtils
import com.soltetix.messenger.R
import com.soltetix.messenger.main.ProfileActivity
import java.io.File

class ProfileActionCallable(val activity: ProfileActivity, val mode: Int) : Function0<Any> {
    override fun invoke(): Any {
        when (this.mode) {
            0 -> {
                val ZERO2 = ProfileActivity.ZERO
                // Only contacts that have a phone number, sorted by name without regard to case.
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
                // A null cursor counts as 0. use closes the cursor even if copying throws.
                return if (prefList != null) {
                    var res = 0
                    prefList.use {
                        val cr = ContextUtils.copyContactsCursor(prefList, null)
                        res = cr.count
                    }
                    res
                } else {
                    0
                }
            }
            1 -> {
                val ZERO3 = ProfileActivity.ZERO
                activity.setupAvatarPager()
                return Unit
            }
            2 -> {
                val ZERO = ProfileActivity.ZERO
                activity.startActivityTimed(
                    Intent("android.intent.action.PICK").setType("image/*"),
                    3,
                )
                return Unit
            }
            3 -> {
                val ZERO = ProfileActivity.ZERO
                val explain = "${activity.getString(R.string.give_permission_to_take_photo)} \uD83D\uDCF7"
                // 0 is PERMISSION_GRANTED.
                if (ColorResolver.checkSelfPermission(activity, "android.permission.CAMERA") == 0) {
                    val ZERO4 = ProfileActivity.ZERO
                    activity.launchCameraCapture()
                } else if (PermissionRequester.shouldShowRationale(activity, "android.permission.CAMERA")) {
                    val builder = AlertDialogBuilder(activity)
                    builder.setMessage(explain)
                    builder.setPositiveButton(R.string.allow, PermissionRequestListener(activity, "android.permission.CAMERA", 4))
                    builder.show()
                } else {
                    PermissionRequester.requestPermissions(activity, arrayOf("android.permission.CAMERA"), 4)
                }
                return Unit
            }
            else -> {
                val ZERO5 = ProfileActivity.ZERO
                // Deleting a file that does not exist just returns false, so this also works when
                // no photo was saved.
                val defaultProfileFile = File(activity.filesDir, "profile.png")
                defaultProfileFile.delete()
                // The carousel is re-centred and the list redrawn to reflect the removed photo.
                activity.snapAvatarToCenter(0)
                val pagerAdapter = activity.binding.photoList.adapter
                pagerAdapter?.notifyDataSetChanged()
                return Unit
            }
        }
    }
}
