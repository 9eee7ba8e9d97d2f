/*
 * Applies flex 1 to a list; a single stateless object serves every caller.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object ParentCatalogFlex : (ListAttr) -> Unit {

    override fun invoke(listAttr: ListAttr) {
        listAttr.flex(1f) // 占满剩余空间
    }
}
