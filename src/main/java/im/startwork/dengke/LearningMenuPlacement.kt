/*
 * Holds a menu's computed frame, its arrow offsets and whether the arrow points up.
 */
package im.startwork.dengke

data class LearningMenuPlacement(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val arrowLeft: Float?,
    val arrowTop: Float,
    val pointsUp: Boolean,
)
