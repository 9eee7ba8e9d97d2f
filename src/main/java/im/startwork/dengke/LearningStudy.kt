/*
 * Turns a course's study items, which are JSON objects, into what a study card shows and plays. It
 * picks a practice exercise for an item and builds image and audio materials from the item's
 * media. It also chooses a phonetics label and finds videos and passage readings through the
 * questions of the linked lessons. Finally, it splits text into emphasized runs and heading-led
 * sections, classifies swipe drags and checks that block content is well formed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.math.abs

/**
 * In vocabulary mode the exercise comes from vocabularyPractice for this one item. Otherwise the
 * item's knowledgePointIDs, or its own id when that key is absent, are matched against the
 * practice questions of the lessons in lessonIDs. The first match in lesson order is returned, or
 * null if there is none.
 */
internal fun studyCardExercise(course: JSONObject,item: JSONObject): JSONObject? {
    if (course.optString("mode") == "vocabulary") return vocabularyPractice(course,listOf(item)).firstOrNull()
    val ids = if(item.has("knowledgePointIDs")) strings(item,"knowledgePointIDs") else listOf(item.optString("id"))
    return objects(course,"lessons").filter { it.optString("id") in strings(item,"lessonIDs") }.asSequence().flatMap { practiceQuestions(it).asSequence() }.firstOrNull { it.optString("knowledgePointID") in ids }
}

/**
 * The candidate gets the id "study:<item id>:<field>" and is an image only for "image", otherwise
 * audio. It is returned only when imageInput or audioInput accepts it, and is null when the media
 * entry is missing.
 */
internal fun studyAssetMaterial(item: JSONObject,field: String): JSONObject? = item.optJSONObject("media")?.optJSONObject(field)?.let{
    val candidate = obj("id" to "study:" + item.optString("id") + ":" + field,"kind" to if (field == "image") "image" else "audio","title" to item.optString("title"),"asset" to copyJSON(it))
    if (field == "image") imageInput(candidate)?.let{candidate} else audioInput(candidate)?.let{candidate}
}

/**
 * Each item contributes materials in the fixed order image, UK pronunciation, US pronunciation,
 * example audio, and rejected or missing ones are skipped.
 */
internal fun studyAssetMaterials(course: JSONObject): List<JSONObject> = objects(course,"studyItems").map{item -> listOf("image","pronunciationUK","pronunciationUS","exampleAudio").mapNotNull{ studyAssetMaterial(item,it) }}.flatten()

/**
 * UK text wins only when british is set, a UK pronunciation material is accepted and uk is
 * non-blank; otherwise US comes first. With british true, no UK recording, uk "a" and us "b", the
 * result is "美 /b/".
 */
internal fun studyCardPhonetics(item: JSONObject,british: Boolean): String? {
    val phonetics = item.optJSONObject("phonetics") ?: return null
    val uk = phonetics.optString("uk")
    val us = phonetics.optString("us")
    return when {british && studyAssetMaterial(item,"pronunciationUK") != null && uk.isNotBlank() -> "英 /$uk/"
    us.isNotBlank() -> "美 /$us/"
    uk.isNotBlank() -> "英 /$uk/"
    else -> null
    }
}

// A mostly horizontal drag of at least 45 units: left gives 1, right gives -1.
internal fun studyCardSwipe(dx: Float,dy: Float): Int = if (abs(dx) >= 45f && abs(dx) > abs(dy) * 1.4f) (if (dx < 0f) 1 else -1) else 0

/**
 * Only knowledge items with knowledge point IDs qualify. Material IDs are gathered from both the
 * regular and the practice questions of the linked lessons whose knowledgePointID matches, and the
 * result keeps the order of materials, limited to those videoAsset recognizes.
 */
internal fun linkedStudyVideos(item: JSONObject,lessons: List<JSONObject>,materials: List<JSONObject>): List<JSONObject> {
    if (item.optString("kind") != "knowledge" || strings(item,"knowledgePointIDs").isEmpty()) return emptyList()
    val questions = lessons.filter{ it.optString("id") in strings(item,"lessonIDs") }.flatMap{ objects(it,"questions") + practiceQuestions(it) }.filter{ it.optString("knowledgePointID") in strings(item,"knowledgePointIDs") }
    val ids = questions.flatMap{ strings(it,"materialIDs") }.toSet()
    return materials.filter{ videoAsset(it) != null && it.optString("id") in ids }
}

/**
 * Uses the same question lookup as linkedStudyVideos but keeps only passage materials with
 * non-blank text.
 */
internal fun linkedStudyReadings(item: JSONObject,lessons: List<JSONObject>,materials: List<JSONObject>): List<JSONObject> {
    if (item.optString("kind") != "knowledge" || strings(item,"knowledgePointIDs").isEmpty()) return emptyList()
    val questions = lessons.filter{ it.optString("id") in strings(item,"lessonIDs") }.flatMap{ objects(it,"questions") + practiceQuestions(it) }.filter{ it.optString("knowledgePointID") in strings(item,"knowledgePointIDs") }
    val ids = questions.flatMap{ strings(it,"materialIDs") }.toSet()
    return materials.filter{ it.optString("kind") == "passage" && it.optString("text").isNotBlank() && it.optString("id") in ids }
}

/**
 * Scans left to right, and each search resumes after the previous match, so emphasized runs never
 * overlap. Empty marks are dropped so the cursor always advances. With text "a cat" and marks "ca"
 * and "cat", both start at 2, "cat" wins, and the runs are "a " plain and "cat" emphasized. Empty
 * text gives an empty list.
 */
internal fun studyTextRuns(block: JSONObject): List<StudyTextRun> {
    val text = block.optString("text")
    val marks = strings(block,"emphasis").filter{it.isNotEmpty()}
    val runs = mutableListOf<StudyTextRun>()
    var cursor = 0
    while (cursor < text.length) {
        // Earliest match wins; on equal start the longest mark is taken.
        val next = marks.mapNotNull{ val start = text.indexOf(it,cursor); if (start < 0) null else start to it.length }
            .sortedWith(compareBy<Pair<Int,Int>>{it.first}.thenByDescending{it.second}).firstOrNull() ?: return runs + StudyTextRun(text.substring(cursor),false)
        if (next.first > cursor) runs.add(StudyTextRun(text.substring(cursor,next.first),false))
        cursor = next.first + next.second
        runs.add(StudyTextRun(text.substring(next.first,cursor),true))
    }
    return runs
}

/**
 * Without blocks there is one section built from title and content. Otherwise each heading block
 * opens a section titled by its text and stays in that section's blocks. Blocks before the first
 * heading form a section titled by the item title.
 */
internal fun studySections(item: JSONObject): List<StudySection> {
    val blocks = objects(item,"blocks")
    if (blocks.isEmpty()) return listOf(StudySection(item.optString("title"),emptyList(),item.optString("content")))
    val sections = mutableListOf<StudySection>()
    blocks.forEach{ block ->
        if (block.optString("kind") == "heading" || sections.isEmpty()) sections.add(StudySection(if(block.optString("kind") == "heading") block.optString("text") else item.optString("title"),listOf(block))) else sections[sections.lastIndex] = sections.last().copy(blocks = sections.last().blocks + block)
    }
    return sections
}

/**
 * Items without blocks pass. Items with blocks must be knowledge items with 1 to 40 blocks, each
 * of a known kind with non-blank text. A translation is allowed only on example blocks and must be
 * non-blank, and every emphasis mark must be non-blank and occur in the text.
 */
internal fun supportedStudyBlocks(item: JSONObject): Boolean {
    if (!item.has("blocks")) return true
    if (item.optString("kind") != "knowledge" || objects(item,"blocks").size !in 1..40) return false
    return objects(item,"blocks").all{ block -> block.optString("kind") in listOf("heading","paragraph","example","note") && block.optString("text").isNotBlank() && (!block.has("translation") || (block.optString("kind") == "example" && block.optString("translation").isNotBlank())) && strings(block,"emphasis").all{ it.isNotBlank() && block.optString("text").contains(it) } }
}
