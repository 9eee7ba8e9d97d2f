package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * What the study menu of one lesson offers: the study items sorted into words, sentences and
 * explanations, and the course materials that the lesson's questions use, sorted by kind.
 * Materials that only the practice questions use are practice materials; without a lesson there
 * are none.
 */
internal class StudyContents(
    items: List<JSONObject>,
    lesson: JSONObject?,
    materials: List<JSONObject>,
) {
    val words = items.filter { it.optString("kind") == "vocabulary" }
    val sentences = items.filter { it.optString("kind") == "sentence" }
    val explanations = items.filter { it.optString("kind") == "knowledge" }

    private val lessonMaterialIDs = lesson?.objects("questions").orEmpty().flatMap { it.strings("materialIDs") }.toSet()
    val practiceMaterialIDs = practiceQuestions(lesson).flatMap { it.strings("materialIDs") }.toSet() - lessonMaterialIDs

    /** The materials the menu lists, in the course's order. */
    val materials = materials.filter {
        it.optString("id") in lessonMaterialIDs || it.optString("id") in practiceMaterialIDs
    }
    val videos = this.materials.filter { it.optString("kind") == "video" }
    val images = this.materials.filter { it.optString("kind") == "image" }
    val listening = this.materials.filter { it.optString("kind") == "audio" }
    val lessonPassages = this.materials.filter {
        it.optString("kind") == "passage" && it.optString("id") in lessonMaterialIDs
    }
    val practicePassages = this.materials.filter {
        it.optString("kind") == "passage" && it.optString("id") in practiceMaterialIDs
    }
    val passages = lessonPassages + practicePassages
}
