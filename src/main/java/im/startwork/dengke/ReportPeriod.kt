/*
 * Checks that a parent report date range is usable.
 */
package im.startwork.dengke

data class ReportPeriod(val from: String, val until: String) {
    /**
     * Requires both dates to parse, with from ≤ until ≤ today and a span of at most 31 days,
     * counting from + 30 inclusive.
     */
    fun valid(today: String): Boolean {
        val start = ParentDay.parse(from) ?: return false
        ParentDay.parse(until) ?: return false
        if (from > until || until > today) return false
        val maximum = start.shift(30) ?: return false
        return until <= maximum.toString()
    }
}
