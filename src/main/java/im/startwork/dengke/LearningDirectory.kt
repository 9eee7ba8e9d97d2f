/*
 * Builds a course's learning directory: units and lessons with their display titles, completion,
 * active and excluded flags, and checkpoint points. Tasks are filtered to this course and grouped.
 * Finished tasks mark lessons complete and sum their points, then lessons whose prerequisites are
 * all complete are marked too. Lessons before the configured start lesson are excluded, and the
 * unit holding the current lesson is selected.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun directoryLessonDetail(unitTitle: String, number: Int, lessonTitle: String): String {
    var remainder = lessonTitle
    val prefix = "${unitTitle.substringBefore(" · ")} · "
    if (remainder.startsWith(prefix)) {
        remainder = remainder.removePrefix(prefix)
    }
    // Strips the unit's leading segment, then a lesson-number prefix; e.g. unit "U1 · Animals",
    // number 2, title "U1 · 第 2 课 · Cats" gives "Cats", and the lookahead keeps a title that is
    // only the prefix.
    return remainder.replaceFirst(Regex("^第\\s*${number}\\s*(?:课|次)\\s*·\\s*(?=\\S)"), "")
}

fun learningDirectory(
    course: JSONObject,
    state: JSONObject,
    tasks: List<JSONObject>,
    day: String,
    currentLessonID: String?,
): LearningDirectory {
    // Tasks that were reset or belong to a parent assignment never affect completion or status.
    val courseTasks = tasks.filter { task ->
        task.optString("courseID") == course.optString("id") &&
            !task.optBoolean("isReset") &&
            task.optJSONObject("parentAssignment") == null
    }
    val kindTasks = courseTasks.filter { task ->
        task.optString("kind") !in listOf("review", "speedrun", "vocabulary")
    }
    // Only tasks carrying both a plan ID and a group ID can stand in for a challenge's groups.
    val tasksByChallengePlanID = kindTasks.filter { task ->
        task.optString("challengePlanID").isNotEmpty() && task.optString("challengeGroupID").isNotEmpty()
    }.groupBy { task -> task.optString("challengePlanID") }
    val completedLessonIDs = mutableSetOf<String>()
    val checkpointPoints = mutableMapOf<String, Int>()
    for (task in kindTasks.filter { task ->
        task.optString("phase") in listOf("complete", "makeup")
    }) {
        val groupIDs = task.strings("challengeGroupIDs")
        val sourceTasks = if (groupIDs.isNotEmpty() && task.optString("challengePlanID").isNotEmpty()) {
            val planTasks = tasksByChallengePlanID[task.optString("challengePlanID")].orEmpty()
            // A challenge only counts once every one of its groups has a finished attempt.
            if (groupIDs.any { groupID ->
                    planTasks.none { candidate ->
                        candidate.optString("challengeGroupID") == groupID &&
                            candidate.optString("phase") in listOf("complete", "makeup")
                    }
                }) {
                continue
            }
            // Points come from the last finished attempt of each group, so a later finished retry
            // replaces an earlier one.
            groupIDs.mapNotNull { groupID ->
                planTasks.lastOrNull { candidate ->
                    candidate.optString("challengeGroupID") == groupID &&
                        candidate.optString("phase") in listOf("complete", "makeup")
                }
            }
        } else {
            listOf(task)
        }
        completedLessonIDs += task.optString("lessonID")
        val points = sourceTasks.map { source -> revealedHistoryPoints(source) }
        // A lesson gets points only when every source reveals them; one null leaves it without
        // checkpoint points while still completed.
        if (points.all { static -> static != null }) {
            checkpointPoints[task.optString("lessonID")] = points.sumOf { static -> static ?: 0 }
        }
    }
    val lessons = course.objects("lessons").associateBy { lesson -> lesson.optString("id") }
    // One pass in course order, so a prerequisite chain resolves only when each earlier lesson is
    // listed before the lessons depending on it.
    for (lesson in course.objects("lessons")) {
        val previousLessonIDs = lesson.strings("previousLessonIDs")
        if (previousLessonIDs.isNotEmpty() &&
            previousLessonIDs.all { lessonID -> lessonID in completedLessonIDs }
        ) {
            completedLessonIDs += lesson.optString("id")
        }
    }
    val orderedLessonIDs = course.objects("units")
        .flatMap { unit -> unit.strings("lessonIDs") }
        .filter { lessonID -> lessons[lessonID] != null }
    // An unknown or missing start lesson gives index 0, so nothing is excluded.
    val startIndex = orderedLessonIDs.indexOf(state.optJSONObject("learningSettings")?.optString("startLessonID") ?: "")
        .takeIf { index -> index >= 0 } ?: 0
    val excludedLessonIDs = orderedLessonIDs.take(startIndex).toSet()
    // An unfinished task wins over today's task for status; with duplicates per lesson,
    // associateBy keeps the last.
    val statuses = courseTasks.filter { task -> task.optString("phase") != "complete" }
        .associateBy { task -> task.optString("lessonID") }
    val todayStatuses = courseTasks.filter { task -> task.optString("day") == day }
        .associateBy { task -> task.optString("lessonID") }
    val units = course.objects("units").mapIndexedNotNull { unitIndex, unit ->
        val unitNumber = unitIndex + 1
        val lessonIDs = unit.strings("lessonIDs")
        if (lessonIDs.isEmpty()) return@mapIndexedNotNull null
        var lessonCount = 0
        val directoryLessons = lessonIDs.mapIndexedNotNull { lessonIndex, lessonID ->
            val lessonNumber = lessonIndex + 1
            val lesson = lessons[lessonID] ?: return@mapIndexedNotNull null
            // The displayed number counts only lessons that exist, while the accessibility title
            // uses the position within the unit's ID list, so a missing lesson makes them differ.
            lessonCount += 1
            val status = (statuses[lessonID] ?: todayStatuses[lessonID])?.optString("phase")
            DirectoryLesson(
                id = lessonID,
                number = lessonCount,
                title = directoryLessonDetail(unit.optString("title"), lessonNumber, lesson.optString("title")),
                accessibilityTitle = "${unit.optString("title").substringBefore(" · ")} · 第 $lessonNumber 课",
                completed = lessonID in completedLessonIDs,
                current = lessonID == currentLessonID,
                beforeStart = lessonID in excludedLessonIDs,
                points = if (status == "first") null else checkpointPoints[lessonID],
            )
        }
        // A unit whose lesson IDs are all unknown stays, with an empty lesson list.
        DirectoryUnit(unit.optString("id"), unitNumber, unit.optString("title"), directoryLessons)
    }
    // The selected unit is the one holding the current lesson, otherwise the first unit, or null
    // when there are none.
    return LearningDirectory(
        units,
        units.firstOrNull { unit -> unit.lessons.any { lesson -> lesson.id == currentLessonID } }?.id
            ?: units.firstOrNull()?.id,
    )
}

/** A course's units in order, and the unit to open first (null when there are no units). */
data class LearningDirectory(
    val units: List<DirectoryUnit>,
    val currentUnitID: String?,
)
