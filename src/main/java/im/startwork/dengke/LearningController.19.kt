// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.time.TimeSource

/**
 * Holds the state of a learning session: login inputs and challenge fields, access and refresh
 * tokens, the profile, family and child, the catalog, course and task, plus busy and syncing
 * flags. Most fields are internal with private setters, so other code in the module can read them
 * but only this class can write them.
 */
class LearningController(
    nativePort: NativePort,
    parentTime: () -> Long = { 0L },
    private val changed: () -> Unit,
) {
    private val port: LearningHomeRefreshWork
    private val parent: LearningParent
    // Marked once when the controller is built, on the monotonic source, so elapsed times read
    // from it count from construction and do not shift when the wall clock changes.
    private val clock = TimeSource.Monotonic.markNow()
    private var routerCenterBaseURL = ""
    // Takes the value routerCenterBaseURL holds during construction, so reassigning
    // routerCenterBaseURL later does not change baseURL.
    private var baseURL = routerCenterBaseURL
    private var legalAccepted = false
    private var legalPrompt = ""
    internal var phone = ""
        private set
    internal var code = ""
        private set
    private var challengeCode = ""
    internal var loginChallenge = ""
    internal var loginServer = ""
    internal var loginPhone = ""
    internal var loginVerificationError = ""
        private set
    internal var loginDelivery = ""
    internal var loginSending = false
    private var loginSubmitting = false
    private val codeSentAt = mutableMapOf<String, Long>()
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private var entryAction: EntryAction? = null
    private var trialSession: LearningTrialSession? = null
    internal var screen = "opening"
        private set
    internal var token = ""
    private var refreshToken = ""
    internal var busy = false
        private set
    private var refreshing = false
    private val renewalWaiters = mutableListOf<(JSONObject) -> Unit>()
    private var sessionGeneration = 0
    internal var profile = obj()
        private set
    internal var family = ""
        private set
    internal var childID = ""
        private set
    internal var catalog = emptyList<JSONObject>()
        private set
    private var cachedCatalogDistribution = ""
    internal var course = obj()
        private set
    internal val coursePackages = mutableMapOf<String, JSONObject>()
    internal val courseResidency: CourseResidency
    internal var task = obj()
        private set
    private var homeReady = false
    private var syncingAnswers = false
    private var syncingLearning = false
}
