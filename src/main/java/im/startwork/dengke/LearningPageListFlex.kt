/*
 * Gives the list flex 1 so it fills remaining space in its container.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object LearningPageListFlex : Function1<ListAttr, Unit> {
  override fun invoke(attr: ListAttr) {
    attr.flex(1f)
  }
}
