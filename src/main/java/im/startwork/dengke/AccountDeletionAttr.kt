/*
 * Makes the list take the remaining flex space and stretch across its container's cross axis.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private object AccountDeletionAttr : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
        attr.alignSelfStretch()
    }
}
