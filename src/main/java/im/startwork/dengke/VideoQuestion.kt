/*
 * Models one video question. historyKey builds a flag-prefixed key from course, version, activity
 * and material id, and identity adds scope, question identity and the full material JSON.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class VideoQuestion(
    val scope: String,
    val courseID: String,
    val version: Int,
    val activityID: String,
    val questionIdentity: String,
    val material: JSONObject,
    val answered: Boolean = false,
    val trial: Boolean = false,
    val study: Boolean = false,
    val inspection: Boolean = false,
    val hint: Boolean = false
) {
    /**
     * The answered and trial flags never make a question inline.
     */
    val inline: Boolean get() = study || inspection || hint
    val historyKey: String get() = when {
        // Inspection is tested before study, so a question with both flags gets the inspection
        // prefix.
        inspection -> "inspectionVideoPresentation:${arr(listOf(courseID, version, activityID, material.optString("id")))}"
        study -> "studyVideoPresentation:${arr(listOf(courseID, version, activityID, material.optString("id")))}"
        else -> "videoPresentation:${arr(listOf(courseID, version, activityID, material.optString("id")))}"
    }
    val identity: String get() = arr(listOf(scope, historyKey, questionIdentity, material.toString())).toString()
}
