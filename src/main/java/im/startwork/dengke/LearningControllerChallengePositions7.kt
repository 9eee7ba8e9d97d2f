/*
 * Passes each JSON position it receives straight to the controller's confirmChallengePosition,
 * returning nothing to the caller.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerChallengePositions7(
    private val controller: LearningController,
) : (JSONObject) -> Unit {
    override fun invoke(position: JSONObject) {
        controller.confirmChallengePosition(position)
    }
}
