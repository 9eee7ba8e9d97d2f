/*
 * Fixes an answer line to the given width, with flex 0 so it does not grow.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

private class ResultAnswerLineAttr(private val available: Float) : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.flex(0f)
        attr.width(available)
    }
}
