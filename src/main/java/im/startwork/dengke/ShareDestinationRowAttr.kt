package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

private class ShareDestinationRowAttr(private val labelScale: Float) : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        // The row height grows with the label scale: a scale of 1 gives 98, and 1.5 gives 106.
        attr.height(82f + labelScale * 16f)
        attr.flexDirectionRow()
    }
}
