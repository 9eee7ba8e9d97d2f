/*
 * Styles the scroller as a 54-high horizontal row with top margin.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

internal object ParentManagedCourseScrollerStyle : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.height(54f)
        attr.flexDirectionRow()
        attr.marginTop(10f)
    }
}
