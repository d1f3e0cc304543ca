package Z0

/** Log tag of WorkManager's battery-not-low tracker, under its shrunk name. */
object c_2 {
    @JvmField
    val a: String = androidx.work.Logger.tagWithPrefix("BatteryNotLowTracker")
}
