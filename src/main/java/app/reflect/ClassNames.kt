package app.reflect

import freemarker.template.utility.ClassUtil

object ClassNames {
    /** The class name of [obj] without its package. */
    @JvmStatic
    fun shortName(obj: Any?): String = ClassUtil.getShortClassNameOfObject(obj)
}
