/*
 * Grades practice answers, stages each one as a pending journal row, and later pushes pending rows
 * to the server in batches through flushLearning. Answers are graded once option texts arrive,
 * then pass through the local "now", "uuid" and "stage" calls before joining journalRows.
 * flushLearning posts those rows and marks them accepted or conflict through the port. Async
 * callbacks compare a captured configurationEpoch, navigationVersion or context value with the
 * current one and drop replies that no longer match. History practice state is keyed by scope, day
 * and lesson.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

class LearningController(
    private val port: LearningHomeRefreshWork
) {
    private var token = ""
    private var childID = ""
    private var screen = ""
    private var busy = false
    private var snapshot = obj()
    private var course = obj()
    private var practiceFeedback = ""
    private var practiceResults = emptyList<JSONObject>()
    private var learningSyncMessage = ""
    private var historyScope = "recommended"
    private var historyDay = ""
    private var historyLesson = ""
    private val learningFeed = LearningFeed()
    private var journalRows = emptyList<JSONObject>()
    /**
     * Tasks by task ID; flushLearning reads their phase to hold back answers whose task is not yet
     * complete.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * Captured before async work and compared afterwards, so replies that arrive after a
     * configuration change are ignored.
     */
    private var configurationEpoch = 0
    private var navigationVersion = 0
    private var restoringHome = false
    private var syncingLearning = false
    private var lastLearningSync = 0L
    /**
     * Consecutive sync failures, which drive the retry delay; finish resets it to zero.
     */
    private var learningFailures = 0
    private var learningRetryAt = 0L
    private var historyRangeOpen = false
    private var historyResumeFailed = false
    private var historyResumeLoading = false

    // Grades an answer once the option texts are resolved, then stages it in the local journal.
    private fun revealPracticeResponse(
        epoch: Int, choiceLabelKeys: List<String>, question: JSONObject, answer: String, selected: List<String>,
        questionIndex: Int, previousResults: List<JSONObject>, previousState: JSONObject, courseID: String,
        courseEntry: JSONObject, generation: Int, questionRecord: JSONObject, materials: List<JSONObject>,
        resultsKey: String, activityRecord: JSONObject?, lesson: JSONObject?, navigation: Int, response: JSONObject
    ) {
        // Skip grading when the configuration changed while the option texts were being resolved.
        if (epoch != configurationEpoch) return
        // Texts must pair one to one with the label keys, or the lookup would attach the wrong
        // text to a key.
        val texts = response.strings("texts"); if (texts.size != choiceLabelKeys.size) { fail("答案暂未核对，请重试。"); return }
        val lookup = choiceLabelKeys.zip(texts).toMap()
        // Keys missing from the lookup grade as their own key string.
        val correct = practiceCorrect(question, answer, selected) { lookup[it] ?: it }
        val submittedAnswer = obj(
            "text" to if (question.optString("type") == "text") answer else "",
            "optionIDs" to arr(selected)
        )
        val mathFeedback = LearningMath.feedback(question, answer) { lookup[it] ?: it }
        val feedback = (if (correct) "答对了。" else "再看一看。") + mathFeedback + question.optString("explanation")
        val result = obj("questionIndex" to questionIndex, "questionID" to question.optString("id"), "answer" to submittedAnswer, "correct" to correct, "feedback" to feedback, "mathFeedback" to mathFeedback)
        val results = previousResults + result
        // Copied through its string form, so the caller's previousState is never mutated.
        val state = JSONObject(previousState.toString())
        state.put("index", questionIndex)
        state.put("results", arr(results))
        local("now", obj()) { now ->
        local("uuid", obj()) { identifier ->
            if (epoch != configurationEpoch) return@local
            // The generated identifier serves both as the operation ID and as the journal row ID.
            val answerEvent = obj("operationID" to identifier.optString("value"), "childID" to childID, "courseID" to courseID, "version" to courseEntry.optInt("version"), "learningGeneration" to generation, "kind" to "practice", "questionID" to question.optString("id"), "answer" to submittedAnswer, "occurredAt" to now.optString("value"))
            if (courseEntry.optString("mistakeSourceID").isNotEmpty()) answerEvent.put("mistakeSourceID", courseEntry.optString("mistakeSourceID"))
            val answerMetadata = obj(
                "learning" to true, "localCorrect" to correct,
                "knowledgePointID" to question.optString("knowledgePointID"), "skill" to question.optString("skill"),
                "question" to questionRecord, "materials" to arr(materials),
                "lessonID" to courseEntry.optString("lessonID").ifEmpty { lesson?.optString("id") ?: "" },
                "lessonTitle" to courseEntry.optString("lessonTitle").ifEmpty { lesson?.optString("title") ?: "" }
            )
            // The cursor pair stores the updated practice state under resultsKey together with the
            // answer.
            val answerRow = obj("scope" to scope, "id" to identifier.optString("value"), "taskID" to "learning:$courseID", "payload" to answerEvent.toString(), "metadata" to answerMetadata.toString(), "cursorKey" to resultsKey, "cursorValue" to state.toString())
            if (activityRecord != null) answerRow.put("activityRecord", activityRecord)
            local("stage", answerRow) {
                // This in-memory copy carries the "learning" flag and "pending" state that
                // flushLearning filters on.
                journalRows = journalRows + JSONObject(answerMetadata.toString()).apply { put("id", answerRow.optString("id")); put("payload", answerEvent.toString()); put("state", "pending"); put("taskID", answerRow.optString("taskID")) }
                // The result is shown only if the page has not been navigated away from meanwhile.
                if (navigation == navigationVersion) { practiceResults = results; practiceFeedback = feedback; busy = false }
                // The view is refreshed even when the user has navigated away, so the new journal
                // row is reflected.
                update()
                if (navigation == navigationVersion) answerFeedback.reveal(feedbackKey(question.optString("id")), correct, resultPronunciation(question, question, course.optString("subject")), false)
            }
        }}
    }

    private fun localLearningEvidence(): List<JSONObject> {
        val feed = learningFeed.checkpoint(learningKey())
        // The local feed is used only when it is at least as new as the snapshot.
        val trustedBrowsing = feed != null && timestampOrder(feed.optString("serverTime")) >=
            timestampOrder(snapshot.optString("serverTime"))
        // Entries that fail to parse are dropped, and only "knowledge" entries are kept; otherwise
        // progress comes from the course state.
        val activities = if (trustedBrowsing) feed!!.objects("entries").mapNotNull { runCatching { JSONObject(it.optString("json")) }.getOrNull()
            ?.takeIf { it.optString("kind") == "knowledge" } } else courseState().objects("learningProgress")
        // The covered set is passed only for a trusted feed; otherwise it is empty.
        return projectContentEvidence(activities, journalRows, childID, course.optString("id"), learningGeneration(), if (trustedBrowsing) learningFeed.covered(learningKey()) else emptySet())
    }

    /**
     * Nothing is sent while restoring, awaiting consent, already syncing, or without a token or
     * child.
     */
    fun flushLearning() { if (restoringHome || requiresLegalConsent || syncingLearning || token.isEmpty() || childID.isEmpty()) return; val rows = journalRows.filter { it.optBoolean("learning") && it.optString("state") == "pending" }.filter { row ->
        // Answers to a task wait until the task is complete; for vocabulary,
        // until every task of the same activity is complete.
        val sourceID = submission(row).optString("mistakeSourceID")
        // Rows not tied to a task are sent at once.
        if (!sourceID.startsWith("task:")) return@filter true
        // The task ID sits between "task:" and the next colon: "task:42:3" looks up "42". Unknown
        // tasks do not block sending.
        val original = knownTasks[sourceID.substringAfter("task:").substringBefore(':')] ?: return@filter true
        if (original.optString("phase") != "complete") return@filter false
        if (original.optString("kind") != "vocabulary") return@filter true
        // Vocabulary answers wait until every task with the same activity key is complete.
        knownTasks.values.filter { activityKey(it) == activityKey(original) }.all { it.optString("phase") == "complete" }
    }.take(50); if (rows.isEmpty()) return; syncingLearning = true; lastLearningSync = milliseconds(); val generation = context; val conflict = Ref.BooleanRef(); fun finish() { syncingLearning = false; learningFailures = 0; learningSyncMessage = if (conflict.element) "部分练习记录需要核对，原答案已保留。" else ""; refreshBaseline(); refreshCourseLearning(); update(); flushLearning() }
        // The delay doubles per failure up to a factor of 32: one failure gives 4000 ms, and five
        // or more give 64000 ms, capped to 60000.
        fun fail() { syncingLearning = false; learningFailures += 1; learningRetryAt = milliseconds() + minOf(60_000L, 2_000L * (1L shl learningFailures.coerceAtMost(5))); learningSyncMessage = "练习记录已保存在本机，稍后自动同步。"; update() }
        // A reply is ignored if the context changed since the flush began.
        fun request(batch: List<JSONObject>, single: Boolean, finished: () -> Unit) { if (generation != context) return; val path = if (single) "learning-events" else "learning-events/batch"; val body = if (single) submission(batch.first()) else obj("events" to arr(batch.map(::submission))); authorized(path, body) { response -> val status = response.optInt("status")
            // A 2xx status is not enough; the decoded body must also report "saved".
            if (status in 200..299 && decoded(response).optBoolean("saved")) {
            // Only rows still pending become accepted, and only after the port confirms the
            // settlement.
            val ids = batch.map { it.optString("id") }.toSet(); port.call("settleBatch", obj("scope" to scope, "tasks" to arr(emptyList<Any>()), "ids" to arr(ids))) { settlement -> if (generation != context) return@call; if (!settlement.optBoolean("ok")) fail() else { journalRows.filter { it.optString("id") in ids && it.optString("state") == "pending" }.forEach { it.put("state", "accepted") }; finished() } } }
            else if (!single && status in listOf(404, 405)) { fun next(index: Int) { if (index == batch.size) { finished(); return }; request(listOf(batch[index]), true) { next(index + 1) } }; next(0) }
            else if (status == 400 || status == 409) { if (batch.size > 1) { val midpoint = batch.size / 2; request(batch.take(midpoint), single) { request(batch.drop(midpoint), single, finished) } } else { val conflicted = batch.first(); port.call("conflict", obj("scope" to scope, "id" to conflicted.optString("id"))) { settlement -> if (generation != context) return@call; if (!settlement.optBoolean("ok")) fail() else { conflicted.put("state", "conflict"); conflict.element = true; finished() } } }
            } else if (status == 401) expireSession() else fail() }
        }
        // The first attempt always uses the batch endpoint.
        request(rows, false, ::finish) }

    private fun historyPracticeIdentity(): String = "history:$historyScope:$historyDay:$historyLesson"

    /**
     * The key changes with course ID, version, learning generation and history selection, so each
     * combination keeps its own practice state.
     */
    private fun historyPracticeKey(): String = "practice:${course.optString("id")}:${course.optInt("version")}:${learningGeneration()}:${historyPracticeIdentity()}"

    /**
     * Opening the range is refused while a resume is loading; closing is always allowed when not
     * busy.
     */
    internal fun showHistoryRange(open: Boolean) { if (screen == "historyPractice" && !busy && (!open || !historyResumeLoading)) { historyRangeOpen = open; update() } }

    /**
     * A retry is offered only after a failed resume, and only while the range picker is closed.
     */
    internal fun retryHistoryPractice() { if (screen == "historyPractice" && historyResumeFailed && !historyRangeOpen) historyPracticeMenu(historyScope, historyDay, historyLesson) }

}
