/*
 * Gives a list a flex weight of one in its parent's layout.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private object ReportListFlex : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
    }
}
