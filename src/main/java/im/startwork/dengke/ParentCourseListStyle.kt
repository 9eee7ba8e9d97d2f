/*
 * Lets the course list flex to fill remaining space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object ParentCourseListStyle : (ListAttr) -> Unit {
    override fun invoke(list: ListAttr) {
        list.flex(1f)
    }
}
