/*
 * Applies a zero left margin and a six-unit top margin to a container.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

private object HistoryRowMargins : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.marginLeft(0f)
        attr.marginTop(6f)
    }
}
