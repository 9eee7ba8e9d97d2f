/*
 * Sets a top margin of 12 and aligns the container to the flex end.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal object LearningVisualsHomeCourseCardTopEnd : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.marginTop(12f)
        attr.alignSelfFlexEnd()
    }
}
