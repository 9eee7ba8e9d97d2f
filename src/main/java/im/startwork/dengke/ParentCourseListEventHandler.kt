/*
 * Routes list events to two sinks: scroll offsets go to onScroll under a gate, and the optional
 * video viewport is scrolled, refreshed on layout change and closed on removal. restored is a
 * shared Ref, so the gate sees later changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

internal class ParentCourseListEventHandler(
    private val restored: Ref.BooleanRef,
    private val onScroll: (Float) -> Unit,
    private val videoViewport: StudyVideoViewport?,
    private val controller: LearningController,
    private val route: String,
    private val courseID: String
) : (ListEvent) -> Unit {
    override fun invoke(event: ListEvent) {
        event.scroll { params ->
            // Only report scroll offsets once the position has been restored and the sheet is still current.
            if (restored.element && current(controller, route, courseID)) {
                // Negative offsets are clamped, so an offsetY of -12 is reported as 0.
                onScroll(params.offsetY.coerceAtLeast(0f))
            }
            // The viewport gets raw offsets on every scroll, regardless of the gate above.
            videoViewport?.scroll(params.offsetX, params.offsetY)
        }
        event.layoutFrameDidChange { videoViewport?.refresh() }
        event.renderViewDidRemoved { videoViewport?.close() }
    }
}
