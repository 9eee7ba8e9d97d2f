/*
 * Sorts pairs by their string key in descending order, ignoring the second value entirely.
 */
package im.startwork.dengke

import kotlin.comparisons.compareValues

// Orders pairs by their first value, highest first.
internal class RewardLedgerDescendingComparator<T> : Comparator<Pair<String, T>> {
    /**
     * Equal keys return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int =
        compareValues(b.first, a.first)
}
