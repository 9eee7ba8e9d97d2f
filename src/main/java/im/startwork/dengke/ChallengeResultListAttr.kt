/*
 * Makes the challenge result list grow to fill remaining space (flex 1).
 */
package im.startwork.dengke

import com.tencent.kuikly.core.views.ListAttr

internal object ChallengeResultListAttr : (ListAttr) -> Unit {
    override fun invoke(attr: ListAttr) {
        attr.flex(1f)
    }
}
