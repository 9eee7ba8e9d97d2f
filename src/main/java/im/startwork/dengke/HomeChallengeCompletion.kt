/*
 * Derives today's challenge progress as a fraction and a text line.
 */
package im.startwork.dengke

data class HomeChallengeCompletion(
    val completed: Int,
    val total: Int,
) {
    /**
     * A zero total gives 0, not NaN.
     */
    val fraction: Float get() = if (total > 0) completed.toFloat() / total else 0f
    val text: String get() = "今日挑战已完成 $completed/$total 项"
}
