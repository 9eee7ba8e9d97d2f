/*
 * Takes a learner from a lesson into a challenge task and works out per-course review and speedrun
 * status from the shared snapshot. startLesson previews the lesson's challenge choices. It then
 * either creates the single unnamed challenge directly or shows a choice menu, and chooseChallenge
 * routes the picked choice. createChallenge reuses an existing task, loads a frozen course package
 * when only a directory is held, checks required handwriting input, then posts a new task. busy,
 * screen, choices and choiceInputCourse are shared across async callbacks, so callbacks recheck
 * them before acting.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Cleared when the choice menu or a completed result is shown; the package-read callback in
     * createChallenge does nothing once this is false.
     */
    private var busy = false
    private var choiceInputCourse: JSONObject? = null
    /**
     * Holds the start parameters a notice was made for; speedrunConfirmation returns the notice
     * only while a freshly derived start still equals them.
     */
    private var pendingSpeedrunStart: Pair<SpeedrunStart, LearningNotice>? = null
    private var taskReturn = "course"
    private lateinit var childID: String
    private lateinit var screen: String
    /**
     * Entries are matched by identity (===) throughout, so swapping in a new list makes older
     * choice objects and pending callbacks stale.
     */
    private var choices: List<JSONObject> = emptyList()
    private lateinit var choiceLesson: JSONObject
    private lateinit var snapshot: JSONObject
    private lateinit var course: JSONObject
    private val knownTasks = mutableMapOf<String, JSONObject>()
    private val retiredTasks = mutableSetOf<String>()
    private val dayClock = LearningDayClock()

    fun startLesson(lesson: JSONObject) {
        // Guest login is checked first; course installation is only required for signed-in users.
        if (needsGuestLogin() || !requireCourseInstallation()) return
        taskReturn = "course"
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        if (!begin()) return
        request(
            "challenge-choices",
            obj(
                "childID" to childID,
                "courseID" to course.optString("id"),
                "lessonID" to lesson.optString("id"),
            ),
            quiet = true,
        ) { preview ->
            val available = objects(preview, "choices")
            if (available.isEmpty()) {
                fail("今天没有可开始的挑战，可以先学一学。")
                return@request
            }
            rememberLessonChoices(lesson, preview, available)
            // One choice with an empty id means the lesson has no challenge groups and skips the
            // menu. For example, [{id:""}] creates the challenge at once, while [{id:"g1"}] still
            // shows the menu.
            if (available.size == 1 && available[0].optString("id").isEmpty()) {
                createChallenge(available[0])
            } else {
                screen = "choices"
                // busy is cleared before update so the menu is usable while its tasks and frozen
                // course load.
                busy = false
                update()
                refreshLessonChoiceTasks(available)
                readFrozenChoiceCourse(preview.optInt("version"), available)
            }
        }
    }

    fun chooseChallenge(choice: JSONObject) {
        // Only the exact object from the current list is accepted, so a choice from a replaced
        // list is ignored.
        if (choices.any { it === choice }) chooseMenuChallenge(choiceLesson, choice, choiceInputCourse)
    }

    private fun createChallenge(choice: JSONObject) {
        val existing = choice.optString("taskID")
        if (existing.isNotEmpty()) {
            // A task already complete in the projected tasks opens its result instead of being
            // re-entered.
            if (projectedTasks().any { it.optString("id") == existing && it.optString("phase") == "complete" }) {
                busy = false
                viewResult(existing)
                return
            }
            enterTask(choice.optString("taskID"))
            return
        }
        val choiceInputCourse = this.choiceInputCourse
        // A course directory only names the frozen package; read the package before creating the challenge.
        if (choiceInputCourse != null && choiceInputCourse.isCourseDirectory) {
            // Captured to detect, when the package read returns, that the menu moved on meanwhile.
            val owner = challengeMenuOwner()
            val expectedID = choiceInputCourse.optString("id")
            val expectedVersion = choiceInputCourse.optInt("version")
            readLocalCoursePackage(expectedID, expectedVersion) { response ->
                if (owner != challengeMenuOwner() || !busy) return@readLocalCoursePackage
                val parsed = parseSaved(response)
                // Only an ok response that parses to a non-directory package with the expected id
                // and version is used; a package with version 4 when 3 was expected fails. The
                // recursive call cannot loop, because the stored course is then no longer a
                // directory.
                if (response.optBoolean("ok") && !parsed.isCourseDirectory &&
                    parsed.optString("id") == expectedID && parsed.optInt("version") == expectedVersion) {
                    this.choiceInputCourse = parsed
                    createChallenge(choice)
                } else fail("这项挑战的旧版课程暂未读到，请重试。原内容仍保留。")
            }
            return
        }
        // Without course content and ink input, required handwriting cannot be checked.
        if (!InkDevice.available && choiceInputCourse == null &&
            inputRules().any { it.optString("mode") == "handwriting" && it.optString("enforcement") == "required" }
        ) {
            fail("这项挑战使用的旧版内容尚未下载，暂时无法检查答题输入设置。请在已保存该版本的设备继续。")
            return
        }
        if (choiceInputCourse != null) {
            val lesson = objects(choiceInputCourse, "lessons")
                .firstOrNull { it.optString("id") == choiceLesson.optString("id") }
            // An empty group id selects the whole lesson and keeps all its questions; otherwise
            // only questions listed in the matching challenge group remain.
            val ids = choice.optString("id")
            val groupQuestionIDs = lesson?.let { objects(it, "challengeGroups") }
                ?.firstOrNull { it.optString("id") == ids }?.let { strings(it, "questionIDs") }
            val questions = (lesson?.let { objects(it, "questions") } ?: emptyList()).filter {
                ids.isEmpty() || groupQuestionIDs.orEmpty().contains(it.optString("id"))
            }
            // Stops before any task request is sent when requiredInputUnavailable reports true.
            if (requiredInputUnavailable(questions, choiceInputCourse, true)) return
        }
        val body = obj(
            "childID" to childID,
            "courseID" to course.optString("id"),
            "lessonID" to choiceLesson.optString("id"),
            "capabilities" to arr(capabilities),
            "localGrading" to true,
        ).also { if (choice.optString("id").isNotEmpty()) it.put("challengeGroupID", choice.optString("id")) }
        // Captured before the request so the callback can tell whether the same menu list is still
        // shown.
        val requestedChoices = choices
        val shouldRejoin = screen == "choices" && requestedChoices.any { it === choice }
        taskRequest("tasks", body) { saved ->
            val taskID = saved.optString("id")
            // Record the new task on the still-shown choice unless the task was retired meanwhile.
            if (shouldRejoin && choices === requestedChoices && taskID in knownTasks &&
                taskID !in retiredTasks && saved.optString("courseID") == body.optString("courseID") &&
                saved.optString("lessonID") == body.optString("lessonID") &&
                saved.optString("challengeGroupID") == choice.optString("id")
            ) {
                // The choice is replaced by a copy carrying taskID, which also gives choices a new
                // identity; a later pick of that copy takes the existing-task path.
                choices = choices.map { if (it === choice) it.copyJSON().also { copy -> copy.put("taskID", taskID) } else it }
            }
        }
    }

    /**
     * Yields the course's reset generation from learningResets, or 0 when the course has no entry.
     */
    private fun learningGeneration(courseID: String = course.optString("id")) =
        objects(snapshot, "learningResets").firstOrNull { it.optString("courseID") == courseID }?.optInt("generation") ?: 0

    /**
     * Falls back to the first dailyScores day when the clock returns an empty day.
     */
    fun learningDay(): String =
        dayClock.day().ifEmpty { objects(snapshot, "dailyScores").firstOrNull()?.optString("day").orEmpty() }

    /** Sum of the daily score points recorded for the current learning day. */
    fun todayPoints(): Int =
        objects(snapshot, "dailyScores").filter { it.optString("day") == learningDay() }.sumOf { it.optInt("points") }

    /**
     * Tasks flagged isReset are excluded, so every status below ignores them.
     */
    private fun ownTasks(id: String = course.optString("id")): List<JSONObject> =
        objects(snapshot, "tasks").filter { it.optString("courseID") == id && !it.optBoolean("isReset") }

    fun courseTasks(id: String): List<JSONObject> = ownTasks(id)

    fun reviewState(id: String = course.optString("id")): JSONObject {
        val status = courseState(id).optJSONObject("reviewStatus") ?: obj()
        val reviews = ownTasks(id).filter { it.optString("kind") == "review" }
        // Prefer an unfinished review; otherwise fall back to today's or the recorded review task.
        val review = reviews.lastOrNull { it.optString("phase") != "complete" }
            ?: reviews.lastOrNull {
                it.optString("day") == learningDay() || it.optString("id") == status.optString("taskID")
            }
            ?: return status
        return obj(
            "day" to learningDay(),
            "taskID" to review.optString("id"),
            "questionCount" to review.optInt("roundCount"),
            "maximum" to review.optInt("maximum"),
            "complete" to (review.optString("phase") == "complete"),
        )
    }

    fun speedrunState(id: String = course.optString("id")): JSONObject {
        val status = courseState(id).optJSONObject("speedrunStatus") ?: obj()
        val runs = ownTasks(id).filter { it.optString("kind") == "speedrun" }
        val open = runs.lastOrNull { it.optString("phase") != "complete" }
        val earnedToday = runs.filter {
            it.optString("phase") == "complete" && earnedDay(it) == learningDay()
        }
        // Either the recorded status or any run completed today that passed counts.
        val passedToday = status.optBoolean("passedToday") || earnedToday.any { it.optBoolean("speedrunPassed") }
        // The string round-trip copies the status, so the puts below do not change the snapshot's
        // object.
        val result = JSONObject(status.toString())
        // A recorded task stays only while no completed run matches it.
        val taskID = open?.optString("id") ?: status.optString("taskID").let { stored ->
            if (stored.isNotEmpty() &&
                runs.none { it.optString("id") == stored && it.optString("phase") == "complete" }
            ) stored else null
        }
        result.put("taskID", taskID)
        result.put("passedToday", passedToday)
        // && binds tighter than ||: an open run is always available; otherwise the status must say
        // available and nothing passed today.
        result.put("available", open != null || status.optBoolean("available") && !passedToday)
        result.put("completedToday", status.optBoolean("completedToday") || earnedToday.isNotEmpty())
        // For example, a recorded count of 1 and a run completed today with attempt 2 give 2.
        val attemptCount = maxOf(
            status.optInt("attemptCount"),
            earnedToday.maxOfOrNull { it.optInt("speedrunAttempt") } ?: 0,
        )
        result.put("attemptCount", attemptCount)
        // An open run's positive attempt wins. Otherwise the larger of the recorded nextAttempt
        // and attemptCount+1 (only when retries are supported) is used. With attemptCount 2 and
        // retries, that gives 3; without retries and a recorded 0, it gives null.
        val nextAttempt = open?.optInt("speedrunAttempt")?.takeIf { it > 0 }
            ?: maxOf(
                status.optInt("nextAttempt"),
                if (status.optBoolean("supportsRetries")) attemptCount + 1 else 0,
            ).takeIf { it > 0 }
        result.put("nextAttempt", nextAttempt)
        if (open != null) {
            result.put(
                "questionCount",
                strings(open, "questionIDs").size.takeIf { it > 0 } ?: open.optInt("roundCount"),
            )
            result.put("rewardPoints", open.optInt("maximum"))
            return result
        }
        val settings = status.optJSONObject("settings")
        // A top-level rewardPoints overrides the settings value; 0 when neither exists.
        result.put("rewardPoints", status.optInt("rewardPoints", settings?.optInt("rewardPoints") ?: 0))
        return result
    }

    private fun speedrunStart(status: JSONObject): SpeedrunStart? {
        // A fresh start is offered only on the course screen, with no consent pending, no work in
        // flight, no existing task and no result to show.
        if (screen == "course" && !requiresLegalConsent && !busy &&
            status.optBoolean("available") && status.optString("taskID").isEmpty() &&
            speedrunResult(status) == null
        ) {
            return SpeedrunStart(
                challengeMenuOwner(),
                status.optInt("questionCount"),
                status.optInt("rewardPoints"),
                status.optInt("nextAttempt"),
                status.optBoolean("supportsRetries"),
            )
        }
        return null
    }

    /** The pending confirmation, only while the speedrun it was made for could still start. */
    internal val speedrunConfirmation: LearningNotice?
        get() {
            val (start, notice) = pendingSpeedrunStart ?: return null
            // Compares with ==, so the notice is dropped once the current state yields no start or
            // a different one.
            return if (start == speedrunStart(speedrunState())) notice else null
        }
}
