/*
 * Bundles a question's JSON, its material objects and an identity; editable unless readOnly is
 * set.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class ReadingSurface(
    val question: JSONObject,
    val materials: List<JSONObject>,
    val identity: String,
    val readOnly: Boolean = false,
)
