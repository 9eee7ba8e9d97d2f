/*
 * Holds one answered question with its task and result, and builds a source record for a single
 * audio, image or video material of that question, offered only after a first-try correct answer.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * number is the 1-based position of the question in the questionIDs of all tasks passed to
 * resultPresentation, joined in order. It is not the row's position after sorting.
 */
data class ResultEntry(
    val task: JSONObject,
    val question: JSONObject,
    val result: JSONObject,
    val number: Int,
    val outcome: ResultOutcome
) {
    /**
     * Joins the task id and question id with a pipe; for example, task "t1" and question "q2" give
     * "t1|q2".
     */
    val key: String get() = "${task.optString("id")}|${question.optString("id")}"

    fun materialSource(id: String): JSONObject? {
        // Returns null unless the result was correct on the first try and the question lists this
        // material id.
        if (!result.optBoolean("firstCorrect") || !question.strings("materialIDs").contains(id)) return null
        val material = task.objects("materials").firstOrNull {
            it.optString("id") == id && it.optString("kind") in setOf("audio", "image", "video")
        } ?: return null
        // A material of another kind, or a copy that yields null, also gives null; the record's
        // key extends the entry key with the material id.
        val copy = copyJSON(material) ?: return null
        return obj(
            "key" to "$key|$id",
            "courseID" to task.optString("courseID"), "version" to task.optInt("version"),
            "material" to copy, "materials" to arr(listOf(copy))
        )
    }
}
