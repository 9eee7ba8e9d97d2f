/*
 * Forwards a material list's scroll offsets to a video viewport, refreshes it on layout changes,
 * and closes it when the list's rendered view is removed; unlike the study item listener, it keeps
 * no retained position.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent

internal class MaterialScrollListener(
    private val viewport: StudyVideoViewport,
) : (ListEvent) -> Unit {
    override fun invoke(value: ListEvent) {
        value.scroll {
            viewport.scroll(it.offsetX, it.offsetY)
        }
        value.layoutFrameDidChange {
            viewport.refresh()
        }
        value.renderViewDidRemoved {
            viewport.close()
        }
    }
}
