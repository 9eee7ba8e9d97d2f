/*
 * List style that gives a section list all remaining flex space in its container.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal val learningPageSectionFlex: ListAttr.() -> Unit = {
    flex(1f)
}
