/*
 * Forwards list scroll offsets to a video viewport and refreshes the viewport whenever the list's
 * layout frame changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent

internal class StudyItemViewportBinding(private val viewport: StudyVideoViewport) :
    Function1<ListEvent, Unit> {
    override fun invoke(thisEvent: ListEvent) {
        thisEvent.scroll { viewport.scroll(it.offsetX, it.offsetY) }
        thisEvent.layoutFrameDidChange { viewport.refresh() }
        // Closing on removal means the viewport lives no longer than the list's render view.
        thisEvent.renderViewDidRemoved { viewport.close() }
    }
}
