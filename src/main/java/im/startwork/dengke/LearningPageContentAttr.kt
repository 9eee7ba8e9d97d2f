/*
 * Styles the page content container as a paper-coloured column whose visibility follows the parent
 * trial's contentVisible flag, and reruns when contentVersion changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal class LearningPageContentAttr(
    private val page: LearningPage,
) : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.flexDirectionColumn()
        attr.backgroundColor(Design.paper)
        // Touch the version so this block tracks it.
        page.contentVersion
        attr.visibility(page.source.parentTrial.contentVisible)
    }
}
