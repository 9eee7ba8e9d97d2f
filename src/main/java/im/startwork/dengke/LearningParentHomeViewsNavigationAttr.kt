/*
 * Attribute callback that gives a navigation container a minimum width of sideWidth and sets its
 * flex to 0 when needsWideExit is true.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal class LearningParentHomeViewsNavigationAttr(
    private val sideWidth: Float,
    private val needsWideExit: Boolean,
) : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) = attr.run {
        minWidth(sideWidth)
        if (needsWideExit) flex(0f)
    }
}
