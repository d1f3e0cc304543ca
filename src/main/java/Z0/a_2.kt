package Z0

/**
 * WorkManager's broadcast constraint trackers under their shrunk name (library code), as
 * MultiActionReceiver type 14 feeds them: [g] is the constraint (0 charging, 1 battery not low,
 * otherwise storage not low) and b(state) records the state a broadcast reported, telling the
 * listeners when it changed.
 */
class a_2(@JvmField val g: Int) {
    var state: Boolean? = null
        private set
    val listeners = ArrayList<(Boolean) -> Unit>()

    fun b(newState: Boolean) {
        if (state == newState) return
        state = newState
        for (listener in listeners.toList()) listener(newState)
    }
}
