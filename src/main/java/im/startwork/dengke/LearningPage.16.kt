/*
 * Declares a Kuikly Pager page holding four private immutable records, each pairing a
 * LearningController and an owner string with the values for one picker or sheet.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager

class LearningPage : Pager() {
    /**
     * As a data class, two frames are equal only when all four fields match.
     */
    private data class NotebookPickerFrame(
        val model: LearningController,
        val owner: String,
        val picker: NotebookFilterPicker,
        val fingerprint: String
    )

    /**
     * opener is the only nullable field.
     */
    private data class QuestionSheetFrame(
        val model: LearningController,
        val owner: String,
        val screen: String,
        val base: String,
        val fingerprint: String,
        val opener: String?
    )

    /**
     * Equality on offer uses JSONObject's own equals.
     */
    private data class RewardSheetFrame(
        val model: LearningController,
        val owner: String,
        val offer: JSONObject,
        val fingerprint: String
    )

    /**
     * Unlike the others, this frame has no fingerprint.
     */
    private data class SecuritySheetFrame(
        val model: LearningController,
        val owner: String,
        val screen: String,
        val base: String
    )

}
