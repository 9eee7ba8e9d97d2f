/*
 * Builds the lesson sections for the choices screen, then fetches each section's challenge choices
 * through the model's parent HTTP call. open switches to that screen and calls reload. reload
 * lists the course's own lessons plus lessons from older unfinished tasks, then starts a
 * sequential request chain in reloadRead. Each run is stamped with an owner|revision identity, and
 * every callback and user action checks it through current, so results from an outdated run or a
 * left screen are dropped. The top-level functions turn task JSON into entry summaries and a
 * pending flag.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningChallengeMenu(private val model: LearningController) {
    var loading = false
        private set
    var sections: List<ChallengeMenuSection> = emptyList()
        private set
    /**
     * Bumped on each reload so identities from earlier runs stop matching.
     */
    private var revision = 0
    private var owner = ""
    private var contentID = ""

    val vocabulary: Boolean get() = model.course.optString("mode") == "vocabulary"

    /**
     * For example, owner "p1" at revision 3 gives "p1|3".
     */
    fun identity(): String = "$owner|$revision"

    /**
     * Guards callbacks and taps: a stale revision, a changed menu owner or leaving the choices
     * screen all make it false.
     */
    fun current(identity: String): Boolean {
        return identity == identity()
            && owner == model.challengeMenuOwner()
            && model.screen == "choices"
    }

    fun open() {
        if (model.busy || model.screen != "course" || !model.usesVocabularyMenu()) {
            return
        }
        // Navigation must come first, because reload returns early unless the screen is already
        // choices.
        model.parentNavigate("choices")
        reload()
    }

    fun reload() {
        if (model.screen != "choices" || model.busy) {
            return
        }
        // Owner and revision change before the identity is read, so any chain still running from
        // an earlier reload fails its next current check and stops.
        owner = model.challengeMenuOwner()
        revision += 1
        val identity = identity()
        contentID = model.course.optString("id")
        val content = model.course
        // The course's own lessons come first, each marked current and carrying the whole course
        // as its content.
        val rows = objects(content, "lessons").map {
            ChallengeMenuSection(
                lesson = copyJSON(it),
                content = copyJSON(content),
                current = true,
            )
        }
        val activeLessonIDs = rows.map { it.lesson.optString("id") }.toSet()
        val candidates = model.projectedTasks().filter {
            it.optString("courseID") == contentID
                && !it.optBoolean("isReset")
                && it.optString("kind") !in listOf("vocabulary", "review", "speedrun")
        }
        // Keeps tasks whose lessons are not already listed; afterwards only the first task per
        // lessonID survives, and sections are sorted by lessonID as strings, so "10" sorts before
        // "9".
        val tasks = candidates.filter {
            val lessonID = it.optString("lessonID")
            if (lessonID in activeLessonIDs) {
                false
            } else if (it.optString("phase") == "complete" && it.optString("day") != model.learningDay()) {
                // A task completed on an earlier day stays only while one of its challenge groups is unfinished.
                val groups = strings(it, "challengeGroupIDs")
                // all is true for an empty list, so a completed earlier-day task with no
                // challengeGroupIDs is dropped.
                !groups.all { group ->
                    candidates.any { other ->
                        other.optString("challengePlanID") == it.optString("challengePlanID")
                            && other.optString("challengeGroupID") == group
                            && other.optString("phase") == "complete"
                    }
                }
            } else {
                true
            }
        }.distinctBy { it.optString("lessonID") }.sortedBy { it.optString("lessonID") }.map {
            // The trial package for the task's version supplies the lesson; if the package is
            // missing or lacks that lesson, a stub with the task's lessonID and title is used.
            val content = model.parentTrialPackage(contentID, it.optInt("version"))
            ChallengeMenuSection(
                lesson = content?.let { pack -> objects(pack, "lessons") }
                    ?.firstOrNull { lesson -> lesson.optString("id") == it.optString("lessonID") }
                    ?: obj("id" to it.optString("lessonID"), "title" to it.optString("title")),
                content = content,
                current = false,
            )
        }
        sections = rows + tasks
        // loading stays true until reloadRead reaches the end of the sections.
        loading = true
        model.parentChanged()
        reloadRead(identity, 0)
    }

    /**
     * Requests one section at a time: each response updates its section and then calls this method
     * with index + 1, so requests within a run never overlap.
     */
    private fun reloadRead(identity: String, index: Int) {
        if (!current(identity)) {
            return
        }
        // With zero sections the run ends here at once.
        if (index == sections.size) {
            loading = false
            model.parentChanged()
            return
        }
        val section = sections[index]
        model.parentHTTP(
            "challenge-choices",
            obj(
                "childID" to model.childID,
                "courseID" to contentID,
                "lessonID" to section.lesson.optString("id"),
            ),
        ) { response ->
            if (!current(identity)) {
                return@parentHTTP
            }
            // A body that fails to parse becomes an empty object, which then fails the acceptance
            // test below.
            val decodedBody = try {
                JSONObject(response.optString("body"))
            } catch (error: Throwable) {
                obj()
            }
            val status = response.optInt("status")
            // Needs a 2xx status, a choices array and a positive version; status 200 with version
            // 0 counts as failed.
            val accepted = status in 200..299 && decodedBody.optJSONArray("choices") != null
                && decodedBody.optInt("version") > 0
            // If the server's version differs from the loaded course, the content becomes that
            // version's trial package, which may be null; otherwise the section keeps its content.
            val resolvedContent = if (
                accepted && decodedBody.optInt("version") != model.course.optInt("version")
            ) {
                model.parentTrialPackage(contentID, decodedBody.optInt("version"))
            } else {
                section.content
            }
            // A new list replaces the old one, changing only the answered index; a failed section
            // loses its preview.
            sections = sections.mapIndexed { current, item ->
                if (current == index) {
                    item.copy(
                        content = resolvedContent,
                        preview = if (accepted) decodedBody else null,
                        failed = !accepted,
                    )
                } else {
                    item
                }
            }
            model.parentChanged()
            reloadRead(identity, index + 1)
        }
    }

    fun choose(lessonID: String, choiceID: String, identity: String) {
        if (!current(identity) || model.busy) {
            return
        }
        val section = sections.firstOrNull { it.lesson.optString("id") == lessonID } ?: return
        // A choice can only be taken from a preview loaded by reloadRead, so taps before it
        // arrives or after a failure are ignored.
        val choice = section.preview?.let { objects(it, "choices") }?.firstOrNull {
            it.optString("id") == choiceID
        } ?: return
        model.chooseMenuChallenge(section.lesson, choice, section.content)
    }

    fun browse(lessonID: String, identity: String) {
        if (!current(identity)) {
            return
        }
        // Only the course's own lessons can be browsed; sections from older tasks are ignored.
        val section = sections.firstOrNull {
            it.current && it.lesson.optString("id") == lessonID
        } ?: return
        model.browseSupplementalLesson(lessonID)
    }

    /**
     * Looks up the live task of this course by the choice's taskID, so the entry shows that task's
     * progress, or a ready state when none exists.
     */
    fun entry(choice: JSONObject): CourseChallengeEntry {
        val active = model.projectedTasks().firstOrNull {
            it.optString("id") == choice.optString("taskID")
                && it.optString("courseID") == contentID
                && !it.optBoolean("isReset")
        }
        return challengeChoiceEntry(choice, active)
    }
}

/**
 * True when any non-reset supplemental task of the course is unfinished, can still be made up on
 * the given day, or belongs to a plan in which some listed group has no completed task.
 */
fun pendingSupplemental(tasks: List<JSONObject>, courseID: String, day: String): Boolean {
    val active = tasks.filter {
        it.optString("courseID") == courseID && it.optString("kind") == "supplemental" && !it.optBoolean("isReset")
    }
    return active.any { task ->
        if (task.optString("phase") != "complete" || (task.optString("day") == day && task.optBoolean("canMakeup"))) true
        else task.optString("challengePlanID").isNotEmpty() && strings(task, "challengeGroupIDs").any { groupID ->
            active.none {
                it.optString("challengePlanID") == task.optString("challengePlanID") &&
                    it.optString("challengeGroupID") == groupID &&
                    it.optString("phase") == "complete"
            }
        }
    }
}

/**
 * Picks one display state in order: ready with no live task, pending while a saved answer awaits
 * its score, makeup, completed, and otherwise active.
 */
fun challengeChoiceEntry(choice: JSONObject, task: JSONObject?): CourseChallengeEntry {
    val title = choice.optString("title")
    if (task == null || task.optBoolean("isReset")) {
        return CourseChallengeEntry(
            title, "", "ready",
            details = listOf(
                ChallengeEntryDetail("共 ", choice.optInt("questionCount"), " 题"),
                ChallengeEntryDetail("满分 ", choice.optInt("maximum"), " 分")
            )
        )
    }
    val taskID = task.optString("id")
    val full = listOf(ChallengeEntryDetail("满分 ", task.optInt("maximum"), " 分"))
    if (task.optBoolean("localPending") && task.optString("phase") == "complete") {
        return CourseChallengeEntry(
            "$title · 成绩确认中", "", "pending", taskID,
            details = listOf(ChallengeEntryDetail("答案已保存，等待确认成绩")) + full,
            badge = "确认中"
        )
    }
    val makeup = task.optString("phase") == "makeup"
    if (makeup || task.optBoolean("canMakeup")) {
        // The task's own counts are used when they parse as integers; otherwise they are counted
        // from results, so three results with firstCorrect false give 3.
        val makeupQuestionCount = task.opt("makeupQuestionCount")?.toString()?.toIntOrNull()
            ?: objects(task, "results").count { it.opt("firstCorrect") == false }
        val makeupAnsweredCount = task.opt("makeupAnsweredCount")?.toString()?.toIntOrNull()
            ?: objects(task, "results").count { it.optJSONObject("makeupAnswer") != null }
        val progress = if (makeup) {
            listOf(
                ChallengeEntryDetail("补答已答 ", task.optInt("submittedCount"), " 题"),
                ChallengeEntryDetail("共 ", task.optInt("roundCount"), " 题")
            )
        } else listOf(ChallengeEntryDetail("共 ", strings(task, "questionIDs").size, " 题"))
        // The score line appears only when revealedHistoryPoints returns a value.
        val score = revealedHistoryPoints(task)
            ?.let { listOf(ChallengeEntryDetail(if (makeup) "已得 " else "得 ", it, " 分", "score")) }
            .orEmpty()
        val details = progress + score + full
        // Never negative: in makeup phase, roundCount 5 with submittedCount 7 shows 0.
        val remaining = (if (makeup) task.optInt("roundCount") - task.optInt("submittedCount") else makeupQuestionCount - makeupAnsweredCount).coerceAtLeast(0)
        return CourseChallengeEntry(
            title, "", "makeup", taskID,
            details = details,
            badge = "${if (makeup) "剩余" else "可补答"} $remaining 题"
        )
    }
    return if (task.optString("phase") == "complete") {
        // Completed entries reuse completedCourseEntry's summary but carry this task's id.
        completedCourseEntry(title, listOf(task)).copy(taskID = taskID)
    } else CourseChallengeEntry(
        title, "", "active", taskID,
        details = listOf(ChallengeEntryDetail("已答 ", task.optInt("submittedCount"), " 题"), ChallengeEntryDetail("共 ", task.optInt("roundCount"), " 题")) + full
    )
}
