/*
 * Value type pairing a course ID and version with its cover material JSON.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class CourseCoverReference(val courseID: String, val version: Int, val material: JSONObject)
