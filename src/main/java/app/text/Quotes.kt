package app.text

import freemarker.template.utility.StringUtil

object Quotes {
    /** [s] in Java-style double quotes with escapes, or "null". */
    @JvmStatic
    fun quote(s: String?): String = StringUtil.jQuote(s)
}
