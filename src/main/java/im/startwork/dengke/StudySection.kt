package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * One section of a study item: a heading and its blocks, or, for an item without blocks, the
 * item's plain text.
 */
internal data class StudySection(
    val title: String,
    val blocks: List<JSONObject>,
    val text: String? = null,
)
