/*
 * Holds observable state for choosing a catalog grade, seeded from the request's catalog grades at
 * its index.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable

class CatalogGradeSelection internal constructor(container: ViewContainer<*, *>, request: LearningCoursePicker.Request) {

    /**
     * Starts null when the index is outside catalogGrades, because getOrNull is used; the
     * container must be a PagerScope or the cast throws.
     */
    var draft: CatalogGradePick? by (container as PagerScope).observable(ObservableThreadSafetyMode.NONE, request.catalogGrades.getOrNull(request.index))

    /**
     * Seeded once from the initial draft and false when there is none; it does not follow later
     * changes to draft.
     */
    var byAge: Boolean by (container as PagerScope).observable(ObservableThreadSafetyMode.NONE, draft?.byAge ?: false)
}
