/*
 * Carries the state for a shelf book-opening animation: the source cover and screen frames, a
 * lifted cover frame, and timings in seconds for the lift and open phases.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame

class HomeBookOpening(
    val model: LearningController,
    val entry: HomeShelfEntry,
    val metrics: HomeShelfMetrics,
    val cover: Frame,
    val screen: Frame,
) {
    // The cover grown by LIFT around its centre and raised by 8.
    val lifted = Frame(
        cover.x - cover.width * LIFT / 2f,
        cover.y - cover.height * LIFT / 2f - 8f,
        cover.width * 1.05f, cover.height * 1.05f,
    )

    companion object {
        const val LIFT = 0.05f
        const val LIFT_SECONDS = 0.16f
        const val OPEN_SECONDS = 0.6f
        const val OUT = -1f
    }
}
