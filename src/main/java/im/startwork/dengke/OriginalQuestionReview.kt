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

/**
 * The original question on screen: the result or notebook original on those screens, otherwise
 * the parent history's original while it is shown. Null when none is shown or it holds no
 * question.
 */
internal fun originalQuestionSource(m: LearningController): JSONObject? = when (m.screen) {
    "resultOriginal" -> m.resultOriginal
    "notebookOriginal" -> m.notebookOriginal
    else -> m.parentResultOriginal()
}?.takeIf { it.optJSONObject("question") != null }

/**
 * The review of a source. Its details are the source's result, or, as for a notebook original,
 * the question itself, the same objects that readingVisibleDetails reads.
 */
internal fun originalQuestionReview(source: JSONObject): OriginalQuestionReview? {
    val question = source.optJSONObject("question") ?: return null
    return OriginalQuestionReview(source, question, objects(source, "materials"), source.optJSONObject("result") ?: question)
}
