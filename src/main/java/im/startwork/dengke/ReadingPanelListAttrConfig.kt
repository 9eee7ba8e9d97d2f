/*
 * Returns a list configurator that always flexes to fill space. The nested flag, fixed at
 * construction, adds the scroll settings.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.ListAttr

internal class ReadingPanelListAttrConfig(private val nested: Boolean) : (ListAttr) -> Unit { // 嵌套时关闭回弹并优先自身滚动。
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
        if (nested) {
            attr.bouncesEnable(false)
            attr.nestedScroll(KRNestedScrollMode.SELF_FIRST, KRNestedScrollMode.SELF_FIRST)
        }
    }
}
