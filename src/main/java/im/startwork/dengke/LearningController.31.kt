// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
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
}
