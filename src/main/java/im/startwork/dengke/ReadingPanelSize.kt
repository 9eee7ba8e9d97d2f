/*
 * Cycles the reading-material panel through three sizes, each carrying its toggle label, and turns
 * a size into a height.
 */
package im.startwork.dengke

enum class ReadingPanelSize(val action: String) {
    COMPACT("展开材料"), REGULAR("放大材料"), EXPANDED("收起材料");

    fun next(): ReadingPanelSize = when (this) {
        COMPACT -> REGULAR
        REGULAR -> EXPANDED
        EXPANDED -> COMPACT
    }

    fun folded(): ReadingPanelSize = if (this == COMPACT) REGULAR else COMPACT

    fun fullScreenToggled(): ReadingPanelSize = if (this == EXPANDED) REGULAR else EXPANDED

    fun height(available: Float): Float {
        val ratio = when (this) {
            COMPACT -> 0f
            REGULAR -> 0.45f
            EXPANDED -> 0.75f
        }
        val desired = if (this == COMPACT) 64f
        else maxOf(140f, available * ratio)
        // Keeps at least 96 free below the panel and never goes under 64; for example, EXPANDED
        // with 300 available wants 225 but is capped at 204.
        return minOf(desired, maxOf(64f, available - 96f))
    }
}
