// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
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
}
