/*
 * Makes the list fill remaining space with flex 1 on the parentPaper background.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object LearningPageListAttr : Function1<ListAttr, Unit> {
  override fun invoke(attr: ListAttr) {
    attr.apply {
      flex(1f)
      backgroundColor(Design.parentPaper)
    }
  }
}
