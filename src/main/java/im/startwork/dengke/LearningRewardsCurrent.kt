/*
 * The current-check of the child's reward exchange screen, which the offer cards and buttons of
 * LearningRewardList.kt and LearningRewardListKt.kt call when tapped: the tap acts only while the
 * rewards screen is still shown for the reward owner it was drawn for (key) and the rewards still
 * hold the state object it was drawn from.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun renderRewardsCurrent(
    controller: LearningController,
    key: String,
    rewards: LearningRewards,
    state: JSONObject,
): Boolean = controller.screen == "rewards" && key == controller.rewardOwner && rewards.state === state
