/*
 * Styles a list to fill flex space, with a right margin of 32 and an accessibility label.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object PlainQuestionArea : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f); attr.marginRight(32f); attr.accessibility("\u9898\u5e72\u533a\u57df")
    }
}
