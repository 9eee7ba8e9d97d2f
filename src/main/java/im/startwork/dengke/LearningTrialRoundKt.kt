/*
 * Builds a new trial task from an existing one. It keeps only a fixed list of fields, deep-copies
 * them by a JSON string round trip, and then resets all progress for the given child and day.
 * freshTrialTask relies on copyJSON for that copy.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun copyJSON(value: JSONObject): JSONObject {
    return JSONObject(value.toString())
}

internal fun freshTrialTask(original: JSONObject, childID: String, day: String): JSONObject {
    val source = obj()
    listOf(
        "id", "courseID", "version", "kind", "lessonID", "lessonTitle", "day", "maximum", "questionIDs",
        "questions", "gradingQuestions", "materials", "studyItems", "challengeGroupID", "challengeGroupIDs",
        "challengePlanID", "vocabularyActivity", "vocabularySequence", "vocabularyPlanID", "vocabularyCycle",
        "activityAssignment", "dailyAssignment",
    ).forEach { key -> if (original.has(key)) source.put(key, original.opt(key)) }
    // The copied keys still point at the original's nested objects; re-parsing makes new ones, so
    // the assignment edits below leave the original task untouched.
    val result = copyJSON(source)
    result.put("childID", childID)
    result.put("day", day)
    result.put("revision", 0)
    result.put("phase", "first")
    result.put("results", arr(emptyList()))
    result.put("points", null)
    result.put("settledPoints", null)
    result.put("submittedCount", 0)
    // For example, questionIDs ["a","b"] give roundCount 2 and currentQuestionID "a".
    result.put("roundCount", strings(result, "questionIDs").size)
    result.put("currentQuestionID", strings(result, "questionIDs").firstOrNull())
    result.put("canMakeup", false)
    result.put("firstComplete", false)
    result.put("makeupStarted", false)
    result.put("bufferedAnswers", false)
    // Only speedrun tasks start an attempt counter at 1; other kinds store null.
    result.put("speedrunAttempt", if (result.optString("kind") == "speedrun") 1 else null)
    listOf("activityAssignment", "dailyAssignment").forEach { key ->
        val assignment = result.optJSONObject(key) ?: return@forEach
        assignment.put("day", day)
        assignment.put("points", 0)
        assignment.put("complete", false)
        assignment.put("answeredCount", 0)
    }
    return result
}
