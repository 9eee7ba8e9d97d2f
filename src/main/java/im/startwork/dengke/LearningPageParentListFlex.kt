package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal class LearningPageParentListFlex(
    private val page: LearningPage,
    private val controller: LearningController,
) : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
        // Touch the version so this block tracks it.
        page.parentGateVersion
        // The parent list shows only while the gate is empty. Otherwise the gate takes its place.
        attr.visibility(controller.parent.gate.isEmpty())
    }
}
