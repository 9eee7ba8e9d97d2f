/*
 * Wraps LearningController.beginLegacyVocabularyCurrent as a no-argument Boolean callback over a
 * navigation value, controller, epoch and original objects.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LegacyVocabularyBeginCurrent(
    private val navigation: Int,
    private val controller: LearningController,
    private val epoch: Int,
    private val originals: List<JSONObject>,
) : Function0<Boolean> {
    /**
     * Each call returns the callee's answer afresh; nothing is cached between calls.
     */
    override fun invoke(): Boolean =
        LearningController.beginLegacyVocabularyCurrent(navigation, controller, epoch, originals)
}
