/*
 * Gives a material list a flex weight of 1, so it fills the remaining space.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

object MaterialListFlex : (ListAttr) -> Unit {
    override fun invoke(value: ListAttr) {
        value.flex(1f)
    }
}
