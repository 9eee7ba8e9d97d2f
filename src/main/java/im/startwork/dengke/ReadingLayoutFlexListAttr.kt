/*
 * A shared list configurator that only sets flex to 1.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object ReadingLayoutFlexListAttr : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
    }
}
