package strings

import android.content.Context

/** String resources with format arguments. */
object StringFormatter {
    /** The string [resId] of [context] formatted with [args]. */
    @JvmStatic
    fun format(context: Context, resId: Int, vararg args: Any?): String = context.getString(resId, *args)
}
