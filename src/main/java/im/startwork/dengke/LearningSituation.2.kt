/*
 * Another version's learningSituation and projectContentEvidence, moved aside from
 * LearningSituation.kt: LearningSituationKt.kt holds the program's forms of both (its
 * learningSituation builds LearningContent with the constructor that class has).
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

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
