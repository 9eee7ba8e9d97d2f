/*
 * Builds a per-knowledge-point learning summary from a course JSON and evidence rows, and replays
 * pending practice events onto stored evidence rows. learningSituation collects knowledge points
 * from study items, then from questions of lessons reached through units, groups evidence by point
 * and grades each skill and then the point. projectContentEvidence emits rows with the same
 * knowledgePointID, skill, lastCorrect and successfulDays fields that learningSituation reads.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun learningSituation(course: JSONObject, evidence: List<JSONObject>): LearningSituation {
  val isVocabulary = course.optString("mode") == "vocabulary"
  val knowledgePoints = linkedSetOf<String>()
  val firstItems = linkedMapOf<String, JSONObject>()
  val lessonsByKp = linkedMapOf<String, MutableSet<String>>()
  val skillsByKp = linkedMapOf<String, MutableSet<String>>()
  val titles = linkedMapOf<String, String>()
  for (item in course.objects("studyItems")) {
    // A study item without a knowledgePointIDs array counts as its own point, keyed by the item's
    // id.
    for (id in if (item.optJSONArray("knowledgePointIDs") != null) item.strings("knowledgePointIDs") else listOf(item.optString("id"))) {
      knowledgePoints += id
      // Only the first item for a point is kept; it later supplies the title, content and item id.
      firstItems.putIfAbsent(id, item)
      lessonsByKp.getOrPut(id) { linkedSetOf() } += item.strings("lessonIDs")
      if (isVocabulary) skillsByKp.getOrPut(id) { linkedSetOf() } += "spelling"
    }
  }
  val lessons = course.objects("lessons").associateBy { it.optString("id") }
  // Lessons are visited only through unit listings, in unit order; ids with no matching lesson are
  // skipped.
  for (lessonId in course.objects("units").flatMap { it.strings("lessonIDs") }) {
    val lesson = lessons[lessonId] ?: continue
    for (question in lesson.objects("questions") + lesson.practiceQuestions()) {
      val kp = question.optString("knowledgePointID")
      // Vocabulary courses only track knowledge points declared by study items.
      if (isVocabulary && kp !in knowledgePoints) continue
      knowledgePoints += kp
      lessonsByKp.getOrPut(kp) { linkedSetOf() } += lessonId
      skillsByKp.getOrPut(kp) { linkedSetOf() } += question.optString("skill")
      titles.putIfAbsent(kp, lesson.optString("title"))
    }
  }
  val evidenceByKp = linkedMapOf<String, MutableList<JSONObject>>()
  for (row in evidence) evidenceByKp.getOrPut(row.optString("knowledgePointID")) { mutableListOf() } += row
  return LearningSituation(knowledgePoints.map { kp ->
    val item = firstItems[kp]
    val rows = evidenceByKp[kp].orEmpty()
    val rowBySkill = rows.associateBy { it.optString("skill") }
    // Skills are the sorted union of question skills and evidence skills, so evidence for a skill
    // no question names still shows up.
    val skills = ((skillsByKp[kp].orEmpty()) + rowBySkill.keys).sorted().map { skill ->
      val row = rowBySkill[skill]
      // Example: lastCorrect true with successfulDays 2 gives "一般", with 3 gives "已掌握"; a row
      // lacking lastCorrect also gives "一般".
      val level = when {
        row?.opt("lastCorrect") == false -> "需加强"
        row?.opt("lastCorrect") == true && row.optInt("successfulDays") >= 3 -> "已掌握"
        row != null -> "一般"
        else -> "新学"
      }
      ContentSkill(skill, level)
    }
    val levels = skills.map { it.level }
    // Any "需加强" skill dominates; with no skills and no evidence rows the point stays "新学".
    val aggregate = when {
      "需加强" in levels -> "需加强"
      levels.isNotEmpty() && levels.all { it == "已掌握" } -> "已掌握"
      rows.isNotEmpty() -> "一般"
      else -> "新学"
    }
    LearningContent(
      kp, item?.optString("title") ?: titles[kp] ?: "学习内容", item?.optString("content").orEmpty(),
      item?.optString("id").orEmpty(), lessonsByKp[kp].orEmpty(), rows.isNotEmpty(),
      rows.any { it.opt("lastCorrect") is Boolean }, aggregate, skills
    )
  })
}

fun projectContentEvidence(base: List<JSONObject>, rows: List<JSONObject>, childID: String, courseID: String, generation: Int, covered: Set<String>): List<JSONObject> {
  // Rows are copied through toString so later replacement never edits the input; for duplicate
  // keys the last base row wins.
  val latestBySkill = base.map { JSONObject(it.toString()) }.associateBy { it.optString("knowledgePointID") + "/" + it.optString("skill") }.toMutableMap()
  val pending = rows.filter {
    it.optBoolean("learning") && it.optString("state") in listOf("pending", "accepted") && it.optString("id") !in covered
  }.sortedBy { val correlation = JSONObject(it.optString("payload")); timestampOrder(correlation.optString("occurredAt")) }
  for (event in pending) {
    val payload = JSONObject(event.optString("payload"))
    if (payload.optString("kind") != "practice" || payload.optString("childID") != childID || payload.optString("courseID") != courseID || payload.optInt("learningGeneration") != generation) continue
    val kp = event.optString("knowledgePointID")
    val skill = event.optString("skill")
    val key = "$kp/$skill"
    val existing = latestBySkill[key]
    val occurredAt = payload.optString("occurredAt")
    // Events not newer than the stored lastPracticedAt are ignored; with no stored row, occurredAt
    // is compared against an empty string.
    if (timestampOrder(existing?.optString("lastPracticedAt").orEmpty()) >= timestampOrder(occurredAt)) continue
    val correct = event.optBoolean("localCorrect")
    val day = shanghaiDay(occurredAt)
    // Example: stored successfulDays 2 and a correct event on a new day gives 3, on the same day
    // stays 2; any incorrect event resets to 0.
    val days = if (!correct) 0 else (existing?.optInt("successfulDays") ?: 0) + if (existing?.optString("lastSuccessfulDay") == day) 0 else 1
    // On failure lastSuccessfulDay becomes null, so the next correct event adds 1 to the reset
    // count of 0.
    latestBySkill[key] = obj("knowledgePointID" to kp, "skill" to skill, "lastCorrect" to correct, "successfulDays" to days, "lastSuccessfulDay" to if (correct) day else null, "lastPracticedAt" to occurredAt)
  }
  return latestBySkill.values.toList()
}
