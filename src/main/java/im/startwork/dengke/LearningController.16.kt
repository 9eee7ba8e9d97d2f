// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This part of the LearningController class holds the error notice handling, the local and
// transport request helpers, the authorized request path with its token renewal, and the
// question-content request path. The members below are declared in other parts of the class
// and are used here:
//   fun isParentTrial(): Boolean
//   internal val requiresLegalConsent: Boolean
//   private var message: String
//   private val scope: String
//   private val context: String
//   internal fun update()
//   private fun saveSession(onFailure: () -> Unit, done: () -> Unit)

/**
 * All native work goes through port; enableMetrics is only forwarded to syncTrace.
 */
internal class LearningController(
    port: LearningHomeRefreshWork,
    enableMetrics: Boolean = false
) {
    private var busy = false
    /**
     * Captured when a request is sent; if it has changed by the time the reply arrives, sync, task
     * and reward replies become status 0, and question-content replies are dropped.
     */
    private var configurationEpoch = 0
    private var course = JSONObject()
    private var errorNotice: LearningNotice? = null
    private var family = ""
    private var homeRefreshing = false
    /**
     * Looked up by the task id in a "tasks/<id>/enter" or "tasks/<id>/makeup" path to find the
     * courseID of that task.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    private var navigationVersion = 0
    private val questionContentCache = LearningQuestionContentCache()
    /**
     * Courses whose question content could not be validated or hydrated; nothing here removes an
     * entry, so later requests for that course take the plain authorized route.
     */
    private val questionTransportFailures = mutableSetOf<String>()
    private var restoringHome = false
    private val port: LearningHomeRefreshWork
    private val syncTrace = LearningSyncTrace(enableMetrics)
    private var baseURL = ""
    private var token = ""
    private var refreshToken = ""
    /**
     * Callbacks from requests that received a 401; each is called once with the renewal result,
     * then the list is emptied.
     */
    private val renewalWaiters = mutableListOf<LocalResponse>()
    private var profile = JSONObject()
    private var screen = "opening"
    /**
     * Keyed by the part of an upload scope before its last '|', and a missing key counts as 0; an
     * upload reply is turned into status 0 if this value moved while the upload ran.
     */
    private val courseFileEpochs = mutableMapOf<String, Int>()

    init {
        this.port = port
    }
}
