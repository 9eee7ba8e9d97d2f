/*
 * Container attribute block that sets a left margin of 12.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal object LearningVisualsHomeCourseCardMarginLeft : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.marginLeft(12f)
    }
}
