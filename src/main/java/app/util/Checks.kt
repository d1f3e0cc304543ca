package app.util

import com.bumptech.glide.util.Preconditions

object Checks {
    /** [value], or a NullPointerException with [message] when it is null. */
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = Preconditions.checkNotNull(value, message)
}
