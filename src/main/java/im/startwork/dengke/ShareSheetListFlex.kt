/*
 * Sets a list's flex to one so it takes the parent's leftover space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private object ShareSheetListFlex : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
    }
}
