package app.builders

/** A collection being built; build() freezes its backing store, and an empty result is EMPTY. */
class BuiltCollection(val backing: Backing) {
    class Backing : ArrayList<Any?>() {
        var isReadOnly = false
            private set

        fun build() {
            isReadOnly = true
        }
    }

    companion object {
        @JvmField
        val EMPTY = BuiltCollection(Backing().also { it.build() })
    }
}
