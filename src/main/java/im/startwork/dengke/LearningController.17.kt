// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** Coordinates the signed-in session, learner selection and learning requests. */
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val parent: LearningParent,
    private var readingControls: LearningReadingControls,
    private val firstRunGuide: LearningFirstRunGuide,
    private val appLock: LearningAppLock,
    private val membershipPrompt: ChallengeMembershipPrompt,
    private val courseResidency: CourseResidency
) {
    /**
     * Name of the current screen; the shown code uses "opening", "login", "guardian", "courses"
     * and "course", and restoreSession runs only from "login" or "opening".
     */
    private var screen = "opening"
    private var accountRestored = false
    private var homeReady = false
    private var refreshing = false
    private var disconnecting = false
    private var loginSubmitting = false
    private var legalAccepted = false
    private var navigationVersion = 0
    private var restoringHome = false
    /**
     * Incremented each time a saved credential is restored and each time the session expires.
     */
    private var sessionGeneration = 0
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var refreshToken = ""
    /**
     * Cleared together with resetting `refreshing` when the session expires.
     */
    private val renewalWaiters = mutableListOf<((JSONObject) -> Unit)>()
    private var profile = JSONObject()
    private var catalog = listOf<JSONObject>()
    private var snapshot = JSONObject()
    private var activityTasks = listOf<JSONObject>()
    private var activityContinuation = ""

    private var family = ""
    private var childID = ""
    private var course = JSONObject()
    private var task = JSONObject()
    private var pending = false
    private var pendingRow: JSONObject? = null
    private var conflict = false
    private var selected = emptyList<String>()
    private var textAnswer = ""
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null

    /**
     * Set to "course" when a task request starts from the "course" or "courses" screen.
     */
    private var taskReturn: String? = null
    /**
     * Readable from outside but written only here; restoreSession and logout do nothing while it
     * is true.
     */
    var busy = false
        private set
    private var token = ""
}
