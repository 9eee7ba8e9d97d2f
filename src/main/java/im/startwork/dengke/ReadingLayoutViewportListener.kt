/*
 * Registers list handlers that forward to an optional video viewport. Scroll passes offsets, a
 * layout change refreshes, and removal closes. With a null viewport the handlers are still
 * registered but do nothing.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent

internal class ReadingLayoutViewportListener(private val viewport: StudyVideoViewport?) : (ListEvent) -> Unit { // 将列表滚动、布局变化和移除事件转发给视频视口。
    override fun invoke(event: ListEvent) {
        event.scroll { payload ->
            viewport?.scroll(payload.offsetX, payload.offsetY)
        }
        event.layoutFrameDidChange {
            viewport?.refresh()
        }
        event.renderViewDidRemoved {
            viewport?.close()
        }
    }
}
