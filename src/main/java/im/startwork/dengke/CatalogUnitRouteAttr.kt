/*
 * Styles a scroller as a row whose children stretch vertically and whose height grows with font
 * scale.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

internal class CatalogUnitRouteAttr(
    private val extraLine: Boolean,
    private val fontScale: Float,
) : (ScrollerAttr) -> Unit {

    override fun invoke(scrollerAttr: ScrollerAttr) {
        // With extraLine and fontScale 1.5, the height is 100 + 0.5 × 60 = 130.
        scrollerAttr.height((if (extraLine) 100f else 80f) + (fontScale - 1f) * 60f)
        scrollerAttr.flexDirectionRow()
        scrollerAttr.alignItemsStretch()
    }
}
