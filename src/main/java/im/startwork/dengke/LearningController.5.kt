// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file shows part 5 of 42 of the LearningController class. This part holds the draft-mode
// navigation and actions, the parent input callbacks, and the base URL, phone and account properties.
// Members used here, declared in other parts:
//   private fun resetLegalPresentation()
//   private fun setMessage(value: String)
//   private fun setWallet(value: Int?)
//   fun milliseconds(): Long
//   private fun resetAnswers()
//   private fun getScope(): String
//   private fun getContext(): String
//   fun update()
//   internal fun parentNavigate(value: String)
//   fun openStudyMaterialSurface(material: JSONObject, extra: JSONObject? = null)
//   fun startPractice(questions: List<JSONObject>, materials: List<JSONObject>, identity: String, extra: List<JSONObject>? = null, returnScreen: String? = null, draft: Boolean = false, resume: Boolean = false, onDone: (() -> Unit)? = null)
//   fun stopSpeech()
//   fun speak(text: String, interrupt: Boolean = false)
class LearningController {
    private var busy: Boolean
    private var conflict: Boolean
    private var homeCachedPoints: Int?
    private var homeReady: Boolean
    /**
     * Incremented by each draft navigation. speakDraftStudyItem compares a value passed to it
     * against this counter and stays silent if they differ.
     */
    private var navigationVersion: Int
    private var pending: Boolean
    private var pendingAccountDeletion: PendingAccountDeletion?
    private var pendingRow: JSONObject?
    private var refreshing: Boolean
    private var restoringHome: Boolean
    private var reviewFeedback: JSONObject?
    private var reviewQuestion: JSONObject?
    private var sessionGeneration: Int
    private var trialSession: LearningTrialSession?
    private val port: LearningHomeRefreshWork
    private val parent: LearningParent
    private var taskReturn: String
    private var supplementalLessonID: String
    internal var parentRewardInputChanged: () -> Unit
    internal var parentLibraryInputChanged: () -> Unit
    internal var parentChildInputChanged: () -> Unit
    var publicBankBaseURL: String
    private var loginSending = false
    private var loginSubmitting = false
    var phone: String
    var code: String
    var challengeCode: String
    internal val legalVersion: String
    internal val upgrades: LearningAppUpgrade
    var appVersionDescription: String
        private set
    private var loginChallenge: String
    private var loginVerificationError: String
    private var loginDelivery: String
    private var entryChallenge: String
    private var token: String
    private var refreshToken: String
    private val renewalWaiters: MutableList<(JSONObject) -> Unit>
    private var family: String
    private var profile: JSONObject
    private var childID: String
    private var screen: String
    private var catalog: List<JSONObject>
    private var snapshot: JSONObject
    private var course: JSONObject
    private val coursePackages: MutableMap<String, JSONObject> = mutableMapOf()
    private val courseResidency: CourseResidency
    private var task: JSONObject
    private var activityTasks: List<JSONObject>
    private var activityContinuation: String
    private var textAnswer: String
    private var selected: List<String>
    private var selectedLessonID: String
}
