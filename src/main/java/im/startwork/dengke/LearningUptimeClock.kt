package im.startwork.dengke

/**
 * Gives active time plus an adjustment that never decreases. The adjustment grows when native time
 * has passed further than active time since the first valid synchronize, which only records both
 * origins.
 */
class LearningUptimeClock(private val activeNow: () -> Long) {
    private var nativeOrigin: Long? = null
    private var activeOrigin = 0L
    private var adjustment = 0L
    fun now(): Long = activeNow() + adjustment
    // Raises the adjustment by native time that passed beyond active time and returns the increase.
    fun synchronize(nativeNow: Long): Long {
        if (nativeNow < 0) return 0
        val current = activeNow()
        val origin = nativeOrigin
        if (origin == null) {
            nativeOrigin = nativeNow; activeOrigin = current; return 0
        }
        if (nativeNow < origin) return 0
        val advanceCeiling = (current - activeOrigin).coerceAtLeast(0)
        val measured = nativeNow - origin - advanceCeiling
        val previous = adjustment
        // With origins 1000 and 500, native 4000 and active 1500, measured is 3000 - 1000 = 2000.
        adjustment = maxOf(previous, measured)
        return adjustment - previous
    }
}
