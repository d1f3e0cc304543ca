/*
 * Sorts intruder records by their time, newest first.
 */
package app.actions

import com.soltetix.messenger.lock.IntruderRecord

/** Kind 1: intruder records, newest first. */
class RecordComparator(val kind: Int) : Comparator<IntruderRecord> {
    /**
     * Comparing b to a reverses the order.
     */
    override fun compare(a: IntruderRecord, b: IntruderRecord): Int = b.time.compareTo(a.time)
}
