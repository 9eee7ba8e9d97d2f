/*
 * Holds the layout sizes for the home shelf screen. One of two fixed presets is picked by viewport
 * width, then enlarged for font scales above one. Scaling returns a new copy, so the shared
 * presets are never changed.
 */
package im.startwork.dengke

data class HomeShelfMetrics(
    val columns: Int,
    val bookWidth: Float,
    val bookHeight: Float,
    val bandHeight: Float,
    val bandInset: Float,
    val slotHeight: Float,
    val boardRadius: Float,
    val plankHeight: Float,
    val plankRadius: Float,
    val plankOverhang: Float,
    val columnGap: Float,
    val inset: Float,
    val shelfGap: Float,
    val markSize: Float,
    val titleSize: Float,
    val pointsSize: Float,
    val statusSize: Float,
    val controlHeight: Float,
    val controlSize: Float,
    val bookmarkWidth: Float,
    val bookmarkHeight: Float,
    val bookmarkInset: Float,
    val bookmarkTextSize: Float,
    val tickSize: Float,
    val coverFontScale: Float = 1f
) {
    /**
     * Always six units taller than the slot, so it follows slotHeight when font scaling grows it.
     */
    val boardHeight: Float
        get() = slotHeight + 6f

    fun withFontScale(fontScale: Float): HomeShelfMetrics {
        if (fontScale <= 1f) return this
        // With phone sizes and scale 1.5, growth is 0.5 × (14 × 2.4 + 11.5 × 1.2) = 23.7 and
        // bottomGrowth is 0.5 × 12 × 2.6 = 15.6.
        val growth = (fontScale - 1f) * (titleSize * 2.4f + pointsSize * 1.2f)
        val bottomGrowth = (fontScale - 1f) * statusSize * 2.6f
        return copy(bookHeight = bookHeight + growth, bandHeight = bandHeight + growth, slotHeight = slotHeight + growth,
            plankHeight = plankHeight + bottomGrowth, coverFontScale = fontScale)
    }

    /**
     * Width left for one column after both insets and the gaps between columns. For the phone
     * preset at width 400 this gives (400 − 16 − 16) / 2 = 184.
     */
    fun column(width: Float): Float {
        return (width - inset * 2f - columnGap * (columns - 1)) / columns
    }

    companion object {
        val phone = HomeShelfMetrics(2, 124f, 172f, 72f, 8f, 188f, 20f, 30f, 5f, 6f, 16f, 8f, 4f, 32f, 14f, 11.5f, 12f, 36f, 13f, 30f, 64f, 12f, 12f, 28f)
        val pad = HomeShelfMetrics(4, 144f, 200f, 84f, 10f, 220f, 24f, 34f, 6f, 8f, 20f, 12f, 6f, 36f, 16f, 13f, 13f, 40f, 14f, 34f, 72f, 14f, 13f, 32f)
        /**
         * Widths of 768 or more use the four-column pad preset.
         */
        fun forViewport(width: Float): HomeShelfMetrics = if (width >= 768f) pad else phone
    }
}
