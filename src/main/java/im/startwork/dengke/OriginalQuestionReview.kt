/*
 * Bundles a source, a question, the available materials and detail JSON. The question's
 * materialIDs decide which materials count as referenced and whether any material is missing.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class OriginalQuestionReview(
    val source: JSONObject,
    val question: JSONObject,
    val materials: List<JSONObject>,
    val details: JSONObject,
) {
    /**
     * Null when details has no answer object.
     */
    val answer: JSONObject? get() = details.optJSONObject("answer")
    /**
     * Keeps the materials in their list order, and reads the ID list again for each material.
     */
    val referencedMaterials: List<JSONObject>
        get() = materials.filter { material ->
            material.optString("id") in strings(question, "materialIDs")
        }
    // Referenced materials other than passages and audio.
    val inlineMaterials: List<JSONObject>
        get() = referencedMaterials.filter { material ->
            material.optString("kind") !in listOf("passage", "audio")
        }
    /**
     * True when any listed ID has no material with that ID. An empty ID list gives false.
     */
    val missingMaterials: Boolean
        get() = strings(question, "materialIDs").any { id ->
            materials.none { material -> material.optString("id") == id }
        }
}
