/*
 * Groups a lesson's JSON with optional content and preview, plus current and failed flags.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class ChallengeMenuSection(
    val lesson: JSONObject,
    val content: JSONObject?,
    val current: Boolean,
    val preview: JSONObject? = null,
    val failed: Boolean = false
)
