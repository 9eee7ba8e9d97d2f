/*
 * Lets the list grow to fill the parent's remaining flex space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private object PeriodShareSheetAttr : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
    }
}
