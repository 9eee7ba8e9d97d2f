/*
 * Configures a scroller as a row of fixed height 60 whose children are centred on the vertical
 * cross axis.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

internal object ParentCatalogScroller : (ScrollerAttr) -> Unit {

    override fun invoke(scrollerAttr: ScrollerAttr) {
        scrollerAttr.height(60f) // 横滚条
        scrollerAttr.flexDirectionRow()
        scrollerAttr.alignItemsCenter()
    }
}
