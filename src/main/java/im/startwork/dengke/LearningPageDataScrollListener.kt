/*
 * Records the data list's vertical scroll offset in the page, keyed by identity, once restoring is
 * done and only while this identity is current.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListEvent
import kotlin.jvm.internal.Ref

internal class LearningPageDataScrollListener(
    private val restored: Ref.BooleanRef,
    private val identity: String,
    private val page: LearningPage,
) : (ListEvent) -> Unit {
    override fun invoke(event: ListEvent) {
        event.scroll { params ->
            if (restored.element && identity == page.dataScrollIdentity) {
                // Negative overscroll offsets are stored as zero.
                page.dataOffsets[identity] = params.offsetY.coerceAtLeast(0f)
            }
        }
    }
}
