/*
 * List style that lets the scroll body take all remaining flex space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal val learningPageScrollBodyFlex: ListAttr.() -> Unit = {
    flex(1f)
}
