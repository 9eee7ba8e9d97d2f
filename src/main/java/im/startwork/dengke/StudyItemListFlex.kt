/*
 * Sets a list's flex to 1 so it grows into the free space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object StudyItemListFlex : Function1<ListAttr, Unit> {
    override fun invoke(attr: ListAttr) { attr.flex(1f) }
}
