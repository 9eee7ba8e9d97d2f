/*
 * Holds one vocabulary activity's task, action and progress counts, reduces them to a status
 * string, and homeActivity packs that status with status-dependent counts into a CourseActivity.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class VocabularyEntryState(
    val activity: String,
    val task: JSONObject?,
    val tasks: List<JSONObject>,
    val assignment: JSONObject?,
    val action: String,
    val afterID: String?,
    val total: Int?,
    val answered: Int?,
    val maximum: Int?,
    val words: Int?,
    val points: Int?,
    val makeupTotal: Int,
    val makeupAnswered: Int,
    val pending: Boolean,
    val firstRevealed: Boolean,
    val completedToday: Boolean
) {
    /**
     * Checks run in order, so an empty action beats pending, pending beats any makeup signal, and
     * a makeup-phase task reports makeup whatever its action.
     */
    val status: String
        get() = when {
            action.isEmpty() -> "unavailable"
            pending -> "pending"
            action == "makeup" || task?.optString("phase") == "makeup" -> "makeup"
            // A start with an afterID set counts as active; with afterID null it falls through to
            // ready.
            action == "resume" || (action == "start" && afterID != null) -> "active"
            action == "start" -> "ready"
            action == "results" -> "complete"
            else -> "unavailable"
        }

    fun homeActivity(): CourseActivity =
        CourseActivity(
            kind = if (activity == "review") "wordReview" else "newWords",
            status = status,
            taskID = task?.optString("id").orEmpty(),
            answered = if (status == "makeup" && action == "resume") makeupAnswered else if (status == "active") answered else null,
            total = if (status == "makeup" && action == "resume") makeupTotal else total,
            maximum = maximum,
            complete = completedToday
        )
}
