/*
 * Clears a reward-type heading's left margin and sets its top margin to 4.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ContainerAttr

private fun ContainerAttr.rewardTypeHeadingMargins() {
    marginLeft(0f)
    marginTop(4f)
}
