/*
 * Makes the list grow to fill its parent's free space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object CatalogProductSheetListFlex : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
    }
}
