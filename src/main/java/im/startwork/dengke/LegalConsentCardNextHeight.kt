/*
 * Scroller attribute block that sets only the height, to the value fixed at construction.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ScrollerAttr

private class LegalConsentCardNextHeight(private val next: Float) : (ScrollerAttr) -> Unit {
    override fun invoke(attributes: ScrollerAttr) {
        attributes.run { height(next) }
    }
}
