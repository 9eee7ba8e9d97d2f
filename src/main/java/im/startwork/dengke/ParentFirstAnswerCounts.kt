/*
 * Derives first-attempt answered and wrong counts for a task, keyed by a composite identity
 * string.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class ParentFirstAnswerCounts(val identity: String, val answered: Int, val wrong: Int) {
    companion object {
        /**
         * Joins six fields with '|' and leaves an empty segment for any field that is absent.
         */
        fun identity(task: JSONObject) = listOf("childID", "courseID", "version", "learningGeneration", "id", "revision").joinToString("|") { task.opt(it)?.toString() ?: "" }
        fun read(task: JSONObject): ParentFirstAnswerCounts? {
            if (task.optBoolean("isReset")) return null
            val ids = task.objects("questions").map { it.optString("id") }.toSet()
            // Only results for the task's own questions that carry a boolean firstCorrect are
            // counted; if there are none, read returns null.
            val values = task.objects("results").filter { it.optString("questionID") in ids && it.opt("firstCorrect") is Boolean }
            return values.takeIf { it.isNotEmpty() }?.let { ParentFirstAnswerCounts(identity(task), it.size, it.count { r -> !r.optBoolean("firstCorrect") }) }
        }
    }
}
