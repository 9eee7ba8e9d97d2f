/*
 * Declares the state of LearningController: two private late-initialized fields and nested record
 * types that group values carried together for entry actions, review and speedrun starts, pending
 * reviews, lesson page returns and home refresh waits.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Reading course or screen before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var course: JSONObject
    private lateinit var screen: String

    companion object {
        /**
         * Shared by all instances and always empty, since it is a val bound to emptyList.
         */
        val capabilities: List<String> = emptyList()
    }

    /**
     * This is not a data class, so two EntryActions compare by reference rather than by field
     * values.
     */
    internal class EntryAction(
        val owner: String,
        val navigation: Int,
        val course: String,
        val version: Int,
        val generation: Int,
        val returnScreen: String,
        val resume: () -> Unit
    )

    /**
     * The question count and maximum are nullable, so a review start may leave out either one.
     */
    private data class ReviewStart(
        val owner: String,
        val taskID: String,
        val questionCount: Int?,
        val maximum: Int?,
    )

    private data class SpeedrunStart(
        val owner: String,
        val questionCount: Int,
        val reward: Int,
        val attempt: Int,
        val supportsRetries: Boolean,
    )

    private data class PendingReviewStart(
        val start: ReviewStart,
        val notice: LearningNotice,
        val anchor: Frame?,
    )

    private data class LessonPageReturn(
        val previousLessonID: String,
        val screen: String,
    )

    private data class HomeRefreshWait(
        val owner: String,
        val navigation: Int,
        val configuration: Int,
    )
}
