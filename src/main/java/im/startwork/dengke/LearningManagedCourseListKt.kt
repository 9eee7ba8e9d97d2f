/*
 * Takes the enrolledContent subject when it is non-empty, or else the top-level subject, and
 * formats it through subjectTitle.
 */
@file:JvmName("LearningManagedCourseListKt")

package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun managedCourseSubject(entry: JSONObject): String =
    (entry.optJSONObject("enrolledContent")?.optString("subject")?.takeIf(String::isNotEmpty)
        ?: entry.optString("subject"))
        .subjectTitle()
