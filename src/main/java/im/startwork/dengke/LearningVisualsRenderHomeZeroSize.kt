/*
 * Shrinks the container to zero width and height with no right margin.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal object LearningVisualsRenderHomeZeroSize : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.size(0f, 0f)
        attr.marginRight(0f)
    }
}
