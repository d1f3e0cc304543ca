/*
 * Gathers mostly independent static helpers, exposed to Java through @JvmStatic and @JvmField, for
 * array slices, view tinting and progress rings, chat intents, clamping and colour blending, a
 * package-name hash check, WebView provider loading, resources, runtime permissions and layout
 * suppression. blendColors builds on srgbToLinear and linearToSrgb, and setBackgroundTintRes
 * delegates to setBackgroundTint. The only shared state is the transitionsEnabled flag, which
 * setLayoutTransitionsEnabled reads and may clear.
 */
package app.util2

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import app.actions.PermissionRequestListener
import app.db.message.Message2
import com.soltetix.messenger.R
import com.soltetix.messenger.airmsg.AirMsgChatActivity
import com.soltetix.messenger.chat.ChatActivity
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

public abstract class AppUtils {
    fun a() {}

    fun onAnimationCancel() {}

    public companion object {
        /**
         * Starts true; setLayoutTransitionsEnabled clears it after the first NoSuchMethodError
         * below API 29, and nothing in this class sets it back.
         */
        @JvmField
        public var transitionsEnabled: Boolean = true

        /**
         * Nulls fromIndex inclusive to toIndex exclusive, so (arr, 2, 5) clears 2, 3 and 4;
         * fromIndex >= toIndex does nothing, and indices outside the array throw
         * ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        public fun <T> clearArrayRange(
            arr: Array<T?>,
            fromIndex: Int,
            toIndex: Int,
        ) {
            for (i in fromIndex until toIndex) {
                arr[i] = null
            }
        }

        /**
         * Resolves the colour resource with a null theme, so theme attributes are not applied,
         * then hands the ARGB value to setBackgroundTint.
         */
        @JvmStatic
        public fun setBackgroundTintRes(
            @ColorRes colorResId: Int,
            thisRef: View,
        ) {
            val resources = thisRef.resources
            val color = ResourcesCompat.getColor(resources, colorResId, null)
            setBackgroundTint(color, thisRef)
        }

        @JvmStatic
        public fun setBackgroundTint(
            @ColorInt color: Int,
            thisRef: View,
        ) {
            thisRef.backgroundTintList = ColorStateList.valueOf(color)
        }

        /**
         * Only transportType 3 opens AirMsgChatActivity, and any other value opens ChatActivity;
         * the address is appended to smsto: unencoded, and the thread id travels as an extra.
         */
        @JvmStatic
        public fun createChatIntent(
            message: Message2,
            context: Context,
        ): Intent {
            val cls: Class<*> =
                if (message.transportType == 3) {
                    AirMsgChatActivity::class.java
                } else {
                    ChatActivity::class.java
                }

            return Intent(context, cls)
                .setData(Uri.parse("smsto:${message.address}"))
                .putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", message.threadId)
        }

        /**
         * Uses equals() per element; a size mismatch returns false at once, length 0 with an empty
         * list returns true, and from + length must stay inside the array.
         */
        @JvmStatic
        public fun rangeEqualsList(
            array: Array<Any?>,
            from: Int,
            length: Int,
            list: List<*>,
        ): Boolean {
            if (length != list.size) return false
            for (i in 0 until length) {
                if (array[from + i] != list[i]) return false
            }
            return true
        }

        /**
         * Two elements 1 and 2 render as "[1, 2]"; the builder is pre-sized to 2 + 3 * length
         * characters.
         */
        @JvmStatic
        public fun arrayToString(
            array: Array<Any?>,
            from: Int,
            length: Int,
            thisCollection: AbstractMutableList<*>,
        ): String =
            buildString(2 + 3 * length) {
                append("[")
                for (i in 0 until length) {
                    if (i > 0) {
                        append(", ")
                    }
                    val element = array[from + i]
                    // Printing the collection itself would call its toString and recurse without
                    // end, so a label is written instead.
                    if (element === thisCollection) {
                        append("(this Collection)")
                    } else {
                        append(element)
                    }
                }
                append("]")
            }

        @JvmStatic
        public fun startForegroundCompat(
            thisRef: Service,
            notificationId: Int,
            notification: Notification,
            foregroundServiceType: Int,
        ) {
            // The three-argument startForeground with a service type is used only from API 34;
            // older releases drop the type.
            if (Build.VERSION.SDK_INT >= 34) {
                thisRef.startForeground(notificationId, notification, foregroundServiceType)
            } else {
                thisRef.startForeground(notificationId, notification)
            }
        }

        /**
         * Checks min first and does not require min <= max: clampInt(15, 0, 10) gives 10 and
         * clampInt(-3, 0, 10) gives 0.
         */
        @JvmStatic
        public fun clampInt(
            value: Int,
            min: Int,
            max: Int,
        ): Int =
            when {
                value < min -> min
                value > max -> max
                else -> value
            }

        /**
         * Same order as clampInt; a NaN value fails both comparisons and is returned unchanged.
         */
        @JvmStatic
        public fun clampFloat(
            value: Float,
            min: Float,
            max: Float,
        ): Float =
            when {
                value < min -> min
                value > max -> max
                else -> value
            }

        /**
         * Interpolates alpha linearly and each colour channel in linear light, converting 8-bit
         * sRGB through srgbToLinear and back through linearToSrgb. Example: black 0xFF000000 to
         * white 0xFFFFFFFF at ratio 0.5 gives linear 0.5, which maps to about 0.735 and rounds to
         * 188, so the result is 0xFFBCBCBC rather than the grey near 128 a plain average would
         * give.
         */
        @JvmStatic
        public fun blendColors(
            ratio: Float,
            @ColorInt startColor: Int,
            @ColorInt endColor: Int,
        ): Int {
            // Equal colours and a ratio at or below 0 return startColor with no conversion; a
            // ratio at or above 1 returns endColor.
            if (startColor == endColor || ratio <= 0f) {
                return startColor
            }
            if (ratio >= 1f) {
                return endColor
            }

            val startA = (startColor shr 24 and 0xFF) / 255f
            val startR = srgbToLinear((startColor shr 16 and 0xFF) / 255f)
            val startG = srgbToLinear((startColor shr 8 and 0xFF) / 255f)
            val startB = srgbToLinear((startColor and 0xFF) / 255f)

            val endA = (endColor shr 24 and 0xFF) / 255f
            val endR = srgbToLinear((endColor shr 16 and 0xFF) / 255f)
            val endG = srgbToLinear((endColor shr 8 and 0xFF) / 255f)
            val endB = srgbToLinear((endColor and 0xFF) / 255f)

            val a = (endA - startA) * ratio + startA
            val r = (endR - startR) * ratio + startR
            val g = (endG - startG) * ratio + startG
            val b = (endB - startB) * ratio + startB

            val outR = linearToSrgb(r) * 255f
            val outG = linearToSrgb(g) * 255f
            val outB = linearToSrgb(b) * 255f

            return Math.round(a * 255f) shl 24 or
                (Math.round(outR) shl 16) or
                (Math.round(outG) shl 8) or
                Math.round(outB)
        }

        // Checks the MD5 hash of "<package>/<package>" against the known package hashes.
        @JvmStatic
        public fun isValidSignature(context: Context): Boolean {
            val digest = MessageDigest.getInstance("MD5")
            val string = context.packageName

            val bytes = (string + "/" + string).toByteArray(Charsets.UTF_8)
            digest.update(bytes, 0, bytes.size)
            // BigInteger drops leading zero digits, so the hex can be shorter than 32 characters;
            // the next line pads it with '0' to match the fixed-width entries.
            var signature = BigInteger(1, digest.digest()).toString(16)
            signature = String.format("%32s", signature).replace(' ', '0')

            return listOf(
                "b2cf38e9a8c910f64443526adee92841",
                "373ae90a543593dd9a91c0f75ca402a5",
                "ce5e837a6ab103a0a364c46da95a40c4",
                "ed40faaa50a636b25b5d41fd0cf99fd8",
                "403e9f97b92410c02ae8b451ed5fdd06",
                "f0cb72b8a26dcbb9684605471d471318",
                "61caee508a0b9b7fbe9894a742646d09",
                "7979c85abec55f436ae5b2216ad0098b",
                "298052a81dac39056618025d4da5818c",
                "4c0f14d1c2d1a598f80f01c3041d7056",
            ).contains(signature)
        }

        /**
         * Expects a channel in 0..1; values up to 0.04045 use the linear segment and higher ones
         * the 2.4 power curve, so 0.5 becomes about 0.214.
         */
        @JvmStatic
        public fun srgbToLinear(value: Float) : Float=    if (value <= 0.04045f) value / 12.92f else Math.pow(((value + 0.055f) / 1.055f).toDouble(), 2.4f.toDouble()).toFloat()

        /**
         * Inverse of srgbToLinear: values up to 0.0031308 scale by 12.92 and higher ones use the
         * 1/2.4 power curve, so 0.5 becomes about 0.735.
         */
        @JvmStatic
        public fun linearToSrgb(value: Float): Float =
            if (value <= 0.0031308f) {
                value * 12.92f
            } else {
                (1.055f * Math.pow(value.toDouble(), (1.0f / 2.4f).toDouble()) - 0.055f).toFloat()
            }

        /**
         * A non-zero leading int means an object follows for the creator to read; zero returns
         * null and reads nothing more, so the writer must put the flag first.
         */
        @JvmStatic
        public fun <T : Any> Parcel.readNullableParcelable(creator: Parcelable.Creator<T>): T? =
            if (readInt() != 0) creator.createFromParcel(this) else null

        @JvmStatic
        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class,
        )
        /**
         * Locates the installed WebView provider's class loader, loads the named glue class there
         * without initialising it, and returns what its static createWebViewProviderFactory gives,
         * cast to InvocationHandler.
         */
        public fun loadWebViewProviderFactory(): InvocationHandler {
            val sWebViewProviderClassLoader: ClassLoader
            // Before API 28 the hidden static WebView.getFactory is invoked by reflection and its
            // provider's loader is used; reflection failures are rethrown as RuntimeException.
            if (Build.VERSION.SDK_INT >= 28) {
                sWebViewProviderClassLoader = WebView.getWebViewClassLoader()
            } else {
                val sProviderInstance =
                    try {
                        val getFactoryMethod = WebView::class.java.getDeclaredMethod("getFactory")
                        getFactoryMethod.isAccessible = true
                        getFactoryMethod.invoke(null)
                    } catch (e: java.lang.NoSuchMethodException) {
                        throw java.lang.RuntimeException(e)
                    } catch (e: java.lang.reflect.InvocationTargetException) {
                        throw java.lang.RuntimeException(e)
                    } catch (e: java.lang.IllegalAccessException) {
                        throw java.lang.RuntimeException(e)
                    }
                sWebViewProviderClassLoader = sProviderInstance!!.javaClass.getClassLoader()
            }
            val invocationHandler =
                Class.forName(
                    "org.chromium.support_lib_glue.SupportLibReflectionUtil",
                    false,
                    sWebViewProviderClassLoader,
                )
                    .getDeclaredMethod("createWebViewProviderFactory")
                    .invoke(null) as InvocationHandler
            return invocationHandler
        }

        @JvmStatic
        public fun createProgressDrawable(ctx: Context): CircularProgressDrawable {
            val density = ctx.resources.displayMetrics.density
            val drawable = CircularProgressDrawable(ctx)
            // Sizes are density-scaled: at density 2.0 the stroke is 6 px and the radius 24.
            val strokeWidth = 3 * density
            drawable.strokeWidth = strokeWidth
            drawable.centerRadius = 12 * density
            drawable.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.progress_ring))
            // Started before returning, so callers get a spinning ring without calling start().
            drawable.start()
            return drawable
        }

        /**
         * Any exception while formatting with args, such as mismatched format arguments, falls
         * back to the unformatted string; a missing resource fails again in the fallback, and that
         * exception propagates.
         */
        @JvmStatic
        public fun getFormattedString(
            context: Context,
            resId: Int,
            vararg args: Any?,
        ): String =
            try {
                context.getString(resId, *args)
            } catch (e: Exception) {
                context.getString(resId)
            }

        @JvmStatic
        public fun getAppCompatDrawable(
            context: Context,
            resId: Int,
        ): Drawable? =
            AppCompatResources.getDrawable(context, resId)

        /**
         * An already granted permission (checkSelfPermission returning 0) runs onGranted at once.
         * When a rationale should be shown, a dialog with only an OK button hands the request to
         * PermissionRequestListener with the same permission and code; otherwise the system
         * request starts directly. In those two cases onGranted is not called here, so the result
         * must come through the activity's permission callback.
         */
        @JvmStatic
        public inline fun requestPermissionWithRationale(
            activity: Activity,
            permission: String,
            requestCode: Int,
            rationaleMessage: String,
            crossinline onGranted: () -> Unit,
        ) {
            if (ContextCompat.checkSelfPermission(activity, permission) == 0) {
                onGranted.invoke()
            } else if (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permission,
                )
            ) {
                AlertDialog.Builder(activity)
                    .apply {
                        setMessage(rationaleMessage)
                        setPositiveButton(
                            R.string.permission_ok,
                            PermissionRequestListener(
                                activity,
                                permission,
                                requestCode,
                            ),
                        )
                        show()
                    }
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            }
        }

        /**
         * Passes enabled straight to suppressLayout, so true suppresses layout passes and false
         * resumes them. From API 29 the call is made directly; earlier releases try it only while
         * transitionsEnabled holds, and the first NoSuchMethodError clears the flag so later calls
         * there do nothing.
         */
        @JvmStatic
        public fun setLayoutTransitionsEnabled(
            viewGroup: ViewGroup,
            enabled: Boolean,
        ) {
            if (Build.VERSION.SDK_INT >= 29) {
                viewGroup.suppressLayout(enabled)
            } else if (transitionsEnabled) {
                try {
                    viewGroup.suppressLayout(enabled)
                } catch (e: NoSuchMethodError) {
                    transitionsEnabled = false
                }
            }
        }
    }
}
