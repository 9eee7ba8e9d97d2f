/*
 * Holds a navigation value, an epoch and a list of original JSON objects. On each call it passes
 * them to the controller's beginLegacyVocabularyCurrent and returns that Boolean result.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningControllerBeginLegacyVocabulary2BeginConflict11(
    private val navigation: Int,
    private val controller: LearningController,
    private val epoch: Int,
    private val originals: List<JSONObject>,
) : () -> Boolean {
    override fun invoke(): Boolean =
        controller.beginLegacyVocabularyCurrent(
            navigation,
            epoch,
            originals,
        )
}
