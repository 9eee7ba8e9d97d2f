/*
 * Forwards the same four captured values to the same beginLegacyVocabularyCurrent method as
 * LegacyVocabularyBeginCurrent, returning its Boolean.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LegacyVocabularyConflictCurrent(
    private val navigation: Int,
    private val controller: LearningController,
    private val epoch: Int,
    private val originals: List<JSONObject>,
) : Function0<Boolean> {
    /**
     * Because the target matches LegacyVocabularyBeginCurrent, changing that static method changes
     * both callbacks.
     */
    override fun invoke(): Boolean =
        LearningController.beginLegacyVocabularyCurrent(navigation, controller, epoch, originals)
}
