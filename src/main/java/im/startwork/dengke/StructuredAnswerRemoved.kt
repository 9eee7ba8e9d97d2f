/*
 * Clears the mounted BooleanRef when the render view is removed, so code holding the same ref can
 * tell that the view is gone.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import kotlin.jvm.internal.Ref

internal class StructuredAnswerRemoved(private val mounted: Ref.BooleanRef) : (Event) -> Unit {
    override fun invoke(event: Event) { event.renderViewDidRemoved { mounted.element = false } }
}
