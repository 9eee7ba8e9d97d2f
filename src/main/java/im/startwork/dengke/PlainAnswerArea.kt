/*
 * Styles a list to fill flex space and gives it an accessibility label, with no margin.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object PlainAnswerArea : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f); attr.accessibility("\u4f5c\u7b54\u533a\u57df")
    }
}
