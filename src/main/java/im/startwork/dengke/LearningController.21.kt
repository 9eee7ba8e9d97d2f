// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * coursePackages and knownTasks are mutable maps passed in by the caller. coursePackages goes into
 * every home archive, and knownTasks links a task id to its course in prepareCourseUpdate.
 */
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val rewards: LearningRewards,
    private val reports: LearningReports,
    private val homeHistory: LearningHomeHistory,
    private val coursePackages: MutableMap<String, JSONObject>,
    private val knownTasks: MutableMap<String, JSONObject>
) {
    private var token = ""
    private var family = ""
    private var profile = JSONObject()
    /**
     * Every request path includes childID, and a sync response is rejected unless its childID
     * matches the value captured when the request started.
     */
    private var childID = ""

    /**
     * The code uses three values here. Silent refresh only runs on "courses",
     * refreshCourseOverview only on "course", and fetchHome switches to "courses" unless it keeps
     * the current navigation.
     */
    private var screen = "home"
    private var catalog: List<JSONObject> = emptyList()
    private var snapshot: JSONObject? = null
    private var journalRows: List<JSONObject> = emptyList()
    private var busy = false
    private var homeReady = false
    private var restoringHome = false
    private var foreground = true
    private var pending = false
    private var syncingAnswers = false
    private var syncingLearning = false

    private var dailyReadRunning = false
    private var refreshing = false
    private var homeRefreshing = false
    private var manualHomeRefresh = false
    private var loginSubmitting = false
    /**
     * A generation counter that fetchHome increments for each read. A read whose number is no
     * longer the latest fails current().
     */
    private var homeRead = 0
    /**
     * fetchHome re-captures this after its own cache restore and acceptSnapshot, so only a change
     * made by other code invalidates an ongoing read.
     */
    private var snapshotVersion = 0
    private var cachedCatalogDistribution: String? = null
    private var navigationVersion = 0
    private var configurationEpoch = 0
    private var homeRefreshWait: HomeRefreshWait? = null
    private var manualHomeOwner: HomeRefreshWait? = null
}
