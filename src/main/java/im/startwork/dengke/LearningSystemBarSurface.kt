/*
 * Holds the top and bottom system bar colours and derives the bar colours to use under a dimming
 * overlay or a bottom sheet.
 */
package im.startwork.dengke

internal data class LearningSystemBarSurface(
    val top: Int,
    val bottom: Int = top,
) {
    fun overlay(blackAlpha: Int, bottomPanel: Int? = null): LearningSystemBarSurface {
        require(blackAlpha in 0..255)
        // Darkens each RGB channel as if covered by black at blackAlpha; alpha bits are dropped.
        fun dim(color: Int): Int {
            fun channel(shift: Int): Int {
                val value = (color shr shift) and 255
                // Rounds to nearest: channel 200 with blackAlpha 102 gives (200*153+127)/255 =
                // 120.
                return (value * (255 - blackAlpha) + 127) / 255
            }
            return (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
        }
        return LearningSystemBarSurface(dim(top), bottomPanel ?: dim(bottom))
    }

    /**
     * The bottom bar takes the panel colour only when the sheet has no bottom gap and fits the
     * page width; otherwise the bottom colour is dimmed.
     */
    fun sheet(
        pageWidth: Float,
        maximumWidth: Float,
        panel: Int,
        blackAlpha: Int = 102,
        bottomGap: Boolean = pageWidth >= 768f,
    ): LearningSystemBarSurface = overlay(
        blackAlpha,
        if (!bottomGap && pageWidth <= maximumWidth) panel else null,
    )
}
