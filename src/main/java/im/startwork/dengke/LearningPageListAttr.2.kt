/*
 * Makes the list fill the remaining space and shows it only while the parent gate is empty.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

private class LearningPageListAttr(private val page: LearningPage, private val controller: LearningController) : Function1<ListAttr, Unit> {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
        // 读取以订阅门禁版本变化
        page.parentGateVersion
        attr.visibility(controller.parent.gate.isEmpty())
    }
}
