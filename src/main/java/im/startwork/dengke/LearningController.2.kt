/*
 * Holds the learner app's session, screen and study state and builds the helper objects that act
 * on it. Each helper gets lambdas that read the controller's fields at call time, so it always
 * sees the current token, child, screen and base address rather than values captured at
 * construction. Requests either go straight to native code (content, image and audio preparation)
 * or through authorized and parentHTTP when they need the session. Helpers report back through
 * update, parentChanged, audioChanged or the injected changed callback. The media players are
 * created lazily, and starting one quiets the others.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import kotlin.time.TimeSource

/**
 * When parentTime is supplied it replaces the controller's own monotonic clock for activity
 * statistics and slow-answer timing; changed goes directly to reading controls, the first-run
 * guide and upgrades.
 */
class LearningController(
    nativePort: NativePort,
    private val parentTime: (() -> Long)? = null,
    private val changed: () -> Unit
) {

    companion object {
        /**
         * One history page; historyLimit starts at this value.
         */
        private const val HISTORY_PAGE = 30
    }

    /**
     * Several helpers decide visibility by checking this string against fixed lists, such as
     * appLock for rewards screens, historyReader for history screens and answerFeedback for task
     * or practice. Renaming a screen value means updating those lists too.
     */
    private var screen = "login"
    private var message = ""
    private var busy = false
    private var errorNotice: LearningNotice? = null
    /**
     * Part of the routerCenter key, which joins baseURL, family, this value and routerOrigin with
     * "|". For example, "B", "F", 2 and "O" give "B|F|2|O", so bumping the generation yields a key
     * that differs from every earlier one.
     */
    private var sessionGeneration = 0

    /**
     * Wraps nativePort; most helpers take this wrapper, while content caching, the parent area,
     * reading controls, the guide and ink input take the raw nativePort.
     */
    private val port = LearningHomeRefreshWork(nativePort)

    private val questionContentCache = LearningQuestionContentCache(nativePort)
    private val questionTransportFailures = mutableSetOf<String>()
    /**
     * To fetch a posted ID, the preload asks the cache to ensure that content, passing the ahead
     * value through. It gives the cache a loader that sends the requested path to the native
     * "contentPrepare" call and hands the reply to done.
     */
    public val questionPreload = LearningQuestionPreload(
        cache = questionContentCache,
        nowMilliseconds = { milliseconds() },
        fetch = { postedID, ahead ->
            questionContentCache.ensure(postedID, ahead) { path, done ->
                nativePort.call("contentPrepare", obj(Pair("path", path)), done)
            }
        }
    )

    public val parent = LearningParent(this, nativePort) { milliseconds() }

    public var readingControls = LearningReadingControls(nativePort, changed)

    public val firstRunGuide = LearningFirstRunGuide(nativePort, changed)

    /**
     * The scope lambda is evaluated on demand. onPendingChanged calls answerInputChanged through
     * the property, so a handler assigned later still receives the notifications.
     */
    private val ink = LearningInkInput(nativePort) { scope }.apply {
        onPendingChanged = { answerInputChanged() }
    }

    private val mathAnswers = LearningMathAnswerState()
    /**
     * Uses Kuikly's observable delegate, so writes reach reactive readers; it starts as null.
     */
    private var mathSymbolBar: Any? by observable(null)

    var configurationClientIdentity: String = ""

    /**
     * The client identity is read each time the helper asks, so it reflects whatever
     * configurationClientIdentity holds at that moment.
     */
    public val appConfiguration = LearningAppConfiguration(nativePort, { baseURL }, ::update,
        { configurationClientIdentity })

    private val rewards = LearningRewards(this, port)
    /**
     * rewardScope gives null unless both childID and token are non-empty; for example, after the
     * token is cleared the lock sees no scope. Snapshot updates go through parentHTTP, and the
     * parent-screen test is true only on rewards or rewardConfirm.
     */
    private val appLock = LearningAppLock(
        port = port,
        rewardScope = {
            rewardScope.takeIf { childID.isNotEmpty() && token.isNotEmpty() }
        },
        currentChildID = { childID },
        plusClock = { rewardClock },
        updateSnapshot = { path, body, handler ->
            parentHTTP(path, body) { response -> handler(response) } },
        isParentScreen = { screen in listOf("rewards", "rewardConfirm") },
        onChanged = { parentChanged() })
    private val reports = LearningReports(this, port)
    private val parentRewards = LearningParentRewards(this, port)

    private var routerCenterBaseURL = ""
    private var routerLocalBaseURL = "http://router.app.example"
    private var configuredRouterOrigin = ""

    // The center is only enabled once the router is configured and the parent has full access.
    public val routerCenter = LearningRouterCenter(
        { local, path, body, done -> routerHTTP(local, path, body, done) },
        { baseURL + "|" + family + "|" + sessionGeneration + "|" + routerOrigin },
        { routerConfigured && parent.hasAccess && !requiresLegalConsent && !isParentTrial() },
        { milliseconds() },
        ::parentChanged
    ).apply {
        // Set right after construction, so every use of routerCenter sees it enabled.
        useSetupInventory = true
    }

    private val parentDevices = LearningParentDevices(this, port)
    private val parentLibrary = LearningParentLibrary(this, port)
    private val parentHistory = LearningParentHistory(this, port)
    private val learningData = LearningData(this, port)
    private val homeHistory = LearningHomeHistory(this, port)
    private val membershipPrompt = ChallengeMembershipPrompt(this)
    /**
     * The callback runs update() and then yields Unit explicitly, so the lambda is () -> Unit
     * whatever update returns.
     */
    private val courseTotals = LearningCourseTotals(this, port) { update(); Unit }

    /**
     * currentTime prefers parentTime and otherwise uses milliseconds elapsed since clock was
     * marked. clock is read only when the lambda runs, not while the property is built.
     */
    public val activityStatistics = LearningActivitySync(
        port, nowMilliseconds = { milliseconds() }, currentTime = {
            parentTime?.invoke() ?: clock.elapsedNow().inWholeMilliseconds
        }, request = { path, body, done -> authorized(path, body, done = done) })

    /**
     * Uses the same time choice as currentTime in activityStatistics.
     */
    private val slowAnswers = LearningChallengeSlowAnswers(
        port, nowMilliseconds = { parentTime?.invoke() ?: clock.elapsedNow().inWholeMilliseconds })

    /**
     * Tracing is eligible only outside the parent trial.
     */
    private val syncTrace = LearningSyncTrace(port, eligible = { !isParentTrial() })
    /**
     * Diagnostics count as visible only when the parent has access and is on the
     * parentSyncDiagnostics page.
     */
    private val syncDiagnostics = LearningSyncDiagnostics(port, holderProfile = { rewardOwner },
        visible = { parent.hasAccess && parent.page == "parentSyncDiagnostics" }, onChanged = { parentChanged() })

    private val parentMembership = LearningMembership(this, port, { rewardOwner }) {
        parentChanged()
    }

    /**
     * A second membership helper for the same owner; it differs only in the isPointTopUp flag.
     */
    private val parentPointTopUp = LearningMembership(this, port, { rewardOwner }, isPointTopUp = true) {
        parentChanged()
    }

    /**
     * Storage is visible only on the parentStorage page with parent access. It receives the
     * history cutoff for the current learning day, the set of protected history details, and a
     * callback that forgets the details it passes back.
     */
    private val parentStorage = LearningStorage(port, { rewardOwner }, { rewardScope },
        visible = { parent.hasAccess && parent.page == "parentStorage" }, { parentChanged() },
        { historyCacheCutoff(learningDay()) }, { protectedHistoryDetails() }) { forgetHistoryDetails(it) }

    private val courseDownloads = LearningCourseDownloads(this, port)

    private val taskInstallation = LearningTaskInstallation(this, port)
    private val parentTrial = LearningParentTrial(this, port)
    private val challengeMenu = LearningChallengeMenu(this)

    // The preview response is only applied while the same course preview is still open.
    private val courseEntryPreview = LearningLessonEntryPreview(
        fetch = { preview, done ->
            parentHTTP("challenge-choices", obj(
                Pair("childID", childID), Pair("courseID", preview.courseID),
                Pair("lessonID", preview.lessonID)), { coursePreviewContext() == preview }, done = done)
        },
        onChanged = { update() }
    )

    /**
     * The return fields name the screen to go back to; most default to "course".
     */
    var taskReturn = "course"
    private var supplementalLessonID = ""
    public var practiceMenuReturn = "course"
    var practicePickerReturn = "practice"
    var practiceProjectionSignature = ""
    val practiceProjections = mutableMapOf<String, JSONObject>()

    var parentRewardInputChanged: () -> Unit = {}
    var parentLibraryInputChanged: () -> Unit = {}
    var parentChildInputChanged: () -> Unit = {}
    var publicBankBaseURL = ""
    private var baseURL = "https://app.example"
    var phone = ""
    var code = ""
    var challengeCode = ""
    val legalVersion = "2026-11-27"
    /**
     * Upgrades count as visible only on the parentAbout page of the parent screen while the parent
     * has access.
     */
    val upgrades = LearningAppUpgrade(port, { baseURL }, { screen == "parent" && parent.page == "parentAbout" && parent.hasAccess }, changed) { parentChanged() }
    var appVersionDescription = "正在读取…"
    var legalPrompt = ""
    var guardianPrivacyError = ""
    var deletionMailNotice = ""
    var loginChallenge = ""
    var loginServer = ""
    var loginPhone = ""
    var automaticallySubmittedCode = ""
    var loginVerificationError = ""
    public var loginDelivery = ""

    /**
     * Marked when the controller is constructed; every elapsed-time lambda measures from this
     * point.
     */
    private val clock = TimeSource.Monotonic.markNow()
    private val codeSentAt = mutableMapOf<String, Long>()
    public var entryChallenge = ""
    public var token = ""
    public var refreshToken = ""
    public val renewalWaiters = mutableListOf<(JSONObject) -> Unit>()
    // Runtime state
    var family = ""
    var profile = obj()
    var childID = ""
    var catalog = listOf<JSONObject>()
    var choices = listOf<JSONObject>()
    var choiceLesson = obj()
    var snapshot = obj()
    var course = obj()
    val coursePackages = mutableMapOf<String, JSONObject>()

    public val courseResidency = CourseResidency()
    public var task = obj()
    public var activityTasks = listOf<JSONObject>()
    public var activityContinuation = ""
    public var resultOriginalReturn = "task"
    public var resultOriginal = obj()
    public var textAnswer = ""
    private var selected = listOf<String>()
    private var practiceFeedback = ""
    public var freeQuestions = listOf<JSONObject>()
    public var practiceReturn = "course"
    private var practiceKey = ""

    public var narratedMaterials: Set<String> =
        emptySet()

    private var practiceResults = listOf<JSONObject>()
    private var practiceSources = listOf<JSONObject>()
    private var learningSyncMessage = ""
    var selectedLessonID = ""
    private var selectedVocabularyActivity = "new"
    var wordSearch = ""
    private var wordFilter = "全部"
    var expandedWordID = ""
    private var cardItems = listOf<JSONObject>()
    var cardBritish = true
    private var cardPracticeOwner = ""
    public var studyItem = obj()
    public var studyMaterial = obj()
    private var studyMaterialReturn = "study"
    /**
     * Passed as property and function references, so the picker always reads the current catalog.
     */
    private val coursePicker = LearningCoursePicker(::catalog, ::setMessage, ::update)
    var cardReturn = "study"
    var historyPractice = obj()
    public var historyResume = obj()
    private var historyScope = "recommended"
    public var historyDay = ""
    private var historyLesson = ""
    var notebookFilter = "全部"
    var notebookSearch = ""
    var notebookTime = "all"
    var notebookType = "all"
    var notebookLesson = "all"
    var swipeMistakeID = ""
    var notebookOriginal = obj()
    var notebookPickerOwner = ""
    var notebookAudioOwner = ""
    var notebookAudioWords: Map<String, List<String>> =
        emptyMap()

    var notebookSpeechKey = ""
    var notebookUndoID = ""

    /**
     * Journal rows are read from the snapshot's "dailyScores" objects on each call. On change, the
     * history read is refreshed before update runs.
     */
    public val learningFeed = LearningFeed(port, { path, body, done ->
        authorized(path, body, done = done)
    }, currentJournalRows = { snapshot.objects("dailyScores") }, onChanged = {
        refreshHistoryRead(); update()
    })

    public var historyIdentity = ""
    var courseAuxReturns = mutableMapOf<String, String>()

    public var historyReturn = "course"

    // A read result only applies while the same learner and one of the history screens are still shown.
    public val historyReader = LearningHistoryReader(port, { identity ->
        identity == context + "|" + learningKey() && historyIdentity == identity &&
            screen in listOf("historyDays", "historyDay", "historyResult", "resultOriginal")
    }) { update() }

    /**
     * Starts at one page, 30 entries.
     */
    private var historyLimit = HISTORY_PAGE
    var selectedHistoryDay = ""
    var historyDetails = mutableMapOf<String, JSONObject>()
    var historyPendingCaches = mutableSetOf<String>()

    public var studyReturn = "course"
    var studyItemReturn = "study"
    public var learningContentReturn = "words"
    private var learningContentID = ""
    public var learningLessonID = ""
    private var learningContentsFilter = "全部"
    private var expandedDirectoryUnits = setOf<String>()
    private var practiceMaterials = listOf<JSONObject>()
    private var journalRows = listOf<JSONObject>()
    public var knownTasks = mutableMapOf<String, JSONObject>()
    public var retiredTasks = mutableSetOf<String>()
    private var enteredTasks = mutableSetOf<String>()
    public var acknowledgedConflicts = mutableSetOf<String>()

    /**
     * The revision lookup falls back to 0 when no position exists for the ID. Position bodies are
     * posted to "learning-position" through authorized.
     */
    private val challengePositions = LearningChallengePositionSync(port, { context }, { scope }, { childID },
        ::milliseconds, { position -> currentChallengePosition(position) },
        { id -> challengePosition(id)?.optInt("revision") ?: 0 }, ::setMessage,
        { body, done -> authorized("learning-position", body, done = done) })

    public var answerSyncMessage = ""
    var foreground = true
    /**
     * Always counts from clock and never uses parentTime, unlike the activity and slow-answer
     * timers.
     */
    private var uptimeClock = LearningUptimeClock { clock.elapsedNow().inWholeMilliseconds }
    private val dayClock = LearningDayClock(::learningDay)
    private var presentedDay = ""
    var courseFileEpochs = mutableMapOf<String, Long>()

    // Images without a direct path are prepared natively; others load through the session.
    private val imageMedia = LearningImageMedia({ input, done ->
        val direct = input.optString("path")
        if (direct.isEmpty()) {
            port.call("imagePrepare", input, done)
        } else {
            authorized(direct, null, input, done = done)
        }
    }) { update() }

    /**
     * Covers always load through authorized using the input's path, with no native fallback as
     * images have.
     */
    val courseCovers = LearningCourseCovers({ input, done ->
        authorized(input.optString("path"), null, input, done = done)
    }) { update() }

    /**
     * Default providers return 0 until an owner assigns real ones.
     */
    var audioUIVersion: () -> Int = { 0 }
    var audioControlUIVersion: () -> Int = { 0 }

    private var automaticQuestionAudio = ""

    var audioChanged: () -> Unit = {}

    private var hintVideoUIVersion: () -> Int = { 0 }

    var hintVideoChanged: () -> Unit = { }

    // Starting one player suspends or stops every other playback source.
    internal val questionVideo by lazy {
        // Suspending other players from inside a lazy initializer's lambda creates those players
        // on first use if they don't exist yet. The notebook speech key is cleared as well, so no
        // notebook item still counts as speaking.
        LearningVideo(
            port,
            speechIdentity = { speechIdentity },
            suspendOutput = {
                studyVideo.suspend()
                inspectionVideo.suspend()
                notebookSpeechKey = ""
                cardPlayback.stop()
                voice.stop()
                recording.stop()
            }, changed = { update() },
        )
    }

    private var hintRepairError = ""

    /**
     * Keyed by questionHintOwner, this player sends its changes to hintVideoChanged instead of
     * update, so only the hint view hears about them.
     */
    val hintVideo by lazy {
        LearningVideo(port, speechIdentity = { questionHintOwner },
            suspendOutput = {
                questionVideo.suspend()
                studyVideo.suspend()
                inspectionVideo.suspend()
                cardPlayback.stop()
                voice.stop()
                recording.stop()
            },
            changed = { hintVideoChanged() },
        )
    }
    /**
     * Keyed by the study navigation identity, it quiets the question and inspection players and
     * the other audio sources.
     */
    internal val studyVideo by lazy {
        LearningVideo(
            port,
            speechIdentity = { studyNavigationIdentity() },
            suspendOutput = {
                questionVideo.suspend()
                inspectionVideo.suspend()
                notebookSpeechKey = ""
                cardPlayback.stop()
                voice.stop()
                recording.stop()
            }, changed = { update() },
        )
    }
    var studyVideoOwner = ""
    /**
     * Keyed by the inspection identity, it quiets the question and study players and the other
     * audio sources.
     */
    internal val inspectionVideo by lazy {
        LearningVideo(
            port,
            speechIdentity = { inspectionVideoIdentity() },
            suspendOutput = {
                questionVideo.suspend()
                studyVideo.suspend()
                notebookSpeechKey = ""
                cardPlayback.stop()
                voice.stop()
                recording.stop()
            }, changed = { update() },
        )
    }
    var inspectionVideoOwner = ""

    /**
     * Speech errors are shown through setMessage, and state changes go to audioChanged.
     */
    val voice by lazy {
        LearningSpeech(port, { speechIdentity }, { audioChanged() }, { setMessage(it) })
    }

    /**
     * Feedback counts as current only in the foreground on task or practice while installation
     * doesn't block. It counts as busy while a speech request is pending, busy is set, an error
     * notice is up or the question video is being watched. Texts are joined with ". ", so ["a",
     * "b"] plays as "a. b", after recording stops and without interrupting current speech.
     */
    val answerFeedback by lazy {
        LearningAnswerFeedback(identity = { feedbackIdentity }, isCurrent = {
            (foreground && screen in listOf("task", "practice") && !taskInstallation.blocks) },
            nowMilliseconds = { milliseconds() },
            busy = { voice.requestID.isNotEmpty() || busy || errorNotice != null || questionVideo.watching },
            haptic = { correct -> port.call("answerHaptic", obj(Pair("correct", correct))) { _ -> } },
            playTexts = { texts -> recording.stop(); voice.play(texts.joinToString(". "), interrupt = false) },
            continueReview = { continueReview() },
        )
    }

    /**
     * Uses the same split as images: input without a path is prepared natively, and input with a
     * path loads through authorized.
     */
    val recording by lazy {
        LearningAudio(port, prepareAudio = { body, done ->
            val direct = body.optString("path")
            if (direct.isEmpty()) {
                port.call("audioPrepare", body, done)
            } else {
                authorized(direct, null, body, done = done)
            }
        }, speechIdentity = { speechIdentity }, changed = { audioChanged() })
    }
    /**
     * The identity combines context, screen and cardIdentity, so a screen change alone gives a new
     * identity. signalWatch shows the key as the message and then calls update.
     */
    val cardPlayback by lazy {
        LearningStudyPlayback(
            port,
            prepareAudio = { body, done ->
                val direct = body.optString("path")
                if (direct.isEmpty()) {
                    port.call("audioPrepare", body, done)
                } else {
                    authorized(direct, null, body, done = done)
                }
            },
            identity = {
                context + "|" + screen + "|" + cardIdentity()
            },
            nowMilliseconds = { milliseconds() },
            changed = { audioChanged() },
            signalWatch = { key ->
                setMessage(key)
                update()
            }
        )
    }

    /**
     * A no-op until assigned; ink input reaches it through the lambda set up above.
     */
    var answerInputChanged: () -> Unit = {}
}
