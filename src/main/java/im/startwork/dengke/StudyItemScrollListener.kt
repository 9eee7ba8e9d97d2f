/*
 * Routes list events to a retained scroll position and a video viewport. Drag start and the
 * vertical offset go to the position, and both offsets go to the viewport. Layout changes refresh
 * both, and removal of the rendered view destroys the position and closes the viewport.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent

internal class StudyItemScrollListener(
    private val position: LearningRetainedScroll,
    private val viewport: StudyVideoViewport,
) : (ListEvent) -> Unit {
    override fun invoke(value: ListEvent) {
        value.dragBegin {
            position.dragBegin()
        }
        value.scroll {
            position.scroll(it.offsetY)
            viewport.scroll(it.offsetX, it.offsetY)
        }
        value.layoutFrameDidChange {
            position.layout()
            viewport.refresh()
        }
        value.renderViewDidRemoved {
            position.destroy()
            viewport.close()
        }
    }
}
