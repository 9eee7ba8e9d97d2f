/*
 * Makes a list take up the remaining space along its parent's main axis.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal val DraftStudyItemsListAttr: ListAttr.() -> Unit = {
    flex(1f)
}
