/*
 * Configures a scroller as a fixed-size horizontal row, with the given viewport as width and the
 * given height, and with bouncing turned off.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

internal class DocumentImportScrollerAttr(
    private val viewport: Float,
    private val height: Float
) : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.width(viewport)
        attr.height(height)
        attr.flexDirectionRow()
        attr.bouncesEnable(false)
    }
}
