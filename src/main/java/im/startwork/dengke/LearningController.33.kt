// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Work goes out through port and helper calls with callbacks, so this mutable state must stay
 * consistent between a request and its reply.
 */
class LearningController(private val port: LearningHomeRefreshWork) {
    var screen = "login"; private set
    var childID = ""
    /**
     * These hold the in-progress answer, and acceptServerProgress clears both once conflicts are
     * acknowledged.
     */
    private var selected: List<String> = emptyList(); private var textAnswer = ""

    /**
     * pending and pendingRow describe the one answer sendPending posts, and both are cleared on a
     * settled or conflicting reply.
     */
    private var task: JSONObject = obj(); private var pending = false; private var pendingRow: JSONObject? = null
    private var reviewFeedback: JSONObject? = null
    private var activityTasks: List<JSONObject> = emptyList(); private var activityContinuation: String? = null
    private var conflict = false
    private var journalRows: List<JSONObject> = emptyList()
    private val knownTasks: MutableMap<String, JSONObject> = mutableMapOf()
    private val retiredTasks: MutableSet<String> = mutableSetOf()
    /**
     * Holds the IDs of conflict rows the user has accepted; acceptServerProgress adds to it only
     * after the union has been saved locally.
     */
    private val acknowledgedConflicts: MutableSet<String> = mutableSetOf()
    private var syncingAnswers = false
    private var serverProgressReady = false
    private var savingConflictAcknowledgements = false
    private var answerSyncMessage = ""
    private var answerFailures = 0
    /**
     * Captured when a request starts, so a mismatch on reply means the response belongs to an
     * older configuration.
     */
    private var configurationEpoch = 0
    private var busy = false
}
