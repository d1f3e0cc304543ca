package c4

class c_2(entries: Array<out Enum<*>>) : java.io.Serializable
{
    // Only the enum class is stored; readResolve rebuilds from its constants.
    @JvmField
    val a: Class<*> = entries.javaClass.componentType!!

    private fun readResolve(): Any {
        return b0.b_2.f(a.enumConstants as Array<Enum<*>>)
    }
}
