/*
 * A private DivView that reports itself as a render view named DengkeCourseImageZoom.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.DivView

internal class CourseImageZoomView : DivView() {
    override fun viewName() = "DengkeCourseImageZoom"

    override fun isRenderView() = true
}
