package Z0

/** Log tag of WorkManager's storage-not-low tracker, under its shrunk name. */
object j_2 {
    @JvmField
    val a: String = androidx.work.Logger.tagWithPrefix("StorageNotLowTracker")
}
