/*
 * Holds the client-side state of a learning app in one class. That state covers login and token
 * fields, the current screen string, the course catalog and package maps, and practice, study,
 * history and notebook positions. It also holds a set of collaborator objects typed by area, such
 * as rewards, reports, parent features and sync. Most content is held as Kuikly JSONObject values,
 * either as single nullable fields or in maps keyed by String. Every field starts from a fixed
 * default, so a new instance begins with empty lists, false flags and zero counters.
 */
// Another version of LearningController, out of the build: it takes StartWorkAPI, LearningDevice and
// other classes that exist nowhere. Its capabilities list and notebookUndoAt stand in LearningController.kt.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.properties.Delegates

/**
 * Only parentTime, changed and port are declared private val, so only they remain reachable as
 * properties after construction. Every other parameter is a plain constructor parameter, which
 * Kotlin lets only property initializers and init blocks read. parentTime is a function rather
 * than a stored Long, so each call can give a fresh value, unlike the clock field, which holds one
 * Long for the instance's life.
 */
class LearningController(
    device: LearningDevice,
    api: StartWorkAPI,
    question: LearningQuestion,
    practice: LearningPracticePort,
    study: LearningStudyService,
    kuiklyAPI: StartWorkKuiklyAPI,
    feedback: LearningFeedback,
    imageActions: LearningPlatformActions,
    persistence: LearningPersistence,
    review: LearningReviewCache,
    recorder: LearningAudioRecorder,
    media: LearningAudioPlayer,
    private val parentTime: () -> Long,
    private val changed: () -> Unit,
    private val port: LearningHomeRefreshWork,
    law: LearningLegal,
    voiceController: LearningVoiceInputController,
) {
    /**
     * Flags in this block start false and Int counters start at zero. The Long fields, such as
     * cardRevision, lastAnswerSync, lastLearningSync, learningRetryAt, notebookUndoAt and
     * retryAnswersAt, start at 0L.
     */
    private var accountRestored = false
    /**
     * Declared Boolean? and starting at null, so readers must handle three states: null, true and
     * false. A plain if on it will not compile without a null check or an explicit comparison.
     */
    private var analyticsConsent: Boolean? = null
    private var answerFailures = 0
    private var arrangementRefreshPending = false
    private var busy = false
    private var cachedCatalogDistribution: String? = null
    private var cardIndex = 0
    private var cardRevision = 0L
    private var choiceInputCourse: JSONObject? = null
    private var closeGuest: (() -> Unit)? = null
    private var configurationEpoch = 0
    private var conflict = false
    private var dailyReadRunning = false
    private var deletionMailExpanded = false
    private var deletionMailGeneration = 0
    private var directoryRevision = 0
    private var disconnecting = false
    private var draftEdits = 0
    /**
     * Null until assigned; when set it bundles two Strings and an Int, read back as first, second
     * and third.
     */
    private var draftRestore: Triple<String, String, Int>? = null
    private var entryAction: EntryAction? = null
    private var errorNotice: LearningNotice? = null
    private var followingAppLink = false
    /**
     * The type is LearningController itself, so one controller can hold a second, nested one. It
     * starts null, as does the closeGuest callback beside it.
     */
    private var guestController: LearningController? = null
    private var guestReportOrigin: String? = null
    private var guestUsage: GuestFamilyUsage? = null
    private var historyDaysScrollOffset = 0f
    private var historyDetailsFailed = false
    private var historyDetailsLoading = false
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var historyQuestionReader: HistoryQuestionReader? = null
    private var historyRangeOpen = false
    private var historyResumeFailed = false
    private var historyResumeLoading = false
    private var historySelection: HistoryActivity? = null
    private var homeCachedPoints: Int? = null
    private var homeRead = 0
    private var homeReady = false
    private var homeRefreshWait: HomeRefreshWait? = null
    private var homeRefreshing = false
    private var inspectionLifecycleRevision = 0
    private var knownTaskRevision = 0
    private var lastAnswerSync = 0L
    /**
     * Unlike the other Long fields here, lastDailyAttempt and lastLiveBaseline are Long? and start
     * at null, so an absent value stays distinct from zero.
     */
    private var lastDailyAttempt: Long? = null
    private var lastLearningSync = 0L
    private var lastLiveBaseline: Long? = null
    private var learningFailures = 0
    private var learningRetryAt = 0L
    private var legalAccepted = false
    private var legalDocumentGeneration = 0
    private var lessonPageReturn: LessonPageReturn? = null
    private var localPracticeIndex: LocalPracticeIndex? = null
    private var loginSending = false
    private var loginSubmitting = false
    private var makeupAfterBankingTaskID: String? = null
    private var manualHomeOwner: HomeRefreshWait? = null
    private var manualHomeRefresh = false
    private var navigationVersion = 0
    private var networkUnavailable = false
    /**
     * Fields declared var with read-only types, like this Set, change only by assigning a whole
     * new collection. Fields declared MutableSet or MutableMap, such as questionTransportFailures
     * and knownTasks, change in place and keep the same object.
     */
    private var notebookOpenMistakes: Set<String> = emptySet()
    private var notebookPickerRequest = 0
    private var notebookPickerState: NotebookFilterPicker? = null
    private var notebookSolidExpanded = false
    private var notebookUndoEntry: JSONObject? = null
    private var onPracticeReturn: (() -> Unit)? = null
    private var openedImage: CourseImagePreview? = null
    private var pending = false
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private var pendingReviewStart: PendingReviewStart? = null
    private var pendingRow: JSONObject? = null
    /**
     * Null until set; when set it pairs a SpeedrunStart with the LearningNotice kept alongside it.
     */
    private var pendingSpeedrunStart: Pair<SpeedrunStart, LearningNotice>? = null
    private var practiceFromResult = false
    private var practiceIndex = 0
    private var practiceRecommendedCount: Int? = null
    private var practiceSessionRevision = 0
    private var practiceVideoActivity = 0
    private var questionHint: OpenQuestionHint? = null
    private var readingHintManifest = false
    private var readingUptime = false
    private var reconnectRefreshPending = false
    private var refreshing = false
    private var repairedHintCourse: JSONObject? = null
    private var restoringHome = false
    private var retryAnswersAt = 0L
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var savingConflictAcknowledgements = false
    private var selectedAboutDocument: LegalDocument? = null
    private var serverProgressReady = false
    private var sessionGeneration = 0
    private var situationExplanation = false
    private var snapshotVersion = 0
    private var studyMaterialSource: JSONObject? = null
    private var studyMenuOffset = 0f
    private var studyPracticeReadingsExpanded = false
    private var studyReadingsExpanded = false
    private var studySectionIndex = 0
    private var studySectionOffset = 0f
    private var studyTranscriptExpanded = false
    private var syncingAnswers = false
    private var syncingLearning = false
    private var trialSession: LearningTrialSession? = null
    private var uptimeRequest = 0
    private var wallet: Int? = null
    private var walletVersion = 0
    private var wantsRouterBinding = false
    private var wordsAlphabetical = false
    /**
     * The val fields typed with collaborator classes have no initializer here. Kotlin therefore
     * requires each to be assigned exactly once while the instance is built, and none can be
     * reassigned afterwards.
     */
    private val questionContentCache: LearningQuestionContentCache
    /**
     * A set, so adding the same String twice leaves a single entry.
     */
    private val questionTransportFailures: MutableSet<String> = mutableSetOf()
    private val questionPreload: LearningQuestionPreload
    private val parent: LearningParent
    private var readingControls: LearningReadingControls? = null
    private val firstRunGuide: LearningFirstRunGuide
    private val ink: LearningInkInput
    private val mathAnswers: LearningMathAnswerState
    /**
     * Delegates.notNull makes reading this before its first assignment throw
     * IllegalStateException. Being internal, it can be read and set by other code in the same
     * module, unlike the private fields around it.
     */
    internal var mathSymbolBar: MathSymbolBar by Delegates.notNull()
    private var configurationClientIdentity: String? = null
    private val appConfiguration: LearningAppConfiguration
    private val rewards: LearningRewards
    private val appLock: LearningAppLock
    private val reports: LearningReports
    private val parentRewards: LearningParentRewards
    private var routerCenterBaseURL: String? = null
    private var routerLocalBaseURL: String? = null
    private var configuredRouterOrigin: String? = null
    private val routerCenter: LearningRouterCenter
    private val parentDevices: LearningParentDevices
    private val parentLibrary: LearningParentLibrary
    private val parentHistory: LearningParentHistory
    private val learningData: LearningData
    private val homeHistory: LearningHomeHistory
    private val membershipPrompt: ChallengeMembershipPrompt
    private val courseTotals: LearningCourseTotals
    private val activityStatistics: LearningActivitySync
    private val slowAnswers: LearningChallengeSlowAnswers
    private val syncTrace: LearningSyncTrace
    private val syncDiagnostics: LearningSyncDiagnostics
    private val parentMembership: LearningMembership
    /**
     * Has the same LearningMembership type as parentMembership, but as a separate field it can
     * hold its own object.
     */
    private val parentPointTopUp: LearningMembership
    private val parentStorage: LearningStorage
    private val courseDownloads: LearningCourseDownloads
    private val taskInstallation: LearningTaskInstallation
    private val parentTrial: LearningParentTrial
    private val challengeMenu: LearningChallengeMenu
    private val courseEntryPreview: LearningLessonEntryPreview
    private var taskReturn: String? = null
    private var supplementalLessonID: String? = null
    private var practiceMenuReturn: String? = null
    private var practicePickerReturn: String? = null
    private var practiceProjectionSignature: String? = null
    private val practiceProjections: MutableMap<String, JSONObject> = mutableMapOf()
    private var parentRewardInputChanged: (() -> Unit)? = null
    private var parentLibraryInputChanged: (() -> Unit)? = null
    private var parentChildInputChanged: (() -> Unit)? = null
    private var publicBankBaseURL: String? = null
    private var baseURL: String? = null
    /**
     * These login input fields start as empty strings rather than null, so they can be read,
     * compared and measured without a null check.
     */
    private var phone = ""
    private var code = ""
    private var challengeCode = ""
    private val legalVersion: String
    private val upgrades: LearningAppUpgrade
    private var appVersionDescription: String? = null
    private var legalPrompt: String? = null
    private var guardianPrivacyError: String? = null
    private var deletionMailNotice: String? = null
    private var loginChallenge: String? = null
    private var loginServer: String? = null
    private var loginPhone: String? = null
    private var automaticallySubmittedCode: String? = null
    private var loginVerificationError: String? = null
    private var loginDelivery: String? = null
    /**
     * A plain Long val, fixed once at construction, in contrast to the parentTime function passed
     * in.
     */
    private val clock: Long
    /**
     * Maps a String key to a Long; putting the same key again replaces the earlier value rather
     * than adding a second one.
     */
    private val codeSentAt: MutableMap<String, Long> = mutableMapOf()
    private var entryChallenge: String? = null
    private var token: String? = null
    private var refreshToken: String? = null
    /**
     * Each callback takes a JSONObject. A MutableList keeps them in the order added and allows the
     * same callback to appear twice.
     */
    private val renewalWaiters: MutableList<(JSONObject) -> Unit> = mutableListOf()
    private var family: String? = null
    private var profile: JSONObject? = null
    private var childID: String? = null
    /**
     * A plain String rather than an enum, so any String value compiles as a screen.
     */
    private var screen = "login"
    private var message: String? = null
    private var catalog: List<JSONObject> = emptyList()
    private var choices: List<JSONObject> = emptyList()
    private var choiceLesson: JSONObject? = null
    private var snapshot: JSONObject? = null
    private var course: JSONObject? = null
    /**
     * Keyed by String, so each key holds at most one JSONObject package; courseFileEpochs and
     * courseAuxReturns follow the same one-value-per-key rule.
     */
    private val coursePackages: MutableMap<String, JSONObject> = mutableMapOf()
    private val courseResidency: CourseResidency
    private var task: JSONObject? = null
    private var activityTasks: List<JSONObject> = emptyList()
    private var activityContinuation: String? = null
    private var resultOriginalReturn: String? = null
    private var resultOriginal: JSONObject? = null
    private var textAnswer = ""
    private var selected: List<String> = emptyList()
    private var practiceFeedback: String? = null
    private var freeQuestions: List<JSONObject> = emptyList()
    private var practiceReturn: String? = null
    private var practiceKey: String? = null
    private var narratedMaterials: Set<String> = emptySet()
    private var practiceResults: List<JSONObject> = emptyList()
    private var practiceSources: List<JSONObject> = emptyList()
    private var learningSyncMessage: String? = null
    private var selectedLessonID: String? = null
    private var selectedVocabularyActivity: String? = null
    private var wordSearch = ""
    private var wordFilter: String? = null
    private var expandedWordID: String? = null
    private var cardItems: List<JSONObject> = emptyList()
    private var cardBritish = false
    private var cardPracticeOwner: String? = null
    private var studyItem: JSONObject? = null
    private var studyMaterial: JSONObject? = null
    private var studyMaterialReturn: String? = null
    private val coursePicker: LearningCoursePicker
    private var cardReturn: String? = null
    private var historyPractice: JSONObject? = null
    private var historyResume: JSONObject? = null
    private var historyScope: String? = null
    private var historyDay: String? = null
    private var historyLesson: String? = null
    private var notebookFilter: String? = null
    private var notebookSearch = ""
    private var notebookTime: String? = null
    private var notebookType: String? = null
    private var notebookLesson: String? = null
    private var swipeMistakeID: String? = null
    private var notebookOriginal: JSONObject? = null
    private var notebookPickerOwner: String? = null
    private var notebookAudioOwner: String? = null
    private var notebookAudioWords: Map<String, List<String>> = emptyMap()
    private var notebookSpeechKey: String? = null
    private var notebookUndoID: String? = null
    private val learningFeed: LearningFeed
    private var historyIdentity: String? = null
    private val courseAuxReturns: MutableMap<String, String> = mutableMapOf()
    private var historyReturn: String? = null
    private val historyReader: LearningHistoryReader
    private var historyLimit = 0
    private var selectedHistoryDay: String? = null
    /**
     * historyDetails keeps one JSONObject per String key, while historyPendingCaches below records
     * only which keys are present.
     */
    private val historyDetails: MutableMap<String, JSONObject> = mutableMapOf()
    private val historyPendingCaches: MutableSet<String> = mutableSetOf()
    private var studyReturn: String? = null
    private var studyItemReturn: String? = null
    private var learningContentReturn: String? = null
    private var learningContentID: String? = null
    private var learningLessonID: String? = null
    private var learningContentsFilter: String? = null
    private var expandedDirectoryUnits: Set<String> = emptySet()
    private var practiceMaterials: List<JSONObject> = emptyList()
    private var journalRows: List<JSONObject> = emptyList()
    private val knownTasks: MutableMap<String, JSONObject> = mutableMapOf()
    private val retiredTasks: MutableSet<String> = mutableSetOf()
    /**
     * enteredTasks is a read-only Set replaced as a whole. retiredTasks and acknowledgedConflicts,
     * just above and below it, are MutableSets changed in place.
     */
    private var enteredTasks: Set<String> = emptySet()
    private val acknowledgedConflicts: MutableSet<String> = mutableSetOf()
    private val challengePositions: LearningChallengePositionSync
    private var answerSyncMessage: String? = null
    private var foreground = false
    private val uptimeClock: LearningUptimeClock
    private val dayClock: LearningDayClock
    private var presentedDay: String? = null
    private val courseFileEpochs: MutableMap<String, Int> = mutableMapOf()
    private val imageMedia: LearningImageMedia
    private val courseCovers: LearningCourseCovers
    private var hintRepairError: String? = null
    /**
     * The callback fields from here on are nullable function types that start null, so each call
     * needs a safe call or a null check. The UIVersion ones return an Int; the others return
     * nothing.
     */
    private var hintVideoChanged: (() -> Unit)? = null
    private var hintVideoUIVersion: (() -> Int)? = null
    private var studyVideoOwner: String? = null
    private var inspectionVideoOwner: String? = null
    private var audioChanged: (() -> Unit)? = null
    private var audioUIVersion: (() -> Int)? = null
    private var audioControlUIVersion: (() -> Int)? = null
    private var automaticQuestionAudio: String? = null
    private var answerInputChanged: (() -> Unit)? = null
}
