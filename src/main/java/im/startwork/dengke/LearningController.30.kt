/*
 * Tracks a child's in-progress challenge rounds and applies server-delivered tasks to the
 * controller's shared state. receivedOnlineTask checks ownership and supported question forms and
 * merges vocabulary activity tasks. It then saves the task through local "save", and only inside
 * that callback does it change snapshot, screen and answer fields, guarded by configurationEpoch.
 * Challenge positions in snapshot "positions" are kept only when they match the task's child,
 * course, version and the course's reset generation, and an older revision never replaces a newer
 * one. currentQuestion and the input helpers decide which question is shown and how its answer is
 * typed or written.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file shows part of the LearningController class. This part handles challenge positions,
// receiving tasks from the server, the current question, and answer-input checks.
// Members declared elsewhere in the class that this code uses:
//   internal val readerActive: Boolean
//   fun isParentTrial(): Boolean
//   internal val requiresLegalConsent: Boolean
//   private fun setMessage(value: String)
//   private fun setWallet(value: Int?)
//   private fun activityKey(value: JSONObject): String
//   private fun savedTask(value: JSONObject): JSONObject
//   fun isVocabularyActivity(): Boolean
//   fun activityRevealed(): Boolean
//   fun enterTask(s: String, z: Boolean = false)
//   private fun rememberTasks(values: List<JSONObject>)
//   private val scope: String
//   internal fun update()
//   internal val questionVideo: LearningVideo
//   private fun presentReviewFeedback()
//   private fun fail(text: String)
//   private fun local(s: String, obj: JSONObject, function: (() -> Unit)? = null, function1: (() -> Unit)? = null, function2: (() -> Unit)? = null, function3: ((JSONObject) -> Unit)? = null)
//   private fun refreshBaseline(function: (() -> Unit)? = null)
//   fun courseState(s: String? = null): JSONObject
//   fun startVocabulary(activity: String, after: String)
//   private fun restoreDraft()
//   private fun canEditAnswer(): Boolean
//   private fun refreshConfirmedState()
//   private fun loadWallet()
//   fun freeQuestion(): JSONObject?
class LearningController {
    private var busy = false
    /**
     * Captured before the asynchronous save; if it has changed by the time the callback runs, that
     * result is discarded.
     */
    private var configurationEpoch = 0
    /**
     * Incremented whenever a newly applied task clears the answer fields.
     */
    private var draftEdits = 0
    private var practiceIndex = 0
    private var restoringHome = false
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var trialSession: LearningTrialSession? = null
    private val taskInstallation: LearningTaskInstallation
    private var token = ""
    private var childID = ""
    private var screen = "home"
    private lateinit var snapshot: JSONObject
    private lateinit var course: JSONObject
    private lateinit var task: JSONObject
    /**
     * Tasks of the current vocabulary activity; cleared whenever a task of another kind arrives.
     */
    private var activityTasks: List<JSONObject> = emptyList()
    private var activityContinuation = ""
    private var textAnswer = ""
    private var selected: List<String> = emptyList()
    private var practiceFeedback = ""
    private var practiceReturn = ""
    /**
     * Keyed by task id; consulted by currentChallengePosition when no received task is passed in.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * Ids listed here reject positions, stored drafts and late save results.
     */
    private val retiredTasks = mutableSetOf<String>()
    private val challengePositions: LearningChallengePositionSync

    /**
     * Returns the stored response for the current question only when the position's course,
     * version, generation, round and question all agree with the live task.
     */
    private fun remoteChallengeDraft(): JSONObject? {
        // A parent trial never reuses a child's server-owned round.
        if (isParentTrial() || snapshot.optString("childID") != childID) return null
        if (task.optString("childID") != childID) return null
        if (task.optBoolean("isReset") || retiredTasks.contains(task.optString("id"))) {
            return null
        }
        val question = currentQuestion() ?: return null
        val course = task.optString("courseID")
        // Defaults to 0 when the course has no reset entry, so the position must then carry
        // learningGeneration 0.
        val generation = objects(snapshot, "learningResets").firstOrNull {
            it.optString("courseID") == course
        }?.let { it.optInt("generation") } ?: 0
        val position = challengePosition(task.optString("id")) ?: return null
        // Example: a task at version 3 in phase "makeup" and a position at version 3 with round
        // "first" gives null.
        if (position.optString("courseID") != course
            || position.optInt("version") != task.optInt("version")
            || position.optInt("learningGeneration") != generation
            || position.optString("round") != task.optString("phase")
            || position.optString("questionID") != question.optString("id")
        ) {
            return null
        }
        val offline = position.optJSONObject("response") ?: return null
        val ids = strings(offline, "optionIDs")
        val allowed = objects(question, "options").map { option -> option.optString("id") }.toSet()
        // Rejects duplicates and foreign ids: ["a","a"] has size 2 but a set size of 1, so it
        // gives null, and an id missing from the question's options also gives null. An empty
        // optionIDs list passes.
        return offline.takeIf { ids.size == ids.toSet().size && allowed.containsAll(ids) }
    }

    /**
     * Takes the first match; rememberChallengePosition keeps at most one challenge entry per
     * contextID.
     */
    private fun challengePosition(taskID: String): JSONObject? = objects(
        snapshot,
        "positions",
    ).firstOrNull {
        it.optString("kind") == "challenge" && it.optString("contextID") == taskID
    }

    private fun currentChallengePosition(
        position: JSONObject,
        received: JSONObject? = null,
    ): Boolean {
        val id = position.optString("contextID")
        if (retiredTasks.contains(id) || position.optString("kind") != "challenge") return false
        val course = position.optString("courseID")
        // Unlike remoteChallengeDraft, a course without a reset entry yields null here and skips
        // the generation check.
        val generation = objects(snapshot, "learningResets").firstOrNull {
            it.optString("courseID") == course
        }?.let { it.optInt("generation") }
        // Positions from another learning generation are stale.
        if (generation != null && generation != position.optInt("learningGeneration")) return false
        // Check against the received task when given, otherwise against the known one.
        val active = received ?: knownTasks[id] ?: return true
        // Example: a known task at version 4 against a position at version 3 gives false;
        // completed or reset tasks also reject the position.
        return active.optString("id") == id
            && active.optString("childID") == childID
            && active.optString("courseID") == course
            && active.optInt("version") == position.optInt("version")
            && !active.optBoolean("isReset")
            && active.optString("phase") != "complete"
    }

    /**
     * Positions that fail the currency check are dropped without any message.
     */
    fun confirmChallengePosition(position: JSONObject) {
        if (!currentChallengePosition(position)) return
        rememberChallengePosition(position)
    }

    private fun rememberChallengePosition(position: JSONObject) {
        val id = position.optString("contextID")
        // Keeps only strictly newer revisions: a stored revision 5 ignores an incoming 5 and is
        // replaced by an incoming 6.
        if (challengePosition(id)?.let { it.optInt("revision") >= position.optInt("revision") } == true) return
        // Removes the old challenge entry for this context and appends the new one.
        snapshot.put("positions", arr(objects(snapshot, "positions").filterNot {
            it.optString("contextID") == id && it.optString("kind") == "challenge"
        } + position))
    }

    private fun flushChallengePositions() {
        // Skipped for parent trials, during home restoration, before legal consent, and without a
        // token or child.
        if (isParentTrial() || restoringHome || requiresLegalConsent || token.isEmpty() || childID.isEmpty()) return
        challengePositions.flush()
    }

    private fun receivedOnlineTask(
        received: JSONObject,
        answered: String? = null,
        continueQueue: (() -> Unit)? = null,
        replaceScreen: Boolean = true,
    ) {
        val epoch = configurationEpoch
        // Checked before any state is touched, so a mismatched task changes nothing.
        if (received.optString("childID") != childID) {
            fail("任务归属不匹配，请刷新课程。")
            return
        }
        // Unsupported question forms or materials block the whole task.
        val unsupported = objects(received, "questions").any {
            // A question whose interaction LearningStructuredResponse.from cannot parse also
            // counts as unsupported.
            it.optString("type") !in listOf(
                "singleChoice",
                "multipleChoice",
                "text",
                "wordOrder",
            ) || (it.has("interaction") && LearningStructuredResponse.from(it) == null)
        } || objects(received, "materials").any { !supportedMaterial(it) }
        if (unsupported) {
            fail("这轮题目仍有功能待适配，请使用现有客户端继续。")
            return
        }
        val continuation = received.optString("challengeContinuation")
        // An empty continuation keeps the previous one for vocabulary tasks; every other kind
        // clears it below.
        if (continuation.isNotEmpty()) activityContinuation = continuation
        if (received.optString("kind") == "vocabulary") {
            val replaced = objects(received, "activityTasks")
            // Every replacement task must share both the child and the received task's activity
            // key.
            if (replaced.any { it.optString("childID") != childID || activityKey(it) != activityKey(received) }) {
                fail("单词活动归属不匹配，请重新进入课程。")
                return
            }
            // An empty list keeps the known activity tasks unless they belong to another activity.
            activityTasks = if (replaced.isNotEmpty()) {
                replaced
            } else if (activityTasks.any { activityKey(it) != activityKey(received) }) {
                emptyList()
            } else {
                activityTasks
            }.map {
                if (it.optString("id") == received.optString("id")) savedTask(received) else it
            }.let { values ->
                if (values.any { it.optString("id") == received.optString("id") }) {
                    values
                } else {
                    values + savedTask(received)
                }
            }
        } else {
            activityTasks = emptyList()
            activityContinuation = ""
        }
        // Save the task locally before applying it.
        local(
            "save",
            obj(
                "scope" to scope,
                "key" to "task:${received.optString("id")}",
                "value" to savedTask(received).toString(),
            ),
        ) success@{
            // Ignore results for an older configuration or a retired task.
            if (epoch != configurationEpoch || retiredTasks.contains(received.optString("id"))) {
                // A stale result still clears busy, continues the queue and redraws, but changes
                // no task, snapshot or screen state.
                busy = false
                continueQueue?.invoke()
                update()
                return@success
            }
            rememberTasks(listOf(received))
            // A background update remembers the task but leaves the screen and the snapshot's task
            // list alone; a completed task triggers refreshConfirmedState.
            if (!replaceScreen) {
                continueQueue?.invoke()
                update()
                if (received.optString("phase") == "complete") {
                    refreshConfirmedState()
                }
                return@success
            }
            // Replaces the snapshot entry with the same id by the saved form of the received task.
            snapshot.put("tasks", arr(objects(snapshot, "tasks").filterNot { current ->
                current.optString("id") == received.optString("id")
            } + savedTask(received)))
            // A daily score replaces the stored entry for the same course.
            received.optJSONObject("dailyScore")?.let { score ->
                snapshot.put(
                    "dailyScores",
                    arr(
                        objects(
                            snapshot,
                            "dailyScores",
                        ).filterNot {
                            it.optString("courseID") == score.optString("courseID")
                        } + score,
                    ),
                )
            }
            // Feedback applies only to review tasks and matches the answered question id; with
            // answered null, nothing matches.
            val response = if (received.optString("kind") == "review") {
                objects(received, "results").firstOrNull {
                    it.optString("questionID") == answered
                }
            } else {
                null
            }
            reviewFeedback = response
            reviewQuestion = response?.let { result ->
                objects(received, "questions").firstOrNull {
                    it.optString("id") == result.optString("questionID")
                }?.let { question ->
                    JSONObject(question.toString()).apply {
                        put("answer", result.optJSONObject("answer"))
                        put("explanation", result.optString("explanation"))
                    }
                }
            }
            if (replaceScreen) {
                // Switching tasks resets the practice index, feedback and answer fields, and bumps
                // draftEdits.
                task = received
                practiceIndex = 0
                practiceFeedback = ""
                selected = emptyList()
                textAnswer = ""
                draftEdits += 1
                screen = "task"
            }
            busy = false
            setMessage("")
            update()
            continueQueue?.invoke()
            presentReviewFeedback()
            if (task.optString("kind") == "review") {
                // Prefills the answer fields with the child's first answer so the review shows it.
                reviewFeedback?.optJSONObject("firstAnswer")?.let { first ->
                    textAnswer = first.optString("text")
                    selected = strings(first, "optionIDs")
                }
                loadWallet()
                update()
            }
            if (task.optString("phase") == "complete") {
                // A finished vocabulary task moves on when the activity is not revealed or the
                // server sent no activity tasks. It tries the first unfinished activity task, then
                // the next assignment, then re-entry into this task, and otherwise reports a
                // failure.
                if (isVocabularyActivity() && (
                        !activityRevealed() || objects(
                            received,
                            "activityTasks",
                        ).isEmpty()
                        )
                ) {
                    busy = true
                    // busy is set before navigation and cleared only on the hasNext branch.
                    activityTasks.firstOrNull { it.optString("phase") != "complete" }?.let {
                        enterTask(it.optString("id"))
                    } ?: run {
                        val assignment = task.optJSONObject("activityAssignment")
                        when {
                            assignment?.optBoolean("hasNext") == true -> {
                                busy = false
                                startVocabulary(task.optString("vocabularyActivity"), task.optString("id"))
                            }

                            objects(received, "activityTasks").isEmpty() ->
                                enterTask(task.optString("id"))

                            else ->
                                fail("完整活动记录暂未读取，请重试继续学习。")
                        }
                    }
                } else {
                    // For non-review completions the wallet is cleared and then reloaded.
                    if (task.optString("kind") != "review") {
                        setWallet(null)
                        loadWallet()
                    }
                }
            } else {
                // A stored draft is restored only for unfinished tasks without review feedback.
                if (reviewFeedback == null) restoreDraft()
            }
            // Completed tasks and review tasks refresh the baseline after everything else has run.
            if (task.optString("phase") == "complete" || task.optString("kind") == "review") {
                refreshBaseline()
            }
        }
    }

    /**
     * Priority: a blocking installation gives null, then the trial's selected question, then the
     * review question, and finally the task question matching currentQuestionID in phases "first"
     * or "makeup".
     */
    fun currentQuestion(): JSONObject? {
        if (taskInstallation.blocks) return null
        trialSession?.selectedQuestion()?.let { return it }
        reviewQuestion?.let { return it }
        // Only rounds that are still being answered have a current question.
        val active = task.takeIf { it.optString("phase") in listOf("first", "makeup") } ?: return null
        return objects(active, "questions").firstOrNull {
            it.optString("id") == task.optString("currentQuestionID")
        }
    }

    /**
     * The last argument is true only on the practice screen when it was not opened from one of the
     * listed return screens.
     */
    internal fun questionAnswerInput(question: JSONObject): AnswerInputConfiguration? = resolveAnswerInput(
        question,
        course,
        inputRules(),
        screen == "practice" && practiceReturn !in listOf("task", "historyResult", "historyPractice", "notebook"),
    )

    internal fun questionRequiresHandwriting(question: JSONObject): Boolean {
        // With an ink device available, handwriting is never reported as required.
        if (InkDevice.available) return false
        // Falls back to requiresHandwriting(question) when no input configuration resolves.
        return questionAnswerInput(question)?.requiresHandwriting ?: requiresHandwriting(question)
    }

    internal fun usesEnglishAnswerKeyboard(): Boolean {
        // The English keyboard needs an active reader, no video being watched, no installation
        // block and an editable answer.
        if (!readerActive || questionVideo.watching || taskInstallation.blocks || !canEditAnswer()) return false
        val question = when (screen) {
            "task" -> currentQuestion()
            "practice" -> freeQuestion()
            else -> null
        } ?: return false
        val configuration = questionAnswerInput(question)
        // Only text questions without math and without required handwriting qualify, and
        // englishAnswerKeyboard makes the final decision.
        return question.optString("type") == "text"
            && !question.has("math")
            && !(configuration?.requiresHandwriting ?: requiresHandwriting(question))
            && englishAnswerKeyboard(question, configuration)
    }

    /**
     * Yields an empty list when the course state has no inputSettings.
     */
    private fun inputRules(): List<JSONObject> =
        courseState().optJSONObject("inputSettings")?.let { objects(it, "rules") } ?: emptyList()
}
