/*
 * Counts a list of learning contents: how many are learned, how many are practiced, and how many
 * fall in each of two level values. Every count is recomputed on each read.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class LearningSituation(val contents: List<LearningContent>) {
    val learned: Int get() = contents.count(LearningContent::learned)
    val practiced: Int get() = contents.count(LearningContent::practiced)
    val mastered: Int get() = contents.count { it.level == "已掌握" }
    val weak: Int get() = contents.count { it.level == "需加强" }
}

/*
 * Builds a per-knowledge-point learning summary for a course and merges local practice rows into
 * stored progress evidence. learningSituation gathers knowledge point IDs from study items and
 * from lesson questions in unit order, then ranks each point and each of its skills from evidence
 * grouped by knowledge point. projectContentEvidence produces the evidence that learningSituation
 * reads, replaying qualifying rows in time order on top of a copy of the base list.
 * learningFilterIncludes then decides which ranked points a filter shows.
 */
private const val learningSituationFilterAll = "全部"

private const val learningSituationFilterPracticed = "已练"

private const val learningSituationFilterNeedsTraining = "需加强"

private const val learningSituationFilterMastered = "已掌握"

private const val learningSituationFilterNew = "新学"

/**
 * learningSituationFilterNew is not in this list, and learningFilterIncludes passes every point
 * for any filter it does not name.
 */
val learningSituationFilters = listOf(
    learningSituationFilterAll,
    learningSituationFilterPracticed,
    learningSituationFilterNeedsTraining,
    learningSituationFilterMastered
)

fun learningSituation(course: JSONObject, evidence: List<JSONObject>): LearningSituation {
    val vocabulary = course.optString("mode") == "vocabulary"
    val ids = mutableSetOf<String>()
    val notes = mutableMapOf<String, JSONObject>()
    val lessonIDs = mutableMapOf<String, MutableSet<String>>()
    val skills = mutableMapOf<String, MutableSet<String>>()
    val titles = mutableMapOf<String, String>()
    objects(course, "studyItems").forEach { note ->
        val values = if (note.optJSONArray("knowledgePointIDs") == null) listOf(note.optString("id")) else strings(note, "knowledgePointIDs")
        values.forEach { id ->
            ids += id
            // getOrPut keeps the first note for a point, so a later note sharing the ID never
            // replaces its title or content.
            notes.getOrPut(id) { note }
            lessonIDs.getOrPut(id) { mutableSetOf() }.addAll(strings(note, "lessonIDs"))
            if (vocabulary) skills.getOrPut(id) { mutableSetOf() } += "spelling"
        }
    }
    val lessons = objects(course, "lessons").associateBy { it.optString("id") }
    val orderedLessonIDs = objects(course, "units").flatMap { strings(it, "lessonIDs") }
    orderedLessonIDs.forEach { lessonID ->
        val lesson = lessons[lessonID] ?: return@forEach
        (objects(lesson, "questions") + practiceQuestions(lesson)).forEach { question ->
            val id = question.optString("knowledgePointID")
            // In vocabulary mode, questions only add lessons and skills to points that study items
            // already declared; other modes accept every question's point.
            if (!vocabulary || id in ids) {
                ids += id
                lessonIDs.getOrPut(id) { mutableSetOf() } += lessonID
                skills.getOrPut(id) { mutableSetOf() } += question.optString("skill")
                titles.getOrPut(id) { lesson.optString("title") }
            }
        }
    }
    val summaries = evidence.groupBy { it.optString("knowledgePointID") }
    return LearningSituation(ids.map { id ->
        val item = notes[id]
        val progress = summaries[id].orEmpty()
        // If two evidence entries share a skill, associateBy keeps the later one.
        val progressSkills = progress.associateBy { it.optString("skill") }
        // The sorted union covers skills that questions expect and skills seen only in evidence,
        // so none is dropped.
        val allSkills = ((skills[id] ?: emptySet<String>()) + progressSkills.keys).sorted().map { key ->
            val summary = progressSkills[key]
            ContentSkill(key, when {
                // A wrong last answer wins outright. A correct one needs at least three successful
                // days: with successfulDays 2 the skill gets the literal 一般, with 3 it is
                // mastered. Evidence without a boolean lastCorrect also falls to 一般.
                summary?.opt("lastCorrect") == false -> learningSituationFilterNeedsTraining
                summary?.opt("lastCorrect") == true && summary.optInt("successfulDays") >= 3 -> learningSituationFilterMastered
                summary != null -> "一般"
                else -> learningSituationFilterNew
            })
        }
        val level = when {
            // Any skill needing training marks the whole point.
            allSkills.any { it.level == learningSituationFilterNeedsTraining } -> learningSituationFilterNeedsTraining
            // The isNotEmpty check stops a point with no skills from counting as mastered, because
            // all() on an empty list is true.
            allSkills.isNotEmpty() && allSkills.all { it.level == learningSituationFilterMastered } -> learningSituationFilterMastered
            progress.isNotEmpty() -> "一般"
            else -> learningSituationFilterNew
        }
        LearningContent(
            knowledgePointID = id,
            title = item?.optString("title") ?: titles[id] ?: "学习内容",
            content = item?.optString("content").orEmpty(),
            noteID = item?.optString("id").orEmpty(),
            lessonIDs = lessonIDs[id] ?: emptySet(),
            practiced = progress.isNotEmpty(),
            touchedReviewState = progress.any { it.opt("lastCorrect") is Boolean },
            level = level,
            skills = allSkills
        )
    })
}

fun learningFilterIncludes(filter: String, practiced: Boolean, level: String): Boolean = when (filter) {
    learningSituationFilterAll -> true
    learningSituationFilterPracticed -> practiced
    learningSituationFilterNeedsTraining, learningSituationFilterMastered -> level == filter
    else -> true
}

fun projectContentEvidence(
    base: List<JSONObject>,
    rows: List<JSONObject>,
    childID: String,
    courseID: String,
    generation: Int,
    covered: Set<String>
): List<JSONObject> {
    // Re-parsing each entry through its string form means the returned entries are new objects and
    // never alias the base ones. Entries are keyed as knowledgePointID/skill.
    val projected = base.map { JSONObject(it.toString()) }.associateBy {
        "${it.optString("knowledgePointID")}/${it.optString("skill")}"
    }.toMutableMap()
    // Only learning rows that are pending or accepted, and not in covered, take part. Sorting by
    // occurredAt lets each skill's streak be replayed in order.
    rows.filter {
        it.optBoolean("learning")
            && it.optString("state") in listOf("pending", "accepted")
            && it.optString("id") !in covered
    }.sortedBy { JSONObject(it.optString("payload")).optString("occurredAt").timestampOrder() }
        .forEach { row ->
            val snapshot = JSONObject(row.optString("payload"))
            // Rows whose payload belongs to another kind, child, course or learning generation are
            // ignored.
            if (snapshot.optString("kind") != "practice"
                || snapshot.optString("childID") != childID
                || snapshot.optString("courseID") != courseID
                || snapshot.optInt("learningGeneration") != generation) {
                return@forEach
            }
            val knowledgePoint = row.optString("knowledgePointID")
            val skill = row.optString("skill")
            val id = "$knowledgePoint/$skill"
            val previous = projected[id]
            val at = snapshot.optString("occurredAt")
            // An event that does not order after the entry's lastPracticedAt is skipped, so a
            // replayed or older row cannot count twice.
            if ((previous?.optString("lastPracticedAt").orEmpty().timestampOrder() >= at.timestampOrder())) return@forEach
            val correct = row.optBoolean("localCorrect")
            val day = shanghaiDay(at)
            projected[id] = obj(
                "knowledgePointID" to knowledgePoint,
                "skill" to skill,
                "lastCorrect" to correct,
                "successfulDays" to if (!correct) 0 else (previous?.optInt("successfulDays") ?: 0) + if (previous?.optString("lastSuccessfulDay") == day) 0 else 1,
                "lastSuccessfulDay" to day.takeIf { correct },
                "lastPracticedAt" to at
            )
        }
    return projected.values.toList()
}
