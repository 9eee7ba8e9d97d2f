/*
 * Derives catalog layout sizes from the width. For example, width 1024 gives content 896 and two
 * cards of 440.
 */
package im.startwork.dengke

// 目录的列数、间距和卡片宽度由逻辑宽度与是否使用辅助字号决定。
data class CatalogMetrics(val width: Float, val accessibilitySize: Boolean = false) {
    val inset: Float get() = if (width >= 768f) 32f else 20f
    val columns: Int get() = if (width >= 768f && !accessibilitySize) 2 else 1
    val gap: Float get() = if (width >= 768f) 16f else 12f
    val contentWidth: Float get() = (width.coerceAtMost(960f) - inset * 2f).coerceAtLeast(0f)
    val cardWidth: Float get() = ((contentWidth - gap * (columns - 1)) / columns).coerceAtLeast(0f)
}
