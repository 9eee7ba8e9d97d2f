/*
 * List style that lets the data list fill the remaining space on parent paper.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal val learningPageDataListFlex: ListAttr.() -> Unit = {
    flex(1f)
    backgroundColor(Design.parentPaper)
}
