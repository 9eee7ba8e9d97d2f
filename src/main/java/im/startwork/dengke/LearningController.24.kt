/*
 * Builds the home course summary and the course and vocabulary challenge entries from the loaded
 * course, the projected tasks and the current learning day, and sends vocabulary entry actions to
 * resume, start, makeup or results. Nothing is cached: each entry is recomputed from
 * projectedTasks() and learningDay() on every call. Vocabulary results go through
 * withVocabularyResults, which hands complete local tasks straight to its callback and otherwise
 * takes begin() and reads them with withVocabularyResultsRead. The screen and busy fields gate
 * every entry point, and taskReturn records the screen a task opened from.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Part of the LearningController class. It covers the home summary, the course and vocabulary
// challenge entries, and the handling of vocabulary results. Members declared in other parts
// that this code uses:
//   fun projectedTasks(): List<JSONObject>
//   fun activityKey(value: JSONObject): String
//   internal val lessonOnlyHome: Boolean
//   fun entryCurrent(action: EntryAction): Boolean
//   internal val hasCurrentDailySnapshot: Boolean
//   fun showProjection(id: String, navigate: Boolean)
//   val context: String
//   fun update()
//   fun fail(text: String)
//   internal fun parentNavigate(value: String)
//   fun begin(): Boolean
//   internal fun requireCourseInstallation(): Boolean
//   fun unsupportedCourse(): List<String>
//   fun courseState(id: String): JSONObject          (id has a default)
//   fun dailyScore(id: String): JSONObject
//   fun reviewState(id: String): JSONObject
//   fun speedrunState(id: String): JSONObject
//   fun learningDay(): String
//   fun learningGeneration(id: String): Int          (id has a default)
//   fun currentLesson(): JSONObject?
//   fun createChallenge(choice: JSONObject)
//   fun openCourseMakeup(id: String, fromMenu: Boolean)
//   fun startVocabulary(activity: String, after: String)
//   fun resumeTask(id: String)
//   fun startMakeup(target: JSONObject, makeupTasks: List<JSONObject>, continuation: String)
//   fun withVocabularyResultsRead(tasks: List<JSONObject>, read: MutableList<JSONObject>, action: EntryAction, state: VocabularyEntryState, taskID: String, done: (List<JSONObject>) -> Unit, index: Int)
//   class EntryAction(context: String, navigationVersion: Int, courseID: String, version: Int, generation: Int, returnScreen: String, done: () -> Unit)
class LearningController {
    /**
     * While true, every entry point in this part returns without doing anything.
     */
    private var busy = false
    private var choiceInputCourse: JSONObject? = null
    private var navigationVersion = 0
    private var pendingRow: JSONObject? = null
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var trialSession: LearningTrialSession? = null
    private val courseEntryPreview = LearningLessonEntryPreview()
    /**
     * Set to "choices" or "course" just before a challenge or results view is opened from that
     * screen.
     */
    private var taskReturn = "home"
    private var supplementalLessonID = ""
    private var screen = "home"
    private var catalog = listOf<JSONObject>()
    private var choiceLesson: JSONObject? = null
    private var snapshot = JSONObject()
    private var course = JSONObject()
    /**
     * Keyed by course id, a colon and the enrolled version, for example "c1:3"; homeSummary falls
     * back to it when another course is loaded.
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = JSONObject()
    private var selectedLessonID = ""
    /**
     * Task objects by id; withVocabularyResults prefers these over the task objects in an entry
     * state.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * Task ids; a results read that includes any of them is treated as stale.
     */
    private val retiredTasks = mutableSetOf<String>()

    /**
     * The catalog entry falls back to a bare object holding only the id, so summaries work for
     * courses missing from the catalog.
     */
    fun homeSummary(id: String = course.optString("id")): HomeCourseSummary {
        val entry = catalog.firstOrNull { it.optString("id") == id } ?: obj("id" to id)
        // The loaded course is used only when its id matches; otherwise the package for the
        // enrolled version is used, which may be null.
        val loaded = course.takeIf { it.optString("id") == id }
            ?: coursePackages[id + ":" + entry.optInt("enrolledVersion")]
        val tasks = projectedTasks().filter { task ->
            val trial = trialSession
            // A trial draft seen as a student only shows the selected lesson's tasks.
            !(trial != null && trial.studentExperience && trialSession?.draft != null &&
                selectedLessonID.isNotEmpty() && task.optString("lessonID") != selectedLessonID)
        }
        // For a vocabulary task, every task with the same activityKey must also be complete; for
        // example, with two tasks sharing a key where one is "active", neither is reported as
        // pending.
        val pending = tasks.firstOrNull { task ->
            task.optBoolean("localPending") && task.optString("phase") == "complete" &&
                task.optString("courseID") == id &&
                (task.optString("kind") != "vocabulary" ||
                    tasks.filter { activityKey(it) == activityKey(task) }
                        .all { it.optString("phase") == "complete" })
        }
        // With no locally pending task, the id falls back to pendingRow's taskID.
        val pendingID = pending?.optString("id") ?: pendingRow?.optString("taskID")
        val summary = homeCourseSummary(
            loaded, entry, courseState(id), tasks, learningDay(), dailyScore(id), reviewState(id),
            speedrunState(id), pendingID
        )
        if (hasCurrentDailySnapshot) return summary
        // Without a current daily snapshot the daily score is withheld.
        return summary.copy(dailyScore = null)
    }

    /**
     * Uses the default arguments of courseState() and homeSummary(), so it always describes the
     * current course.
     */
    private fun baseCourseChallenge(): CourseChallengeEntry =
        courseChallengeEntry(
            course, courseState(), projectedTasks(), learningDay(), homeSummary(), selectedLessonID,
            currentLesson()
        )

    /**
     * A preview applies only to a plain lesson entry on the course screen that is enabled, ready,
     * not a menu, not bound to a task and names a lesson; every other case returns null.
     */
    private fun coursePreviewContext(): LessonEntryPreviewContext? {
        if (screen != "course" || lessonOnlyHome || course.optString("mode") == "vocabulary" ||
            trialSession?.draft != null
        ) return null
        val lesson = currentLesson()
        if (lesson != null && objects(lesson, "challengeGroups").isNotEmpty()) return null
        val entry = baseCourseChallenge()
        if (!entry.enabled || entry.status != "ready" || entry.menu || entry.taskID.isNotEmpty() ||
            entry.lessonID.isEmpty()
        ) return null
        // The server time is appended to the owner string, so a new snapshot gives a new preview
        // key even when nothing else changed.
        return LessonEntryPreviewContext(
            challengeMenuOwner() + "|" + snapshot.optString("serverTime"), course.optString("id"),
            course.optInt("version"), entry.lessonID
        )
    }

    fun courseChallenge(): CourseChallengeEntry =
        courseEntryPreview.present(coursePreviewContext(), baseCourseChallenge())

    /**
     * For context "x", navigationVersion 2, course "c1" version 3 and generation 5, this yields
     * "x|2|c1|3|5|" followed by the day; any change to one of these parts gives a different owner.
     */
    internal fun challengeMenuOwner(): String =
        "$context|$navigationVersion|${course.optString("id")}|${course.optInt("version")}" +
            "|${learningGeneration()}|${learningDay()}"

    /**
     * The menu is used for a vocabulary course that has lessons, or that has a supplemental task
     * pending for today.
     */
    internal fun usesVocabularyMenu(): Boolean =
        course.optString("mode") == "vocabulary" && (objects(course, "lessons").isNotEmpty() ||
            pendingSupplemental(projectedTasks(), course.optString("id"), learningDay()))

    /**
     * Built from the "new" activity state; a "resume" action gives the active continue title, and
     * any other action gives the ready choose title.
     */
    internal fun vocabularyMenuEntry(): CourseChallengeEntry {
        val state = vocabularyEntry("new")
        val title = if (state.action == "resume") "继续挑战" else "选择挑战"
        val status = if (state.action == "resume") "active" else "ready"
        val prominent = vocabularyCourseEntry(state, true).prominent ||
            pendingSupplemental(projectedTasks(), course.optString("id"), learningDay())
        val details = listOf(ChallengeEntryDetail("按内容选择"))
        return CourseChallengeEntry(title, "", status, prominent = prominent, menu = true, details = details)
    }

    /**
     * Records the lesson and its content before anything starts, so they are set even when begin()
     * later refuses.
     */
    internal fun chooseMenuChallenge(lesson: JSONObject, choice: JSONObject, content: JSONObject?) {
        if (screen != "choices" || busy) return
        taskReturn = "choices"
        choiceLesson = lesson
        choiceInputCourse = content
        val taskID = choice.optString("taskID")
        // Matches only a non-reset task with the chosen id that belongs to the current course.
        val existing = projectedTasks().firstOrNull {
            it.optString("id") == taskID && !it.optBoolean("isReset") &&
                it.optString("courseID") == course.optString("id")
        }
        // A finished task that allows makeup reopens its makeup from the menu instead of creating
        // a new challenge.
        if (existing != null && existing.optString("phase") == "complete" && existing.optBoolean("canMakeup")) {
            openCourseMakeup(taskID, true)
            return
        }
        // createChallenge runs only when begin() succeeds.
        if (begin()) createChallenge(choice)
    }

    internal fun browseSupplementalLesson(id: String) {
        if (screen != "choices" || busy) return
        // Ids that are not among the course lessons are ignored.
        if (objects(course, "lessons").none { it.optString("id") == id }) return
        supplementalLessonID = id
        parentNavigate("lessonContent")
    }

    internal fun vocabularyEntry(activity: String): VocabularyEntryState =
        vocabularyEntryState(course, courseState(), projectedTasks(), learningDay(), activity)

    /**
     * The second argument is true for "new", and for other activities only when the fresh "new"
     * entry is not prominent.
     */
    fun vocabularyChallenge(activity: String): CourseChallengeEntry {
        val state = vocabularyEntry(activity)
        val fresh = vocabularyCourseEntry(vocabularyEntry("new"), true)
        return vocabularyCourseEntry(state, activity == "new" || !fresh.prominent)
    }

    fun openVocabularyChallenge(activity: String) {
        if (!requireCourseInstallation() || busy) return
        // On the choices screen only "new" is allowed, and only "new" or "review" on a vocabulary
        // course is accepted at all.
        if (screen !in listOf("course", "choices") || (screen == "choices" && activity != "new") ||
            activity !in listOf("new", "review") || course.optString("mode") != "vocabulary"
        ) return
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        taskReturn = if (screen == "choices") "choices" else "course"
        val state = vocabularyEntry(activity)
        val taskID = state.task?.optString("id") ?: ""
        // A pending state only shows that task's projection and clears review feedback; with an
        // empty task id it does nothing.
        if (state.pending) {
            if (taskID.isNotEmpty()) {
                showProjection(taskID, true)
                reviewFeedback = null
                reviewQuestion = null
                update()
            }
            return
        }
        when {
            state.action == "resume" -> resumeTask(taskID)
            state.action == "start" -> startVocabulary(activity, state.afterID)
            // Results are loaded first, then makeup starts on the entry's task with every loaded
            // task as context; if that task is missing, nothing starts.
            state.action == "makeup" && activity == "new" -> withVocabularyResults(state) { details ->
                val target = details.firstOrNull { it.optString("id") == taskID }
                if (target != null) startMakeup(target, details, "")
            }
            // Makeup for "review", and results for either activity, open the results view instead.
            state.action in listOf("makeup", "results") -> openVocabularyResults(activity)
        }
    }

    /**
     * Returns the task id only for a completed makeup task whose first results are revealed, and
     * an empty string otherwise.
     */
    fun vocabularyResultID(): String {
        val state = vocabularyEntry("new")
        if (state.action == "makeup") {
            val task = state.task
            if (task != null && task.optString("phase") == "complete" && state.firstRevealed) {
                return task.optString("id")
            }
        }
        return ""
    }

    fun openVocabularyResults(activity: String = "new") {
        if (busy || screen !in listOf("course", "choices")) return
        taskReturn = if (screen == "choices") "choices" else "course"
        val state = vocabularyEntry(activity)
        // Results need the first attempt revealed and nothing pending.
        if (state.action !in listOf("makeup", "results") || !state.firstRevealed || state.pending) return
        withVocabularyResults(state) { details ->
            val taskID = state.task?.optString("id") ?: ""
            // A loaded task that is no longer complete means the round changed after the entry was
            // computed, so the view is refused.
            if (details.any { it.optString("phase") != "complete" }) {
                fail("本轮状态已变化，请返回课程重新选择。")
                return@withVocabularyResults
            }
            // Bumping navigationVersion changes challengeMenuOwner and the value captured by later
            // EntryActions.
            navigationVersion++
            showProjection(taskID, true)
            reviewFeedback = null
            reviewQuestion = null
            update()
        }
    }

    private fun withVocabularyResults(value: VocabularyEntryState, done: (List<JSONObject>) -> Unit) {
        // Returns silently, never calling done, when results are not revealed, something is
        // pending or there are no tasks.
        if (!value.firstRevealed || value.pending || value.tasks.isEmpty()) return
        // For example, tasks with 10 and 8 question ids give 18, and the state's total must be
        // exactly 18; a null total also fails.
        val questionCount = value.tasks.sumOf { strings(it, "questionIDs").size }
        if (value.total == null || value.total != questionCount) {
            fail("完整活动记录尚未读取，请刷新后重试。已保存的答案仍保留。")
            return
        }
        // Captures the context, navigation version, course, generation and screen now, so the read
        // can later be checked against them; its done callback does nothing.
        val action = EntryAction(
            context, navigationVersion, course.optString("id"), course.optInt("version"),
            learningGeneration(), screen
        ) {}
        val taskID = value.task?.optString("id") ?: ""
        // Each task comes from knownTasks when present, otherwise from the entry state, and passes
        // through copyJSON.
        val tasks = value.tasks.map { copyJSON(knownTasks[it.optString("id")] ?: it) }
        if (tasks.all { withVocabularyResultsComplete(it) }) {
            done(tasks)
            return
        }
        // If begin() refuses, done is never called.
        if (!begin()) return
        // Tasks without complete local results are read one by one before handing them on.
        withVocabularyResultsRead(tasks, mutableListOf(), action, value, taskID, done, 0)
    }

    // Whether a vocabulary results read started with this action still applies to the current state.
    private fun withVocabularyResultsCurrent(
        action: EntryAction,
        state: VocabularyEntryState,
        taskID: String,
    ): Boolean {
        // Stale when the entry action is no longer current or the screen differs from the one the
        // read started on.
        if (!entryCurrent(action) || screen != action.returnScreen) return false
        if (state.tasks.any { retiredTasks.contains(it.optString("id")) }) return false
        // The entry for the same activity must still point at the same task.
        return vocabularyEntry(state.activity).task?.optString("id") == taskID
    }

    // A completed task whose questions and first-attempt results are all present locally.
    private fun withVocabularyResultsComplete(task: JSONObject): Boolean {
        // For example, with question ids {q1, q2}, the task needs both questions, exactly two
        // results whose question ids form {q1, q2}, and a Boolean firstCorrect on each.
        val questionIDs = strings(task, "questionIDs").toSet()
        if (task.optString("phase") != "complete" || questionIDs.isEmpty()) return false
        if (!objects(task, "questions").map { it.optString("id") }.toSet().containsAll(questionIDs)) return false
        // The count check and the set check together reject duplicates: results for q1 and q1 pass
        // the count but fail the set comparison.
        if (objects(task, "results").size != questionIDs.size) return false
        if (objects(task, "results").map { it.optString("questionID") }.toSet() != questionIDs) return false
        return objects(task, "results").all { it.opt("firstCorrect") is Boolean }
    }
}
