/*
 * Gives a list flex 1 so it fills the remaining space in its parent.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object RouterBindingLayoutFlex : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1F)
    }
}
