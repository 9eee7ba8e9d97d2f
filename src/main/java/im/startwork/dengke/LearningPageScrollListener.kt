/*
 * Handles scroll events for the learning page list. It saves the parent list's vertical offset for
 * the current identity, but only once restoration is done and the parent gate is empty. It also
 * passes scroll offsets, layout changes and render-view removal on to the optional video viewport.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

private class LearningPageScrollListener(
    private val restored: Ref.BooleanRef,
    private val identity: String,
    private val page: LearningPage,
    private val controller: LearningController,
    private val videoViewport: StudyVideoViewport?,
) : Function1<ListEvent, Unit> {
    override fun invoke(event: ListEvent) {
        event.scroll { params ->
            // 仅在滚动位置已恢复、仍是当前列表且家长门禁未开启时记录偏移
            if (restored.element && identity == page.parentScrollIdentity && controller.parent.gate.isEmpty()) {
                // Negative offsets are clamped to 0, so a saved offset is never above the top.
                page.parentScrollOffsets[identity] = params.offsetY.coerceAtLeast(0f)
            }
            videoViewport?.scroll(params.offsetX, params.offsetY)
        }
        event.layoutFrameDidChange { videoViewport?.refresh() }
        event.renderViewDidRemoved { videoViewport?.close() }
    }
}
