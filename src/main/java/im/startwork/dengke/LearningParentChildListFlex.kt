/*
 * Attribute block that stretches a list over remaining space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private object LearningParentChildListFlex : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
    }
}
