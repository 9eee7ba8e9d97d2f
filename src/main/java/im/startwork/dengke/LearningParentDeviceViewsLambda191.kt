/*
 * A view-builder callback that captures three flags, a label and a color, and on invoke passes
 * them with the DivView it receives to bindDeviceView.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.DivView

internal class LearningParentDeviceViewsLambda191(
    private val first: Boolean,
    private val second: Boolean,
    private val label: String,
    private val color: Color,
    private val third: Boolean,
) : (DivView) -> Unit {
    override fun invoke(root: DivView) = bindDeviceView(
        first = first,
        second = second,
        label = label,
        color = color,
        third = third,
        root = root,
    )
}
