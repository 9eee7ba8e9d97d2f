// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController(
    private val port: LearningHomeRefreshWork,
    private val parent: LearningParent,
    private val appLock: LearningAppLock,
    private val activityStatistics: LearningActivitySync,
    private val courseDownloads: LearningCourseDownloads,
    private val parentTrial: LearningParentTrial,
    private val courseResidency: CourseResidency
) {
    /**
     * login returns early while this is set, and callbacks in the login and restore paths clear it
     * once their flow ends.
     */
    private var busy = false
    private var cachedCatalogDistribution: String? = null
    /**
     * Each HomeRefreshWait records this, navigationVersion and the owner context, and
     * homeRefreshCurrent treats a wait as stale once any of them differs.
     */
    private var configurationEpoch = 0
    private var conflict = false
    private var homeCachedPoints: Int? = null
    private var homeReady = false
    private var homeRefreshWait: HomeRefreshWait? = null
    private var homeRefreshing = false
    private var legalAccepted = false
    private var loginSubmitting = false
    private var manualHomeOwner: HomeRefreshWait? = null
    private var manualHomeRefresh = false
    private var navigationVersion = 0
    private var pending = false
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private var pendingRow: JSONObject? = null
    private var restoringHome = false
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    /**
     * Incremented each time a login is adopted.
     */
    private var sessionGeneration = 0
    private var baseURL = ""
    private var phone = ""
    private var code = ""
    private var legalPrompt = ""
    private var loginChallenge = ""
    private var loginServer = ""
    /**
     * login requires the trimmed phone to equal this and the trimmed base URL without trailing
     * slashes to equal loginServer, so a code is only sent for the phone and server its challenge
     * was issued for.
     */
    private var loginPhone = ""
    private var loginVerificationError = ""
    private var token = ""
    private var refreshToken = ""
    private var family = ""
    private var profile: JSONObject = obj()
    private var childID = ""
    private var screen = "login"
    private var catalog: List<JSONObject> = emptyList()
    private var snapshot: JSONObject = obj()
    private var course: JSONObject = obj()
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task: JSONObject = obj()
    private var activityTasks: List<JSONObject> = emptyList()
    private var activityContinuation = ""
    private var journalRows: List<JSONObject> = emptyList()
    /**
     * restoreBufferedTasks skips any task ID held here.
     */
    private val retiredTasks = mutableSetOf<String>()
    /**
     * Filled from the saved acknowledgement IDs, which are loaded only when the journal has a
     * conflict row.
     */
    private val acknowledgedConflicts = mutableSetOf<String>()
    private var foreground = false
}
