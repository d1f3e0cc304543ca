/*
 * Fills a string resource's format placeholders with the given arguments through
 * Context.getString.
 */
package app.text

import android.content.Context

/** Formatted string resources. */
object ResourceStrings {
    @JvmStatic
    fun format(context: Context, resId: Int, vararg args: Any?): String = context.getString(resId, *args)
}
