/*
 * Records child answers locally first and confirms them with the server later. saveBufferedAnswer
 * checks the answer against the current task, normalizes the texts and scores them on the device.
 * It then stages a journal row whose state is pending, or retired when the task is retired.
 * flushAnswers sends up to 50 pending rows to task-answers/batch, verifies the confirmed tasks
 * against knownTasks and settles them through port. Async callbacks compare navigationVersion,
 * configurationEpoch and context against values captured at the start so they can tell when the
 * screen or setup changed. syncingAnswers keeps one batch in flight at a time.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private val port = LearningHomeRefreshWork()
    private var token = ""
    private var childID = ""
    private var screen = ""
    /**
     * Current task; saveBufferedAnswer captures it as source at the start, so later reassignment
     * does not change which task the staged row belongs to.
     */
    private var task = JSONObject()
    private var textAnswer = ""
    private var selected: List<String> = emptyList()
    /**
     * Local answer journal, appended by saveBufferedAnswer; only rows with buffered true and state
     * pending are ever picked up by flushAnswers.
     */
    private var journalRows: List<JSONObject> = emptyList()
    /**
     * Tasks by id whose courseID and version must match every task the batch endpoint confirms.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    private val retiredTasks = mutableSetOf<String>()
    /**
     * Task ids the child has entered; saveBufferedAnswer refuses answers for any task not in this
     * set.
     */
    private var enteredTasks: Set<String> = emptySet()
    private var busy = false
    private var pending = false
    private var draftEdits = 0
    /**
     * Captured before async saves; if it differs when the save completes, the child navigated away
     * and the input is left untouched.
     */
    private var navigationVersion = 0
    /**
     * Captured when a batch starts; a different value on response discards the result and leaves
     * the rows pending.
     */
    private var configurationEpoch = 0
    private var syncingAnswers = false
    private var retryAnswersAt = 0L
    private var lastAnswerSync = 0L
    private var makeupAfterBankingTaskID: String? = null
    private var answerFailures = 0
    private var answerSyncMessage = ""
    private var reviewQuestion: JSONObject? = null
    private var reviewFeedback: JSONObject? = null
    private var restoringHome = false

    /**
     * The message callback ignores empty messages and repeats of the current one, so update only
     * runs when the visible sync text actually changes.
     */
    private val slowAnswers =
        LearningChallengeSlowAnswers(
            durableReview = { AndroidLearningChallengeFacts.durableReview() },
            hasUserActivityRecord = { AndroidLearningChallengeFacts.hasUserActivityRecord(it) }
        ) { message ->
            if (message.isNotEmpty() && message != answerSyncMessage) {
                answerSyncMessage = message
                update()
            }
        }

    /**
     * Scores one answer on the device and stages it as a journal row, chaining normalize, uuid and
     * stage calls so each step runs only after the previous one returns.
     */
    private fun saveBufferedAnswer(
        question: JSONObject,
        answer: JSONObject,
        skipLocalScore: Boolean,
        latency: JSONObject
    ) {
        // With skipLocalScore the answer is not validated, and it is later marked reveal with
        // localCorrect false.
        if (!skipLocalScore) bufferedAnswerError(
            question,
            answer.optString("text"),
            answer.strings("optionIDs")
        )?.let { return fail(it) }
        val source = task
        val taskID = source.optString("id")
        val phase = source.optString("phase")
        // Only first and makeup phases of an entered, non-reset task accept answers.
        if (taskID !in enteredTasks || phase !in listOf(
                "first",
                "makeup"
            ) || source.optBoolean("isReset")
        ) {
            return fail("请重新进入这轮挑战后继续。")
        }
        // Grading uses the task's own copy of the question matched by id, not the question object
        // passed in.
        val gradingQuestion =
            source.objects("gradingQuestions").firstOrNull { it.optString("id") == question.optString("id") }
                ?: return fail("本机原题暂未读取，请重新进入挑战。")
        val gradingTexts = gradingNormalizationTexts(gradingQuestion, answer.optString("text"))
        val generation = navigationVersion
        local(
            "normalize",
            obj("texts" to arr(gradingTexts))
        ) { normalizedValue ->
            val texts = normalizedValue.strings("texts")
            // Normalized texts are paired with the originals by position, so any count mismatch
            // would misalign them and the save is abandoned.
            if (texts.size != gradingTexts.size) return@local fail("答案暂未保存，请重试。")
            // Scoring and math feedback look texts up here and fall back to the raw text when a
            // text has no normalized form.
            val normalizedMap = gradingTexts.zip(texts).toMap()
            val correct = !skipLocalScore && practiceCorrect(
                gradingQuestion,
                answer.optString("text"),
                answer.strings("optionIDs")
            ) { normalizedMap[it] ?: it }
            val mathFeedback = if (skipLocalScore) "" else LearningMath.feedback(
                gradingQuestion,
                answer.optString("text")
            ) { normalizedMap[it] ?: it }
            // One generated value serves as both the operationID sent to the server and the
            // journal row id, which lets settleBatch match rows to submissions.
            local("uuid", obj()) { identifier ->
                val payload = obj(
                    "operationID" to identifier.optString("value"),
                    "revision" to source.optInt("revision"),
                    "questionID" to gradingQuestion.optString("id"),
                    "answer" to answer
                )
                if (skipLocalScore) payload.put("reveal", true)
                val localResult = obj(
                    "buffered" to true,
                    "round" to phase,
                    "localCorrect" to correct,
                    "mathFeedback" to mathFeedback
                )
                // Payload and metadata are stored as JSON strings; flushAnswers rebuilds the
                // submission from the row.
                val bufferedRecord = obj(
                    "scope" to scope,
                    "id" to identifier.optString("value"),
                    "taskID" to taskID,
                    "payload" to payload.toString(),
                    "metadata" to localResult.toString()
                )
                activityRecord(gradingQuestion, source)?.let {
                    bufferedRecord.put("activityRecord", it)
                }
                // The extra lambda hands the latency and row id to slowAnswers alongside the stage
                // call.
                local("stage", bufferedRecord, {
                    slowAnswers.saved(latency, bufferedRecord.optString("id"))
                }) { staged ->
                    val entry = JSONObject(localResult.toString())
                    entry.put("id", bufferedRecord.optString("id"))
                    entry.put("taskID", taskID)
                    entry.put("payload", payload.toString())
                    entry.put("state", if (taskID in retiredTasks) "retired" else "pending")
                    journalRows = journalRows + entry
                    // Retired rows never reach the server because flushAnswers only takes pending
                    // rows.
                    if (taskID in retiredTasks) {
                        // 已退役的任务只把答案留在本机
                        busy = false
                        update()
                        return@local
                    }
                    if (task.optString("id") == taskID) showProjection(taskID)
                    // 只有保存期间没有发生页面跳转，才清空输入并展示复习反馈
                    val active = generation == navigationVersion
                    if (active) busy = false
                    if (active) {
                        selected = emptyList()
                        textAnswer = ""
                        // Incremented whenever the input is cleared after a save, marking a new
                        // draft.
                        draftEdits++
                        if (source.optString("kind") == "review") {
                            // The question is copied through its string form before answer and
                            // explanation are added, so the caller's object stays unchanged.
                            reviewQuestion = JSONObject(question.toString()).also {
                                it.put("answer", gradingQuestion.optJSONObject("answer"))
                                it.put("explanation", gradingQuestion.optString("explanation"))
                            }
                            reviewFeedback = obj(
                                "questionID" to gradingQuestion.optString("id"),
                                "firstAnswer" to answer,
                                "firstCorrect" to correct,
                                "answer" to gradingQuestion.optJSONObject("answer"),
                                "explanation" to gradingQuestion.optString("explanation"),
                                "points" to 0,
                                "localResult" to true,
                                "mathFeedback" to mathFeedback
                            )
                            // Review tasks show the submitted answer again next to the feedback,
                            // so the fields just cleared are refilled.
                            textAnswer = answer.optString("text")
                            selected = answer.strings("optionIDs")
                        }
                    }
                    setMessage("")
                    update()
                    // Feedback is presented only if the child is still on the task screen of the
                    // same review task.
                    if (generation == navigationVersion && screen == "task" && task.optString("id") == taskID && source.optString("kind") == "review") {
                        presentReviewFeedback()
                    }
                    // 任务完成后提交缓存的答案；单词挑战要等揭晓后再提交
                    if (task.optString("phase") == "complete" && (!isVocabularyActivity || activityRevealed())) {
                        flushAnswers()
                    }
                }
            }
        }
    }

    fun retry() {
        // Pending local answers take priority: if any exist and no other send is pending, only a
        // flush is attempted.
        if (bufferedPendingCount > 0 && !pending) {
            flushAnswers()
            return
        }
        if (!begin()) return
        sendPending()
    }

    private fun refreshConfirmedState() {
        // Non-2xx responses leave the wallet unchanged; refreshBaseline starts at once without
        // waiting for this response.
        authorized("rewards?childID=$childID", null) { response ->
            val status = response.optInt("status")
            if (status in 200..299) {
                setWallet(decoded(response).optInt("availablePoints"))
                update()
            }
        }
        refreshBaseline()
    }

    fun flushAnswers() {
        // No batch starts while home is restoring, legal consent is outstanding, a batch is in
        // flight, or there is no session or child.
        if (restoringHome || requiresLegalConsent || syncingAnswers) return
        if (token.isEmpty() || childID.isEmpty()) return
        val rows = journalRows.filter {
            it.optBoolean("buffered") && it.optString("state") == "pending"
        }.take(50)
        if (rows.isEmpty()) return
        syncingAnswers = true
        lastAnswerSync = milliseconds()
        val contextSnapshot = context
        val configurationSnapshot = configurationEpoch
        // Several rows for one task collapse into one entry in taskIDs, which is the set the
        // confirmed tasks must equal.
        val rowIDs = rows.mapTo(mutableSetOf()) { it.optString("id") }
        val taskIDs = rows.mapTo(mutableSetOf()) { it.optString("taskID") }
        if (screen == "task" && displayTask().optBoolean("localPending")) update()
        authorized(
            "task-answers/batch", obj(
                "childID" to childID,
                "responseFormat" to "answerResults@1",
                "answers" to arr(rows.map {
                    obj(
                        "taskID" to it.optString("taskID"),
                        "submission" to submission(it)
                    )
                })
            )
        ) { response ->
            if (contextSnapshot != context) return@authorized
            if (configurationSnapshot != configurationEpoch) {
                syncingAnswers = false
                return@authorized update()
            }
            val status = response.optInt("status")
            val payload = decoded(response)
            if (status in 200..299) {
                val tasks = payload.objects("tasks")
                // 确认结果必须正好覆盖提交的任务，且每个任务与本机已知的课程和版本一致
                val fresh = tasks.mapTo(mutableSetOf()) { it.optString("id") } == taskIDs
                // For example, if rows covered tasks A and B but the response holds only A, or A's
                // version differs from knownTasks, nothing is settled.
                if (!fresh || tasks.any { it.optString("childID") != childID || knownTasks[it.optString("id")]?.optString("courseID") != it.optString("courseID") || knownTasks[it.optString("id")]?.optInt("version") != it.optInt("version") }) {
                    return@authorized flushAnswersFailed("暂时无法核对确认结果，原答案已保留。")
                }
                // Confirmed tasks are merged first; settleBatch then persists them together with
                // the row ids, and flushAnswersSettled handles the result.
                val savedTasks = tasks.map { mergeTask(it) }
                port.call(
                    "settleBatch",
                    obj(
                        "scope" to scope,
                        "ids" to arr(rowIDs),
                        "tasks" to arr(
                            savedTasks.map {
                                obj(
                                    "id" to it.optString("id"),
                                    "value" to it.toString()
                                )
                            }
                        )
                    )
                ) {
                    flushAnswersSettled(contextSnapshot, configurationSnapshot, savedTasks, taskIDs, rowIDs, it)
                }
            } else if (status == 409 && payload.optString("code") in listOf(
                    "revision_conflict",
                    "course_reset",
                    "makeup_expired",
                    "task_retired"
                )
            ) {
                // A follow-up flush runs only when reconciling actually reduced the pending count,
                // so rows that stay pending cannot trigger an endless resend loop.
                val pendingBefore = bufferedPendingCount
                reconcileBufferedTasks(taskIDs.toList(), rows) { removed, makeupClosed ->
                    if (removed && bufferedPendingCount < pendingBefore) {
                        answerSyncMessage =
                            if (makeupClosed) "家长已重新安排这门课，这台设备上还没上传的作答不再计分，请按新的安排继续。"
                            else "进度已变化，原答案已保留待核对。其他课程可以继续学习。"
                        syncingAnswers = false
                        update()
                        flushAnswers()
                    } else {
                        flushAnswersFailed("原答案已保留，暂时无法核对进度，稍后自动重试。")
                    }
                }
            } else if (status == 401) {
                // A 401 ends the session instead of scheduling a retry.
                expireSession()
            } else {
                // A status of 0 is read as no network and gets the offline message.
                val offline = status == 0
                flushAnswersFailed(
                    if (offline) "答案已保存在本机，联网后会自动确认。" else "答案已保存在本机，确认暂未完成，可稍后重试。"
                )
            }
        }
    }

    /**
     * Ends the current batch and schedules the next attempt; the rows themselves stay pending.
     */
    private fun flushAnswersFailed(message: String) {
        syncingAnswers = false
        makeupAfterBankingTaskID = null
        // Failures are counted before the delay is computed: the first failure waits 2000 shl 1 =
        // 4000 ms, then 8000, 16000 and 32000. From the fifth failure on the shift stays at 5,
        // giving 64000, which is clipped to 60000.
        answerFailures++
        // 指数退避，最长 60 秒
        retryAnswersAt =
            milliseconds() + minOf(60_000L, 2_000L shl answerFailures.coerceAtMost(5))
        answerSyncMessage = message
        update()
    }
}
