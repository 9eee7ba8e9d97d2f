/*
 * Course install operations keyed by a course JSON object: refresh with optional force, start,
 * pause, repair, callback-based manifest lookup by id and version, and a nullable state query.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal interface TrialCourseInstallation {

    fun refresh(course: JSONObject, force: Boolean)

    fun start(course: JSONObject)

    fun pause(course: JSONObject)

    fun repair(course: JSONObject)

    fun manifest(id: String, version: Int, done: (JSONObject) -> Unit)

    fun state(course: JSONObject): CourseDownloadState?

}
