/*
 * Scroller attributes for the consent card: width is page width minus 48, capped at 380 (360 gives
 * 312), and height is read from the shared FloatRef on every invocation.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.ScrollerAttr

import kotlin.jvm.internal.Ref.FloatRef

private class LegalConsentCardLayout(private val fittedHeight: FloatRef) : (ScrollerAttr) -> Unit {
    override fun invoke(attributes: ScrollerAttr) {
        attributes.run {
            val width = getPager().pageData.pageViewWidth
            width(minOf(width - 48f, 380f))
            height(fittedHeight.element)
            borderRadius(24f)
            backgroundColor(Color.WHITE)
        }
    }
}
