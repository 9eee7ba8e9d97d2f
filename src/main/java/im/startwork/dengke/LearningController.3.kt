// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.properties.Delegates

class LearningController(
    port: NativePort,
    answerInputChanged: (() -> Unit)? = null,
    val changed: () -> Unit
) {
    /**
     * busy, conflict, pending and readingUptime must all be false before updateSlowTiming lets
     * slow-answer timing start.
     */
    private var busy = false
    var cardIndex = 0
    private var conflict = false
    private var draftEdits = 0
    var errorNotice: LearningNotice? = null
    private var navigationVersion = 0
    private var pending = false
    var practiceIndex = 0
    var reviewFeedback: JSONObject? = null
    private var trialSession: LearningTrialSession? = null

    internal val parent = LearningParent()

    internal var readingControls =
        LearningReadingControls(
            timing = DebugTiming
        )

    internal val firstRunGuide = LearningFirstRunGuide()
    internal val ink = LearningInkInput()
    internal val mathAnswers = LearningMathAnswerState()

    internal var configurationClientIdentity: String = ""
    internal val appConfiguration = LearningAppConfiguration()

    internal val rewards = LearningRewards()
    internal val appLock = LearningAppLock()
    internal val reports = LearningReports()
    internal val parentRewards = LearningParentRewards()

    internal var routerCenterBaseURL: String = ""
    internal var routerLocalBaseURL: String = ""

    internal val routerCenter = LearningRouterCenter()
    internal val parentDevices = LearningParentDevices()
    internal val parentLibrary = LearningParentLibrary()
    internal val parentHistory = LearningParentHistory()
    internal val learningData = LearningData()
    internal val homeHistory = LearningHomeHistory()
    internal val membershipPrompt = ChallengeMembershipPrompt()
    internal val courseTotals = LearningCourseTotals()
    internal val activityStatistics = LearningActivitySync()
    internal val slowAnswers = LearningChallengeSlowAnswers()

    private var baseURL = ""
    private var token = ""
    private var childID = ""
    private var screen = "splash"
    private var course = JSONObject()
    private var task = JSONObject()
    var textAnswer = ""
    var selected: List<String> = emptyList()
    var practiceFeedback = ""
    var practiceKey = ""
    private var foreground = false
    private var answerInputChanged: () -> Unit = answerInputChanged ?: changed
}
