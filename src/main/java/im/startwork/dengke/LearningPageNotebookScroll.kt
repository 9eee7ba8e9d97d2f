/*
 * Saves the notebook list's vertical offset into page.notebookScrollOffset as it scrolls.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

internal class LearningPageNotebookScroll(
  private val notebookRestored: Ref.BooleanRef,
  private val controller: LearningController,
  private val notebookNavigation: Int,
  private val page: LearningPage,
) : Function1<ListEvent, Unit> {
  override fun invoke(listEvent: ListEvent) {
    listEvent.scroll { offset ->
      if (notebookRestored.element && controller.screen == "notebook" && controller.navigationVersion == notebookNavigation && !page.coveredForAccessibility && !offset.offsetY.isInfinite() && !offset.offsetY.isNaN()) {
        // Stored only after notebookRestored is set, while the notebook screen shows in the same
        // navigation version and the page is not covered for accessibility; non-finite values are
        // dropped and negatives clamp to 0.
        page.notebookScrollOffset = offset.offsetY.coerceAtLeast(0f)
      }
    }
  }
}
