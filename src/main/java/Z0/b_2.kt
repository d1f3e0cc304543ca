package Z0

/** Log tag of WorkManager's charging tracker, under its shrunk name. */
object b_2 {
    @JvmField
    val a: String = androidx.work.Logger.tagWithPrefix("BatteryChrgTracker")
}
