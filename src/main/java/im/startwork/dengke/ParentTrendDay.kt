/*
 * One day's trend values, with an amount and a label that depend on the metric.
 */
package im.startwork.dengke

internal data class ParentTrendDay(
    val day: String,
    val count: Int,
    val appMilliseconds: Long?,
    val recorded: Boolean,
) {
    /**
     * Metric 0 reads app time, with null as zero; any other metric reads count.
     */
    fun amount(metric: Int): Long = if (metric == 0) appMilliseconds ?: 0L else count.toLong()

    fun description(metric: Int, today: String): String =
        when {
            // Later days, compared as strings, show as not yet reached before the recorded check.
            day > today -> "还没到"
            !recorded -> "没有记录"
            metric == 0 -> parentDuration(appMilliseconds)
            else -> "$count 题次"
        }
}
