/*
 * Wraps a hint's declaration with its optional material and source, and works out whether the hint
 * shows as a sheet.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class OpenQuestionHint(
    val owner: String,
    val declaration: JSONObject,
    val material: JSONObject?,
    val source: JSONObject?,
) {
    /**
     * A display value in the declaration decides this. Without one, video material gives "sheet"
     * and anything else gives "inline".
     */
    val sheet = declaration.optString(
        "display",
        if (material?.optString("kind") == "video") "sheet" else "inline",
    ) == "sheet"
}
