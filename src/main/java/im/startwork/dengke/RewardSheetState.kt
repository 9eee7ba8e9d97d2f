/*
 * Holds a reward sheet's observable focus flag and a plain flag for accepting offline rewards.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.reactive.handler.observable

internal class RewardSheetState {
    var focused by observable(false)
    var acceptsOfflineReward = false
}
