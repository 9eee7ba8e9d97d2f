/*
 * Gates and records answers on the learning screens, keeping the typed text and the selected
 * option IDs in step with drafts and scoring. Edits pass through canEditAnswer, change textAnswer
 * or selected, bump draftEdits, then saveDraft stores them either through challengePositions or
 * the port's "save" call. Submission runs submit, then submitScoringAnswer, which captures and
 * stamps a slow-answer sample; persistScoringAnswer then buffers the answer or stages a row and
 * hands it to sendPending. The shared flags busy, pending, reviewFeedback and screen decide which
 * actions are allowed, and context plus navigationVersion are captured before async work so that
 * late callbacks are dropped.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file shows part of the LearningController class. This part covers handwriting checks,
// answer editing, option and word-order selection, review flow, and saving and submitting answers.
// The other parts also initialize the properties declared here without a value.
// Members used here and declared in other parts:
//   internal val readerActive: Boolean
//   internal val mathAnswerIdentity: String
//   internal fun answerReady(q: JSONObject): Boolean
//   private fun inkIdentity(q: JSONObject, input: AnswerInputConfiguration): String
//   internal fun usageInteraction()
//   private fun activityRecord(question: JSONObject, scoring: JSONObject): JSONObject?
//   fun isParentTrial(): Boolean
//   internal fun trialResult(): JSONObject?
//   private fun setMessage(value: String)
//   private val scope: String
//   private val context: String
//   fun update()
//   internal fun questionImagesReady(): Boolean
//   internal val questionVideo: LearningVideo
//   private fun feedbackKey(questionID: String): String
//   private val answerFeedback: LearningAnswerFeedback
//   private fun fail(text: String)
//   private fun local(s: String, value: JSONObject, function: (() -> Unit)? = null, function1: (() -> Unit)? = null, function2: (() -> Unit)? = null, function3: ((JSONObject) -> Unit)? = null)
//   private fun begin(): Boolean
//   private fun canBuffer(value: JSONObject): Boolean
//   fun currentQuestion(): JSONObject?
//   internal fun questionAnswerInput(question: JSONObject): AnswerInputConfiguration
//   internal fun questionRequiresHandwriting(question: JSONObject): Boolean
//   private fun inputRules(): List<JSONObject>
//   private fun saveBufferedAnswer(question: JSONObject, original: JSONObject, reveal: Boolean, sample: JSONObject)
//   fun retry()
//   private fun sendPending()
//   fun freeQuestion(): JSONObject?
//   fun stopSpeech()
class LearningController {
    /**
     * While true, text edits, option selection, word-order reset and submission all return early;
     * it is cleared here when a staged answer turns out to belong to a retired task.
     */
    private var busy = false
    /**
     * Incremented on every text edit, option toggle and word-order reset, even when the text
     * itself did not change.
     */
    private var draftEdits = 0
    private var navigationVersion = 0
    /**
     * Set once a staged answer row is waiting to be sent; on the task screen it blocks editing and
     * makes submit call retry instead of scoring again.
     */
    private var pending = false
    /**
     * Assigned only in persistScoringAnswer, immediately before pending becomes true and
     * sendPending runs.
     */
    private lateinit var pendingRow: JSONObject
    /**
     * Non-null while review feedback is showing; it blocks task edits and turns submit into
     * continueReview.
     */
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var trialSession: LearningTrialSession? = null
    private val port: LearningHomeRefreshWork
    private val ink: LearningInkInput
    private val mathAnswers: LearningMathAnswerState
    private val slowAnswers: LearningChallengeSlowAnswers
    private val taskInstallation = LearningTaskInstallation()
    private var profile = obj()
    private var screen = ""
    private var snapshot = obj()
    private var task = obj()
    private var textAnswer = ""
    private var selected = listOf<String>()
    private var practiceFeedback = ""
    private val coursePicker: LearningCoursePicker
    private val retiredTasks: MutableSet<String> = mutableSetOf()
    private val challengePositions: LearningChallengePositionSync = LearningChallengePositionSync()
    /**
     * Invoked at the end of every editAnswer call so the input view can refresh.
     */
    internal var answerInputChanged: () -> Unit = { }

    /** Fails when the questions need handwriting that this device cannot offer yet. */
    private fun requiredInputUnavailable(
        questions: List<JSONObject>,
        content: JSONObject,
        useCourseDefault: Boolean
    ): Boolean {
        // Each question's resolved input decides handwriting, falling back to requiresHandwriting
        // when no configuration resolves; the set removes duplicates, so three handwriting
        // questions sharing one profile yield one language.
        val languages = questions.mapNotNull { question ->
            val input = resolveAnswerInput(question, content, inputRules(), useCourseDefault)
            val handwriting = input?.requiresHandwriting ?: requiresHandwriting(question)
            if (handwriting) {
                InkLanguage.of(
                    input?.profile
                        ?: question.optJSONObject("resolvedAnswerInput")?.optString("profile")
                        ?: ""
                )
            } else null
        }.toSet()
        // No handwriting question means nothing can block the start.
        if (languages.isEmpty()) return false
        // On a device with ink input the outcome depends only on language readiness; without it
        // the questions fail outright and true is returned.
        if (InkDevice.available) return handwritingNotPrepared(languages)
        fail("这些题目需要手写板，请在已支持的设备继续，或请家长调整答题输入设置。")
        return true
    }

    /** Starts preparing every recognition language that is not ready yet. */
    private fun handwritingNotPrepared(languages: Set<String>): Boolean {
        // With languages {a, b} and only a ready, b is prepared, the failure message is shown and
        // true is returned, so the caller must try again once preparation finishes.
        val missing = languages.filter { !InkDevice.ready(it) }
        if (missing.isEmpty()) return false
        missing.forEach { InkDevice.prepare(it) }
        fail("手写识别还在准备，请稍候再开始。准备好后不需要网络。")
        return true
    }

    /**
     * Drafts exist only on the task screen in the first or makeup phase with a current question;
     * trial keys use the phase and the question's own id, while normal keys use the task revision
     * and currentQuestionID, so a new revision never reads an older draft.
     */
    private fun draftKey(): String? =
        if (screen == "task" && task.optString("phase") in listOf("first", "makeup") && currentQuestion() != null) {
            if (isParentTrial()) {
                "trialDraft:" + task.optString("id") + ":" + task.optString("phase") + ":" +
                    currentQuestion()?.optString("id")
            } else {
                "draft:" + task.optString("id") + ":" + task.optInt("revision") + ":" +
                    task.optString("currentQuestionID")
            }
        } else null

    /** Persist the current task draft under the phase and question that rendered it. */
    private fun saveDraft() {
        // A null key means nothing is saved; sender is captured so a late failure can tell whether
        // the page context has changed.
        val key = draftKey() ?: return
        val sender = context
        val response = obj("text" to textAnswer, "optionIDs" to arr(selected))

        // The warning is shown only if the same context and draft key are still active and no
        // submission is running, so a failure after navigation stays silent.
        fun failed() {
            if (sender == context && key == draftKey() && !busy) {
                setMessage("草稿暂未保存，请保持当前页面，完成后提交。")
                update()
            }
        }

        // Non-trial answers of at most 10,000 characters go to challengePositions with course
        // metadata; trial drafts and longer text fall through to the port's "save" call as a JSON
        // string.
        if (!isParentTrial() && textAnswer.length <= 10_000) {
            val courseID = task.optString("courseID")
            // The generation comes from the learningResets entry for this course, or 0 when the
            // snapshot has none.
            val generation = objects(snapshot, "learningResets")
                .firstOrNull { it.optString("courseID") == courseID }
                ?.optInt("generation") ?: 0
            challengePositions.save(key, response, obj(
                "kind" to "challenge", "courseID" to courseID,
                "contextID" to task.optString("id"), "version" to task.optInt("version"),
                "questionID" to task.optString("currentQuestionID"),
                "round" to task.optString("phase"), "learningGeneration" to generation,
                "response" to response
            ), { failed() })
            return
        }
        // Only the failure branch is handled; a reply with ok set needs no action.
        port.call("save", obj("scope" to scope, "key" to key, "value" to response.toString())) {
            if (!it.optBoolean("ok")) failed()
        }
    }

    /** Whether the current answer may be edited right now. */
    private fun canEditAnswer(): Boolean =
        (trialSession?.allowed() ?: true) && !questionVideo.watching && !taskInstallation.blocks &&
        screen !in listOf("practiceQuestions", "trialQuestions") &&
        !(screen == "task" && trialResult() != null) && !busy && !(pending && screen == "task") &&
        practiceFeedback.length <= 0 && !(screen == "task" && reviewFeedback != null)

    fun editAnswer(value: String) {
        if (!canEditAnswer()) return
        // usageInteraction fires only for a real change, but the math state is invalidated and the
        // draft saved on every call.
        if (value != textAnswer) usageInteraction()
        mathAnswers.invalidate()
        draftEdits++
        textAnswer = value
        saveDraft()
        val question = if (screen == "practice") freeQuestion() else currentQuestion()
        if (question != null) {
            // Ink input is told about the new text under an identity built from the question and
            // its resolved input configuration.
            ink.textEdited(inkIdentity(question, questionAnswerInput(question)), value)
        }
        answerInputChanged()
    }

    /** Opens the choice menu for one field of a structured answer. */
    internal fun chooseStructuredAnswer(
        identity: String,
        index: Int,
        onDismiss: () -> Unit,
        anchor: () -> Frame
    ) {
        // The identity check ties the menu to the math answer currently shown, so a stale field
        // cannot open a menu.
        if (identity != mathAnswerIdentity || !readerActive || !questionImagesReady() || !canEditAnswer()) return
        val question = (if (screen == "practice") freeQuestion() else currentQuestion()) ?: return
        val response = LearningStructuredResponse.from(question) ?: return
        // Blank-type responses are typed, not picked, so they get no menu; out-of-range field
        // indexes are ignored.
        if (response.kind == "blanks" || index < 0 || index >= response.labels.size) return
        val draft = response.draft(textAnswer)
        // With unique choices, options already used by another field are disabled.
        val disabled = if (response.uniqueChoices) {
            // Choice values are 1-based strings, so with fields ["2", "", "1"] and index 1,
            // choices 0 and 1 are disabled.
            response.choices.indices.filter { choice ->
                draft.indices.any { it != index && draft[it] == (choice + 1).toString() }
            }.toSet()
        } else emptySet()
        val options = if (draft[index].isEmpty()) response.choices else response.choices + "清除选择"
        // The clear entry is appended only when the field already holds a value; picking it gives
        // an index equal to choices.size, which maps to "" and clears the field.
        coursePicker.open(options, -1, anchor, "关闭选择菜单", false, true, disabled, onDismiss) { picked: Int ->
            val value = if (picked < response.choices.size) (picked + 1).toString() else ""
            editStructuredField(identity, index, value, true)
        }
    }

    internal fun editStructuredField(identity: String, index: Int, value: String, choice: Boolean) {
        if (identity != mathAnswerIdentity || !readerActive || !questionImagesReady() || !canEditAnswer()) return
        val question = (if (screen == "practice") freeQuestion()
            else if (screen == "task") currentQuestion()
            else null) ?: return
        val response = LearningStructuredResponse.from(question) ?: return
        // Blank-type responses accept only typed values and other kinds accept only picks; values
        // longer than 120 characters are refused.
        if (index < 0 || index >= response.labels.size || value.length > 120 ||
            choice != (response.kind != "blanks")
        ) return
        val draft = response.draft(textAnswer).toMutableList()
        // A non-empty pick must name a known choice and, with unique choices, must not already sit
        // in another field; an empty value clears without these checks.
        if (choice && value.isNotEmpty()) {
            if (response.choice(value) == null) return
            if (response.uniqueChoices && draft.indices.any { it != index && draft[it] == value }) return
        }
        // An unchanged value skips editAnswer entirely, and a serialized draft over 2000
        // characters is dropped rather than truncated.
        if (value != draft[index]) {
            draft[index] = value
            val text = arr(draft).toString()
            if (text.length > 2000) return
            editAnswer(text)
        }
        // Picks trigger update here, while typed values rely on the answerInputChanged call inside
        // editAnswer.
        if (choice) update()
    }

    fun resetWordOrder() {
        if (trialSession?.allowed() == false) return
        if (questionVideo.watching) return
        val question = if (screen == "practice") freeQuestion()
            else if (screen == "task") currentQuestion()
            else null
        if (question?.optString("type") != "wordOrder" || !questionImagesReady() || busy ||
            (pending && screen == "task")
        ) return
        if (practiceFeedback.isNotEmpty()) return
        // Clearing is refused while review feedback or a trial result is on screen, so the shown
        // answer stays intact.
        if (reviewFeedback == null && !(screen == "task" && trialResult() != null)) {
            selected = emptyList()
            draftEdits++
            saveDraft()
            update()
        }
    }

    fun selectOption(id: String) {
        if (trialSession?.allowed() == false) return
        if (questionVideo.watching || taskInstallation.blocks ||
            screen in listOf("practiceQuestions", "trialQuestions") || !questionImagesReady() ||
            (screen == "task" && trialResult() != null) || busy || (pending && screen == "task")
        ) return
        if (practiceFeedback.isNotEmpty()) return
        if (screen == "task" && reviewFeedback != null) return
        val question = if (screen == "practice") freeQuestion() else currentQuestion()
        val type = question?.optString("type")
        // Single-choice questions replace the selection; multiple-choice and word-order questions
        // toggle the id, so [a, b] with a gives [b] and with c gives [a, b, c], keeping tap order.
        selected = if (type != "multipleChoice" && type != "wordOrder") listOf(id)
            else if (id in selected) selected - id
            else selected + id
        draftEdits++
        saveDraft()
        update()
    }

    fun submit() {
        if (questionVideo.watching || !questionImagesReady() || busy || screen != "task") return
        stopSpeech()
        // Checks run in a fixed order: a trial result returns to pending, shown review feedback
        // advances, handwriting questions fail, a pending row is retried, and only then is a new
        // answer scored.
        if (trialResult() != null) {
            trialSession?.returnToPending()
            return
        }
        if (reviewFeedback != null) {
            continueReview()
            return
        }
        val question = currentQuestion()
        if (question != null && questionRequiresHandwriting(question)) {
            fail("这道题需要手写板，请在已支持的设备继续。")
            return
        }
        if (pending) {
            retry()
            return
        }
        val current = currentQuestion() ?: return
        if (!answerReady(current)) {
            fail("请先完成当前题的答案。")
            return
        }
        // Text is sent only for questions of type "text"; other types send empty text with the
        // selected option IDs.
        submitScoringAnswer(current, obj(
            "text" to (if (current.optString("type") == "text") textAnswer else ""),
            "optionIDs" to arr(selected)
        ))
    }

    fun revealReviewAnswer() {
        // Revealing works only on review tasks with no feedback showing and nothing in flight.
        if (questionVideo.watching || busy || pending || reviewFeedback != null ||
            task.optString("kind") != "review"
        ) return
        val question = currentQuestion() ?: return
        if (questionRequiresHandwriting(question)) {
            fail("这道题需要手写板，请在已支持的设备继续。")
            return
        }
        stopSpeech()
        // The reveal is scored as an empty answer with the reveal flag set.
        submitScoringAnswer(question, obj("text" to "", "optionIDs" to arr(emptyList<String>())), true)
    }

    fun continueReview() {
        if (questionVideo.watching || busy || reviewFeedback == null) return
        stopSpeech()
        // Clearing the feedback and the answer state prepares a fresh input for the next review
        // question.
        reviewFeedback = null
        reviewQuestion = null
        textAnswer = ""
        selected = emptyList()
        setMessage("")
        update()
    }

    private fun submitScoringAnswer(question: JSONObject, originalAnswer: JSONObject, reveal: Boolean = false) {
        // The sample is captured before begin, and sender and version are read then so that the
        // stamping callback can detect navigation.
        val sample = slowAnswers.capture(reveal)
        val sender = context
        val version = navigationVersion
        // When begin refuses, nothing is armed or stamped.
        if (!begin()) return
        if (task.optString("kind") == "review") {
            // Review tasks arm feedback for this question's id before the answer is stored.
            answerFeedback.arm(feedbackKey(question.optString("id")))
        }
        slowAnswers.stamp(sample) { stamped ->
            // Drop the answer if the page moved on while the sample was being stamped.
            if (sender == context && version == navigationVersion && screen == "task") {
                persistScoringAnswer(question, originalAnswer, reveal, stamped)
            }
        }
    }

    private fun persistScoringAnswer(
        question: JSONObject,
        originalAnswer: JSONObject,
        reveal: Boolean,
        sample: JSONObject
    ) {
        // Tasks that canBuffer accepts take the buffered path and never stage a row.
        if (canBuffer(task)) {
            saveBufferedAnswer(question, originalAnswer, reveal, sample)
            return
        }
        val revision = task.optInt("revision")
        val taskID = task.optString("id")
        // Revision, task id and the activity record are read before the async calls, so they
        // reflect the task at submission time.
        val record = activityRecord(question, task)
        // The generated id serves as both the operation ID in the payload and the staged row's id.
        local("uuid", obj()) { id ->
            val payload = obj(
                "operationID" to id.optString("value"), "revision" to revision,
                "questionID" to question.optString("id"), "answer" to originalAnswer
            )
            if (reveal) payload.put("reveal", true)
            val row = obj(
                "scope" to scope, "id" to id.optString("value"),
                "taskID" to taskID, "payload" to payload.toString()
            )
            if (record != null) row.put("activityRecord", record)
            // After staging, the slow-answer sample is tied to the row id; a task retired
            // meanwhile only clears busy, otherwise the row becomes pending and is sent.
            local("stage", row, { slowAnswers.saved(sample, row.optString("id")) }) {
                if (taskID in retiredTasks) {
                    busy = false
                    update()
                } else {
                    pendingRow = row
                    pending = true
                    sendPending()
                }
            }
        }
    }
}
