// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.time.TimeSource

/**
 * Most state is exposed through properties with private setters, so outside code can read it but
 * only members of this class can change it.
 */
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val parent: LearningParent,
    private val appConfiguration: LearningAppConfiguration,
    private val legalVersion: String,
) {
    /**
     * All three flags start false.
     */
    private var syncingLearning = false; private var syncingAnswers = false; private var refreshing = false
    var busy = false
        private set
    var profile = JSONObject()
        private set
    /**
     * Starts as "loading" until the class itself assigns another value.
     */
    var screen = "loading"
        private set
    /**
     * Unlike most fields, phone and code have public setters, so callers may write them directly;
     * both start empty.
     */
    var phone = ""; var code = ""
    var deletionMailNotice = ""
        private set
    var baseURL = ""
    internal var guardianPrivacyError = ""
        private set
    var legalPrompt = ""
        private set
    internal var errorNotice: LearningNotice? = null
        private set
    private var loginChallenge = ""; private var loginServer = ""; private var loginPhone = ""
    var loginVerificationError = ""
        private set
    var loginDelivery = ""
        private set
    /**
     * Nullable, so null stays distinct from an empty string.
     */
    private var automaticallySubmittedCode: String? = null
    /**
     * A monotonic mark taken at construction; elapsed time read from it is unaffected by
     * wall-clock changes.
     */
    private val clock = TimeSource.Monotonic.markNow()
    private val codeSentAt = mutableMapOf<String, Long>()
    private var token = ""
    private val renewalWaiters = mutableListOf<(JSONObject) -> Unit>()
    /**
     * Lateinit: reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var family: String
    var childID = ""
        private set
    /**
     * Held as read-only lists, so a change replaces the whole list rather than editing it in
     * place.
     */
    var catalog: List<JSONObject> = emptyList()
        private set
    var choices: List<JSONObject> = emptyList()
        private set
    var snapshot = JSONObject()
        private set
    private var choiceLesson = JSONObject()
    var course = JSONObject()
        private set
    var task = JSONObject()
        private set
    /**
     * Null points means no cached value, which differs from a cached zero.
     */
    private var walletVersion = 0; private var homeCachedPoints: Int? = null
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private val courseResidency = CourseResidency()
    private var legalAccepted = false
    private var sessionGeneration = 0
}
