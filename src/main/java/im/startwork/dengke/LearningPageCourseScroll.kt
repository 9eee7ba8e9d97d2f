/*
 * Saves the list's vertical offset into page.courseScrollOffset while it scrolls.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent

internal class LearningPageCourseScroll(
  private val controller: LearningController,
  private val notebookNavigation: Int,
  private val page: LearningPage,
) : Function1<ListEvent, Unit> {
  override fun invoke(listEvent: ListEvent) {
    listEvent.scroll { offset ->
      if (controller.navigationVersion == notebookNavigation && !offset.offsetY.isInfinite() && !offset.offsetY.isNaN()) {
        // Skipped once controller.navigationVersion differs from the captured notebookNavigation,
        // so an outdated list cannot overwrite the offset; infinite or NaN offsets are dropped
        // too.
        page.courseScrollOffset = offset.offsetY
      }
    }
  }
}
