/*
 * Records each scroll's vertical offset into page.dataOffsets under the captured identity.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

internal class LearningPageScrollRestore(
  private val restored: Ref.BooleanRef,
  private val identity: String,
  private val page: LearningPage,
) : Function1<ListEvent, Unit> {
  override fun invoke(listEvent: ListEvent) {
    listEvent.scroll { offset ->
      if (restored.element && identity == page.dataScrollIdentity) {
        // Only stored once restored is set and this list's identity still equals
        // page.dataScrollIdentity; an overscroll offset such as -12 is clamped to 0.
        page.dataOffsets[identity] = offset.offsetY.coerceAtLeast(0f)
      }
    }
  }
}
