// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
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
}
