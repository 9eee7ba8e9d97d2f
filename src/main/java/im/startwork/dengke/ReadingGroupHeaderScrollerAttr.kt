/*
 * Scroller attributes for a horizontal row that flexes, with fixed height 44.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

private val ReadingGroupHeaderScrollerAttr: ScrollerAttr.() -> Unit = {
    flex(1f)
    height(44f)
    flexDirectionRow()
}
