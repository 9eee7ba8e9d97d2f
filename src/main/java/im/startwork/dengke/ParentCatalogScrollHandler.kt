/*
 * Forwards a list's drag-start, scroll, layout and view-removal events to one
 * LearningRetainedScroll.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent

internal class ParentCatalogScrollHandler(
    private val position: LearningRetainedScroll,
) : (ListEvent) -> Unit {

    override fun invoke(listEvent: ListEvent) {
        listEvent.dragBegin { position.dragBegin() }
        // Only the vertical offset is passed on.
        listEvent.scroll { position.scroll(it.offsetY) }
        listEvent.layoutFrameDidChange { position.layout() }
        // Removal of the rendered view ends tracking through destroy.
        listEvent.renderViewDidRemoved { position.destroy() }
    }
}
