/*
 * Copies the result list's vertical scroll offset into the page during scroll events.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

private class ChallengeResultScroll(
    private val restored: Ref.BooleanRef,
    private val controller: LearningController,
    private val navigation: Int,
    private val page: LearningPage,
) : (ListEvent) -> Unit {
    override fun invoke(event: ListEvent) {
        event.scroll {
            // Saves only once the restored flag is set, while the navigation version still matches
            // the one captured, and for finite offsets.
            if (restored.element && controller.navigationVersion == navigation &&
                it.offsetY.isFinite()) {
                // Clamps overscroll, e.g. -12 becomes 0.
                page.resultScrollOffset = it.offsetY.coerceAtLeast(0f)
            }
        }
    }
}
