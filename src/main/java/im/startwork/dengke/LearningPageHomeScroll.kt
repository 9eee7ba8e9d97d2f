/*
 * Saves each scroll's vertical offset into page.homeScrollOffset.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent

internal class LearningPageHomeScroll(private val page: LearningPage) : Function1<ListEvent, Unit> {
  override fun invoke(listEvent: ListEvent) {
    listEvent.scroll { offset ->
      if (!offset.offsetY.isInfinite() && !offset.offsetY.isNaN()) {
        // Infinite or NaN offsets are ignored, so the last finite value is kept.
        page.homeScrollOffset = offset.offsetY
      }
    }
  }
}
