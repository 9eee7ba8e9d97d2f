/*
 * Gives the scroller a fixed height of 60 and lays out its children in a row.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

internal object ParentCatalogScrollerLayout : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.height(60f)
        attr.flexDirectionRow()
    }
}
