/*
 * Styles a results scroller as a horizontal row with height 44 and a bottom margin of 24.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

internal object RenderNotebookResultsScroller : (ScrollerAttr) -> Unit {
    override fun invoke(scroller: ScrollerAttr) {
        scroller.height(44f)
        scroller.flexDirectionRow()
        scroller.marginBottom(24f)
    }
}
