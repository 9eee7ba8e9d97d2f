/*
 * Computes where a popup menu goes in a viewport. It first sanitizes all sizes, then centres the
 * menu horizontally on the anchor and places it below or above the anchor with an arrow. When the
 * anchor is unusable, or neither side has 44 units of room, it falls back to a vertically centred
 * menu with no arrow.
 */
@file:JvmName("LearningMenuPlacementKt")

package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame

/** Places a menu inside the viewport next to [anchor], or centred when there is no usable anchor or room. */
fun learningMenuPlacement(
    viewportWidth: Float,
    viewportHeight: Float,
    contentWidth: Float,
    contentHeight: Float,
    anchor: Frame?,
): LearningMenuPlacement {
    // Non-finite or non-positive inputs fall back to defaults here and below, so every later
    // division and clamp works on a positive range.
    val width = viewportWidth.takeIf { it.isFinite() && it > 0f } ?: 1f
    val height = viewportHeight.takeIf { it.isFinite() && it > 0f } ?: 1f
    val margin = minOf(16f, width / 4f)
    val heightMargin = minOf(16f, height / 4f)
    // The clamp's upper bound is kept at no less than 1 so coerceIn never gets an empty range; for
    // example, a 20-wide viewport gives a margin of 5 and caps the menu at 10.
    val menuWidth = (contentWidth.takeIf { it.isFinite() && it > 0f } ?: 256f)
        .coerceIn(1f, (width - margin * 2f).coerceAtLeast(1f))
    val visibleHeight = (height - heightMargin * 2f).coerceAtLeast(1f)
    val requestedHeight = contentHeight.takeIf { it.isFinite() && it > 0f } ?: 44f
    val measuredHeight = requestedHeight.coerceIn(1f, visibleHeight)
    // An anchor counts only if it has a positive size and at least partly overlaps the viewport.
    val safeAnchor = anchor?.takeIf { frame ->
        frame.x.isFinite() && frame.y.isFinite() && frame.width.isFinite() &&
            frame.height.isFinite() && frame.width > 0f && frame.height > 0f &&
            frame.x + frame.width > 0f && frame.x < width &&
            frame.y + frame.height > 0f && frame.y < height
    }
    val anchorX = safeAnchor?.let { it.x + it.width / 2f } ?: width / 2f
    // When the menu is wider than the room between the margins, the upper bound collapses to
    // margin, so the menu starts at the left margin.
    val left = (anchorX - menuWidth / 2f).coerceIn(margin, (width - margin - menuWidth).coerceAtLeast(margin))
    if (safeAnchor == null) {
        return LearningMenuPlacement(left, (height - measuredHeight) / 2f, menuWidth, measuredHeight, null, 0f, true)
    }
    val gap = 12f
    val belowSpace = (height - heightMargin - safeAnchor.y - safeAnchor.height - gap).coerceAtLeast(0f)
    val aboveSpace = (safeAnchor.y - heightMargin - gap).coerceAtLeast(0f)
    if (maxOf(belowSpace, aboveSpace) < 44f) {
        return LearningMenuPlacement(left, (height - measuredHeight) / 2f, menuWidth, measuredHeight, null, 0f, true)
    }
    // The menu goes below when it fits there; otherwise it takes the side with more room. For
    // example, a 400-high viewport, an anchor at y 100 with height 40 and a 100-high menu give 232
    // below and 72 above, so the menu sits below and points up.
    val pointsUp = belowSpace >= measuredHeight || (aboveSpace < measuredHeight && belowSpace >= aboveSpace)
    val availableHeight = if (pointsUp) belowSpace else aboveSpace
    val fittedHeight = measuredHeight.coerceAtMost(availableHeight)
    val top = if (pointsUp) safeAnchor.y + safeAnchor.height + gap else safeAnchor.y - gap - fittedHeight
    val arrowSize = 14f
    // Keeps the arrow 42 units inside each menu edge, so only menus at least 88 wide get an arrow.
    val arrowCenter = if (menuWidth >= 88f) {
        anchorX.coerceIn(left + 42f, left + menuWidth - 42f) - arrowSize
    } else {
        null
    }
    return LearningMenuPlacement(
        left = left,
        top = top,
        width = menuWidth,
        height = fittedHeight,
        arrowLeft = arrowCenter,
        arrowTop = if (pointsUp) top - 12f else top + fittedHeight - 2f,
        pointsUp = pointsUp,
    )
}
