/*
 * Outline section holding its lessons as JSON; heading defaults to title unless given.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class DraftOutlineSection(
    val title: String,
    val lessons: List<JSONObject>,
    val heading: String = title,
)
