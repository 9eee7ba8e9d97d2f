/*
 * Routes the history list's events to a LearningRetainedScroll: drag start, each scroll offset,
 * layout changes and finally removal of the rendered view, which destroys it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.ListEvent

internal class LearningPageHistoryScroll(private val historyPosition: LearningRetainedScroll) : Function1<ListEvent, Unit> {
  override fun invoke(listEvent: ListEvent) {
    listEvent.dragBegin {
      historyPosition.dragBegin()
    }
    // The raw offset is passed on unfiltered, unlike the other scroll handlers, which drop
    // non-finite values themselves.
    listEvent.scroll { offset ->
      historyPosition.scroll(offset.offsetY)
    }
    listEvent.layoutFrameDidChange {
      historyPosition.layout()
    }
    listEvent.renderViewDidRemoved {
      historyPosition.destroy()
    }
  }
}
