/*
 * Styles a list to grow with flex 1 and sets nothing else.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object PlainFlexArea : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) { attr.flex(1f) }
}
