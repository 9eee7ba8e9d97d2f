/*
 * Styles the page body as a column on the paper background, visible only when the parent trial's
 * content is visible.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

internal class LearningPageBodyAttr(private val page: LearningPage) : Function1<ContainerAttr, Unit> {
  override fun invoke(attr: ContainerAttr) {
    attr.apply {
      flexDirectionColumn()
      backgroundColor(Design.paper)
      // read only for the getter's side effect; the value is not used
      page.contentVersion
      visibility(page.source.parentTrial.contentVisible)
    }
  }
}
