/*
 * Tracks, as a reactive flag on the view, whether the parent's name is an acceptable draft.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable

internal class ParentContentsDraft(
    view: ViewContainer<*, *>,
    parent: LearningParent,
) {
    /**
     * The starting value needs codePointCount of the trimmed name to fall within 1..40, so a blank
     * name starts out false.
     */
    var valid: Boolean
        by view.observable(
            ObservableThreadSafetyMode.NONE,
            parent.name.trim().codePointCount() in 1..40,
        )
}
