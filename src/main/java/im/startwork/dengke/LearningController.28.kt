/*
 * Gates and launches a course's speedrun, daily review and vocabulary activities, and reopens
 * finished attempts. Entry methods check the screen, the busy flag and any open prompt. They then
 * resume a bufferable task from ownTasks, show a finished result, or store a pending start with a
 * LearningNotice and call update. The learner's answer comes back through
 * resolveCourseActivityConfirmation, and the start proceeds only after begin() returns true.
 * knownTasks, retiredTasks, navigationVersion and configurationEpoch decide whether a cached read
 * started by viewResult is still wanted when it finishes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController {
    /**
     * Incremented on every viewResult call and captured in the EntryAction given to the
     * cached-read current check.
     */
    private var navigationVersion = 0
    /**
     * viewResult captures this value, and a cached read is applied only while it still matches.
     */
    private var configurationEpoch = 0
    /**
     * Tasks by id; a complete, fully graded entry lets viewResult show it without any request.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * An id listed here makes a pending cached read in viewResult count as no longer current.
     */
    private val retiredTasks = mutableSetOf<String>()
    /**
     * Every entry point returns early while this is set.
     */
    private var busy = false
    /**
     * Held until resolveSpeedrunConfirmation clears it.
     */
    private var pendingSpeedrunStart: Pair<SpeedrunStart, LearningNotice>? = null
    /**
     * Holds the review start, its notice and an optional anchor frame until the learner answers.
     */
    private var pendingReviewStart: PendingReviewStart? = null
    /**
     * Starts as "restoring", so the course-only entry points do nothing until it changes.
     */
    private var screen = "restoring"
    private var task = JSONObject()
    private var course = JSONObject()
    /**
     * Sent as challengeContinuation, and reset when a different vocabulary activity starts.
     */
    private var activityContinuation = ""
    /**
     * Set to "course" when a task or result is opened from the course or courses screen.
     */
    private var taskReturn: String? = null
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var childID = ""

    internal fun openSpeedrunEntry() {
        if (screen != "course" || busy || courseActivityConfirmation != null) {
            return
        }
        // Checks run in order: a result already on record is shown, an unavailable challenge is
        // ignored, and an existing task skips the prompt.
        val state = speedrunState()
        val completedResult = speedrunResult(state)
        if (completedResult != null) {
            viewResult(completedResult.optString("id"))
            return
        }
        if (!state.optBoolean("available")) {
            return
        }
        if (state.optString("taskID").isNotEmpty()) {
            startSpeedrun()
            return
        }
        val start = speedrunStart(state) ?: return
        val retryNotice = if (start.supportsRetries) {
            "未全对可以再挑战，每天只奖励一次。"
        } else {
            "每天只能挑战一次。"
        }
        // With questionCount 10 and reward 5, the text states 10 questions and 5 points, followed
        // by the chosen retry sentence.
        pendingSpeedrunStart = start to LearningNotice(
            "本轮 ${start.questionCount} 题，全部答对获得 ${start.reward} 积分。答错任何一题，本轮不得分。$retryNotice",
            "速通挑战",
            "开始挑战",
            "取消",
        )
        update()
    }

    internal fun resolveSpeedrunConfirmation(notice: LearningNotice, confirmed: Boolean) {
        // Identity comparison, so only the notice object currently on offer is resolved and a
        // stale one is ignored.
        if (speedrunConfirmation !== notice) {
            return
        }
        pendingSpeedrunStart = null
        if (confirmed) {
            startSpeedrun()
        } else {
            update()
        }
    }

    /**
     * Returns null unless the learner is on the course screen, not busy, needs no legal consent,
     * and the review is incomplete.
     */
    private fun reviewStart(status: JSONObject): ReviewStart? {
        if (screen != "course" || busy || requiresLegalConsent || status.optBoolean("complete")) {
            return null
        }
        val taskID = status.optString("taskID")
        // Parsing via toString accepts a number or a numeric string; "0" or "abc" becomes null.
        val questionCount = status.opt("questionCount")?.toString()?.toIntOrNull()?.takeIf { it > 0 }
        // An existing task or a positive count is required; for example, an empty taskID with
        // questionCount 0 gives null.
        if (taskID.isEmpty() && questionCount == null) {
            return null
        }
        val challengeOwner = challengeMenuOwner()
        val maximum = status.opt("maximum")?.toString()?.toIntOrNull()
        return ReviewStart(
            challengeOwner,
            taskID,
            questionCount,
            maximum,
        )
    }

    internal val reviewConfirmation: LearningNotice?
        get() {
            val (start, notice) = pendingReviewStart ?: return null
            // Compared with ==, so the prompt vanishes once the rebuilt start no longer equals the
            // stored one.
            return if (start == reviewStart(reviewState())) notice else null
        }

    internal fun reviewConfirmationAnchor(notice: LearningNotice): Frame? =
        pendingReviewStart?.takeIf { it.notice === notice }?.anchor

    internal val courseActivityConfirmation: LearningNotice?
        get() {
            // A review prompt takes precedence over a speedrun prompt.
            reviewConfirmation?.let { return it }
            return speedrunConfirmation
        }

    internal fun openReviewEntry(anchor: Frame? = null) {
        if (screen != "course" || busy || requiresLegalConsent || courseActivityConfirmation != null) {
            return
        }
        val state = reviewState()
        if (state.optBoolean("complete")) {
            // A complete review with no taskID does nothing.
            val taskID = state.optString("taskID").ifEmpty { return }
            viewResult(taskID)
            return
        }
        val start = reviewStart(state) ?: return
        // The optional parts depend on the start; with questionCount 8 and no maximum, only the
        // count sentence precedes the fixed rules.
        val message = buildString {
            start.questionCount?.let { append("本轮共 ${it} 题。") }
            start.maximum?.let { append("满分 ${it} 分。") }
            append("每天一轮计分，答对获得本题积分，答错或看答案得 0 分，不扣已有积分。")
            append("每题答完就能看结果，退出后可以继续。")
        }
        pendingReviewStart = PendingReviewStart(
            start,
            LearningNotice(
                message,
                "本课程今日复习",
                if (start.taskID.isEmpty()) "开始复习" else "继续复习",
                "取消",
            ),
            anchor,
        )
        update()
    }

    internal fun resolveCourseActivityConfirmation(notice: LearningNotice, confirmed: Boolean) {
        // Review is checked first; any other notice goes to the speedrun resolver, which ignores
        // notices it does not own.
        if (reviewConfirmation === notice) {
            pendingReviewStart = null
            if (confirmed) {
                startReview()
            } else {
                update()
            }
            return
        }
        resolveSpeedrunConfirmation(notice, confirmed)
    }

    fun startReview() {
        if (needsGuestLogin()) {
            return
        }
        // Resuming the last matching task in ownTasks order happens before the installation check.
        ownTasks()
            .lastOrNull {
                it.optString("kind") == "review" && it.optString("phase") != "complete" && it.canBuffer()
            }?.let {
                resumeTask(it.optString("id"))
                return
            }
        if (!requireCourseInstallation()) {
            return
        }
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        if (!begin()) {
            return
        }
        // Review requests also ask for buffered review, unlike speedrun requests.
        taskRequest(
            "review-tasks",
            obj(
                "childID" to childID,
                "courseID" to course.optString("id"),
                "capabilities" to arr(capabilities),
                "localGrading" to true,
                "bufferedReview" to true,
            )
        )
    }

    fun startSpeedrun() {
        if (needsGuestLogin()) {
            return
        }
        ownTasks()
            .lastOrNull {
                it.optString("kind") == "speedrun" && it.optString("phase") != "complete" && it.canBuffer()
            }?.let {
                resumeTask(it.optString("id"))
                return
            }
        if (!requireCourseInstallation()) {
            return
        }
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        if (!begin()) {
            return
        }
        // The start request is saved under this key before it is sent, so a saved request is sent again.
        val key = "speedrun-start:${course.optString("id")}:${learningGeneration()}"
        local("load", obj("scope" to scope, "key" to key)) { saved ->
            val command = parseSaved(saved)
            // An empty operationID means nothing is saved, or the saved value was cleared, so a
            // fresh operation is built.
            if (command.optString("operationID").isNotEmpty()) {
                taskRequest("speedrun-tasks", command) {
                    local("save", obj("scope" to scope, "key" to key, "value" to "")) {}
                }
                return@local
            }
            // A new uuid becomes the operationID, and a replayed request reuses it.
            local("uuid", obj()) { operation ->
                val request = obj(
                    "childID" to childID,
                    "courseID" to course.optString("id"),
                    "capabilities" to arr(capabilities),
                    "operationID" to operation.optString("value"),
                    "learningGeneration" to learningGeneration(),
                    "localGrading" to true,
                )
                local("save", obj("scope" to scope, "key" to key, "value" to request.toString())) {
                    taskRequest("speedrun-tasks", request) {
                        // Once the request has gone through, the saved request is cleared.
                        local("save", obj("scope" to scope, "key" to key, "value" to "")) {}
                    }
                }
            }
        }
    }

    /**
     * The default argument re-reads speedrunState on each call.
     */
    fun speedrunResult(status: JSONObject = speedrunState()): JSONObject? =
        courseSpeedrunResult(status, ownTasks(), learningDay())

    fun viewResult(id: String, readCache: Boolean = true) {
        if (busy) {
            return
        }
        if (screen in listOf("course", "courses")) {
            taskReturn = "course"
        }
        // Incremented before any path is chosen, so even the cached path captures the new value.
        navigationVersion++
        val known = knownTasks[id]
        val attemptQuestionIDs = known?.strings("questionIDs")?.toSet().orEmpty()
        // The fast path needs phase complete, at least one question id, one result per distinct
        // id, and questions covering every id; for example, ids {a,b}, 2 results and questions
        // a,b,c pass.
        if (known?.optString("phase") == "complete" &&
            attemptQuestionIDs.isNotEmpty() &&
            known.objects("results").size == attemptQuestionIDs.size &&
            known.objects("questions").map { it.optString("id") }.toSet().containsAll(attemptQuestionIDs)
        ) {
            showProjection(id, navigate = true)
            reviewFeedback = null
            reviewQuestion = null
            update()
            return
        }
        // Taken only on the first pass; readCache=false on the second pass prevents a loop.
        if (readCache && known != null && begin()) {
            val epoch = configurationEpoch
            val action = EntryAction(
                context,
                navigationVersion,
                course.optString("id"),
                course.optInt("version"),
                learningGeneration(),
                screen,
                {},
            )
            readCachedTasks(
                listOf(known),
                current = {
                    entryCurrent(action) &&
                        epoch == configurationEpoch &&
                        id !in retiredTasks
                },
            ) { cached ->
                rememberTasks(cached)
                // viewResult returns at once while busy is set, so busy is cleared before the
                // second pass.
                busy = false
                viewResult(id, readCache = false)
            }
            return
        }
        // The fallback fetches the task by id.
        if (begin()) {
            taskRequest("tasks/$id")
        }
    }

    fun startVocabulary(activity: String, after: String? = null) {
        if (needsGuestLogin()) {
            return
        }
        // A non-null after skips resuming and requests a task that follows that one.
        if (after == null) {
            ownTasks()
                .lastOrNull {
                    it.optString("kind") == "vocabulary" &&
                        it.optString("vocabularyActivity") == activity &&
                        it.optString("phase") != "complete" &&
                        it.canBuffer()
                }?.let {
                    resumeTask(it.optString("id"))
                    return
                }
        }
        if (!requireCourseInstallation()) {
            return
        }
        if (task.optString("vocabularyActivity") != activity) {
            activityContinuation = ""
        }
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        // An input rule marking English-word handwriting as required blocks the start unless an
        // ink device is available and English handwriting is prepared.
        val requiredHandwriting = inputRules().any {
            it.optString("profile") == "englishWord" &&
                it.optString("mode") == "handwriting" &&
                it.optString("enforcement") == "required"
        }
        if (requiredHandwriting) {
            if (!InkDevice.available) {
                fail("家长要求英语单词使用手写板，请在已支持的设备继续，或请家长调整答题输入设置。")
                return
            }
            if (handwritingNotPrepared(setOf("en"))) {
                return
            }
        }
        if (begin()) {
            taskRequest(
                "vocabulary-tasks",
                obj(
                    "childID" to childID,
                    "courseID" to course.optString("id"),
                    "activity" to activity,
                    "afterTaskID" to after,
                    "capabilities" to arr(capabilities),
                    "prefetchActivity" to true,
                    "localGrading" to true,
                    "challengeContinuation" to activityContinuation,
                )
            )
        }
    }

    fun resumeTask(id: String) {
        // Same return-target rule as viewResult, but no busy check precedes begin().
        if (screen in listOf("course", "courses")) {
            taskReturn = "course"
        }
        if (begin()) {
            enterTask(id)
        }
    }

    /**
     * The phase must be first, makeup or complete, with buffered answers, and the grading question
     * ids must equal the question ids as sets; for example, questionIDs [q1,q2,q2] match grading
     * questions q1,q2. The callers shown also exclude complete tasks.
     */
    private fun JSONObject.canBuffer(): Boolean =
        optString("phase") in listOf("first", "makeup", "complete") &&
            optBoolean("bufferedAnswers") &&
            objects("gradingQuestions").isNotEmpty() &&
            objects("gradingQuestions")
                .map { it.optString("id") }
                .toSet() == strings("questionIDs").toSet()

}
