/*
 * A shared list configurator that sets flex fill plus a fixed accessibility label.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object ReadingLayoutAccessibilityListAttr : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
        attr.accessibility("本题材料")
    }
}
