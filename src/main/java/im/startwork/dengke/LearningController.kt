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

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import kotlin.jvm.internal.Ref
import kotlin.properties.Delegates
import kotlin.time.TimeSource

typealias LocalResponse = (JSONObject) -> Unit

/**
 * When parentTime is supplied it replaces the controller's own monotonic clock for activity
 * statistics and slow-answer timing; changed goes directly to reading controls, the first-run
 * guide and upgrades.
 */
class LearningController(
    nativePort: NativePort,
    private val parentTime: (() -> Long)? = null,
    internal val changed: () -> Unit
) {
    companion object {
        /**
         * One history page; historyLimit starts at this value.
         */
        private const val HISTORY_PAGE = 30
        /**
         * Minimum gap between daily read attempts, unless the network has just been restored.
         */
        const val DAILY_RETRY_INTERVAL_MILLISECONDS = 20_000L
        private fun parentHTTPSend(controller: LearningController, path: String, permitted: (() -> Boolean)?, method: String, done: (JSONObject) -> Unit, body: JSONObject?) {
            controller.authorized(path, body, permitted = permitted, method = method) { reply ->
                if (reply.optInt("status") == 401 && path != "auth/phone") { controller.expireSession(); return@authorized }
                done(reply)
            }
        }

        private fun logoutReply(s: String, controller: LearningController, response: JSONObject) {
            // Ignored when the context captured as s is no longer current.
            if (s != controller.context) return
            controller.expireSession()
            controller.message = if (response.optBoolean("ok")) "已退出账号。" else "已退出账号。本机学员选择未能清除，学习记录仍保留。"
            controller.update()
        }

        /**
         * True only while the base URL, family, session generation, parent access and router epoch
         * all match the snapshot, together with the local base and device for local requests or
         * the router origin for center ones.
         */
        private fun routerHTTPCurrent(service: String, controller: LearningController, account: String, generation: Int, parentGeneration: Int, local: Boolean, localBase: String, boundDeviceID: String?, boundRouterID: String?, origin: String): Boolean =
            service == controller.baseURL && account == controller.family && generation == controller.sessionGeneration &&
                controller.parent.hasAccess && parentGeneration == controller.routerCenter.epoch &&
                if (local) localBase == controller.routerLocalBaseURL && (boundRouterID != null || boundDeviceID == controller.routerCenter.localSetupDeviceID)
                else origin == controller.routerOrigin

        private fun routerHTTPSend(controller: LearningController, local: Boolean, origin: String, path: String, body: JSONObject?, bodyText: String, boundRouterID: String?, boundDeviceID: String?, service: String, account: String, generation: Int, parentGeneration: Int, localBase: String, isDevelopment: Boolean, done: (JSONObject) -> Unit, session: String, mayRefresh: Boolean) {
            if (!routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin)) return
            // A local request for path "me" goes to origin + "/local/v1/me", sends no token, and
            // adds a fixture device ID only in development.
            controller.port.call(if (local) "routerLocalRequest" else "routerCenterRequest", obj(
                "url" to origin + "/" + (if (local) "local/v1" else "v1") + "/" + path,
                "method" to if (body == null) "GET" else "POST", "body" to bodyText,
                "token" to if (local) "" else session,
                "fixtureDeviceID" to if (!isDevelopment) null else boundRouterID ?: boundDeviceID
            )) { reply ->
                if (!routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin)) return@call
                // Local replies, non-401 replies and second attempts go straight to done.
                if (local || !mayRefresh || reply.optInt("status") != 401) { done(reply); return@call }
                controller.authorized("me", null, permitted = { routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin) }) { refreshReply ->
                    if (!routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin)) return@authorized
                    // A retry happens only if the refresh succeeded and the token actually
                    // changed; passing mayRefresh false limits it to one retry.
                    val refreshed = refreshReply.optInt("status") in 200..299 && controller.token != session
                    if (refreshed) routerHTTPSend(controller, local, origin, path, body, bodyText, boundRouterID, boundDeviceID, service, account, generation, parentGeneration, localBase, isDevelopment, done, controller.token, false)
                    else done(reply)
                }
            }
        }
        /**
         * 依次加载其他孩子的家庭归档，从课程目录和课程列表中移除该课程后保存；
         * 全部处理完回调 true，任一读写失败回调 false。
         */
        internal fun hideDeletedCourseInOtherChildrenStep(
            baseline: String,
            controller: LearningController,
            prefix: String,
            done: (Boolean) -> Unit,
            courseID: String,
            targets: List<JSONObject>,
        ) {
            // A stale context stops the chain without calling done.
            if (baseline != controller.context) return
            // An empty target list means every child was handled, so done(true) is reported.
            val target = targets.firstOrNull() ?: return done(true)
            // The per-child scope is the prefix followed by the child's "id".
            val scope = prefix + target.optString("id")
            controller.port.call("load", obj("scope" to scope, "key" to "home")) { reply ->
                if (baseline != controller.context) return@call
                if (!reply.optBoolean("ok")) return@call done(false)
                val stored = reply.optString("value")
                // A child with no stored archive is skipped.
                if (stored.isEmpty()) {
                    return@call hideDeletedCourseInOtherChildrenStep(
                        baseline,
                        controller,
                        prefix,
                        done,
                        courseID,
                        targets.drop(1),
                    )
                }
                // An unparsable archive ends the whole chain with false.
                val archive = try { JSONObject(stored) } catch (t: Throwable) { return@call done(false) }
                val snapshot = archive.optJSONObject("snapshot")
                // Archives that have no snapshot, or whose snapshot belongs to a different child,
                // are skipped without saving.
                if (snapshot?.optString("childID") != target.optString("id")) {
                    return@call hideDeletedCourseInOtherChildrenStep(
                        baseline,
                        controller,
                        prefix,
                        done,
                        courseID,
                        targets.drop(1),
                    )
                }
                // The catalog matches on "id", but the course list matches on "courseID".
                archive.put("catalog", archive.objects("catalog").filterNot { it.optString("id") == courseID }.arr())
                snapshot.put("courses", snapshot.objects("courses").filterNot { it.optString("courseID") == courseID }.arr())
                // Children are processed strictly in order, and the first failed save stops the
                // chain with false.
                controller.port.call("save", obj("scope" to scope, "key" to "home", "value" to archive.toString())) { saved ->
                    if (baseline != controller.context) return@call
                    if (!saved.optBoolean("ok")) {
                        done(false)
                    } else hideDeletedCourseInOtherChildrenStep(
                        baseline,
                        controller,
                        prefix,
                        done,
                        courseID,
                        targets.drop(1),
                    )
                }
            }
        }
    /**
     * A companion object exists once per class, so capabilities is one list shared by every
     * controller, including any held in guestController.
     */
        /**
         * Each entry is a name, an at sign and a whole number. A name may appear more than once
         * with different numbers, as answerInput does with 1, 2 and 3. The list keeps its written
         * order rather than sorting, so answerInput@1 sits near the end. listOf gives a read-only
         * List, so no entry can be added or removed through this reference.
         */
        val capabilities = listOf(
            "singleChoice@1", "multipleChoice@1", "text@1", "wordOrder@1",
            "passage@1", "image@1", "courseCover@1", "audio@1", "listeningTranscript@1",
            "materialAssets@1", "separatePractice@1", "spacedReview@1", "readingSupport@1",
            "materialNarration@1", "continuousVocabulary@1", "answerInput@2", "answerInput@3",
            "questionOrder@1", "sourceDocument@1", "challengeGroups@1", "practiceGroups@1", "mergedLessons@1",
            "supplementalLessons@1", "speedrun@1", "unitSchedule@1", "studyBlocks@1", "studyMedia@1",
            "video@1", "videoLinear@1",
            "mathInteraction@1", "structuredResponse@1", "numericResponse@1", "questionPresentation@1",
            "answerInput@1", "weeklyUnit@1",
        )
    }

    /**
     * Several helpers decide visibility by checking this string against fixed lists, such as
     * appLock for rewards screens, historyReader for history screens and answerFeedback for task
     * or practice. Renaming a screen value means updating those lists too.
     */
    internal var screen = "login"
    var message = ""
        private set(value) {
            field = value
            errorNotice = null
        }
    internal var busy = false
    internal var errorNotice: LearningNotice? = null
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
     * Requests go through questionPreloadRequest, read at call time.
     */
    internal val questionPreload = LearningQuestionPreload(
        cache = questionContentCache,
        now = { milliseconds() },
        request = { body, done -> questionPreloadRequest(body, done) }
    )

    internal val parent = LearningParent(this, nativePort) { milliseconds() }

    public var readingControls = LearningReadingControls(nativePort, changed)

    internal val firstRunGuide = LearningFirstRunGuide(nativePort, changed)

    /**
     * The scope lambda is evaluated on demand. onPendingChanged calls answerInputChanged through
     * the property, so a handler assigned later still receives the notifications.
     */
    internal val ink = LearningInkInput(nativePort) { scope }.apply {
        onPendingChanged = { answerInputChanged() }
    }

    internal val mathAnswers = LearningMathAnswerState()
    /**
     * observable runs changed() after every assignment, including one that stores the same bar
     * again.
     */
    internal var mathSymbolBar: MathSymbolBar? by Delegates.observable(null) { _, _, _ -> changed() }

    var configurationClientIdentity: String = ""

    /**
     * The client identity is read each time the helper asks, so it reflects whatever
     * configurationClientIdentity holds at that moment.
     */
    public val appConfiguration = LearningAppConfiguration(nativePort, { baseURL }, ::update,
        { configurationClientIdentity })

    internal val rewards = LearningRewards(this, port)
    /**
     * rewardScope gives null unless both childID and token are non-empty; for example, after the
     * token is cleared the lock sees no scope. Snapshot updates go through parentHTTP, and the
     * parent-screen test is true only on rewards or rewardConfirm.
     */
    internal val appLock = LearningAppLock(
        port = port,
        ownerOf = {
            rewardScope.takeIf { childID.isNotEmpty() && token.isNotEmpty() }
        },
        childOf = { childID },
        clock = { rewardClock },
        http = { path, body, handler ->
            parentHTTP(path, body) { response -> handler(response) } },
        rewardsVisible = { screen in listOf("rewards", "rewardConfirm") },
        notify = { parentChanged() })
    internal val reports = LearningReports(this, port)
    internal val parentRewards = LearningParentRewards(this, port)

    internal var routerCenterBaseURL = ""
    internal var routerLocalBaseURL = "http://router.app.example"
    private var configuredRouterOrigin = ""

    // The center is only enabled once the router is configured and the parent has full access.
    public val routerCenter = LearningRouterCenter(
        { local, path, body, done -> routerHTTP(local, path, body, done) },
        { baseURL + "|" + family + "|" + sessionGeneration + "|" + routerOrigin },
        { routerConfigured && parent.hasAccess && !requiresLegalConsent && !isParentTrial },
        { milliseconds() },
        ::parentChanged
    ).apply {
        // Set right after construction, so every use of routerCenter sees it enabled.
        useSetupInventory = true
    }

    internal val parentDevices = LearningParentDevices(this, port)
    internal val parentLibrary = LearningParentLibrary(this, port)
    internal val parentHistory = LearningParentHistory(this, port)
    internal val learningData = LearningData(this, port)
    private val homeHistory = LearningHomeHistory(this, port)
    internal val membershipPrompt = ChallengeMembershipPrompt(this)
    /**
     * The callback runs update() and then yields Unit explicitly, so the lambda is () -> Unit
     * whatever update returns.
     */
    internal val courseTotals = LearningCourseTotals(this, port) { update(); Unit }

    /**
     * currentTime prefers parentTime and otherwise uses milliseconds elapsed since clock was
     * marked. clock is read only when the lambda runs, not while the property is built.
     */
    public val activityStatistics = LearningActivitySync(
        port, now = { milliseconds() }, usageNow = {
            parentTime?.invoke() ?: clock.elapsedNow().inWholeMilliseconds
        }, request = { path, body, done -> authorized(path, body, done = done) })

    /**
     * Uses the same time choice as currentTime in activityStatistics.
     */
    private val slowAnswers = LearningChallengeSlowAnswers(
        port, monotonic = { parentTime?.invoke() ?: clock.elapsedNow().inWholeMilliseconds })

    /**
     * Tracing is eligible only outside the parent trial.
     */
    private val syncTrace = LearningSyncTrace(port, enabled = { !isParentTrial })
    /**
     * Diagnostics count as visible only when the parent has access and is on the
     * parentSyncDiagnostics page.
     */
    internal val syncDiagnostics = LearningSyncDiagnostics(port, owner = { rewardOwner },
        allowed = { parent.hasAccess && parent.page == "parentSyncDiagnostics" }, changed = { parentChanged() })

    internal val parentMembership = LearningMembership(this, port, { rewardOwner }) {
        parentChanged()
    }

    /**
     * A second membership helper for the same owner; it differs only in the isPointTopUp flag.
     */
    internal val parentPointTopUp = LearningMembership(this, port, { rewardOwner }, forPoints = true) {
        parentChanged()
    }

    /**
     * Storage is visible only on the parentStorage page with parent access. It receives the
     * history cutoff for the current learning day, the set of protected history details, and a
     * callback that forgets the details it passes back.
     */
    internal val parentStorage = LearningStorage(port, { rewardOwner }, { rewardScope },
        allowed = { parent.hasAccess && parent.page == "parentStorage" }, { parentChanged() },
        { historyCacheCutoff(learningDay()) }, { protectedHistoryDetails() }) { forgetHistoryDetails(it) }

    internal val courseDownloads = LearningCourseDownloads(this, port)

    internal val taskInstallation = LearningTaskInstallation(this, port)
    internal val parentTrial = LearningParentTrial(this, port)
    internal val challengeMenu = LearningChallengeMenu(this)

    // The preview response is only applied while the same course preview is still open.
    private val courseEntryPreview = LearningLessonEntryPreview(
        read = { preview, done ->
            parentHTTP("challenge-choices", obj(
                Pair("childID", childID), Pair("courseID", preview.courseID),
                Pair("lessonID", preview.lessonID)), { coursePreviewContext() == preview }, done = done)
        },
        changed = { update() }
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
    var baseURL = "https://app.example"
        set(value) {
            // Whitespace and all trailing slashes are removed before comparing, so an input like "
            // host// " becomes "host" and matches a stored "host".
            val trimmed = value.trim().trimEnd('/')
            // The legacy origin is always replaced by the current one.
            val next = if (trimmed == "https://legacy-origin.example")
                "https://current-origin.example"
            else
                trimmed
            // The comparison uses the normalized value, so setting an origin that maps to the
            // stored one keeps the session and all state intact.
            if (baseURL == next)
                return
            field = next
            // A new origin invalidates the session and clears all per-account state.
            sessionGeneration++
            token = ""
            refreshToken = ""
            family = ""
            childID = ""
            parent.reset()
            resetLegalPresentation()
            resetAnswers()
            refreshing = false
            restoringHome = false
            renewalWaiters.clear()
            profile = obj()
            // The screen returns to login, and busy is cleared so that draftStudent and
            // draftLessonPicker are not left blocked by an action from the old session.
            screen = "login"
            busy = false
            loginChallenge = ""
            entryChallenge = ""
            code = ""
            challengeCode = ""
            loginVerificationError = ""
            loginDelivery = ""
            loginSending = false
            loginSubmitting = false
            pendingAccountDeletion = null
            activityTasks = emptyList()
            activityContinuation = ""
            reviewFeedback = null
            reviewQuestion = null
            catalog = emptyList()
            snapshot = obj()
            course = obj()
            task = obj()
            // With the wallet, cached points and homeReady all cleared, no balance is known until
            // the next account loads.
            wallet = null
            homeCachedPoints = null
            homeReady = false
            coursePackages.clear()
            courseResidency.clear()
            pending = false
            pendingRow = null
            conflict = false
            selected = emptyList()
            textAnswer = ""
        }
    var phone = ""
    var code = ""
    var challengeCode = ""
    val legalVersion = "2026-11-27"
    /**
     * Upgrades count as visible only on the parentAbout page of the parent screen while the parent
     * has access.
     */
    val upgrades = LearningAppUpgrade(port, { baseURL }, { screen == "parent" && parent.page == "parentAbout" && parent.hasAccess }, changed) { milliseconds() }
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
    private var entryChallenge = ""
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
    internal var selected = listOf<String>()
    internal var practiceFeedback = ""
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
    internal var wordFilter = "全部"
    var expandedWordID = ""
    internal var cardItems = listOf<JSONObject>()
    var cardBritish = true
    private var cardPracticeOwner = ""
    public var studyItem = obj()
    public var studyMaterial = obj()
    private var studyMaterialReturn = "study"
    /**
     * Passed as function references, so the picker always reads the current picker identity.
     */
    internal val coursePicker = LearningCoursePicker(::coursePickerIdentity, ::selectCoursePickerOption, ::update)
    var cardReturn = "study"
    var historyPractice = obj()
    public var historyResume = obj()
    internal var historyScope = "recommended"
    public var historyDay = ""
    internal var historyLesson = ""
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
    }, scores = { snapshot.objects("dailyScores") }, changed = {
        refreshHistoryRead(); update()
    })

    public var historyIdentity = ""
    var courseAuxReturns = mutableMapOf<String, String>()

    public var historyReturn = "course"

    // A read result only applies while the same learner and one of the history screens are still shown.
    internal val historyReader = LearningHistoryReader(port, { identity ->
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
    internal var expandedDirectoryUnits = setOf<String>()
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
        { id -> challengePosition(id)?.optInt("revision") ?: 0 }, ::confirmChallengePosition,
        { body, done -> authorized("learning-position", body, done = done) })

    public var answerSyncMessage = ""
    var foreground = true
    /**
     * Always counts from clock and never uses parentTime, unlike the activity and slow-answer
     * timers.
     */
    private var uptimeClock = LearningUptimeClock { clock.elapsedNow().inWholeMilliseconds }
    private val dayClock = LearningDayClock(::milliseconds)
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
    internal val courseCovers = LearningCourseCovers({ input, done ->
        authorized(input.optString("path"), null, input, done = done)
    }) { update() }

    /**
     * Default providers return 0 until an owner assigns real ones.
     */
    var audioUIVersion: () -> Int = { 0 }
    var audioControlUIVersion: () -> Int = { 0 }

    private var automaticQuestionAudio = ""

    var audioChanged: () -> Unit = {}

    internal var hintVideoUIVersion: () -> Int = { 0 }

    var hintVideoChanged: () -> Unit = { }

    // Starting one player suspends or stops every other playback source.
    internal val questionVideo: LearningVideo by lazy {
        // Suspending other players from inside a lazy initializer's lambda creates those players
        // on first use if they don't exist yet. The notebook speech key is cleared as well, so no
        // notebook item still counts as speaking.
        LearningVideo(
            port,
            current = { speechIdentity },
            beforePlay = {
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
    internal val hintVideo: LearningVideo by lazy {
        LearningVideo(port, current = { questionHintOwner },
            beforePlay = {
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
    internal val studyVideo: LearningVideo by lazy {
        LearningVideo(
            port,
            current = { studyNavigationIdentity() },
            beforePlay = {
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
    internal val inspectionVideo: LearningVideo by lazy {
        LearningVideo(
            port,
            current = { inspectionVideoIdentity() },
            beforePlay = {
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
        LearningSpeech(port, { speechIdentity }, { audioChanged() }, { message = it })
    }

    /**
     * Feedback counts as current only in the foreground on task or practice while installation
     * doesn't block. It counts as busy while a speech request is pending, busy is set, an error
     * notice is up or the question video is being watched. Texts are joined with ". ", so ["a",
     * "b"] plays as "a. b", after recording stops and without interrupting current speech.
     */
    internal val answerFeedback by lazy {
        LearningAnswerFeedback(identity = { feedbackIdentity }, visible = {
            (foreground && screen in listOf("task", "practice") && !taskInstallation.blocks) },
            now = { milliseconds() },
            speaking = { voice.requestID.isNotEmpty() || busy || errorNotice != null || questionVideo.watching },
            haptic = { correct -> port.call("answerHaptic", obj(Pair("correct", correct))) { _ -> } },
            pronounce = { texts -> recording.stop(); voice.play(texts.joinToString(". ")) },
            advance = { continueReview() },
        )
    }

    /**
     * Uses the same split as images: input without a path is prepared natively, and input with a
     * path loads through authorized.
     */
    internal val recording by lazy {
        LearningAudio(port, load = { body, done ->
            val direct = body.optString("path")
            if (direct.isEmpty()) {
                port.call("audioPrepare", body, done)
            } else {
                authorized(direct, null, body, done = done)
            }
        }, identity = { speechIdentity }, changed = { audioChanged() })
    }
    /**
     * The identity combines context, screen and cardIdentity, so a screen change alone gives a new
     * identity. signalWatch shows the key as the message and then calls update.
     */
    val cardPlayback by lazy {
        LearningStudyPlayback(
            port,
            load = { body, done ->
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
            now = { milliseconds() },
            changed = { audioChanged() },
            error = { key ->
                message = key
                update()
            }
        )
    }

    /**
     * A no-op until assigned; ink input reaches it through the lambda set up above.
     */
    var answerInputChanged: () -> Unit = {}

    /*
     * Holds one learner session's state (screen, course, task, answer draft and many sub-state
     * objects) and notifies the UI through changed() after each mutation. It builds identity strings
     * from navigation, screen, course, task and question fields. Callbacks for image previews, math
     * answers, ink sessions and slow-answer timing carry such an identity and are acted on only while
     * it still equals the current one, so late results from an earlier question are dropped.
     * Answer-input edits call answerInputChanged, which falls back to changed when the caller passes
     * none.
     */
    var cachedCatalogDistribution: String? = null

    /**
     * Part of imagePreviewIdentity and mathAnswerIdentity, so a different value makes earlier
     * preview owners and math sessions stop matching.
     */
    private var inspectionLifecycleRevision = 0

    /**
     * Read only through imagePreview, which checks it again against the current identity on every
     * access.
     */
    private var openedImage: CourseImagePreview? = null

    private var practiceSessionRevision = 0
    private var readingUptime = false

    /**
     * The lambda reads baseURL and token when it is invoked, not when the controller is built, so
     * it uses whatever values are set at call time.
     */
    private val questionPreloadRequest: (JSONObject, (Int, JSONObject) -> Unit) -> Unit = { body, done ->
        port.call(
            "request",
            obj(
                "url" to "$baseURL/v1/challenge-content/preload",
                "method" to "POST",
                "token" to token,
                "body" to body.toString()
            )
        ) { response -> done(response.optInt("status"), decoded(response)) }
    }

    /**
     * Any part changing gives a new string; for example, going to the background flips foreground
     * and invalidates every identity built on this one.
     */
    internal val readingControlIdentity: String
        get() = "$rewardOwner|$navigationVersion|$screen|${parent.page}|${parent.rootPagingRevision}|" +
            "${parent.hasAccess}|$foreground"

    /**
     * A null trialSession counts as allowed, because null != false is true; the parent screen also
     * needs parent.hasAccess.
     */
    internal val readerActive: Boolean
        get() = foreground && (screen != "parent" || parent.hasAccess) && trialSession?.allowed() != false

    internal val imagePreviewIdentity: String
        get() = "$readingControlIdentity|$inspectionLifecycleRevision|$practiceIndex|$cardIndex|" +
            "${currentQuestion()?.optString("id")}"

    /**
     * While the identity differs this returns null but leaves openedImage stored, so the preview
     * shows again if the same identity comes back.
     */
    internal val imagePreview: CourseImagePreview?
        get() {
            val openedImage = openedImage
            if (openedImage != null && readerActive && openedImage.owner == imagePreviewIdentity) {
                return openedImage
            }
            return null
        }

    /**
     * Accepts the preview only if imageState, recomputed now, equals the ready image passed in; a
     * late callback for another image or question is ignored. A blank title falls back to a fixed
     * default.
     */
    internal fun openImagePreview(owner: String, material: JSONObject, source: JSONObject?, image: ImageMediaState) {
        if (readerActive && owner == imagePreviewIdentity && image.status == "ready" &&
            imageState(material, source) == image
        ) {
            openedImage = CourseImagePreview(owner, material.optString("title").ifBlank { "课程图片" }, image)
            changed()
        }
    }

    /**
     * Uses reference comparison, so closing an older preview instance after a newer one opened
     * does nothing.
     */
    internal fun closeImagePreview(preview: CourseImagePreview) {
        if (openedImage !== preview) {
            return
        }
        openedImage = null
        changed()
    }

    /**
     * On the practice screen the question comes from freeQuestion; on every other screen it comes
     * from currentQuestion.
     */
    internal val mathAnswerIdentity: String
        get() {
            val question = if (screen == "practice") freeQuestion() else currentQuestion()
            return "$readingControlIdentity|$inspectionLifecycleRevision|$practiceSessionRevision|" +
                "${course.optString("id")}|${course.optInt("version")}|${learningGeneration()}|" +
                "$practiceKey|$practiceIndex|${task.optString("id")}|${task.optInt("version")}|" +
                "${task.optInt("revision")}|${task.optString("phase")}|${question?.optString("id")}"
        }

    /**
     * Card practice on "practice" or "practiceQuestions" counts as the practice flow; any flow
     * other than practice or task, or one with no question, gives "".
     */
    internal fun scratchQuestionIdentity(): String {
        val flowScreen =
            if (isCardPractice && screen in listOf("practice", "practiceQuestions")) "practice" else presentationScreen
        val questionIdentity = when (flowScreen) {
            "practice" -> freeQuestion()?.let { "${practicePickerIdentity()}|$practiceIndex|${it.optString("id")}" }
            "task" -> currentQuestion()?.let {
                "${task.optString("id")}|${task.optInt("version")}|${task.optString("phase")}|${it.optString("id")}"
            }
            else -> null
        } ?: return ""
        return "$rewardOwner|${course.optString("id")}|${learningGeneration()}|$flowScreen|$questionIdentity"
    }

    /**
     * && binds tighter than ||, so a question without "math" skips the readerActive check; ink can
     * block only "text" questions.
     */
    internal fun answerReady(q: JSONObject): Boolean =
        validAnswer(q, textAnswer, selected) &&
            (!q.has("math") || readerActive &&
                (answersMathAsText(q) || mathAnswers.canSubmit(mathAnswerIdentity, textAnswer))) &&
            (q.optString("type") != "text" || !ink.blocksSubmission(inkIdentity(q, questionAnswerInput(q))))

    /**
     * Includes the input profile, mode and enforcement, so changing the input configuration gives
     * a different ink session.
     */
    private fun inkIdentity(q: JSONObject, input: AnswerInputConfiguration?): String =
        "$rewardOwner|$navigationVersion|$screen|${q.optString("id")}|${draftKey() ?: ""}|" +
            "${input?.profile}/${input?.mode}/${input?.enforcement}"

    /**
     * Without an input configuration, the language is "en" when the English keyboard applies and
     * "zh-Hani-CN" otherwise. With a configuration, the language comes from its profile, and
     * recognized text goes through correctMathRecognition only for the "math" profile.
     */
    internal fun inkSession(q: JSONObject, input: AnswerInputConfiguration?): AnswerInkSession =
        ink.session(inkIdentity(q, input)) {
            val english = input == null && englishAnswerKeyboard(q, null)
            AnswerInkSession(
                textAnswer,
                draftKey(),
                input == null && !english,
                input?.let { InkLanguage.of(it.profile) } ?: if (english) "en" else "zh-Hani-CN",
                ink,
                { text: String -> if (input?.profile == "math") correctMathRecognition(text) else text }
            )
        }

    /**
     * An unchanged value returns early, so no edit is recorded.
     */
    internal fun editHandwrittenAnswer(value: String) {
        if (value != textAnswer) {
            editAnswer(value)
        }
    }

    /**
     * Every guard must match the current session, identity, reader state and loaded images, so a
     * late update from an old question is dropped.
     */
    internal fun editMathAnswer(session: String, identity: String, text: String, ready: Boolean) {
        if (identity != mathAnswerIdentity || !mathAnswers.matches(session, identity) || !readerActive ||
            !questionImagesReady()
        ) {
            return
        }
        // Math edits apply only on the practice and task screens.
        val question = when (screen) {
            "practice" -> freeQuestion()
            "task" -> currentQuestion()
            else -> null
        } ?: return
        if (!question.has("math") || answersMathAsText(question) || !canEditAnswer()) {
            return
        }
        // The edit count and draft save happen only for changed text, but mathAnswers and
        // answerInputChanged are still updated so readiness can change on its own.
        if (text != textAnswer) {
            usageInteraction()
            draftEdits++
            textAnswer = text
            saveDraft()
        }
        // Stored as ready only if the editor reports ready and LearningMath.complete also accepts
        // the text.
        mathAnswers.accept(session, identity, text, ready && LearningMath.complete(question, text))
        answerInputChanged()
    }

    // Channel segment of the client identity ("...; channel=<value>;...").
    private val catalogDistribution: String
        get() = configurationClientIdentity.substringAfter("; channel=", "").substringBefore(';')

    /**
     * With no channel in the client identity, any cached catalog matches; otherwise the cached
     * channel must equal it exactly, so null never matches.
     */
    internal val cachedCatalogMatchesDistribution: Boolean
        get() = catalogDistribution.isEmpty() || cachedCatalogDistribution == catalogDistribution

    /**
     * An explicit routerCenterBaseURL always wins; the fixed fallback origin is used only for one
     * specific baseURL with router management enabled, otherwise the result is "".
     */
    internal val routerOrigin: String
        get() = routerCenterBaseURL.ifEmpty {
            if (baseURL == "https://learning.example" && appConfiguration.routerManagementEnabled) {
                "https://wifi.learning.example"
            } else {
                ""
            }
        }

    internal val routerConfigured: Boolean
        get() = validBaseURL(routerOrigin)

    /**
     * Learning-data screens read learningData.history; every other screen reads parentHistory.
     */
    internal val learningHistory: LearningParentHistory
        get() = if (screen == "learningDataHistory" || screen in LearningData.roots) {
            learningData.history
        } else {
            parentHistory
        }

    /**
     * Counts interactions only while in the foreground and outside a parent trial.
     */
    internal fun usageInteraction() {
        if (foreground && !isParentTrial) {
            activityStatistics.interaction()
        }
    }

    /**
     * Eligible only on the task screen, outside a parent trial, with a token, in the "first" or
     * "makeup" phase and not a reset task; eligible implies question is non-null.
     */
    private fun updateSlowTiming() {
        val question = if (screen == "task") currentQuestion() else null
        val eligible = !isParentTrial && token.isNotEmpty() && question != null &&
            task.optString("phase") in listOf("first", "makeup") && !task.optBoolean("isReset")
        val timingIdentity = if (eligible) {
            "$context|$navigationVersion|${task.optString("id")}|${task.optInt("version")}|" +
                "${learningGeneration()}|${task.optString("phase")}|${question!!.optString("id")}"
        } else {
            ""
        }
        // In the background the timing identity stays the same but the request becomes null, so
        // slowAnswers sees the same question without a request.
        val request = if (eligible && foreground) {
            obj(
                "childID" to childID,
                "courseID" to task.optString("courseID"),
                "version" to task.optInt("version"),
                "generation" to learningGeneration(),
                "taskID" to task.optString("id"),
                "questionID" to question!!.optString("id"),
                "round" to task.optString("phase")
            )
        } else {
            null
        }
        // A parent trial passes an empty scope; the last argument is true only when a request
        // exists and nothing else is running or shown, such as feedback, an error notice, a
        // playing video or unloaded images.
        slowAnswers.transition(
            if (isParentTrial) "" else scope,
            if (request != null) task.optString("id") else "",
            timingIdentity,
            request,
            request != null && !busy && !pending && !readingUptime && !conflict && !questionVideo.watching &&
                reviewFeedback == null && practiceFeedback.isEmpty() && errorNotice == null && questionImagesReady()
        )
    }

    /*
     * Holds one child's learning session: credentials, the profile, the catalog, the current course
     * and task, answer drafts and the current screen. It turns the current screen into usage activity
     * reports. It also runs a parent trial mode, in which a trial session stands in for a live login,
     * and the snapshot, catalog and course packages come from in-memory copies. Media requests for
     * trial and draft courses are checked against the course's install assets and scope before they go
     * to the port or to authorized uploads. Draft video uploads repeat step by step, re-checking
     * access and owner on every round.
     */
    /**
     * A non-null session is what makes isParentTrial true. That flag switches off usage reporting
     * and activity records.
     */
    internal var trialSession: LearningTrialSession? = null ; private set

    /**
     * A null count, a zero count and any other count each give a different practice subtitle. Only
     * zero marks review as unavailable.
     */
    var practiceRecommendedCount: Int? = null ; private set

    private var restoringHome = false
    internal val browsingSupplemental get() = supplementalLessonID.isNotEmpty()
    private var studyMaterialSource: JSONObject? = null
    private var reviewQuestion: JSONObject? = null

    /**
     * Goes up whenever a new trial question replaces the answer state.
     */
    private var draftEdits = 0

    /**
     * Does nothing in parent trial. Otherwise the report counts as visible only with token, family
     * and child set, while not restoring home, in the foreground, and off the login, account and
     * child-switch screens.
     */
    private fun updateUsage() {
        updateSlowTiming()
        if (!isParentTrial) {
            val ready = token.isNotEmpty() && family.isNotEmpty() && childID.isNotEmpty()
            val visible = ready && !restoringHome && foreground && screen !in setOf("opening", "parent", "childSwitch", "login", "guardian", "account")
            val parentOriginal = if (screen == "learningDataHistory") parentResultOriginal() else null
            // On the task screen, a phase of first or makeup counts, and so does a review kind
            // that already has feedback, because && binds tighter than ||. Even then it counts
            // only while a current question exists.
            var activity = when (screen) {
                "studyItem", "resultOriginal", "cards", "notebookOriginal", "studyMaterial" -> "study"
                "practice", "practiceQuestions" -> "practice"
                "task" -> if (task.optString("phase") in listOf("first", "makeup") || task.optString("kind") == "review" && reviewFeedback != null) {
                    if (currentQuestion() == null) "" else answerActivityName(task)
                } else ""
                "learningDataHistory" -> if (parentOriginal == null) "" else "study"
                else -> ""
            }
            // Chooses the JSON whose courseID is preferred over the current course for the open
            // original or material.
            val usageContainer = when (screen) {
                "resultOriginal" -> resultOriginal
                "notebookOriginal" -> notebookOriginal
                "studyMaterial" -> studyMaterialSource
                else -> parentOriginal
            }
            // An empty courseID in the container becomes null through ifEmpty, so the current
            // course id is used. With no activity the course ID stays empty.
            val courseID = if (activity.isEmpty()) ""
            else (usageContainer?.optString("courseID")?.ifEmpty { null } ?: course.optString("id"))
            // The context is passed as empty whenever credentials or child are missing.
            activityStatistics.transition(if (ready) context else "", scope, childID, visible, courseID, activity, learningGeneration(courseID))
        }
    }

    private fun activityRecord(question: JSONObject, scoring: JSONObject? = null): JSONObject? {
        if (isParentTrial) return null
        // When scoring is given, its courseID is used even if empty. The current course id applies
        // only when scoring is null.
        val courseID = scoring?.optString("courseID") ?: course.optString("id")
        val activity = scoring?.let { answerActivityName(it) }
        // The activity defaults to "practice", and taskID is added only when scoring is present.
        return obj("childID" to childID, "courseID" to courseID, "questionID" to question.optString("id"), "activity" to (activity ?: "practice")).apply { if (scoring != null) put("taskID", scoring.optString("id")) }
    }

    internal val practiceReviewUnavailable get() = practiceRecommendedCount == 0

    internal val practiceReviewSubtitle get() = when (practiceRecommendedCount) { null -> "可选练习范围"; 0 -> "当前暂无可复习的内容"; else -> "推荐 $practiceRecommendedCount 题 · 可选练习范围" }

    val isParentTrial
        get() = trialSession != null

    /**
     * The trial session is set before the snapshot is accepted, and that snapshot is not live. The
     * catalog, snapshot and packages are deep copied, so later edits by the caller do not reach
     * this state.
     */
    internal fun initializeParentTrial(session: LearningTrialSession, entries: List<JSONObject>, initial: JSONObject, packages: List<JSONObject>) {
        readingControls.load(); baseURL = "https://parent-trial.invalid"; trialSession = session; family = "parent-trial"; childID = session.childID
        profile = obj("familyID" to family, "children" to arr(listOf(obj("id" to childID, "name" to "家长试练"))), "challengeCodeRequired" to false)
        this.catalog = entries.map { copyJSON(it) }; acceptSnapshot(copyJSON(initial), live = false); homeReady = true; wallet = 0; screen = "courses"
        for (item in packages) coursePackages["${item.optString("id")}:${item.optInt("version")}"] = copyJSON(item)
        rememberTasks(snapshot.objects("tasks"))
    }

    /**
     * Returns a copy, so callers cannot change the stored package.
     */
    internal fun parentTrialPackage(id: String, version: Int): JSONObject? = coursePackages["$id:$version"]?.let(::copyJSON)

    internal fun readLocalCoursePackage(id: String, version: Int, done: (JSONObject) -> Unit) {
        val cached = parentTrialPackage(id, version)
        // A cached package that is not a course directory is answered at once as ok with its JSON
        // text. Anything else is loaded through the port.
        if (cached != null && !isCourseDirectory(cached)) return done(obj("ok" to true, "value" to cached.toString()))
        // The load response is dropped if the context changed while it was in flight.
        val context = this@LearningController.context; port.call("load", obj("scope" to scope, "key" to "course:$id:$version")) { if (context == this@LearningController.context) done(it) }
    }

    internal fun showParentTrialQuestion(value: JSONObject) {
        // Clears the speech, feedback, message and answer state, and stores the question together
        // with its activity tasks.
        if (!isParentTrial) return; stopSpeech(); navigationVersion++; rememberTasks(value.objects("activityTasks") + value)
        task = value; activityTasks = value.objects("activityTasks"); screen = "task"; reviewQuestion = null; reviewFeedback = null; message = ""; textAnswer = ""; selected = emptyList(); draftEdits++
        val result = trialResult()
        // A recorded first answer fills the text and options. Without a trial result, the saved
        // draft is restored instead.
        result?.optJSONObject("firstAnswer")?.let { textAnswer = it.optString("text"); selected = it.strings("optionIDs") }
        if (result == null) restoreDraft(); update()
    }

    internal fun trialResult(): JSONObject? = currentQuestion()?.let { trialSession?.result(task.optString("id"), it.optString("id")) }

    internal fun showTrialQuestions() {
        // Ignored outside trial, off the task screen, or while busy.
        if (!isParentTrial || screen != "task" || busy) return
        stopSpeech(); dismissParentKeyboard(); navigationVersion++; screen = "trialQuestions"; update()
    }

    internal fun parentTrialImage(input: JSONObject, done: (JSONObject) -> Unit) {
        if (!parent.hasAccess) return done(obj("ok" to false))
        // url and token are always removed from the copy before it is forwarded.
        val request = copyJSON(input).apply { put("url", null); put("token", null) }; val path = request.optString("path")
        val assetPath = Regex("courses/([^/]+)/assets/([a-f0-9]{64})\\?version=([0-9]+)").matchEntire(path)
        // A non-empty path must fully match a course asset path with a 64-hex hash and a numeric
        // version. Otherwise the request fails.
        if (path.isNotEmpty() && assetPath == null) return done(obj("ok" to false)); val parts = input.optString("scope").split('|')
        // The scope becomes this controller's scope plus the caller's last two segments, so
        // "x|c1|3" becomes "<scope>|c1|3". An empty path goes to the audio or image prepare call.
        request.put("scope", "${scope}|${parts.takeLast(2).joinToString("|")}"); if (path.isEmpty()) return port.call(if (request.optString("mediaKind") == "audio") "audioPrepare" else "imagePrepare", request, done)
        authorized(path, null, request) { done(it) }
    }

    internal fun parentDraftImage(course: JSONObject, input: JSONObject, done: (JSONObject) -> Unit) {
        if (!parent.hasAccess) return done(obj("ok" to false))
        // The asset must match the input on sha256, byteLength and mimeType.
        val path = input.optString("path"); val asset = courseInstallAssets(course)?.firstOrNull { it.optString("sha256") == input.optString("sha256") && it.optInt("byteLength") == input.optInt("byteLength") && it.optString("mimeType") == input.optString("mimeType") }
        val request = copyJSON(input).apply { put("url", null); put("token", null); put("scope", "${scope}|${course.optString("id")}|${course.optInt("version")}") }
        if (path.isEmpty()) return port.call(if (request.optString("mediaKind") == "audio") "audioPrepare" else "imagePrepare", request, done)
        // The path must equal exactly the course asset path built from id, hash and version.
        if (asset == null || path != "courses/${course.optString("id")}/assets/${asset.optString("sha256")}?version=${course.optInt("version")}") return done(obj("ok" to false))
        authorized("course-upload-assets/${asset.optString("sha256")}", null, request) { done(it) }
    }

    internal fun parentDraftVideo(course: JSONObject, input: JSONObject, current: () -> Boolean, done: (JSONObject) -> Unit) {
        val asset = input.optJSONObject("asset")
        // Only mp4 install assets that match the input asset's hash and byte length qualify.
        val local = courseInstallAssets(course)?.firstOrNull { asset != null && it.optString("mimeType") == "video/mp4" && it.optString("sha256") == asset.optString("sha256") && it.optLong("byteLength") == asset.optLong("byteLength") && it.optString("mimeType") == asset.optString("mimeType") }
        val scope = "${this@LearningController.scope}|${course.optString("id")}|${course.optInt("version")}"; val owner = rewardOwner
        if (local == null || input.optString("scope") != scope || !parentDraftVideoAllowed(current, owner)) return done(obj("ok" to false, "status" to 403))
        val request = obj("scope" to scope, "asset" to copyJSON(local), "mediaKind" to "draftVideo")
        // Progress starts at -1, so the first step may report any positive count.
        val progress = Ref.LongRef(); progress.element = -1L; parentDraftVideoNext(done, local, request, current, owner, progress)
    }

    private fun parentDraftVideoAllowed(current: () -> Boolean, owner: String) = current() && parent.hasAccess && owner == rewardOwner

    /**
     * Access and owner are checked before each request, during it and after each response. A
     * change of owner or a loss of access ends the upload with status 403.
     */
    private fun parentDraftVideoNext(done: (JSONObject) -> Unit, asset: JSONObject, request: JSONObject, current: () -> Boolean, owner: String, progress: Ref.LongRef) {
        if (!parentDraftVideoAllowed(current, owner)) return done(obj("ok" to false, "status" to 403))
        authorized("course-upload-assets/${asset.optString("sha256")}", null, request, { parentDraftVideoAllowed(current, owner) }) { response ->
            if (!parentDraftVideoAllowed(current, owner)) return@authorized done(obj("ok" to false, "status" to 403))
            // Each upload step has to report more received bytes than the previous one.
            val received = response.optLong("receivedBytes", -1); if (!response.optBoolean("ok") || received !in 1..asset.optLong("byteLength") || received <= progress.element) return@authorized done(obj("ok" to false, "status" to response.optInt("status")))
            progress.element = received
            // With byteLength 100, a report of 40 asks for the next step. A report of 100 with
            // complete finishes. A report of 100 without complete fails.
            if (response.optBoolean("complete") && received == asset.optLong("byteLength")) done(response) else if (received < asset.optLong("byteLength")) parentDraftVideoNext(done, asset, request, current, owner, progress) else done(obj("ok" to false))
        }
    }

    /**
     * Only has an effect when the trial session carries a draft.
     */
    internal fun initializeDraft(course: JSONObject) { if (trialSession?.draft != null) { this.course = copyJSON(course); screen = "draftExperience"; update() } }

    /*
     * Drives the draft-mode screens. Each draft action first checks that a trial session with a draft
     * exists, that it is allowed, and that the current screen is one the action may start from. It
     * then stores the chosen lesson, question or materials on the trial session and either calls
     * parentNavigate or sets screen and calls update. Every navigating action stops speech and bumps
     * navigationVersion first, so later work such as speakDraftStudyItem can tell that the user has
     * moved on. The baseURL setter normalizes the origin and, on a real change, wipes session,
     * account, course and answer state and returns to login.
     */
    var legalAccepted = false
        private set

    /** Opens a lesson of the current draft, in the student view or as the parent's draft lesson page. */
    internal fun openDraftLesson(lesson: JSONObject) {
        val draft = trialSession
        if (draft == null || draft.draft == null || !draft.allowed()) {
            return
        }
        if (screen !in listOf("draftExperience", "draftLessonPicker")) {
            return
        }
        // The lesson must equal a course lesson by its full JSON text, not just its id, so a
        // lesson whose fields differ in any way is ignored.
        if (objects(course, "lessons").none { item -> item.toString() == lesson.toString() }) {
            return
        }
        stopSpeech()
        navigationVersion++
        if (draft.studentExperience) {
            selectedLessonID = lesson.optString("id")
            supplementalLessonID = ""
            taskReturn = "course"
            screen = "course"
            update()
            return
        }
        draft.draftLesson = copyJSON(lesson)
        parentNavigate("draftLesson")
    }

    /**
     * Switches the draft into the student view, starting at the draft lesson or, failing that,
     * at the first lesson of the draft outline.
     */
    internal fun draftStudent() {
        val draft = trialSession
        // Catalog trials never switch into the student view.
        if (draft == null || draft.catalogTrial || draft.draft == null ||
            !draft.allowed()
        ) {
            return
        }
        // Ignored while busy, when already in the student view, or from screens other than the
        // draft overview and draft lesson.
        if (busy || draft.studentExperience ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        stopSpeech()
        navigationVersion++
        draft.studentExperience = true
        // Fallback order is the draft lesson's id, then the first lesson of the first outline
        // section, then an empty string. For example, with no draft lesson and a first section
        // holding lessons A and B, A's id is selected.
        selectedLessonID = draft.draftLesson?.optString("id")
            ?: draftOutlineSections(course).firstOrNull()
                ?.lessons?.firstOrNull()?.optString("id").orEmpty()
        supplementalLessonID = ""
        taskReturn = "course"
        screen = "course"
        update()
    }

    /** Opens the lesson picker from the draft student view. */
    internal fun draftLessonPicker() {
        val draft = trialSession ?: return
        // Only reachable from the student view and never while busy.
        if (!draft.studentExperience || !draft.allowed() || busy) {
            return
        }
        stopSpeech()
        navigationVersion++
        message = ""
        parentNavigate("draftLessonPicker")
    }

    /** Leaves the draft student view and returns to the draft's return screen. */
    internal fun leaveDraftStudent() {
        val draft = trialSession ?: return
        if (draft.draft == null || !draft.allowed()) {
            return
        }
        stopSpeech()
        navigationVersion++
        busy = false
        message = ""
        draft.studentExperience = false
        // draftReturn decides where the parent view resumes.
        parentNavigate(draft.draftReturn)
    }

    /** Starts a practice on draft questions; a catalog trial only allows the current draft lesson's questions. */
    internal fun draftPractice(questions: List<JSONObject>, identity: String) {
        val draft = trialSession ?: return
        if (draft.draft == null || !draft.allowed() ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        // In a catalog trial, the questions must equal the draft lesson's practice questions in
        // the same order, compared by JSON text. This keeps practice limited to that one lesson.
        if (draft.catalogTrial) {
            if (screen != "draftLesson" ||
                draft.draftLesson == null ||
                questions.map { item -> item.toString() } !=
                    practiceQuestions(draft.draftLesson!!).map { item -> item.toString() }
            ) {
                return
            }
        }
        // Materials come from the whole course, and the practice returns to draftReturn as a draft
        // run.
        startPractice(
            questions,
            objects(course, "materials"),
            identity,
            returnTo = draft.draftReturn
        )
    }

    /** Shows the draft's study items, limited to one lesson when a lesson is given. */
    internal fun draftStudyList(lesson: JSONObject? = null) {
        val draft = trialSession ?: return
        if (draft.draft == null || !draft.allowed() ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        // In a catalog trial, listing with no lesson is allowed only when the course has no
        // lessons, and a given lesson must equal the draft lesson.
        if (draft.catalogTrial && (
                    (lesson == null && objects(course, "lessons").isNotEmpty()) ||
                        (lesson != null && lesson.toString() != draft.draftLesson?.toString())
                    )
        ) {
            return
        }
        // Any lesson passed in must also be one of the course's lessons.
        if (
            lesson != null && objects(course, "lessons").none { item ->
                item.toString() == lesson.toString()
            }
        ) {
            return
        }
        // An item is kept when its lessonIDs contain the lesson's id, and every item is kept when
        // no lesson is given. For example, lesson L2 keeps an item with [L1, L2] and drops one
        // with [L3].
        draft.draftItems = objects(course, "studyItems").filter { item ->
            lesson == null || strings(item, "lessonIDs").contains(lesson.optString("id"))
        }
        parentNavigate("draftStudyItems")
    }

    /** Opens a question of the current reference lesson. */
    internal fun draftReferenceQuestion(question: JSONObject) {
        val draft = trialSession ?: return
        if (draft.catalogTrial || draft.draft == null || !draft.allowed() ||
            screen != "draftReferences" ||
            objects(draft.referenceLesson ?: return, "questions").none { item ->
                item.toString() == question.toString()
            }
        ) {
            return
        }
        // The question must be one of the reference lesson's own questions.
        draft.referenceQuestion = copyJSON(question)
        parentNavigate("draftReferenceQuestion")
    }

    /** Reads a vocabulary study item aloud, unless the user has navigated away since. */
    internal fun speakDraftStudyItem(id: String, navigation: Int) {
        val draft = trialSession
        // The navigation argument is compared with navigationVersion, so speech requested before a
        // later navigation is dropped.
        if (draft == null || !draft.allowed() || screen != "draftStudyItems" ||
            navigationVersion != navigation
        ) {
            return
        }
        // Only a vocabulary item with the given id is spoken.
        val item = draft.draftItems.firstOrNull { candidate ->
            candidate.optString("id") == id && candidate.optString("kind") == "vocabulary"
        } ?: return
        // Blank parts are dropped and the rest are joined with ". ". A title "cat" with a blank
        // example speaks just "cat".
        speak(
            listOf(item.optString("title"), item.optString("example"))
                .filter { text -> text.isNotBlank() }
                .joinToString(". ")
        )
    }

    /** Opens the given materials as draft resources; all of them must belong to the course. */
    internal fun openDraftResources(materials: List<JSONObject>) {
        val draft = trialSession
        if (draft == null || draft.draft == null || !draft.allowed() ||
            screen !in listOf("draftExperience", "draftLesson")
        ) {
            return
        }
        val draftMaterials = objects(course, "materials")
        // The whole list is rejected if any material is missing from the course. An empty list
        // passes, because any is false on it, and opens an empty resource page.
        if (materials.any { material ->
                draftMaterials.none { item -> item.toString() == material.toString() }
            }
        ) {
            return
        }
        draft.draftResources = materials.map { copyJSON(it) }
        // The screen is recorded so the resource page can return to where it was opened.
        draft.draftResourceReturn = screen
        parentNavigate("draftResources")
    }

    /** Toggles the draft's help text or its description. */
    internal fun toggleDraftDescription(help: Boolean = false) {
        val draft = trialSession
        if (draft == null || draft.draft == null || !draft.allowed() ||
            screen != "draftExperience"
        ) {
            return
        }
        // help selects which flag flips. Both flags persist on the trial session until toggled
        // again.
        if (help) draft.draftHelpExpanded = !draft.draftHelpExpanded else draft.draftDescriptionExpanded = !draft.draftDescriptionExpanded
        update()
    }

    /** Opens a course material; a catalog trial only allows materials of the draft lesson's questions. */
    internal fun draftMaterial(material: JSONObject) {
        val draft = trialSession
        // In a catalog trial, the material's id must appear among the materialIDs of the draft
        // lesson's practice questions, on the draft lesson screen. The != true check also rejects
        // the case where there is no draft lesson.
        if (draft?.catalogTrial == true) {
            if (
                screen != "draftLesson" || trialSession?.draftLesson?.let { lesson ->
                    practiceQuestions(lesson).flatMap { question ->
                        strings(question, "materialIDs")
                    }.contains(material.optString("id"))
                } != true
            ) {
                return
            }
        }
        // For any draft, the screen must be one of the four draft screens and the material must
        // match a course material by JSON text. With no trial session, nothing opens.
        if (trialSession?.draft != null && trialSession?.allowed() == true &&
            screen in listOf("draftExperience", "draftLesson", "draftResources", "draftReferenceQuestion")
        ) {
            if (objects(course, "materials").none { item ->
                    item.toString() == material.toString()
                }
            ) {
                return
            }
            openStudyMaterialSurface(material)
        }
    }

    /** Opens the reference answers of a course lesson; not available in a catalog trial. */
    internal fun draftReferences(lesson: JSONObject) {
        // Catalog trials never show references.
        if (trialSession?.catalogTrial == true) {
            return
        }
        if (trialSession?.draft != null && trialSession?.allowed() == true &&
            screen in listOf("draftExperience", "draftLesson") &&
            objects(course, "lessons").any { item -> item.toString() == lesson.toString() }
        ) {
            // The stored lesson is the one draftReferenceQuestion later checks questions against.
            trialSession?.referenceLesson = copyJSON(lesson)
            parentNavigate("draftReferences")
        }
    }

    internal val rewardOwner: String get() = context

    internal val rewardScope: String get() = scope

    // Family scope keyed by the storage origin.
    internal val familyScope: String get() = "${storageOrigin}|$family"

    internal val rewardClock: Long get() = milliseconds()

    // Balances outside the Int range, or negative ones, clear the wallet.
    internal fun rewardBalance(value: Long) {
        // For example, 42 sets 42, while -1 or 5000000000 set null.
        wallet = value.takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt()
    }

    // The current origin keeps storing under the legacy origin.
    private val storageOrigin: String get() {
        // Because the setter turns the legacy origin into the current one, both origins end up
        // storing under the legacy key. A family scope is therefore the legacy origin, then "|",
        // then the family id, whichever origin was entered.
        if (baseURL == "https://current-origin.example") {
            return "https://legacy-origin.example"
        }
        return baseURL
    }

    fun readAppInfo() {
        // The reply is handled asynchronously, and update runs after appVersionDescription is set
        // so the new text is shown.
        port.call("appInfo", obj()) { result ->
            val version = result.optString("version")
            val build = result.optString("build")
            // When ok is true and the version is non-empty, the text is the version plus the build
            // in parentheses, such as "1.0 (7)", or just "1.0" with no build. Otherwise a fixed
            // notice that the version cannot be read is shown.
            appVersionDescription = if (result.optBoolean("ok") && version.isNotEmpty())
                version + (if (build.isNotEmpty()) " ($build)" else "")
            else
                "暂时无法读取版本"
            update()
        }
    }

    var homeReady = false
        private set

    var homeRefreshing = false
        private set

    var loginSending = false
        private set

    var loginSubmitting = false
        private set

    var deletionMailExpanded = false
        private set

    var disconnecting = false
        private set

    private var deletionMailGeneration = 0

    internal var pendingAccountDeletion: PendingAccountDeletion? = null
        private set

    private var legalDocumentGeneration = 0

    var wallet: Int? = null
        private set(value) {
            field = value
            walletVersion++
        }

    internal val aboutLegalDocument: LegalDocument?
        get() = if (parent.hasAccess && parent.page == "parentAbout") selectedAboutDocument else null

    internal val guardianPrivacyVisible: Boolean
        get() {
            val legal = profile.optJSONObject("legal") ?: return false
            return aboutLegalDocument == LegalDocument.Children && legal.optBoolean("guardianAccepted")
        }

    internal val requiresLegalConsent: Boolean
        get() {
            val legal = profile.optJSONObject("legal") ?: return false
            return !legal.optBoolean("basicAccepted") || !legal.optBoolean("guardianAccepted")
        }

    private var selectedAboutDocument: LegalDocument? = null

    private fun resetLegalPresentation() {
        legalPrompt = ""
        deletionMailExpanded = false
        deletionMailNotice = ""
        clearAboutLegalDocument()
        deletionMailGeneration++
        disconnecting = false
    }

    internal fun legalInput(): JSONObject {
        return obj("version" to legalVersion, "accepted" to true, "client" to "")
    }

    fun toggleLegalConsent() {
        if (busy) {
            return
        }
        legalAccepted = !legalAccepted
        update()
    }

    fun closeLegalPrompt() {
        legalPrompt = ""
        update()
    }

    fun requestBasicConsent() {
        if (busy) {
            return
        }
        legalPrompt = "basic"
        update()
    }

    internal fun clearAboutLegalDocument() {
        selectedAboutDocument = null
        guardianPrivacyError = ""
        if (legalPrompt == "withdraw") {
            legalPrompt = ""
        }
    }

    internal fun closeAboutLegalDocument() {
        if (aboutLegalDocument == null || busy) {
            return
        }
        clearAboutLegalDocument()
        update()
    }

    fun requestWithdrawal() {
        if (busy || !guardianPrivacyVisible) {
            return
        }
        guardianPrivacyError = ""
        legalPrompt = "withdraw"
        update()
    }

    fun showDeletionMail() {
        if (screen != "guardian") {
            return
        }
        deletionMailGeneration++
        deletionMailExpanded = !deletionMailExpanded
        deletionMailNotice = ""
        update()
    }

    fun copyDeletionMail() {
        if (screen != "guardian" || !deletionMailExpanded) {
            return
        }
        val context = this@LearningController.context
        val generation = ++deletionMailGeneration
        port.call("copyPrivacyRequest", obj("text" to privacyDeletionMailTemplate)) { result ->
            // Results of an earlier request or from another context are ignored.
            if (context != this@LearningController.context || screen != "guardian" || !deletionMailExpanded || generation != deletionMailGeneration) {
                return@call
            }
            deletionMailNotice = if (result.optBoolean("")) {
                "已复制。请粘贴到邮件，补充信息后自行发送。"
            } else {
                "未能复制，请按上方模板手动填写邮件。"
            }
            update()
        }
    }

    fun openLegalDocument(name: String) {
        val document = LegalDocument.entries.firstOrNull { it.path == name } ?: return
        dismissParentKeyboard()
        if (!parent.hasAccess || parent.page != "parentAbout") {
            val context = this@LearningController.context
            val generation = ++legalDocumentGeneration
            port.call(
                "openLegalDocument",
                obj(
                    "url" to "https://learning-app.example/legal/$legalVersion/$name",
                    "title" to document.title,
                ),
            ) { result ->
                if (context != this@LearningController.context || generation != legalDocumentGeneration) {
                    return@call
                }
                if (!result.optBoolean("")) {
                    message = "协议暂时无法打开，请联网后重试。"
                    update()
                }
            }
            return
        }
        if (aboutLegalDocument != null) {
            return
        }
        selectedAboutDocument = document
        update()
    }

    /** Opens the MIIT filing search page. */
    internal fun openAppFiling() {
        openParentWebsite("parentAbout", "https://beian.miit.gov.cn/", "暂时无法打开工信部备案查询，请稍后重试。")
    }

    /** 仅在 [LearningAppConfiguration.membershipWebsiteLink] 开启时打开官网。 */
    internal fun openMembershipWebsite() {
        if (appConfiguration.membershipWebsiteLink) {
            openParentWebsite("parentMembership", "https://learning.example", "暂时无法打开官网，请稍后重试。")
        }
    }

    internal fun openPurchaseOrders() {
        openParentWebsite("parentPurchaseDetail", "https://learning.example/orders", "暂时无法打开官网，请稍后重试。")
    }

    internal fun openAppleRefundPage() {
        openParentWebsite("parentPurchaseDetail", "https://reportaproblem.apple.com", "暂时无法打开 Apple 退款页面，请稍后重试。")
    }

    private fun openParentWebsite(page: String, url: String, failure: String) {
        if (!parent.hasAccess || parent.page != page) return
        val context = this@LearningController.context
        port.call("openCourseSource", obj("url" to url)) { result ->
            if (context != this@LearningController.context || !parent.hasAccess || parent.page != page || result.optBoolean("")) {
                return@call
            }
            message = failure
            update()
        }
    }

    fun confirmLegalPrompt() {
        val action = legalPrompt
        if (busy || action.isEmpty()) {
            return
        }
        legalPrompt = ""
        when (action) {
            "basic" -> {
                if (!begin()) {
                    return
                }
                authorized("legal/basic", legalInput()) { result ->
                    busy = false
                    if (result.optInt("status") in 200..299) {
                        profile = decoded(result)
                        saveSession { update() }
                    } else {
                        message = loginError(result)
                        update()
                    }
                }
            }
            "withdraw" -> if (guardianPrivacyVisible) changeGuardianConsent(withdrawing = true)
            "login", "send" -> {
                legalAccepted = true
                if (action == "login") {
                    login()
                } else {
                    sendLoginCode()
                }
            }
        }
        update()
    }

    fun confirmGuardianConsent() {
        changeGuardianConsent(withdrawing = false)
    }

    private fun changeGuardianConsent(withdrawing: Boolean) {
        if (busy || token.isEmpty()) {
            return
        }
        if (withdrawing) {
            val context = this@LearningController.context
            parent.onlineProof { result ->
                if (context != this@LearningController.context || !guardianPrivacyVisible || !parent.hasAccess) {
                    return@onlineProof
                }
                val authorization = result.optString("authorization")
                if (!result.has("authorization")) {
                    guardianPrivacyError = loginError(result)
                    update()
                    return@onlineProof
                }
                submitGuardianConsent(withdrawing = true, authorization = authorization)
            }
            return
        }
        val authorization = parent.legalAuthorization()
        if (authorization.isEmpty() && !parent.passwordUnset) {
            parent.verifyGuardian()
            return
        }
        if (profile.optJSONObject("legal")?.optBoolean("basicAccepted") == true) {
            submitGuardianConsent(withdrawing = false, authorization = authorization)
        } else {
            requestBasicConsent()
        }
    }

    private fun submitGuardianConsent(withdrawing: Boolean, authorization: String) {
        val input = legalInput().apply {
            put("isGuardian", true)
            put("authorization", authorization)
        }
        if (!begin()) {
            return
        }
        authorized(if (withdrawing) "legal/guardian/withdraw" else "legal/guardian", input) { result ->
            busy = false
            if (result.optInt("status") !in 200..299) {
                val failure = loginError(result)
                if (withdrawing) {
                    guardianPrivacyError = failure
                    update()
                } else {
                    fail(failure)
                }
                return@authorized
            }
            profile = decoded(result)
            sessionGeneration++
            syncingAnswers = false
            syncingLearning = false
            refreshing = false
            renewalWaiters.clear()
            local(
                "save",
                obj(
                    "scope" to "${storageOrigin}|$family",
                    "key" to "profile",
                    "value" to profile.toString(),
                ),
            ) { _ ->
                saveSession {
                    if (withdrawing) {
                        clearAboutLegalDocument()
                        screen = "guardian"
                        stopSpeech()
                        update()
                    } else {
                        resetLegalPresentation()
                        activateInitialChild()
                    }
                }
            }
        }
    }

    fun loginChallengeID(): String = if (loginCodeReady()) loginChallenge else ""

    fun loginCodeReady(): Boolean
        = loginChallenge.isNotEmpty() && phone.trim() == loginPhone && baseURL.trim().trimEnd(*charArrayOf()) == loginServer

    fun editLoginPhone(value: String) {
        if (busy || screen != "login" || phone == value) return
        phone = value
        code = ""
        loginVerificationError = ""
        update()
    }

    fun editLoginCode(value: String) {
        if (busy || screen != "login") return
        val digits = value.filter { it in '0'..'9' }.take(6)
        val changed = digits != code
        code = digits
        if (changed) loginVerificationError = ""
        val fingerprint = "$loginChallenge|$digits"
        if (code.length == 6 && loginCodeReady() && automaticallySubmittedCode != fingerprint) {
            automaticallySubmittedCode = fingerprint
            login()
        } else if (changed) {
            update()
        }
    }

    private fun loginKey(): String = "${baseURL.trim().trimEnd(*charArrayOf())}|${phone.trim()}"

    fun resendSeconds(): Int {
        val sent = codeSentAt[loginKey()] ?: return 0
        val elapsed = clock.elapsedNow().inWholeMilliseconds
        return (((60_000L - (elapsed - sent) + 999) / 1000).coerceIn(0L, 60L)).toInt()
    }

    internal val homePointsBalance: Int?
        get() = wallet ?: homeCachedPoints

    internal val residentCourseBodyCount: Int
        get() = coursePackages.values.count { !isCourseDirectory(it) }

    internal val fixedChallengeLessonTitle: String
        get() = choiceLesson.optString("title")

    private fun trimCourseBodies() {
        courseResidency.trim(coursePackages, course.optString("").takeIf(String::isNotEmpty)?.let { "$it:${course.optInt("version")}" }.orEmpty())
    }

    private fun archiveSaved(archive: JSONObject) {
        objects(archive, "courseBodies").forEach { courseResidency.backed("${it.optString("")}:${it.optInt("version")}") }
        if (!isParentTrial) trimCourseBodies()
    }

    private fun activityKey(value: JSONObject): String =
        "${value.optString("courseID")}|${value.optInt("version")}|${value.optJSONObject("activityAssignment")?.optString("")}|${value.optString("vocabularyActivity")}"

    private fun savedTask(value: JSONObject): JSONObject =
        JSONObject(value.toString()).apply {
            put("challengeContinuation", "")
            put("activityTasks", arr(emptyList<JSONObject?>()))
        }

    fun isVocabularyActivity(): Boolean {
        return task.optString("kind") == "vocabulary" && task.optJSONObject("activityAssignment") != null
    }

    /*
     * Controls the learning screens for one task, folding a vocabulary activity's sub-tasks into one
     * displayed task and withholding results until the whole activity is finished. Shared mutable
     * state decides which tasks feed result presentation and which navigation requests are accepted:
     * the screen name, the task, the activity sub-tasks, the history selection and the busy flag.
     * Opening a result's original bumps navigationVersion, records the screen to return to, and
     * switches screen to "resultOriginal". Cached tasks are loaded one at a time through the port, and
     * the chain stops once current() turns false.
     */
    /**
     * Non-vocabulary tasks are always revealed. A vocabulary activity needs three things: an
     * assignment marked complete with at least one sub-task, every sub-task in phase "complete",
     * and questionCount equal to the summed sub-task questions. For example, questionCount 10 with
     * sub-tasks of 4 and 5 questions stays hidden.
     */
    fun activityRevealed(): Boolean {
        if (!isVocabularyActivity()) return true
        val assignment = task.optJSONObject("activityAssignment");
        if (assignment?.optBoolean("complete") != true || activityTasks.isEmpty()) return false;
        if (activityTasks.any { item -> item.optString("phase") != "complete" }) return false;
        return task.optJSONObject("activityAssignment")?.optInt("questionCount") ==
            activityTasks.sumOf { item -> objects(item, "questions").size };
    }

    fun displayTask(): JSONObject {
        // The hidden copy keeps the task but clears its results and sets points to null, so
        // nothing scored leaks out early.
        if (!isVocabularyActivity()) return task;
        if (!activityRevealed()) {
            val hidden = savedTask(task);
            hidden.put("results", arr(emptyList<JSONObject>()));
            hidden.put("points", null);
            return hidden;
        }
        val value = savedTask(task);
        // Questions and results are concatenated in sub-task order.
        value.put("questions", arr(activityTasks.flatMap { item -> objects(item, "questions") }));
        value.put("results", arr(activityTasks.flatMap { item -> objects(item, "results") }));
        value.put(
            "materials",
            arr(activityTasks.flatMap { item -> objects(item, "materials") }.distinctBy { material ->
                material.optString("id")
            }),
        );
        value.put("localPending", activityTasks.any { item -> item.optBoolean("localPending") });
        value.put("localComplete", activityTasks.any { item -> item.optBoolean("localComplete") });
        // Points stay null while any sub-task is pending, so a partial score is never shown.
        value.put("points", if (activityTasks.any { item -> item.optBoolean("localPending") }) null else activityTasks.sumOf { item -> item.optInt("points") });
        value.put("maximum", task.optJSONObject("activityAssignment")?.optInt("maximum"));
        value.put("canMakeup", activityTasks.any { item -> item.optBoolean("canMakeup") });
        return value;
    }

    fun resultTasks(): List<JSONObject> {
        if (!activityRevealed()) return emptyList();
        return if (isVocabularyActivity()) activityTasks else listOf(task);
    }

    internal fun resultsPresentation(): ResultPresentation {
        // The return check keeps history results in place while an original opened from history is
        // on screen.
        val tasks = when {
            screen == "historyResult" -> historyPresentationTasks()
            screen == "resultOriginal" && resultOriginalReturn == "historyResult" -> historyPresentationTasks()
            else -> resultTasks()
        }
        return resultPresentation(tasks);
    }

    internal fun priorSpeedrunMistakes(): List<ResultEntry> = when {
        screen == "historyResult" -> historySelection?.first?.let { first ->
            previousSpeedrunMistakes(
                first,
                historyDetails.values.toList(),
            )
        } ?: emptyList()
        screen == "resultOriginal" && resultOriginalReturn == "historyResult" -> historySelection?.first?.let { first ->
            previousSpeedrunMistakes(
                first,
                historyDetails.values.toList(),
            )
        } ?: emptyList()
        else -> previousSpeedrunMistakes(task, projectedTasks())
    }

    internal fun studentResultIdentity(): String? {
        // Only a history result that is current, or a completed task, gets an identity; every
        // other screen returns null.
        val direct = when (screen) {
            "historyResult" -> historySelection?.id?.takeIf { historyIsCurrent() }
            "task" -> displayTask().takeIf { it.optString("phase") == "complete" }?.optString("id")
            else -> null
        } ?: return null
        return "$context|${learningKey()}|$screen|$direct"
    }

    fun viewResultOriginal(key: String) {
        if (busy || screen !in listOf("task", "historyResult")) return;
        // On the task screen, originals open only after completion and reveal.
        if (screen == "task" && (task.optString("phase") != "complete" || !activityRevealed())) return;
        // Only entries whose result lacks firstCorrect qualify, and prior speedrun mistakes are
        // searched too.
        val entry = (resultsPresentation().entries + priorSpeedrunMistakes()).firstOrNull { value ->
            value.key == key && !value.result.optBoolean("firstCorrect") }
        if (entry == null) return;
        stopSpeech();
        navigationVersion += 1;
        resultOriginalReturn = screen;
        // Question and result are re-parsed from their text, so the stored original is a separate
        // object.
        resultOriginal = obj(
            "version" to entry.task.optInt("version"),
            "courseID" to entry.task.optString("courseID"),
            "question" to JSONObject(entry.question.toString()),
            "result" to JSONObject(entry.result.toString()),
            "materials" to arr(objects(entry.task, "materials")),
        );
        screen = "resultOriginal";
        update()
    }

    fun viewResultMaterial(key: String, id: String) {
        // Material opens only while the reader is active, with the same screen and completion
        // guards as originals.
        if (!readerActive || busy || screen !in listOf("task", "historyResult")) return;
        if (screen == "task" && (task.optString("phase") != "complete" || !activityRevealed())) return;
        val entry = resultsPresentation().entries.firstOrNull { value -> value.key == key }; if (entry == null) return
        val source = entry.materialSource(id); if (source == null) return;
        val material = source.optJSONObject("material"); if (material == null) return;
        openStudyMaterialSurface(material, source);
    }

    fun taskProgress(): Pair<Int, Int> {
        if (isParentTrial) {
            val session = trialSession!!
            val list = session.questions()
            val currentID = currentQuestion()?.optString("id")
            // The position is 1-based and falls back to 1 when the current question is not found
            // in the trial list.
            val current = list.indexOfFirst { it.first.optString("id") == task.optString("id") && it.second.optString("id") == currentID }.let { if (it >= 0) it + 1 else 1 }.coerceAtLeast(1)
            return Pair(current, list.size)
        }
        if (!isVocabularyActivity()) {
            // Counts one past the submitted count while no review feedback is held. For example, 2
            // submitted of 5 rounds reads 3/5.
            return Pair(task.optInt("submittedCount") + if (reviewFeedback == null) 1 else 0, task.optInt("roundCount"))
        }
        val makeupStarted = activityTasks.any { it.optBoolean("makeupStarted") };
        // Once any sub-task starts makeup, both totals switch to makeup counts.
        val total = if (makeupStarted) {
            activityTasks.sumOf { item -> item.optInt("makeupQuestionCount") };
        } else task.optJSONObject("activityAssignment")?.optInt("questionCount") ?: 0;
        val answered = activityTasks.sumOf { item ->
            if (makeupStarted) item.optInt("makeupAnsweredCount")
            else item.optInt("submittedCount");
        };
        // Capped at total, so 10 answered of 10 reads 10/10, not 11/10.
        return Pair((answered + 1).coerceAtMost(total), total);
    }

    fun continueVocabularyActivity() {
        if (!isVocabularyActivity() || !begin()) return;
        // The first incomplete sub-task is entered. Otherwise the next activity starts if the
        // assignment has one, or else the activity task itself is re-entered.
        val next = activityTasks.firstOrNull { item -> item.optString("phase") != "complete" }; if (next != null) { enterTask(next.optString("id")); return; };
        val assignment = task.optJSONObject("activityAssignment"); if (assignment?.optBoolean("hasNext") == true) { busy = false; startVocabulary(task.optString("vocabularyActivity"), task.optString("id")); return; };
        enterTask(task.optString("id"));
    }

    // Loads the saved copy of each task in order; a saved copy replaces the listed task only while it still matches it.
    private fun readCachedTasks(value: List<JSONObject>, current: () -> Boolean, done: (List<JSONObject>) -> Unit) {
        val values = ArrayList<JSONObject>()
        fun read(index: Int) {
            // current() is checked before each load and inside each callback, so a stale chain
            // stops without calling done.
            if (!current()) return; if (index == value.size) { done(values); return; }; val cached = value[index]; val id = cached.optString("id")
            port.call("load", obj("scope" to scope, "key" to "task:$id")) { response ->
                if (!current()) return@call; val saved = parseSaved(response); val fresh = response.optBoolean("ok") && saved.optString("id") == id && saved.optString("childID") == childID && saved.optString("courseID") == cached.optString("courseID") && saved.optInt("version") == cached.optInt("version") && saved.optInt("revision") >= cached.optInt("revision") && !saved.optBoolean("isReset") && id !in retiredTasks
                // The next load starts only after this response, so values keep the input order.
                values.add(if (fresh) saved else cached); read(index + 1)
            }
        }
        read(0)
    }

    /*
     * Holds the state behind the learning screens and decides how a requested task is opened.
     * enterTask maps a vocabulary request to its first unfinished task, may first read uncached tasks
     * from storage and then call itself again, opens buffered tasks locally, and otherwise posts an
     * enter request whose reply goes to receivedTask. navigationVersion and configurationEpoch are
     * read when an action starts and checked again when its callbacks run, so that results from an
     * outdated navigation are dropped. The derived properties read course, screen and journalRows, and
     * the lateinit fields must be assigned before any of these members run.
     */
    var cardIndex = 0
        private set

    /**
     * enterTask reads this before a cached read begins; if it has changed by the time the callback
     * runs, the task is not entered again.
     */
    private var configurationEpoch = 0

    var conflict = false
        private set

    internal var historyDaysScrollOffset = 0f

    var historyDetailsLoading = false
        private set

    private var historyQuestionReader: HistoryQuestionReader? = null

    internal var historyRangeOpen = false
        private set

    internal var historyResumeFailed = false
        private set

    internal var historyResumeLoading = false
        private set

    internal var historySelection: HistoryActivity? = null
        private set

    private var notebookPickerState: NotebookFilterPicker? = null

    var notebookSolidExpanded = false
        private set

    var pending = false
        private set

    var practiceIndex = 0
        private set

    var reviewFeedback: JSONObject? = null
        private set

    private var serverProgressReady = false

    var studyPracticeReadingsExpanded = false
        private set

    var studyReadingsExpanded = false
        private set

    var studySectionIndex = 0
        private set

    var studyTranscriptExpanded = false
        private set

    var wordsAlphabetical = false
        private set

    /**
     * Callers pass readCache as true. The recursive call after a cache read passes false, so each
     * entry reads the cache at most once.
     */
    private fun enterTask(requestedID: String, readCache: Boolean = false) {
        if (requestedID in retiredTasks) {
            fail("学习安排已变化，请返回课程选择新的活动。")
            return
        }
        val requested = knownTasks[requestedID]
        // A vocabulary activity opens at its unfinished task with the lowest sequence.
        val id = if (requested != null && requested.optString("kind") == "vocabulary" &&
            requested.optJSONObject("activityAssignment")?.optString("id").orEmpty().isNotEmpty()
        ) {
            // Example: if an activity has tasks with sequences 1 (complete), 2 and 3, the task
            // with sequence 2 opens. If every task is complete, or the group is empty, requestedID
            // is used.
            knownTasks.values
                .filter { value ->
                    activityKey(value) == activityKey(requested) &&
                        projection(value.optString("id")).optString("phase") != "complete"
                }
                .minByOrNull { value -> value.optInt("vocabularySequence") }
                ?.optString("id") ?: requestedID
        } else {
            requestedID
        }
        val version = navigationVersion
        val entry = knownTasks[id]
        // For vocabulary, every task in the same activity is considered. For other kinds only the
        // entry itself is, and an unknown ID gives an empty list.
        val tasks = if (entry != null && entry.optString("kind") == "vocabulary") {
            knownTasks.values.filter { value -> activityKey(value) == activityKey(entry) }
        } else {
            listOfNotNull(entry)
        }
        // The cache is read only when at least one task cannot be buffered. An empty task list
        // skips this step.
        if (readCache && tasks.isNotEmpty() && tasks.any { value -> !value.canBuffer() }) {
            val epoch = configurationEpoch
            val action = EntryAction(
                context, version, course.optString("id"), course.optInt("version"), learningGeneration(), screen
            ) {}
            // The cached result is applied only if the navigation, the configuration epoch and the
            // retirement state all match what they were when the read began.
            fun current(): Boolean = entryCurrent(action) && epoch == configurationEpoch && requestedID !in retiredTasks
            readCachedTasks(tasks, ::current) { values ->
                rememberTasks(values)
                enterTask(requestedID, false)
            }
            return
        }
        // Buffered tasks can be opened locally when every question is already cached.
        val saved = entry != null && !entry.optBoolean("isReset") &&
            profile.opt("challengeCodeRequired") == false &&
            tasks.all { value -> value.canBuffer() } &&
            (entry.optString("kind") != "vocabulary" ||
                entry.optJSONObject("activityAssignment")?.let { assignment ->
                    tasks.sumOf { value -> strings(value, "questionIDs").size } == assignment.optInt("questionCount")
                } == true)

        // This does nothing once navigationVersion has moved on. It clears the feedback and the
        // answer fields and bumps draftEdits before restoreDraft runs.
        fun openSaved() {
            if (version == navigationVersion) {
                enteredTasks.addAll(tasks.map { value -> value.optString("id") })
                showProjection(id, true)
                reviewFeedback = null
                reviewQuestion = null
                textAnswer = ""
                selected = emptyList()
                draftEdits++
                busy = false
                restoreDraft()
                update()
            }
        }

        // Saved vocabulary, review and speedrun tasks open without a network call. Saved tasks of
        // other kinds still make the request, and openSaved is handed to it.
        if (saved && entry?.optString("kind") in listOf("vocabulary", "review", "speedrun")) {
            openSaved()
            return
        }
        // The navigate flag is computed when the reply arrives, so a reply to an outdated
        // navigation is received but does not navigate.
        request(
            "tasks/$id/enter",
            obj(
                "capabilities" to arr(capabilities),
                "prefetchActivity" to true,
                "localGrading" to true,
                "bufferedReview" to true,
                "includeChallengePosition" to !isParentTrial,
                "challengeContinuation" to activityContinuation
            ),
            if (saved) ::openSaved else null,
            true
        ) { value ->
            receivedTask(value, navigate = version == navigationVersion)
        }
    }

    /**
     * False until server progress is marked ready, and always false for a task that is a reset.
     */
    val canUseServerProgress: Boolean
        get() = serverProgressReady && !task.optBoolean("isReset")

    /**
     * Uses the history reader's resident count when a reader exists, and otherwise the number of
     * free questions held.
     */
    internal val practiceResidentBodyCount: Int
        get() = historyQuestionReader?.residentBodyCount ?: freeQuestions.size

    /**
     * Counts only the journal rows that are marked as learning and are still in the pending state.
     */
    val learningPendingCount: Int
        get() = journalRows.count { entry ->
            entry.optBoolean("learning") && entry.optString("state") == "pending"
        }

    private val isStandaloneLesson: Boolean get() = lessonPageReturn != null

    /**
     * True for a standalone lesson. Otherwise it needs a trial session with the student
     * experience, a selected lesson and a course whose mode is not vocabulary.
     */
    internal val lessonOnlyHome: Boolean
        get() = isStandaloneLesson || (trialSession?.studentExperience == true && selectedLessonID.isNotEmpty() && course.optString("mode") != "vocabulary")

    /**
     * Also requires a trial draft and a current lesson with at least one question. A standalone
     * lesson never qualifies.
     */
    internal val draftLessonChallenge: Boolean
        get() = lessonOnlyHome && !isStandaloneLesson && trialSession?.draft != null &&
            !currentLesson()?.let { lesson -> objects(lesson, "questions") }.isNullOrEmpty()

    /**
     * All conditions must hold: the owner is set and matches the current card identity, practice
     * returns to cards, and the screen is one of the three practice screens.
     */
    internal val isCardPractice: Boolean
        get() = cardPracticeOwner.isNotEmpty() && cardPracticeOwner == cardIdentity() && practiceReturn == "cards" && screen in listOf("practice", "practiceComplete", "practiceQuestions")

    /**
     * Counts the resumable IDs that HistoryPracticeRound reads for the current course, version and
     * generation.
     */
    internal val historyResumeCount: Int get() = HistoryPracticeRound.readIDs(historyResume, course.optString("id"), course.optInt("version"), learningGeneration()).size

    internal val historyPracticeCount: Int get() = strings(historyPractice, "questionIDs").size

    /**
     * An unrecognised scope falls back to the recommended-review title. For the lesson scope, a
     * lesson ID that is not found gives an empty title.
     */
    internal val historyRangeTitle: String get() = when (historyScope) {
        "day" -> historyPracticeDayTitle(historyDay)
        "lesson" -> objects(course, "lessons").firstOrNull { lesson -> lesson.optString("id") == historyLesson }?.optString("title").orEmpty()
        "all" -> "全部已学"
        else -> "推荐复习"
    }

    /**
     * Defaults to the current scope. The wording for the all scope and the default scope changes
     * when the course mode is vocabulary.
     */
    internal fun historyRangeDescription(range: String = historyScope): String = when (range) {
        "day" -> "这一天学过的内容"
        "lesson" -> "这个课时学过的内容"
        "all" -> if (course.optString("mode") == "vocabulary") "学过的所有单词" else "学过的所有内容"
        else -> if (course.optString("mode") == "vocabulary") "优先到期的词和没记牢的词" else "优先到期和需要巩固的内容"
    }

    internal val notebookToday: String get() = learningDay()

    /**
     * On the notebook screen this is computed from the notebook entries. On any other screen it is
     * the stored set, or empty when none is stored.
     */
    val expandedMistakes: Set<String> get() = if (screen == "notebook") expandedNotebookMistakes(notebookEntries()) else notebookOpenMistakes.orEmpty()

    /**
     * Because navigationVersion is part of the key, any navigation, or any change of course or
     * generation, invalidates a picker that was opened earlier.
     */
    private fun notebookPickerContext(): String = context + "|" + learningKey() + "|" + navigationVersion

    // The picker only belongs to the notebook screen it was opened from.
    internal val notebookPicker: NotebookFilterPicker?
        get() {
            // Example: if a picker is opened and the user then navigates, navigationVersion
            // changes, the owner no longer matches, and this returns null even though the state is
            // still held.
            val picker = notebookPickerState
            return if (picker != null && screen == "notebook" && notebookPickerOwner == notebookPickerContext()) picker else null
        }

    private val notebookPickerOpen: Boolean get() = notebookPicker != null

    /**
     * The feed key combines course ID, version and learning generation, so each generation's
     * journal is tracked separately.
     */
    private fun learningKey(): String = learningFeed.key(course.optString("id"), course.optInt("version"), learningGeneration())

    /**
     * Nothing is loaded while the course has no ID.
     */
    private fun loadCourseLearning() {
        if (course.optString("id").isNotEmpty()) {
            learningFeed.load(scope, childID, course.optString("id"), course.optInt("version"), learningGeneration()) { journalRows }
        }
    }

    /**
     * True while the feed is still reading data for the current learning key.
     */
    internal val notebookLoading: Boolean get() = learningFeed.reading(learningKey())

    /**
     * Speech stops first unless the caller opts out. Guest families reload the local feed and the
     * history. All other users sync with the current journal rows.
     */
    fun refreshCourseLearning(stopPlayback: Boolean = true) {
        if (stopPlayback) {
            stopSpeech()
        }
        if (isGuestFamily()) {
            loadCourseLearning()
            refreshHistoryRead()
            return
        }
        learningFeed.sync(scope, childID, course.optString("id"), course.optInt("version"), learningGeneration(), journalRows)
    }

    val historyDetailsCacheFailed: Boolean get() = historyPendingCaches.isNotEmpty()

    /*
     * Keeps the learning screen's navigation state: the current screen name, course, task and the
     * state for browsing past learning days and their results. Every navigation method returns early
     * while busy, bumps navigationVersion, resets the state of the screen it leaves and ends with
     * update(). History opens with an identity of context and learning key, pages days through the
     * history reader, and narrows to one day and then one activity. Asynchronous reads capture owner,
     * navigation version and key, and drop their results once any of them changes.
     */
    private var entryAction: EntryAction? = null

    var historyDetailsFailed = false
        private set

    /**
     * Asynchronous callbacks compare a captured copy with this counter, so any navigation in
     * between makes their results stale.
     */
    internal var navigationVersion = 0
        private set

    internal var networkUnavailable = false
        private set

    var practiceFromResult = false
        private set

    var situationExplanation = false
        private set

    internal var syncingAnswers = false
        private set

    /**
     * Refreshes only while one of the two history list screens is showing and the history still
     * belongs to the current child and course; the day screen also reloads its selected day.
     */
    private fun refreshHistoryRead() {
        if (historyIsCurrent() && screen in listOf("historyDays", "historyDay")) {
            historyReader.page(today = learningDay(), refresh = true)
            if (screen == "historyDay") {
                historyReader.day(selectedHistoryDay)
            }
        }
    }

    // Only days before the current learning day are listed.
    internal fun historyDays(): List<HistoryDay> = historyReader.days.filter { it.day < learningDay() }

    fun historyIsCurrent(): Boolean = historyIdentity == context + "|" + learningKey()

    /**
     * Returns null rather than a stale day once the identity no longer matches.
     */
    internal fun historyDay(): HistoryDay? {
        val day = historyReader.selected()
        return if (historyIsCurrent()) day else null
    }

    fun historyHasMore(): Boolean = historyReader.hasMore

    /**
     * Day reads count only on the day screen, so a pending day read does not show as loading on
     * the day list.
     */
    fun historyReading(): Boolean =
        learningFeed.reading(learningKey()) || historyReader.reading || (screen == "historyDay" && historyReader.dayReading)

    fun historyFailed(): Boolean =
        learningFeed.failed(learningKey()) || historyReader.failed || (screen == "historyDay" && historyReader.dayFailed)

    /**
     * Return target is "courseOverview" only when opened from that screen; every other screen
     * returns to "course".
     */
    fun openHistory() {
        if (busy) return
        historyReturn = if (screen != "courseOverview") "course" else "courseOverview"
        stopSpeech()
        navigationVersion++
        historyLimit = 30
        selectedHistoryDay = ""
        historySelection = null
        historyIdentity = context + "|" + learningKey()
        historyDaysScrollOffset = 0f
        historyDetails.clear()
        historyPendingCaches.clear()
        historyDetailsLoading = false
        screen = "historyDays"
        // The reader must be opened with the new identity before the first page request below.
        historyReader.open(historyIdentity, scope, learningKey(), course.optString("id"), course.optInt("version"), learningGeneration(), learningDay())
        loadCourseLearning()
        historyReader.page(today = learningDay())
        update()
    }

    /**
     * Raises the limit by 30 per call and asks the reader for another page for the current
     * learning day.
     */
    fun moreHistory() {
        if (!busy) {
            historyLimit += 30
            historyReader.page(true, learningDay())
            update()
        }
    }

    /**
     * Days are compared as strings; the day must be earlier than the learning day and already
     * listed, otherwise nothing changes.
     */
    fun openHistoryDay(day: String) {
        if (!busy && day < learningDay()) {
            if (historyDays().none { it.day == day }) return
            stopSpeech()
            navigationVersion++
            selectedHistoryDay = day
            screen = "historyDay"
            historyReader.day(day)
            update()
        }
    }

    /**
     * An id missing from the current day, or a stale history, leaves the screen unchanged.
     */
    fun openHistoryResult(id: String) {
        if (busy) return
        val activity = historyDay()?.activities?.firstOrNull { it.id == id } ?: return
        stopSpeech()
        navigationVersion++
        historySelection = activity
        historyDetails.clear()
        historyPendingCaches.clear()
        historyDetailsLoading = false
        historyDetailsFailed = false
        screen = "historyResult"
        loadHistoryDetails()
    }

    private fun historyPresentationTasks(): List<JSONObject> =
        historySelection?.takeIf { historyIsCurrent() }?.presentationTasks(historyDetails) ?: emptyList()

    /**
     * Copies the first attempt through a string round trip so the added fields don't alter the
     * stored selection; makeup and local-pending flags are always false in history.
     */
    fun historyResultTask(): JSONObject {
        val selection = historySelection ?: return obj()
        val value = JSONObject(selection.first.toString())
        value.put("points", selection.points)
        value.put("maximum", selection.maximum)
        value.put("canMakeup", false)
        value.put("localPending", false)
        return value
    }

    /**
     * Stale history counts as missing; if first results are neither revealed nor immediate, no
     * details are needed, otherwise any task without usable stored details makes this true.
     */
    fun historyMissingDetails(): Boolean {
        if (!historyIsCurrent()) return true
        val selection = historySelection ?: return false
        if (!selection.firstRevealed && !selection.immediate) return false
        return selection.tasks.any { item ->
            historyDetails[item.optString("id")]?.let { hasHistoryQuestionDetails(item, it) } != true
        }
    }

    fun loadHistoryDetails() {
        if (historyDetailsLoading || screen != "historyResult" || !historyIsCurrent()) return
        val selection = historySelection ?: return
        val version = navigationVersion
        val owner = context
        val key = learningKey()
        // Speedrun activities also need earlier speedrun tasks; distinctBy keeps the first copy of
        // a repeated id.
        val previous = if (selection.first.optString("kind") == "speedrun") {
            previousSpeedrunTasks(selection.first, historyReader.tasks)
        } else {
            emptyList()
        }
        val pending = (selection.tasks + previous).distinctBy { it.optString("id") }

        // A read is abandoned once the user navigates away or the child or course changes.
        fun current(): Boolean =
            owner == context && version == navigationVersion && key == learningKey() && screen == "historyResult"

        // Stores the details locally; a task stays pending while caching fails.
        fun persist(id: String, value: JSONObject, done: () -> Unit) {
            local(
                "cacheTasks",
                obj("scope" to scope, "tasks" to arr(listOf(obj("id" to id, "value" to savedTask(value).toString(), "recoverable" to true)))),
                isCurrent = ::current,
                onFailure = {
                    historyPendingCaches.add(id)
                    done()
                },
            ) {
                historyPendingCaches.remove(id)
                done()
            }
        }

        // Loads details one task after another: known details, the history feed, the local cache, then the server.
        fun read(tasks: List<JSONObject>) {
            if (!current()) return
            val entry = tasks.firstOrNull()
            if (entry == null) {
                historyDetailsLoading = false
                historyDetailsFailed = historyDetailsFailed || historyMissingDetails()
                update()
                return
            }
            val id = entry.optString("id")
            val remote = historyReader.tasks.firstOrNull { it.optString("id") == id }

            // Revision must not be older than the entry's: for entry revision 3, values with
            // revision 3 or 4 pass and 2 fails.
            fun valid(value: JSONObject): Boolean =
                value.optString("id") == id &&
                    value.optString("childID") == childID &&
                    value.optString("courseID") == entry.optString("courseID") &&
                    value.optInt("version") == entry.optInt("version") &&
                    !value.optBoolean("isReset") &&
                    value.optInt("revision") >= entry.optInt("revision")

            fun usable(value: JSONObject): Boolean = valid(value) && hasHistoryQuestionDetails(entry, value)

            // A usable stored copy whose caching failed earlier is persisted again before moving
            // on.
            val known = historyDetails[id]?.takeIf { usable(it) }
            if (known != null) {
                if (id in historyPendingCaches) {
                    persist(id, known) { read(tasks.drop(1)) }
                    return
                }
                read(tasks.drop(1))
                return
            }
            // A valid feed copy is stored when it is usable or nothing is stored yet, so an
            // incomplete feed copy never replaces an existing entry.
            if (remote != null && valid(remote) && (usable(remote) || historyDetails[id] == null)) {
                historyDetails[id] = JSONObject(remote.toString())
            }
            if (remote != null && usable(remote)) {
                read(tasks.drop(1))
                return
            }

            fun fetch() {
                authorized("tasks/$id", null, permitted = ::current) { response ->
                    if (!current()) return@authorized
                    val value = decoded(response)
                    // A makeup task without published first results takes them from the feed copy.
                    if (value.optString("phase") == "makeup" && objects(value, "publishedFirstResults").isEmpty() && remote != null && valid(remote)) {
                        val published = objects(remote, "publishedFirstResults")
                        // Published first results win; plain results are used only when the feed
                        // copy is complete.
                        val results = if (published.isEmpty()) {
                            if (remote.optString("phase") == "complete") objects(remote, "results") else emptyList()
                        } else {
                            published
                        }
                        if (results.isNotEmpty()) {
                            value.put("publishedFirstResults", arr(results))
                        }
                    }
                    val status = response.optInt("status")
                    // Only a 2xx response that passes the identity and revision checks is kept;
                    // anything else marks the load failed and moves to the next task.
                    if (status in 200..299 && valid(value)) {
                        // An unusable server copy replaces a stored one only when the stored one
                        // is not usable either.
                        if (usable(value) || historyDetails[id]?.let { usable(it) } != true) {
                            historyDetails[id] = value
                        }
                        persist(id, value) {
                            // Even an unusable value is cached first; the failure is flagged
                            // afterwards so loading still continues with the rest.
                            if (!usable(value)) {
                                historyDetailsFailed = true
                            }
                            read(tasks.drop(1))
                        }
                    } else {
                        historyDetailsFailed = true
                        read(tasks.drop(1))
                    }
                }
            }

            // A failed local load and an unusable cached value both fall back to the server.
            local("load", obj("scope" to scope, "key" to "task:$id"), isCurrent = ::current, onFailure = ::fetch) { cached ->
                val value = parseSaved(cached)
                if (usable(value)) {
                    historyDetails[id] = value
                    read(tasks.drop(1))
                } else {
                    fetch()
                }
            }
        }

        // Setting the flag before the first read makes repeated calls return at the guard until
        // the chain ends.
        historyDetailsLoading = true
        historyDetailsFailed = false
        update()
        read(pending)
    }

    fun practiceCount(): Int = freeQuestions.size

    /**
     * Maps internal screen names to what is drawn: helper screens show their parent screen, and
     * verify falls back to the entry action's return screen, then courses or course depending on
     * whether a course id is set.
     */
    internal val presentationScreen: String
        get() = when (screen) {
            "practice", "practiceComplete" -> if (isCardPractice) "cards" else screen
            "childSwitch" -> "courses"
            "verify" -> entryAction?.returnScreen ?: if (course.optString("id").isEmpty()) "courses" else "course"
            "reportShare" -> "report"
            "task" -> if (taskInstallation.blocks) "taskInstallation" else "task"
            "rewardConfirm" -> "rewards"
            "trialQuestions" -> "task"
            "practiceQuestions" -> if (isCardPractice) "cards" else practicePickerReturn
            else -> screen
        }

    /*
     * What the page's student column asks before it draws the presentation screen: the notices
     * of a parent's trial, the offline states and the pull refresh.
     */
    /** A recovered draft's notice and a trial session opened elsewhere; empty while there is none. */
    internal var draftNotice = ""
    internal var sessionConflict = ""
    /** The notice over a draft run; an empty one shows the general wording. */
    internal var draftExperienceNotice = ""
    /** The overview the refresh header shows; the header clears it on a pull. */
    internal var annualOverview: JSONObject? = null
    /** A hook the page runs before the student column's pull refresh. */
    internal var render: (() -> Unit)? = null

    /** False only for a trial whose session is no longer allowed. */
    internal fun canCreateTrialSession(): Boolean = trialSession?.allowed() != false

    /** A task that only has its summary on this device cannot be answered offline. */
    internal fun shouldRenderTaskWithoutNetwork(): Boolean =
        presentationScreen == "task" && networkUnavailable && displayTask().optBoolean("summaryOnly")

    /** Offline, the loaded home stays reachable under a notice. */
    internal fun shouldRenderHomeWithoutNetwork(): Boolean =
        presentationScreen == "courses" && networkUnavailable && homeReady

    internal fun shouldRenderJoin(): Boolean = presentationScreen == "join"

    /** The student column's pull refresh reloads what the screen shows. */
    internal fun refreshDisplayedSession() {
        when (screen) {
            "course" -> refreshCourseOverview()
            "historyDays", "notebook", "historyDay" -> refreshCourseLearning()
            "rewards" -> rewards.refreshFromGesture()
            "rewardLedger" -> rewards.loadLedger()
            else -> refresh(true)
        }
    }

    /**
     * An entry action stays valid only while owner, navigation version, course id, course version
     * and learning generation all match the moment it was made.
     */
    private fun entryCurrent(action: EntryAction): Boolean =
        action.owner == context &&
            action.navigation == navigationVersion &&
            action.course == course.optString("id") &&
            action.version == course.optInt("version") &&
            action.generation == learningGeneration()

    internal fun clearEntryAction() {
        entryAction = null
    }

    /**
     * A stale action is dropped; otherwise the verify screen is shown with a cleared message and
     * the parent prepares a challenge.
     */
    private fun waitForEntry(action: EntryAction) {
        if (!entryCurrent(action)) return
        entryAction = action
        busy = false
        screen = "verify"
        message = ""
        parent.prepareChallenge()
        update()
    }

    /**
     * True only on the task screen while the current task id equals the stored makeup task id.
     */
    val makeupAfterBanking: Boolean
        get() {
            val taskID = makeupAfterBankingTaskID
            return taskID != null && taskID == task.optString("id") && screen == "task"
        }

    internal fun parentClockMilliseconds(): Long = milliseconds()

    /**
     * An injected parent clock wins; without one the uptime clock is used.
     */
    internal fun milliseconds(): Long = parentTime?.invoke() ?: uptimeClock.now()

    /**
     * An empty snapshot day never counts as current.
     */
    internal val hasCurrentDailySnapshot: Boolean
        get() = dayClock.snapshotDay.isNotEmpty() && dayClock.snapshotDay == learningDay()

    /*
     * Holds a child's learning-session state and keeps it consistent as server snapshots arrive, tasks
     * merge or retire, and the session is reset. acceptSnapshot installs each snapshot and bumps
     * snapshotVersion. refreshDailyState records that counter and knownTaskRevision before its network
     * reads, and isCurrentRefresh drops any result once either has moved. resetAnswers clears nearly
     * every field and increments the version counters instead of zeroing them, so callbacks still in
     * flight no longer match. mergeTask and applyRetirements keep knownTasks, journalRows and the open
     * task in step when tasks are updated or withdrawn.
     */
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var directoryRevision = 0
    private var pendingRow: JSONObject? = null

    /**
     * Read before and after the rewards request in refreshDailyState; if it changes in between,
     * the fetched balance is discarded.
     */
    private var walletVersion = 0

    /**
     * Context, draft key and draftEdits recorded together; acceptSnapshot restores the draft only
     * when all three still match, so any later edit that bumps draftEdits cancels the restore.
     */
    private var draftRestore: Triple<String, String, Int>? = null

    private var notebookPickerRequest = 0
    private var notebookUndoEntry: JSONObject? = null
    private var knownTaskRevision = 0
    private var savingConflictAcknowledgements = false
    private var lastAnswerSync = 0L
    private var retryAnswersAt = 0L
    private var answerFailures = 0
    private var syncingLearning = false
    private var lastLearningSync = 0L
    private var learningRetryAt = 0L

    /**
     * Incremented on every accepted snapshot and on reset; asynchronous reads compare the value
     * they started with to detect that newer data replaced theirs.
     */
    private var snapshotVersion = 0

    private var dailyReadRunning = false
    private var lastDailyAttempt: Long? = null
    private var arrangementRefreshPending = false

    /**
     * Time of the last live snapshot; refreshDailyState treats it as fresh for 300000 ms.
     */
    private var lastLiveBaseline: Long? = null

    /**
     * Installs a snapshot as the current one, advances the day clock, and for live snapshots in
     * the foreground may bring back a saved draft.
     */
    private fun acceptSnapshot(value: JSONObject, live: Boolean = true) {
        syncTrace.snapshot(value.objects("tasks").size, live)
        val previousID = task.optString("id")
        // Read before the snapshot is replaced so the open task's old revision can be compared
        // with the revision found after the swap.
        val previousRevision = challengePosition(previousID)?.optInt("revision") ?: 0
        snapshot = value
        snapshotVersion++
        if (live) {
            dayClock.synchronize(value.optString("serverTime"))
            // Only live snapshots move the freshness baseline, so a restored cached snapshot never
            // counts as a recent server read.
            lastLiveBaseline = milliseconds()
        } else {
            dayClock.restore(value.optString("serverTime"))
        }
        presentedDay = learningDay()
        // Cached snapshots and background updates never restore a draft.
        if (!live || !foreground) return
        // A newer revision of the open task brings back the saved draft when nothing was edited since.
        if ((challengePosition(previousID)?.optInt("revision") ?: 0) > previousRevision) {
            draftKey()?.let { key -> if (draftRestore == Triple(context, key, draftEdits)) restoreDraft() }
        }
    }

    private fun refreshDailyState(foregroundEvent: Boolean = false, networkRestored: Boolean = false) {
        // Nothing is read while home is being restored, in the background, during uptime reading,
        // in a parent trial, or without a token and child.
        if (restoringHome || !foreground || readingUptime || isParentTrial || token.isEmpty() || childID.isEmpty()) return
        val milliseconds = milliseconds()
        val today = learningDay()
        // A day rollover redraws at once, even if the network read below is then skipped.
        if (today != presentedDay) {
            presentedDay = today
            update()
        }
        // Example: baseline 1_000_000 and now 1_250_000 gives 250000 < 300000, so fresh; at now
        // 1_400_000 it is stale.
        val liveBaselineFresh = lastLiveBaseline?.let { milliseconds - it < 300_000L } == true
        // && binds tighter than ||, so the parent library's busy flag blocks the read only while
        // an arrangement refresh is pending.
        if (busy || homeRefreshing || dailyReadRunning || arrangementRefreshPending && parentLibrary.busy) return
        // Throttle: last attempt at 10_000 and now 25_000 gives 15000 < 20000, so the call
        // returns; a restored network bypasses this.
        if (!networkRestored && lastDailyAttempt?.let { milliseconds - it < DAILY_RETRY_INTERVAL_MILLISECONDS } == true) return
        // Skips when home is ready with a current daily snapshot and either a live baseline exists
        // and this is not a foreground event, or the baseline is under five minutes old; so
        // returning to the foreground re-reads only once the baseline has gone stale.
        if (!networkRestored && !arrangementRefreshPending && homeReady && hasCurrentDailySnapshot &&
            (lastLiveBaseline != null && !foregroundEvent || liveBaselineFresh)
        ) return
        // Set before the request so overlapping calls stop at the guard above until a callback
        // clears it.
        dailyReadRunning = true
        lastDailyAttempt = milliseconds
        // Captured so isCurrentRefresh can tell whether a reset, another snapshot or a task change
        // happened during the read.
        val startedVersion = snapshotVersion
        val startedRevision = knownTaskRevision
        val publishArrangements = arrangementRefreshPending
        authorized("courses?childID=$childID", null) { response ->
            val courses = decoded(response)
            // A stale refresh, a non-2xx status or a body lacking a courses array ends the read
            // without touching state.
            if (!isCurrentRefresh(startedVersion, startedRevision, publishArrangements) || response.optInt("status") !in 200..299 || courses.optJSONArray("courses") == null) {
                dailyReadRunning = false
                return@authorized
            }
            val enrolled = courses.objects("courses")
            readLearningSnapshot(
                current = { isCurrentRefresh(startedVersion, startedRevision, publishArrangements) },
            ) nextSnapshot@{ _, nextSnapshot ->
                dailyReadRunning = false
                // dailyReadRunning is cleared before this check, so a discarded or failed snapshot
                // read never blocks later refreshes.
                if (!isCurrentRefresh(startedVersion, startedRevision, publishArrangements) || nextSnapshot == null) return@nextSnapshot
                // Only courses with a positive enrolledVersion form the catalog, while the parent
                // library below receives the full enrolled list.
                catalog = enrolled.filter { course -> course.optInt("enrolledVersion") > 0 }
                cachedCatalogDistribution = catalogDistribution
                acceptSnapshot(nextSnapshot)
                rememberTasks(nextSnapshot.objects("tasks"))
                homeReady = true
                // Arrangements are published only by the read that was started while a refresh was
                // pending, and the pending flag is cleared only after a successful snapshot.
                if (publishArrangements) {
                    arrangementRefreshPending = false
                    parentLibrary.acceptRefreshedArrangements(enrolled)
                }
                // Packages are prepared first, then home is saved, and only then are course
                // learning refreshed and the screen updated.
                prepareHomePackages(catalog) {
                    saveHome() {
                        refreshCourseLearning()
                        update()
                    }
                }
                // Captured after acceptSnapshot bumped snapshotVersion, so a later snapshot or
                // wallet change before the rewards response arrives discards that response.
                val refreshedVersion = snapshotVersion
                val startedWalletVersion = walletVersion
                authorized("rewards?childID=$childID", null) { walletResponse ->
                    if (refreshedVersion != snapshotVersion || startedWalletVersion != walletVersion || walletResponse.optInt("status") !in 200..299) return@authorized
                    // Going through toString lets a numeric or string value parse; anything that
                    // isn't a whole number drops the update.
                    val availablePoints = decoded(walletResponse).opt("availablePoints")?.toString()?.toLongOrNull() ?: return@authorized
                    rewardBalance(availablePoints)
                    update()
                }
            }
        }
    }

    /**
     * True only while nothing is busy, neither snapshotVersion nor knownTaskRevision has moved
     * since the read began, no parent trial is active, and, when arrangements are being published,
     * the parent library isn't busy.
     */
    private fun isCurrentRefresh(
        version: Int,
        revision: Int,
        publishArrangements: Boolean,
    ): Boolean =
        !busy &&
            version == snapshotVersion &&
            revision == knownTaskRevision &&
            !isParentTrial &&
            (!publishArrangements || !parentLibrary.busy)

    val bufferedPendingCount: Int
        get() = journalRows.count { it.optBoolean("buffered") && it.optString("state") == "pending" }

    /**
     * For a vocabulary activity every task of the activity counts as current; otherwise only the
     * open task does.
     */
    fun hasBufferedCurrent(): Boolean {
        val submittedIDs = if (isVocabularyActivity()) activityTasks.map { it.optString("id") }.toSet()
            else setOf(task.optString("id"))
        return journalRows.any { it.optString("taskID") in submittedIDs && it.optBoolean("buffered") && it.optString("state") == "pending" }
    }

    /**
     * Clears the session's answers, history, study, notebook, sync and navigation state, and
     * cancels the home refresh.
     */
    private fun resetAnswers() {
        questionPreload.suspend()
        questionTransportFailures.clear()
        reconnectRefreshPending = false
        choices = emptyList()
        choiceLesson = obj()
        choiceInputCourse = null
        cancelHomeRefresh()
        port.reset()
        courseDownloads.reset()
        // Counters such as homeRead, directoryRevision, snapshotVersion, notebookPickerRequest,
        // configurationEpoch and navigationVersion are incremented rather than zeroed, so values
        // captured before the reset never match afterwards.
        homeRead++
        homeRefreshing = false
        slowAnswers.transition("", "", "", null, false)
        if (!isParentTrial) {
            activityStatistics.transition("", scope, "", false, "", "", 0)
        }
        supplementalLessonID = ""
        taskReturn = "course"
        practiceMenuReturn = "course"
        practiceRecommendedCount = null
        historyRangeOpen = false
        historyResume = obj()
        historyResumeLoading = false
        historyResumeFailed = false
        studyMaterial = obj()
        studyMaterialSource = null
        studyTranscriptExpanded = false
        studyPracticeReadingsExpanded = false
        studyItem = obj()
        studySectionIndex = 0
        studyReadingsExpanded = false
        expandedDirectoryUnits = emptySet()
        directoryRevision++
        message = ""
        rewards.reset()
        reports.reset()
        learningData.reset()
        appLock.reset()
        dayClock.reset()
        snapshotVersion++
        dailyReadRunning = false
        lastDailyAttempt = null
        lastLiveBaseline = null
        arrangementRefreshPending = false
        presentedDay = ""
        stopSpeech()
        clearEntryAction()
        resultOriginal = obj()
        resultOriginalReturn = "task"
        historyReader.reset()
        courseAuxReturns.clear()
        historySelection = null
        historyDetails.clear()
        historyPendingCaches.clear()
        historyDetailsLoading = false
        learningFeed.reset()
        notebookPickerState = null
        notebookPickerOwner = ""
        notebookPickerRequest++
        notebookUndoID = ""
        notebookUndoEntry = null
        notebookOpenMistakes = null
        configurationEpoch++
        retiredTasks.clear()
        // journalRows is replaced, while the mutable maps and sets are cleared in place.
        journalRows = emptyList()
        knownTasks.clear()
        enteredTasks.clear()
        acknowledgedConflicts.clear()
        syncingAnswers = false
        savingConflictAcknowledgements = false
        practiceKey = ""
        narratedMaterials = emptySet()
        practiceResults = emptyList()
        freeQuestions = emptyList()
        practiceSources = emptyList()
        historyPracticeRound = null
        historyQuestionReader = null
        syncingLearning = false
        lastLearningSync = 0L
        learningRetryAt = 0L
        learningFailures = 0
        learningSyncMessage = ""
        selectedLessonID = ""
        lessonPageReturn = null
        selectedVocabularyActivity = "new"
        cardItems = emptyList()
        cardIndex = 0
        answerSyncMessage = ""
        lastAnswerSync = 0L
        retryAnswersAt = 0L
        answerFailures = 0
        navigationVersion++
    }

    // Combines an incoming task with the known copy, keeping content that the incoming summary left out.
    private fun mergeTask(value: JSONObject): JSONObject {
        val id = value.optString("id")
        val existing = knownTasks[id]
        // The known copy wins if it was reset, or if its revision is higher and the incoming task
        // is not a reset. Example: known revision 5, incoming 4 returns the known copy; incoming 4
        // with isReset replaces it.
        if (existing != null && (existing.optBoolean("isReset") ||
                existing.optInt("revision") > value.optInt("revision") &&
                    !value.optBoolean("isReset"))
        ) return existing
        return savedTask(value).apply {
            // Omitted content is borrowed only from a full known copy with the same childID,
            // courseID and version that holds every listed question ID; otherwise the task is
            // marked summaryOnly.
            if (optBoolean("contentOmitted")) {
                put("contentOmitted", false)
                val questionIDs = strings("questionIDs").toSet()
                if (existing == null || existing.optBoolean("summaryOnly") ||
                    listOf("childID", "courseID", "version").any { existing.opt(it).toString() != opt(it).toString() } ||
                    !existing.objects("questions").map { it.optString("id") }.toSet().containsAll(questionIDs)
                ) put("summaryOnly", true)
                else listOf("questions", "materials").forEach { key ->
                    existing.optJSONArray(key)?.let { put(key, it) }
                }
            }
            // A summary matching a full known copy on every listed field regains that copy's
            // content and buffered flag, and counts as complete again.
            if (optBoolean("summaryOnly") && existing != null && !existing.optBoolean("summaryOnly") &&
                listOf("childID", "courseID", "version", "revision", "phase", "questionIDs")
                    .all { existing.opt(it).toString() == opt(it).toString() }
            ) {
                listOf("questions", "results", "materials", "gradingQuestions", "studyItems", "practiceQuestions", "publishedFirstResults")
                    .forEach { key -> existing.optJSONArray(key)?.let { put(key, it) } }
                put("bufferedAnswers", existing.optBoolean("bufferedAnswers"))
                put("summaryOnly", false)
            }
            // In the makeup phase first-attempt data survive: publishedFirstResults falls back to
            // the known results when it is empty, and publishedFirstPoints falls back to points.
            if (optString("phase") == "makeup" && existing != null) {
                val recoveredResults = existing.objects("publishedFirstResults")
                put("publishedFirstResults", arr(recoveredResults.ifEmpty { existing.objects("results") }))
                put("publishedFirstPoints", existing.opt("publishedFirstPoints") ?: existing.opt("points"))
            }
            // Missing grading questions are copied only from a known copy of the same version; for
            // review tasks the buffered flag is carried over as well.
            if (objects("gradingQuestions").isEmpty() && existing != null && existing.optInt("version") == optInt("version")) {
                put("gradingQuestions", arr(existing.objects("gradingQuestions")))
                if (existing.optString("kind") == "review") put("bufferedAnswers", existing.optBoolean("bufferedAnswers"))
            }
        }
    }

    /**
     * Retirement is cumulative: every ID ever retired, not just the new ones, is purged from
     * knownTasks and enteredTasks on each call.
     */
    private fun applyRetirements(ids: List<String>) {
        retiredTasks.addAll(ids)
        retiredTasks.forEach {
            knownTasks.remove(it)
            enteredTasks.remove(it)
        }
        // Only pending or conflict rows become retired; rows in any other state keep their state.
        journalRows.filter {
            it.optString("taskID") in retiredTasks && it.optString("state") in listOf("pending", "conflict")
        }.forEach { it.put("state", "retired") }
        if (pendingRow?.optString("taskID") in retiredTasks) {
            pendingRow = null
            pending = false
        }
        // If the open task is retired, its answer state is dropped, and draftEdits++ voids any
        // pending draft restore.
        if (task.optString("id") in retiredTasks) {
            task = obj()
            activityTasks = emptyList()
            reviewFeedback = null
            reviewQuestion = null
            textAnswer = ""
            selected = emptyList()
            draftEdits++
            clearEntryAction()
            navigationVersion++
            if (screen in listOf("task", "choices", "verify")) {
                busy = false
                screen = if (course.optString("id").isEmpty()) "courses" else "course"
            }
        }
        // The snapshot records the full retired set under rebuiltTaskIDs.
        snapshot.put("rebuiltTaskIDs", arr(retiredTasks))
    }

    /*
     * Holds the learning page's local state, seeded from the page JSON, and coordinates the helper
     * objects that sync tasks, course downloads, question preloading and challenge positions. Fetched
     * tasks pass through rememberTasks into knownTasks and the snapshot; showProjection then overlays
     * buffered journal rows to pick the task on screen. The foregrounded and backgrounded methods fan
     * lifecycle changes out to the helpers and flush pending uploads. answerSyncTick repeats refreshes
     * and upload retries while in the foreground. Helpers call update() back, and a revision counter
     * is bumped whenever the task cache changes.
     */
    /**
     * Retirements from rebuiltTaskIDs are applied before merging, so a rebuilt task is not stored
     * again. Only tasks for the current child are cached. Daily scores, however, are taken from
     * every non-retired fetched task.
     */
    private fun rememberTasks(values: List<JSONObject>) {
        applyRetirements(strings(snapshot, "rebuiltTaskIDs"))
        knownTaskRevision++
        values.filter { it.optString("childID") == childID && it.optString("id") !in retiredTasks }
            .forEach { knownTasks[it.optString("id")] = mergeTask(it) }
        snapshot.put("tasks", arr(knownTasks.values))
        val fetchedScores = values.filter { it.optString("id") !in retiredTasks }.mapNotNull { it.optJSONObject("dailyScore") }
        for (score in fetchedScores) {
            val current = dailyScore(score.optString("courseID"))
            // An incoming score is skipped only if it is strictly older, compared by day (as
            // strings), then generation, then sequence. For example, against a current score with
            // generation 3 and sequence 5 on the same day, sequence 4 is skipped but sequence 5
            // replaces it.
            if (current != null && (score.optString("day") < current.optString("day") || score.optString("day") == current.optString("day") && (score.optInt("generation") < current.optInt("generation") || score.optInt("generation") == current.optInt("generation") && score.optInt("sequence") < current.optInt("sequence")))) continue
            // Keeps at most one score per courseID: the old entry is dropped before the new one is
            // appended.
            snapshot.put("dailyScores", arr(objects(snapshot, "dailyScores").filterNot { it.optString("courseID") == score.optString("courseID") } + score))
        }
    }

    /** Task IDs whose history details are still shown or awaiting acceptance. */
    private fun protectedHistoryDetails(): List<String> = (listOf(
        task.optString("id"),
        pendingRow?.optString("taskID").orEmpty(),
    ) + activityTasks.map { it.optString("id") } +
        historySelection?.tasks.orEmpty().map { it.optString("id") } +
        parentHistory.timeline.result.selection?.tasks.orEmpty().map { it.optString("id") } +
        learningData.history.timeline.result.selection?.tasks.orEmpty().map { it.optString("id") } +
        journalRows.filterNot { it.optString("state") == "accepted" }.map { it.optString("taskID") })
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * Each cached entry is reduced to its taskCacheHeader form, or kept unchanged when that
     * returns null, and its details are dropped. The snapshot's tasks array is rewritten the same
     * way, and the revision is bumped so readers see the change.
     */
    private fun forgetHistoryDetails(ids: List<String>) {
        val forgotten = ids.toSet()
        forgotten.forEach { taskID ->
            knownTasks[taskID]?.let { header -> knownTasks[taskID] = taskCacheHeader(header) ?: header }
            historyDetails.remove(taskID)
        }
        snapshot.put(
            "tasks",
            arr(objects(snapshot, "tasks").map { task ->
                if (task.optString("id") in forgotten) taskCacheHeader(task) ?: task else task
            }),
        )
        knownTaskRevision++
    }

    /**
     * An unknown id is projected from an empty object.
     */
    private fun projection(id: String) = projectBufferedTask((knownTasks[id] ?: obj()), journalRows)

    /**
     * Does nothing for an id that is not in knownTasks. Otherwise it sets task, activityTasks and
     * conflict from the projection, and moves to the task screen only when navigate is true.
     */
    private fun showProjection(id: String, navigate: Boolean = false) {
        val header = knownTasks[id] ?: return
        var projected = projection(id)
        if (header.optString("kind") == "vocabulary") {
            // Vocabulary tasks of one activity share the progress of a combined assignment.
            activityTasks = knownTasks.values
                .filter { activityKey(it) == activityKey(header) }
                .sortedBy { it.optString("createdAt") }
                .map { projection(it.optString("id")) }
            // The combined progress is applied only when the activity's tasks hold exactly the
            // assignment's questionCount, so a partly loaded activity keeps its per-task progress.
            val assignment = header.optJSONObject("activityAssignment")
            if (assignment != null) {
                val questionTotal = activityTasks.sumOf { strings(it, "questionIDs").size }
                if (questionTotal == assignment.optInt("questionCount")) {
                    val noneStudying = activityTasks.none { listOf("first", "study").contains(it.optString("phase")) }
                    val complete = activityTasks.all { it.optString("phase") == "complete" }
                    // Tasks still in the first or study phase count their submitted answers, and
                    // all other tasks count every question. For example, one complete task with 10
                    // questions plus a study task with 4 of 10 submitted gives 14, with complete
                    // false and hasNext true.
                    val answered = activityTasks.sumOf {
                        if (listOf("first", "study").contains(it.optString("phase"))) it.optInt("submittedCount")
                        else strings(it, "questionIDs").size
                    }
                    activityTasks = activityTasks.map { activityTask ->
                        JSONObject(activityTask.toString()).apply {
                            put("activityAssignment", JSONObject(assignment.toString()).apply {
                                put("answeredCount", answered)
                                put("complete", complete)
                                put("hasNext", !noneStudying || !complete)
                            })
                        }
                    }
                    // The header's own task is always in the group, since it shares its own
                    // activityKey.
                    projected = activityTasks.first { it.optString("id") == id }
                    if (!complete) {
                        // While the activity is unfinished, the first unfinished task in creation
                        // order is shown instead of the requested one.
                        projected = activityTasks.firstOrNull { it.optString("phase") != "complete" } ?: projected
                    }
                }
            }
        } else {
            activityTasks = emptyList()
        }
        task = projected
        conflict = hasUnacknowledgedConflict(projected.optString("id"))
        // serverProgressReady follows conflict, so it is true only while an unacknowledged
        // conflict row exists.
        serverProgressReady = conflict
        if (navigate) screen = "task"
    }

    /**
     * A conflict stops counting once its journal row id is in acknowledgedConflicts.
     */
    private fun hasUnacknowledgedConflict(taskID: String): Boolean = journalRows.any {
        it.optString("taskID") == taskID &&
            it.optString("state") == "conflict" &&
            it.optString("id") !in acknowledgedConflicts
    }

    /** Every known task with the buffered journal rows applied. */
    fun projectedTasks(): List<JSONObject> = knownTasks.values.map { projection(it.optString("id")) }

    private var uptimeRequest = 0

    /**
     * usageInteraction runs only on a transition from background, not on repeated calls.
     */
    fun foregrounded() {
        if (!isParentTrial) appConfiguration.refresh()
        syncTrace.lifecycle(false)
        val wasForeground = foreground
        foreground = true
        if (!wasForeground) usageInteraction()
        courseDownloads.foregrounded()
        fun resume() {
            if (!isParentTrial && !wasForeground) upgrades.check()
            // While home is being restored, resuming only updates usage and skips every refresh
            // and flush below.
            if (restoringHome) {
                updateUsage()
                return
            }
            parent.foregrounded()
            rewards.foregrounded()
            reports.foregrounded()
            learningData.foregrounded()
            if (!isParentTrial) appLock.refresh()
            if (!isParentTrial && token.isNotEmpty()) parent.refreshVersionIfNeeded()
            updateUsage()
            refreshDailyState(true)
            if (course.optString("id").isNotEmpty()) refreshCourseLearning()
            if (screen == "choices" && !isParentTrial && !busy && !usesVocabularyMenu()) {
                refreshFixedChallengeMenu()
            }
            if (screen == "historyPractice") historyPracticeMenu(historyScope, historyDay, historyLesson)
            if (bufferedPendingCount > 0) flushAnswers()
            if (learningPendingCount > 0) flushLearning()
            flushChallengePositions()
        }
        // Without a parent clock the device uptime is read first, so the day clock is rebased before resuming.
        if (parentTime != null || isParentTrial) {
            resume()
            return
        }
        // Only one uptime read runs at a time. requestID lets a reply be ignored after
        // backgrounded has bumped uptimeRequest, or after a newer read has started.
        if (!readingUptime) {
            readingUptime = true
            val requestID = ++uptimeRequest
            val source = snapshotVersion
            port.call("uptime", obj()) { response ->
                if (requestID == uptimeRequest && foreground) {
                    // A failed call or a value that cannot be parsed gives zero drift, so nothing
                    // is rebased.
                    val authoritative = response.opt("value")?.toString()?.toLongOrNull()
                    val drift = if (response.optBoolean("ok") && authoritative != null) {
                        uptimeClock.synchronize(authoritative)
                    } else 0L
                    // lastLiveBaseline is shifted by the same drift as the day clock, which keeps
                    // the two aligned.
                    if (source != snapshotVersion && drift > 0) {
                        dayClock.rebase(drift)
                        lastLiveBaseline = lastLiveBaseline?.plus(drift)
                    }
                    readingUptime = false
                    resume()
                }
            }
        }
    }

    fun backgrounded() {
        questionPreload.suspend()
        networkUnavailable = false
        reconnectRefreshPending = false
        openedImage = null
        pendingSpeedrunStart = null
        pendingReviewStart = null
        inspectionLifecycleRevision++
        inspectionViewportEpoch++
        readingControls.close()
        coursePicker.close()
        historyRangeOpen = false
        // Leaving the app drops a pending history practice navigation.
        if (screen == "historyPractice") {
            navigationVersion++
            busy = false
            historyResumeLoading = false
        }
        if (!isParentTrial) appConfiguration.refresh()
        // Captured before cancelHomeRefresh clears it, so that a manual refresh that was cut short
        // still ends with an update() call.
        val resumeManualRefresh = manualHomeRefresh
        cancelHomeRefresh()
        syncTrace.lifecycle(true)
        // Invalidates any uptime reply still in flight and allows a fresh read on the next
        // foreground.
        uptimeRequest++
        readingUptime = false
        stopSpeech()
        learningData.backgrounded()
        parent.backgrounded()
        reports.backgrounded()
        courseDownloads.backgrounded()
        // Cleared before updateUsage, so usage is recorded for the backgrounded state.
        foreground = false
        practiceRecommendedCount = null
        updateUsage()
        // Activity statistics are only flushed when no legal consent is pending.
        if (!requiresLegalConsent) activityStatistics.flush()
        // Pending answers, learning records and challenge positions are flushed on every
        // backgrounding, whatever their retry timers say.
        flushAnswers()
        flushLearning()
        flushChallengePositions()
        if (resumeManualRefresh) update()
    }

    /** Periodic foreground tick: refreshes state and retries pending uploads. */
    fun answerSyncTick() {
        // Does nothing in the background or while legal consent is pending.
        if (!foreground) return
        if (requiresLegalConsent) return
        refreshAfterReconnect()
        refreshDailyState()
        warmQuestionContent()
        rewards.tick()
        parentRewards.tick()
        if (!isParentTrial) appLock.tick()
        routerCenter.tick()
        parentDevices.tick()
        if (!isParentTrial) {
            activityStatistics.tick()
            slowAnswers.tick()
        }
        // Challenge positions sync only outside parent trial and home restore, and only with both
        // a token and a child.
        if (!isParentTrial && !restoringHome && token.isNotEmpty() && childID.isNotEmpty()) {
            challengePositions.tick()
        }
        val now = milliseconds()
        expireNotebookUndo()
        // A flush happens when a failed upload's retry time has passed, or when 30 minutes
        // (1,800,000 ms) have gone by since the last sync. For example, with no failures and the
        // last sync 1,900,000 ms ago, the buffered answers are sent.
        if (bufferedPendingCount > 0 && ((answerFailures > 0 && now >= retryAnswersAt) || now - lastAnswerSync >= 30L * 60L * 1000L)) flushAnswers()
        if (learningPendingCount > 0 && ((learningFailures > 0 && now >= learningRetryAt) || now - lastLearningSync >= 30L * 60L * 1000L)) flushLearning()
    }

    /*
     * Keeps the learning session state (sign-in values, current screen, catalog, home snapshot, active
     * course and task) and drives helper objects for question preloading, course covers, image media
     * and parent views. Network changes go through networkChanged into refreshAfterReconnect, which
     * syncs the home state and flushes buffered work once nothing else is running. warmQuestionContent
     * builds one preload entry per enrolled course and, when it finishes, applies any retirements it
     * reports. The scope and context keys tie async results to one family, child and session, so that
     * stale callbacks can be dropped. The image helpers pick the visible source and materials for each
     * screen.
     */
    /**
     * Stays true while a reconnect refresh is still owed, so a later refreshAfterReconnect call
     * can run it once the blocking work has ended.
     */
    private var reconnectRefreshPending = false

    private var analyticsConsent: Boolean? = null
    private var accountRestored = false

    /**
     * scope names the storage owner; context adds sessionGeneration, so a result from an earlier
     * session of the same child does not match the current one.
     */
    private val scope get() = "$storageOrigin|$family|$childID"

    private val context get() = "$scope|$sessionGeneration"

    internal fun networkChanged(available: Boolean) {
        // Returns early when in the background, in a parent trial, or when the state is unchanged,
        // since networkUnavailable already equal to !available means nothing changed.
        if (!foreground || isParentTrial || networkUnavailable == !available) return
        networkUnavailable = !available
        if (!available) {
            questionPreload.suspend()
            reconnectRefreshPending = false
        } else {
            reconnectRefreshPending = true
            refreshAfterReconnect()
        }
        // Only a course that still needs a download, or a task blocked by installation, depends on
        // connectivity for what it shows, so only those screens are redrawn.
        if ((screen == "course" && needsCourseDownload()) ||
            (screen == "task" && taskInstallation.blocks)
        ) update()
    }

    private fun refreshAfterReconnect() {
        // If any home operation is still running, the call returns and the pending flag stays set
        // for a later attempt.
        if (!reconnectRefreshPending || !foreground || isParentTrial ||
            token.isEmpty() || childID.isEmpty() || requiresLegalConsent ||
            restoringHome || busy || readingUptime || homeRefreshing ||
            dailyReadRunning
        ) return
        // The flag is cleared before the work starts, so a call made during the refresh does not
        // run it a second time.
        reconnectRefreshPending = false
        // A choices screen with the fixed menu only reloads that menu; every other case refreshes
        // the daily state quietly, and on choices also reloads the challenge menu.
        if (screen == "choices" && !usesVocabularyMenu()) refreshFixedChallengeMenu()
        else {
            refreshDailyState()
            if (screen == "choices") challengeMenu.reload()
        }
        // Answers and learning are flushed only when something is buffered; challenge positions
        // are flushed on every refresh.
        if (bufferedPendingCount > 0) flushAnswers()
        if (learningPendingCount > 0) flushLearning()
        flushChallengePositions()
    }

    private fun canWarmQuestionContent(): Boolean =
        !isParentTrial && foreground && !networkUnavailable &&
            !requiresLegalConsent && !restoringHome && !busy && homeReady &&
            token.isNotEmpty() && childID.isNotEmpty()

    private fun warmQuestionContent(priority: String? = null) {
        if (!canWarmQuestionContent()) return
        val owner = LearningQuestionPreload.Owner(scope, context, childID, baseURL)
        // Reset generation per course from the snapshot; a later entry with the same courseID
        // replaces an earlier one, and a course with no entry gets 0.
        val generation = LinkedHashMap<String, Int>()
        objects(snapshot, "learningResets").forEach {
            generation[it.optString("courseID")] = it.optInt("generation")
        }
        val expectedDay = learningDay()
        val expectedEpoch = configurationEpoch
        val activeCourseID = course.optString("id")
        val activeLessonID = currentLesson()?.optString("id") ?: ""
        val courses = catalog.mapNotNull {
            val courseID = it.optString("id")
            val version = it.optInt("enrolledVersion")
            // Courses with no id, with no enrolled version (0 or less), or with unsupported
            // capabilities are not preloaded.
            if (courseID.isEmpty() || version <= 0 ||
                homeCourseHasUnsupportedCapabilities(it)
            ) return@mapNotNull null
            // The active lesson is used only when the loaded course is the enrolled version;
            // otherwise the home summary's lesson is used, or "" if there is none.
            val lessonID = if (courseID == activeCourseID && course.optInt("version") == version) {
                activeLessonID
            } else homeSummary(courseID).activity?.lessonID ?: ""
            LearningQuestionPreload.Course(
                id = courseID,
                version = version,
                day = expectedDay,
                generation = generation[courseID] ?: 0,
                lesson = lessonID,
            )
        }
        questionPreload.warm(
            currentOwner = owner,
            targets = courses,
            priority = priority,
            capabilities = capabilities,
            currentCourse = { warmed ->
                owner.context == context && foreground && !networkUnavailable &&
                    !requiresLegalConsent && configurationEpoch == expectedEpoch &&
                    warmed.day == learningDay() &&
                    catalog.any {
                        it.optString("id") == warmed.id &&
                            it.optInt("enrolledVersion") == warmed.version
                    }
            },
            knownTasks = { id ->
                knownTasks.values
                    .filter { it.optString("courseID") == id && !it.optBoolean("isReset") }
                    .sortedBy { it.optString("id") }
                    .map { it.optString("id") }
            },
        ) { _, _, retirements ->
            if (retirements.isNotEmpty()) {
                // Runs before the retirements are applied, so other warms that are still in flight
                // see a changed epoch and are rejected.
                configurationEpoch += 1
                applyRetirements(retirements)
                // Retired tasks are removed from the snapshot before it is saved, so the saved
                // home no longer lists them.
                snapshot.put("tasks", arr(objects(snapshot, "tasks").filter { !retiredTasks.contains(it.optString("id")) }))
                // The save only counts while the owner's context is still current; a failure is
                // ignored and the screen is redrawn when it is done.
                saveHome(
                    isCurrent = { owner.context == context },
                    onFailure = {},
                    done = { update() },
                )
            }
            // Runs on every completion, whether or not anything was retired.
            refreshConfirmedState()
        }
    }

    // Highest version known anywhere for the course, at least 1 and at most 1,000,000.
    internal fun courseFilesMaxVersion(id: String, selected: Int): Int {
        val loaded = (coursePackages.values + course)
            .filter { it.optString("id") == id }
            .map { it.optInt("version") }
        val submitted = (knownTasks.values + objects(snapshot, "tasks") + task)
            .filter { it.optString("courseID") == id }
            .map { it.optInt("version") }
        val offered = catalog.filter { it.optString("id") == id }
            .flatMap { listOf(it.optInt("version"), it.optInt("enrolledVersion")) }
        // The list always contains selected and 1, so maxOrNull cannot be null. Example: submitted
        // [2], offered [5, 4], selected 3 gives 5; a stored 2_000_000 is cut to 1_000_000.
        val current = (loaded + submitted + offered + selected + 1)
            .maxOrNull()!!
        return current.coerceIn(1, 1_000_000)
    }

    internal fun invalidateCourseFiles(id: String) {
        val key = "$scope|$id"
        courseFileEpochs[key] = (courseFileEpochs[key] ?: 0) + 1
        // Speech is stopped, image media are synced with empty values, and the course's covers are
        // forgotten, so nothing keeps showing files from before the invalidation.
        stopSpeech()
        imageMedia.sync("", "", 0, emptyList())
        courseCovers.forgetCourse(id)
    }

    internal fun coverState(entry: JSONObject) = courseCovers.state(entry)

    internal fun coverFailed(entry: JSONObject, source: String) = courseCovers.failed(entry, source)

    internal fun coverInstalled(entry: JSONObject) = courseCovers.installed(entry)

    internal fun parentContentSource() = parentLibrary.contents.mediaSource()

    /**
     * Null unless the history view is active, has access, shows the original page and its result
     * is current.
     */
    internal fun parentResultOriginal() =
        learningHistory.timeline.result.original.takeIf {
            learningHistory.active && learningHistory.hasAccess &&
                learningHistory.page == "parentHistoryOriginal" &&
                learningHistory.timeline.result.isCurrent
        }

    /**
     * An explicit source wins; otherwise the screen decides which object gives the course and
     * version.
     */
    private fun imageReference(source: JSONObject? = null): Pair<String, Int> {
        val resolved = source ?: when (screen) {
            "task" -> task
            "practice" -> practiceReadingSource()
            "studyMaterial" -> studyMaterialSource ?: course
            "notebookOriginal" -> notebookOriginal
            "resultOriginal" -> resultOriginal
            "learningDataHistory" ->
                parentResultOriginal() ?: learningHistory.timeline.result.task()
            "parent" -> parentResultOriginal() ?: parentContentSource() ?: parentHistory.timeline.result.task()
            else -> course
        }
        // Missing fields fall back to the active course. Example: a result original with no
        // courseID or version while course "c1" v3 is open gives ("c1", 3).
        val resolvedCourseID = resolved.optString("courseID").ifEmpty { course.optString("id") }
        return resolvedCourseID to resolved.optInt("version", course.optInt("version"))
    }

    private fun visibleImageMaterials(): List<JSONObject> = when (screen) {
        "study" -> studyMaterials()
        "studyItem" -> if (studySectionIndex == studyItemSections().lastIndex)
            listOfNotNull(studyAssetMaterial(studyItem, "image")) else emptyList()
        "studyMaterial" -> listOf(studyMaterial)
        "draftReferenceQuestion" -> {
            // Draft content is used only in an allowed trial session that is not a catalog trial.
            val draft = trialSession?.takeIf { it.allowed() && !it.catalogTrial }
            draft?.referenceQuestion?.let { question ->
                val ids = questionMaterialIDs(question)
                objects(course, "materials").filter { ids.contains(it.optString("id")) }
            } ?: emptyList()
        }
        "draftStudyItems" -> trialSession?.takeIf { it.allowed() && !it.catalogTrial }
            ?.draftItems?.mapNotNull { studyAssetMaterial(it, "image") } ?: emptyList()
        "cards" -> listOfNotNull(cardItems.getOrNull(cardIndex)?.let { studyAssetMaterial(it, "image") })
        "notebookOriginal" -> objects(notebookOriginal, "materials")
        "resultOriginal" -> objects(resultOriginal, "materials")
        "task" -> objects(displayTask(), "materials")
        "practice" -> currentPracticeMaterials().filter {
            val free = freeQuestion()
            val ids = free?.let(::questionMaterialIDs) ?: emptyList()
            ids.contains(it.optString("id"))
        }
        "parent" -> if (parent.hasAccess) {
            val source = parentResultOriginal() ?: parentContentSource()
            val materials = source?.let { objects(it, "materials") } ?: emptyList()
            // The hint image is added only for the current hint owner; distinctBy keeps the first
            // entry, so a content material with the same id wins over the hint.
            val extra = questionHint?.takeIf { it.owner == questionHintOwner }
                ?.material?.takeIf { it.optString("kind") == "image" }
            if (extra == null) materials else (materials + extra)
                .distinctBy { it.optString("id") }
        } else emptyList()
        "learningDataHistory" ->
            parentResultOriginal()?.let {
                objects(it, "materials")
            } ?: emptyList()
        else -> emptyList()
    }

    private fun syncAnalyticsConsent() {
        // Nothing is reported until the account is restored.
        if (!accountRestored) return
        val legal = profile.optJSONObject("legal")
        // Signed out or in a parent trial, consent is false; signed in, both the basic and
        // guardian acceptances are needed.
        val accepted = if (token.isNotEmpty() && !isParentTrial) {
            // Without legal data the previous consent is kept.
            if (legal == null) return
            legal.optBoolean("basicAccepted") && legal.optBoolean("guardianAccepted")
        } else false
        // The listener hears only about changes; because the value starts as null, the first sync
        // after restore always notifies it.
        if (accepted == analyticsConsent) return
        analyticsConsent = accepted
        LearningAnalyticsConsent.listener?.invoke(accepted)
    }

    /*
     * Holds the learning session state (token, family, child, screen, current task, practice position)
     * and, on each update, pushes it into its collaborators in a fixed order before calling the change
     * callback. update() first syncs upgrades, consent, previews, library, reading controls, pickers
     * and history. It may then force the guardian screen, settle who owns a manual home refresh, and
     * restore a draft once task installation is ready. Last it syncs videos, hints, course covers and
     * image media for the visible screen. Image helpers turn an optional source into a course
     * reference before calling the shared image media. Question hints open and close only for their
     * current owner, and a hint video is repaired from a known course or from a fetched install
     * manifest.
     */
  private var homeRefreshWait: HomeRefreshWait? = null

  /**
   * Kept only while its wait is still current; update clears it once no wait is pending and no
   * refresh is running.
   */
  private var manualHomeOwner: HomeRefreshWait? = null

  private var manualHomeRefresh = false

  internal var questionHint: OpenQuestionHint? = null
    private set

  internal var readingHintManifest = false
    private set

  private var repairedHintCourse: JSONObject? = null

  /**
   * Changes whenever the screen, task, question, trial selection, practice position or navigation
   * version changes; on the parent screen the library contents identity replaces the notebook key.
   */
  private val speechIdentity: String get() = "$context|$navigationVersion|$screen|${task.optString("id")}|${task.optString("currentQuestionID")}|${trialSession?.selectedQuestionID}|$practiceKey|$practiceIndex|${if (screen == "parent") parentLibrary.contents.identity else notebookSpeechKey}"

  /**
   * Hints carrying any other owner string are ignored by openQuestionHint and by repair.
   */
  internal val questionHintOwner: String get() = "${imagePreviewIdentity}|$speechIdentity|hint"

  fun update() {
    // Only a signed-in, non-trial session past the opening and login screens reports its family.
    upgrades.syncSession(
      if (!isParentTrial && token.isNotEmpty() && screen != "login" && screen != "opening")
        family
      else
        "",
      foreground,
    )
    syncAnalyticsConsent()
    followAppLink()
    courseEntryPreview.sync(coursePreviewContext())
    // A pending start whose confirmation has gone away is dropped, so it cannot start later.
    if (pendingSpeedrunStart != null && speedrunConfirmation == null) {
      pendingSpeedrunStart = null
    }
    if (pendingReviewStart != null && reviewConfirmation == null) {
      pendingReviewStart = null
    }
    parentLibrary.configuration.sync()
    syncPracticeAvailability()
    readingControls.sync()
    coursePicker.sync()
    homeHistory.refresh()
    // Pending legal consent overrides every screen except opening and login.
    if (token.isNotEmpty() && requiresLegalConsent &&
      screen !in listOf("opening", "login")
    )
      screen = "guardian"
    membershipPrompt.sync()
    parent.childMenu.sync()
    val manualOwner = manualHomeOwner
    // A manual refresh whose owner is no longer current is cancelled before the owner flags are
    // reset below.
    if (manualOwner != null && !homeRefreshCurrent(manualOwner)) {
      cancelHomeRefresh()
    }
    // The manual flags are cleared only after both the wait and the refresh have ended.
    if (homeRefreshWait == null && !homeRefreshing) {
      manualHomeRefresh = false
      manualHomeOwner = null
    }
    taskInstallation.prepare()
    // The draft is restored only on an update where installation reports itself ready.
    if (taskInstallation.takeReady()) {
      restoreDraft()
    }
    syncQuestionVideo(); syncStudyVideo(); syncInspectionVideo(); syncQuestionHint(); updateUsage()
    val activeImageCourse = imageReference()
    val activeImageContext = "$storageOrigin|$family|$childID"
    // Only enrolled courses (enrolledVersion > 0) get covers, and none while signed out, while
    // consent is pending or in a parent trial. The parent screen also needs parent access.
    val coverEntries = when {
      token.isEmpty() || requiresLegalConsent || isParentTrial -> emptyList()
      screen == "courses" -> catalog.filter { it.optInt("enrolledVersion") > 0 }
      screen == "parent" -> if (parent.hasAccess) parentLibrary.entries.filter {
        it.optInt("enrolledVersion") > 0
      } else emptyList()

      else -> emptyList()
    }
    courseCovers.sync(context, scope, coverEntries)
    // No visible materials are passed while task installation blocks the task.
    imageMedia.sync(
      activeImageContext,
      activeImageCourse.first,
      activeImageCourse.second,
      if (taskInstallation.blocks) emptyList() else visibleImageMaterials(),
    )
    // Each distinct task version, keyed as id|version, syncs its own materials once, so a task
    // that repeats in the timeline is loaded once.
    if (learningHistory.active && learningHistory.hasAccess && learningHistory.page == "parentHistoryResult") {
      learningHistory.timeline.result.presentation().entries.map { it.task }.distinctBy {
        "${it.optString("id")}|${it.optInt("version")}"
      }.forEach { entryTask ->
        val course = imageReference(entryTask)
        imageMedia.sync(
          activeImageContext,
          course.first,
          course.second,
          entryTask.objects("materials"),
        )
      }
    }
    // Because && binds tighter than ||, this is historyResult, or a complete task whose
    // installation does not block.
    if (screen == "historyResult" || screen == "task" && !taskInstallation.blocks && task.optString("phase") == "complete") {
      resultsPresentation().entries.map { it.task }.distinctBy {
        "${it.optString("id")}|${it.optInt("version")}"
      }.forEach { entryTask ->
        val course = imageReference(entryTask)
        imageMedia.sync(
          activeImageContext,
          course.first,
          course.second,
          entryTask.objects("materials"),
        )
      }
    }
    // Picker state is cleared once the picker itself is gone.
    if (notebookPickerState != null && notebookPicker == null) {
      notebookPickerState = null
      notebookPickerOwner = ""
    }
    syncNotebookAudio()
    // Called last so observers see every synced value.
    changed()
  }

  internal fun imageState(material: JSONObject, source: JSONObject? = null): ImageMediaState {
    val course = imageReference(source)
    return imageMedia.state(course.first, course.second, material)
  }

  // Joined load states of the visible parent images and course covers.
  internal fun parentImagePresentation(): String = if (screen != "parent" || !parent.hasAccess) "" else {
    // Returns empty unless on the parent screen with access. Images appear as id:state and covers
    // as id|enrolledVersion:state, all joined with "|". Covers come from the enrolled library
    // entries or from the selected course only.
    visibleImageMaterials()
      .filter { it.optString("kind") == "image" }
      .map { "${it.optString("id")}:${imageState(it)}" }
      .plus(when (parent.page) {
        "parentLibrary" -> parentLibrary.entries.filter { it.optInt("enrolledVersion") > 0 }
        "parentCourse" -> listOfNotNull(parentLibrary.selected)
        else -> emptyList()
      }.mapNotNull { entry ->
        coverState(entry)?.let { "${entry.optString("id")}|${entry.optInt("enrolledVersion")}:$it" }
      })
      .joinToString("|")
  }

  internal fun retryImage(material: JSONObject, source: JSONObject? = null) {
    val course = imageReference(source)
    imageMedia.retry(course.first, course.second, material)
  }

  internal fun imageFailed(material: JSONObject, path: String, source: JSONObject? = null) {
    val course = imageReference(source)
    imageMedia.failed(course.first, course.second, material, path)
  }

  // True when every image the current question refers to has loaded.
  internal fun questionImagesReady(): Boolean {
    // Practice uses the free question and practice materials; other screens use the current
    // question and the displayed task.
    val question = if (screen == "practice") freeQuestion() else currentQuestion()
    val materials =
      if (screen == "practice") currentPracticeMaterials() else displayTask().objects("materials")
    // Only images listed in the question's materialIDs count. With no question or no such image,
    // all() on the empty list returns true.
    return materials
      .filter {
        question?.strings("materialIDs").orEmpty().contains(it.optString("id")) &&
          it.optString("kind") == "image"
      }
      .all {
        imageState(it).status == "ready"
      }
  }

  internal fun openQuestionHint(hint: OpenQuestionHint) {
    // Stale owners, an inactive reader or a busy controller leave the current hint unchanged.
    if (hint.owner != questionHintOwner || !readerActive || busy) return
    dismissParentKeyboard()
    stopSpeech()
    // Repair state is reset so a course repaired for an earlier hint is not reused.
    repairedHintCourse = null
    readingHintManifest = false
    hintRepairError = ""
    questionHint = hint
    update()
  }

  internal fun closeQuestionHint(hint: OpenQuestionHint) {
    // Compares identity, so closing a different hint instance does nothing.
    if (questionHint !== hint) return
    questionHint = null
    hintVideo.sync(null, false)
    update()
  }

  // A hint video can be repaired only outside a trial draft, for a valid course version with a known video asset.
  internal fun canRepairHintVideo(hint: OpenQuestionHint): Boolean =
    imageReference(hint.source).let { (courseID, version) ->
      trialSession?.draft == null &&
        courseID.matches(Regex("[a-z][a-z0-9-]{0,79}")) && version > 0 &&
        hint.material?.videoAsset() != null
    }

  // The course to repair from, if it declares the hint's video asset.
  internal fun hintRepairCourse(hint: OpenQuestionHint): JSONObject? {
    val asset = hint.material?.videoAsset() ?: return null
    val course = when {
      // A course returned by an earlier manifest fetch takes precedence over the source's video
      // course.
      repairedHintCourse != null -> repairedHintCourse
      else -> videoResourceCourse(hint.source)
    } ?: return null
    // The course counts only if its install assets declare a matching video.
    return course.takeIf {
      courseInstallAssets(it)?.any { declared -> sameVideoAsset(declared, asset) } == true
    }
  }

  /**
   * Matches on sha256 and byteLength, and requires the declared entry's mimeType to be video/mp4.
   */
  private fun sameVideoAsset(declared: JSONObject, asset: JSONObject): Boolean =
    declared.optString("sha256") == asset.optString("sha256") &&
      declared.optLong("byteLength") == asset.optLong("byteLength") &&
      declared.optString("mimeType") == "video/mp4"

  /**
   * Checked before the request and again when its response arrives.
   */
  private fun repairHintVideoCurrent(hint: OpenQuestionHint): Boolean =
    questionHint === hint && hint.owner == questionHintOwner && readerActive

  internal fun repairHintVideo(hint: OpenQuestionHint) {
    // readingHintManifest stops a second manifest fetch while one is in flight.
    if (!repairHintVideoCurrent(hint) || busy || readingHintManifest) return
    if (!canRepairHintVideo(hint)) return
    // A course that already declares the asset is repaired directly, with no request.
    hintRepairCourse(hint)?.let { courseDownloads.repair(it); return }
    val asset = hint.material?.videoAsset() ?: return
    val (courseID, version) = imageReference(hint.source)
    hintRepairError = ""
    // The flag is set and published before the request so the UI can show that the manifest is
    // loading.
    readingHintManifest = true
    update()
    // For course math-1 at version 3 this requests courses/math-1/install?version=3.
    authorized("courses/$courseID/install?version=$version", null, permitted = {
      repairHintVideoCurrent(hint)
    }) { response ->
      if (!repairHintVideoCurrent(hint)) return@authorized
      readingHintManifest = false
      val body = decoded(response)
      val installed = body.optJSONObject("course")
      // Ready needs a 2xx status, the same course id and version, and the asset among the returned
      // install assets.
      val ready = response.optInt("status") in 200..299 && installed != null &&
        installed.optString("id") == courseID && installed.optInt("version") == version &&
        courseInstallAssets(installed)?.any { sameVideoAsset(it, asset) } == true
      if (ready && installed != null) {
        val directory = courseDirectory(installed)
        // Stored so later calls to hintRepairCourse reuse this course without another request.
        repairedHintCourse = directory
        courseDownloads.repair(directory, body)
        update()
      } else {
        // Any other outcome leaves a user-facing error and ends the loading state.
        hintRepairError = "视频文件暂不可用，请联网后重试。"
        update()
      }
    }
  }

    /*
     * Drives the learning screens' video players and review feedback from one shared set of screen
     * state. Each sync method builds a VideoQuestion from the current screen, task, study item or
     * inspection source and passes it to its player with an active flag, so a player runs only while
     * the screen is foreground or reading, not busy and shows no error. Views report visible videos
     * with an identity string and a viewport epoch, and reports whose identity or epoch no longer
     * match the current values are dropped. Visibility changes call update(), and a repair suspends
     * all three players before handing the resolved course to courseDownloads.
     */
    private fun syncQuestionHint() {
        val hint = questionHint ?: return
        if (!readerActive || hint.owner != questionHintOwner) {
            questionHint = null
            hintVideo.sync(null, false)
            return
        }
        // A hint without a video asset returns before syncing, leaving the hint player's binding
        // as it was.
        val media = hint.material?.takeIf { videoAsset(it) != null } ?: return
        val reference = imageReference(hint.source)
        // For example, practiceKey "p1" and activity 3 give the hint task ID "p1|3/hint"; other
        // screens use the task's id.
        val taskID = if (screen == "practice") "$practiceKey|$practiceVideoActivity" else task.optString("id")
        hintVideo.sync(
            VideoQuestion(
                scope = scope,
                courseID = reference.first,
                version = reference.second,
                activityID = "$taskID/hint",
                questionIdentity = hint.owner,
                material = media,
                trial = isParentTrial,
                inspection = hint.source != null,
                hint = true
            ),
            foreground && !busy && errorNotice == null
        )
    }

    private fun syncQuestionVideo() {
        // Only the ready lecture question or the free-practice question may bind video.
        val question = when {
            // A lecture question binds only when the installation does not block and no pending or
            // conflicting state exists.
            screen == "task" && !taskInstallation.blocks && !pending && !conflict -> currentQuestion()
            screen == "practice" -> freeQuestion()
            else -> null
        }
        val materials = if (screen == "practice") currentPracticeMaterials() else objects(displayTask(), "materials")
        // The first video material whose id is in the question's materialIDs wins, e.g. ids ["m2"]
        // with materials [m1 image, m2 video] picks m2.
        val material = question?.let { item ->
            val ids = strings(item, "materialIDs")
            materials.firstOrNull { value ->
                value.optString("kind") == "video" && ids.contains(value.optString("id"))
            }
        }
        val reference = imageReference()
        questionVideo.sync(
            material?.let {
                VideoQuestion(
                    scope = scope,
                    courseID = reference.first,
                    version = reference.second,
                    activityID = if (screen == "practice") "$practiceKey|$practiceVideoActivity" else task.optString("id"),
                    questionIdentity = speechIdentity,
                    material = it,
                    answered = if (screen == "practice") practiceFeedback.isNotEmpty() else
                        reviewFeedback != null || trialResult() != null,
                    trial = isParentTrial
                )
            },
            foreground && !busy && errorNotice == null
        )
    }

    /**
     * Play, replay and finish all do nothing while busy.
     */
    internal fun playQuestionVideo() {
        if (!busy) questionVideo.play()
    }

    internal fun replayQuestionVideo() {
        if (!busy) {
            dismissParentKeyboard()
            questionVideo.replay()
        }
    }

    internal fun finishQuestionVideo() {
        if (!busy) questionVideo.finish()
    }

    // Looks up the course for the referenced id and version: the current parent library course
    // first, then a retained package, then the installed course, then the open course.
    internal fun videoResourceCourse(source: JSONObject? = null): JSONObject? {
        // A trial draft never resolves to a course, so no repair happens during one.
        if (trialSession?.draft != null) return null
        if (screen == "parent" && originalQuestionSource(this) == null && !parentLibrary.contents.current) {
            return null
        }
        val reference = imageReference(source)
        // A parent library course is used only when it is current and matches both id and version;
        // otherwise the lookup falls through in order.
        return (parentLibrary.contents.course?.takeIf {
            screen == "parent" && parentLibrary.contents.current &&
                it.optString("id") == reference.first && it.optInt("version") == reference.second
        })
            ?: coursePackages["${reference.first}:${reference.second}"]
            ?: (taskInstallation.course?.takeIf {
                it.optString("id") == reference.first && it.optInt("version") == reference.second
            } ?: course.takeIf {
                it.optString("id") == reference.first && it.optInt("version") == reference.second
            })
    }

    /**
     * Gives the identity of whichever video the current screen shows, and repair compares against
     * it.
     */
    internal fun videoRepairIdentity(): String {
        if (originalQuestionSource(this) != null) return inspectionVideoIdentity()
        return when (screen) {
            "parent" -> inspectionVideoIdentity()
            "study", "studyItem", "studyMaterial" -> studyNavigationIdentity()
            else -> speechIdentity
        }
    }

    /**
     * The default is computed at call time, so direct calls pass the check; callers that captured
     * an identity earlier are dropped if the screen changed since.
     */
    internal fun repairVideoResources(identity: String = videoRepairIdentity()) {
        if (busy || identity != videoRepairIdentity() ||
            screen == "parent" && originalQuestionSource(this) == null && !parentLibrary.contents.current
        ) {
            return
        }
        // Only an explicit false from the trial blocks repair; no trial session lets it continue.
        if (trialSession?.allowed() == false) return
        videoResourceCourse()?.let { source ->
            // Every player is suspended before its package is repaired.
            questionVideo.suspend()
            studyVideo.suspend()
            inspectionVideo.suspend()
            courseDownloads.repair(source)
        }
    }

    /**
     * The returned epoch must be passed back with visibility reports for this viewport.
     */
    internal fun beginStudyVideoViewport(): Int {
        studyViewportEpoch += 1
        return studyViewportEpoch
    }

    internal fun studyVideos(): List<JSONObject> {
        return when (screen) {
            "studyItem" -> linkedStudyVideos(
                studyItem,
                objects(course, "lessons"),
                objects(course, "materials")
            )
            "studyMaterial" -> listOf(studyMaterial).filter { videoAsset(it) != null }
            "study" -> studyContents().videos
            else -> emptyList()
        }
    }

    /**
     * Builds the study player's question from the visible study video, or unbinds it when none is
     * visible.
     */
    private fun syncStudyVideo() {
        val identity = studyNavigationIdentity()
        if (studyVideoOwner != identity) {
            studyVideoOwner = identity
            visibleStudyVideoID = null
        }
        val visibleID = visibleStudyVideoID
        val material = studyVideos().firstOrNull { it.optString("id") == visibleID }
        val reference = imageReference()
        // Study material without a source fails verification only in a draft trial outside the
        // student experience; study material with a source always does, and other study screens
        // never do.
        val verificationFailure = when {
            screen == "studyMaterial" && studyMaterialSource == null ->
                trialSession?.draft != null && trialSession?.studentExperience != true
            screen == "studyMaterial" -> true
            else -> false
        }
        val controller = studyVideo
        controller.sync(
            material?.let {
                VideoQuestion(
                    scope = scope,
                    courseID = reference.first,
                    version = reference.second,
                    activityID = "study|${currentLesson()?.optString("id")}|" +
                        "${if (screen == "studyItem") studyItem.optString("id") else ""}|" +
                        "${if (screen == "studyMaterial") studyMaterial.optString("id") else ""}",
                    questionIdentity = identity,
                    material = it,
                    trial = isParentTrial,
                    study = true,
                    inspection = verificationFailure
                )
            },
            foreground && !busy && errorNotice == null && (trialSession?.allowed() ?: true)
        )
    }

    // Reports which study video is visible; an id that is not among the study videos clears it.
    internal fun studyVideoVisible(identity: String, viewport: Int, id: String?) {
        // Stale epochs, other navigation identities and non-study screens are ignored.
        if (viewport != studyViewportEpoch || identity != studyNavigationIdentity() ||
            screen !in listOf("study", "studyItem", "studyMaterial")
        ) return
        val candidate = id?.takeIf { identifier ->
            studyVideos().any { it.optString("id") == identifier }
        }
        // update() runs only when the owner or visible id actually changes, so repeated identical
        // reports cause no redraw.
        if (studyVideoOwner != identity || visibleStudyVideoID != candidate) {
            studyVideoOwner = identity
            visibleStudyVideoID = candidate
            update()
        }
    }

    internal fun playStudyVideo(identity: String, id: String) {
        // Plays only the video last reported visible for the current navigation.
        if (studyNavigationCurrent(identity) && visibleStudyVideoID == id) {
            studyVideo.play()
        }
    }

    /**
     * Precedence: the original question source, then a parent result original that has a material,
     * then parent content shown on a course question or material page.
     */
    private fun inspectionVideoSource(): JSONObject? {
        originalQuestionSource(this)?.let { return it }
        parentResultOriginal()?.takeIf { it.optJSONObject("material") != null }?.let { return it }
        return parentContentSource()?.takeIf {
            screen == "parent" && parentLibrary.contents.current &&
                parent.page in setOf("parentCourseQuestion", "parentCourseMaterial")
        }
    }

    internal fun inspectionVideoIdentity(): String {
        val source = inspectionVideoSource()
        // Any change to the reading control, lifecycle revision, gate, library contents or source
        // ids gives a new identity, which resets the visible inspection video on the next sync.
        return "$readingControlIdentity|$inspectionLifecycleRevision|${parent.gate}|${parentLibrary.contents.identity}|" +
            "${source?.optString("courseID")}|" +
            "${source?.optInt("version")}|" +
            "${source?.optJSONObject("question")?.optString("id")}|" +
            source?.optJSONObject("material")?.optString("id")
    }

    internal fun beginInspectionVideoViewport(): Int {
        inspectionViewportEpoch += 1
        return inspectionViewportEpoch
    }

    // An original question only offers the videos its question references.
    internal fun inspectionVideos(): List<JSONObject> {
        val source = inspectionVideoSource() ?: return emptyList()
        val original = originalQuestionSource(this) != null
        // Without a question the id list is empty, so an original source then offers no videos.
        val ids = source.optJSONObject("question")?.let { strings(it, "materialIDs") } ?: emptyList()
        return objects(source, "materials").filter {
            videoAsset(it) != null && (!original || ids.contains(it.optString("id")))
        }
    }

    private fun syncInspectionVideo() {
        val identity = inspectionVideoIdentity()
        if (inspectionVideoOwner != identity) {
            inspectionVideoOwner = identity
            visibleInspectionVideoID = null
        }
        val visibleID = visibleInspectionVideoID
        val material = inspectionVideos().firstOrNull { it.optString("id") == visibleID }
        val source = inspectionVideoSource()
        val controller = inspectionVideo
        controller.sync(
            material?.let {
                VideoQuestion(
                    scope = scope,
                    courseID = source!!.optString("courseID"),
                    version = source.optInt("version"),
                    activityID = if (originalQuestionSource(this) != null) "original" else "inspection",
                    questionIdentity = identity,
                    material = it,
                    inspection = true
                )
            },
            readerActive && !busy && errorNotice == null
        )
    }

    internal fun inspectionVideoVisible(identity: String, viewport: Int, id: String?) {
        // Reports also need a current inspection source and an active reader.
        if (viewport != inspectionViewportEpoch || identity != inspectionVideoIdentity() ||
            inspectionVideoSource() == null || !readerActive
        ) return
        val candidate = id?.takeIf { identifier ->
            inspectionVideos().any { it.optString("id") == identifier }
        }
        if (inspectionVideoOwner != identity || visibleInspectionVideoID != candidate) {
            inspectionVideoOwner = identity
            visibleInspectionVideoID = candidate
            update()
        }
    }

    internal fun playInspectionVideo(identity: String, id: String) {
        // Repeats the visibility and activity checks so a stale play request cannot start a video.
        if (identity == inspectionVideoIdentity() && inspectionVideoSource() != null &&
            readerActive && !busy && errorNotice == null && visibleInspectionVideoID == id
        ) {
            inspectionVideo.play()
        }
    }

    private val feedbackIdentity: String get() {
        // Combines context, navigation version, screen, task, practice key and practice index, so
        // feedback from one question position never matches another.
        return "$context|$navigationVersion|$screen|${task.optString("id")}|$practiceKey|$practiceIndex"
    }

    /**
     * For example, question "q7" gets the key of the current identity followed by "|q7".
     */
    private fun feedbackKey(questionID: String): String = "${feedbackIdentity}|$questionID"

    /**
     * Needs both feedback and its question; either missing returns before anything is revealed.
     */
    private fun presentReviewFeedback() {
        val feedback = reviewFeedback ?: return
        val question = reviewQuestion ?: return
        answerFeedback.reveal(
            feedbackKey(question.optString("id")),
            feedback.optBoolean("firstCorrect"),
            resultPronunciation(question, feedback, course.optString("subject")),
            !isParentTrial
        )
        // Blank math answers without math feedback are normalized before their math feedback is built.
        if (question.optJSONObject("math")?.optString("kind") == "blanks" && !feedback.has("mathFeedback")) {
            // Works on a copy carrying the graded answer, so the stored question is left
            // unchanged.
            val repaired = copyJSON(question).apply {
                put("answer", feedback.optJSONObject("answer"))
            }
            // A missing first answer is treated as empty text.
            val firstText = feedback.optJSONObject("firstAnswer")?.optString("text") ?: ""
            val texts = gradingNormalizationTexts(repaired, firstText)
            // Context and epoch are captured so the reply can be matched to the state that sent
            // the request.
            val context = this.context
            val epoch = this.configurationEpoch
            // The reply is used only if context and epoch are unchanged and the same feedback
            // object is still current; it then gives the feedback its math feedback.
            port.call("normalize", obj("texts" to arr(texts))) { given ->
                presentReviewFeedbackNormalized(context, epoch, feedback, texts, repaired, firstText, given)
            }
        }
    }

    /*
     * Handles audio, speech and read-aloud requests from the learning screens, allowing each one only
     * for the current screen and controller state. A request from playAudio, controlAudio,
     * readMaterial or readGlossary is first matched against the materials the current screen exposes,
     * compared by full JSON text, so only materials that are actually listed can be played. Materials
     * with an audio input go to the lazily created recording player, and text-only ones are spoken by
     * the voice; starting one stops the other. pollSpeech is the periodic tick: it advances parent
     * library and device tasks, polls the videos, reports playback statistics, starts question audio
     * automatically, and then polls the players. Normalized review feedback arrives later and is
     * dropped if the context, the epoch or the feedback object has changed since it was requested.
     */
    // Applies normalized math texts to the review feedback, if it is still the one that was requested.
    private fun presentReviewFeedbackNormalized(
        context: String,
        epoch: Int,
        feedback: JSONObject,
        texts: List<String>,
        question: JSONObject,
        answer: String,
        normalized: JSONObject
    ) {
        // Uses reference identity, so a newer feedback object with equal content still rejects
        // this result.
        if (context != this.context || epoch != configurationEpoch || reviewFeedback !== feedback) return
        val normalizedTexts = strings(normalized, "texts")
        // Both lists must pair one to one; for example, 3 texts with 2 normalized ones returns and
        // leaves the feedback unchanged.
        if (!normalized.optBoolean("ok") || normalizedTexts.size != texts.size) return
        // Texts missing from the map fall back to themselves through the `?: it` in the lambda.
        val replacements = texts.zip(normalizedTexts).toMap()
        feedback.put("mathFeedback", LearningMath.feedback(question, answer) { replacements[it] ?: it })
        if (screen == "task" && readerActive) update()
    }

    internal fun feedbackPronunciation(q: JSONObject): List<String> {
        // With practice feedback shown, the question itself serves as the result; otherwise the
        // trial result or the review feedback is used, and with neither the list is empty.
        val result = if (screen == "practice" && practiceFeedback.isNotEmpty()) q
        else trialResult() ?: reviewFeedback ?: return emptyList()
        return resultPronunciation(q, result, course.optString("subject"))
    }

    internal val audioControlsIdentity: String
        get() = "${recording.controlsIdentity}|${voice.requestID}"

    internal fun audioState(material: JSONObject): AudioPlaybackState {
        val reference = imageReference()
        return recording.state(reference.first, reference.second, material)
    }

    internal val audioRate: Double
        get() = recording.rate

    private fun availableAudioMaterials(): List<JSONObject> {
        // Task and practice restrict the screen's materials to the ids listed in the question's
        // materialIDs.
        val list = when (screen) {
            "practice" -> freeQuestion()?.let { strings(it, "materialIDs") }?.let { ids ->
                currentPracticeMaterials().filter { ids.contains(it.optString("id")) }
            } ?: emptyList()
            "resultOriginal" -> objects(resultOriginal, "materials")
            "parent" -> if (parent.hasAccess) {
                (parentResultOriginal() ?: parentContentSource())?.let { objects(it, "materials") } ?: emptyList()
            } else emptyList()
            "task" -> currentQuestion()?.let { strings(it, "materialIDs") }?.let { ids ->
                objects(displayTask(), "materials").filter { ids.contains(it.optString("id")) }
            } ?: emptyList()
            "study" -> studyMaterials()
            "notebookOriginal" -> objects(notebookOriginal, "materials")
            "studyMaterial" -> listOf(studyMaterial)
            "learningDataHistory" -> parentResultOriginal()?.let { objects(it, "materials") } ?: emptyList()
            else -> emptyList()
        }
        return list.filter { it.optString("kind") == "audio" }
    }

    internal fun playAudio(material: JSONObject, restart: Boolean = false, allowVoiceDownload: Boolean = true) {
        if (!foreground || busy || (screen == "parent" && !parent.hasAccess)) return
        // The caller's material must serialize exactly like an available one; a copy with
        // different content is ignored.
        val available = availableAudioMaterials().firstOrNull { it.toString() == material.toString() }
        if (available == null || !supportedAudio(available)) return
        // All videos are suspended before any audio starts, so they never play over it.
        questionVideo.suspend()
        studyVideo.suspend()
        inspectionVideo.suspend()
        // Materials without an audio input are read aloud by the voice.
        if (audioInput(available) == null) {
            recording.stop()
            val text = available.optString("text")
            // Without restart, a second request for the text already being spoken stops it
            // instead.
            if (!restart && voice.active(text)) {
                voice.stop()
                audioChanged()
                update()
                return
            }
            speak(text, allowVoiceDownload)
            return
        }
        // Without restart, playing pauses, paused resumes and loading stops; any other state, or
        // restart=true, stops the voice and plays from the start.
        val state = audioState(available).state
        if (!restart && state == "playing") {
            recording.control("pause")
            return
        }
        if (!restart && state == "paused") {
            recording.control("resume")
            return
        }
        if (!restart && state == "loading") {
            recording.stop()
            return
        }
        voice.stop()
        val reference = imageReference()
        recording.play(scope, reference.first, reference.second, available)
    }

    internal fun controlAudio(material: JSONObject, action: String, positionMS: Int = 0) {
        if (!foreground) return
        // Unlike playAudio, this does not check busy.
        if (availableAudioMaterials().none { it.toString() == material.toString() }) return
        recording.control(action, positionMS)
    }

    internal fun toggleInlineStudyAudio(material: JSONObject, identity: String) {
        if (!studyNavigationCurrent(identity)) return
        // Only the currently presented study material qualifies, and only if it has no "asset".
        if (material.toString() != presentedStudyMaterial()?.toString() || material.optJSONObject("asset") != null) return
        val state = audioState(material).state
        // For a paused recording this takes the stopSpeech branch rather than resuming.
        if (state !in listOf("playing", "paused", "loading") && !isSpeaking(material.optString("text"))) {
            playAudio(material)
            return
        }
        stopSpeech()
    }

    internal fun audioTranscript(material: JSONObject): String? {
        // On task, practice and similar screens, the transcript depends on listeningTranscript and
        // on whether any question in the practice reading group already has a result row.
        if (screen !in listOf("study", "studyMaterial", "notebookOriginal", "resultOriginal") && parentResultOriginal() == null) {
            val practice = screen == "practice"
            val answered = practiceReadingGroup().any { index ->
                practiceResultRows().any { it.optInt("questionIndex", -1) == index }
            }
            return listeningTranscript(material, practice, answered)
        }
        // Prefers the transcript text, then a non-blank plain text, otherwise null.
        return material.optJSONObject("transcript")?.optString("text")
            ?: material.optString("text").takeIf { it.isNotBlank() }
    }

    val speechActive
        get() = voice.requestID

    fun isSpeaking(text: String): Boolean {
        return voice.active(text)
    }

    fun pollSpeech() {
        // Parent library and device ticks run on this same timer before any media work.
        parentLibrary.statusTick()
        parentLibrary.author.tick()
        parentLibrary.revisionTick()
        parentLibrary.checkDeletionConnectivity()
        parentLibrary.courseMaintenance.tick()
        parentDevices.binding.tick()
        parentDevices.recent.tick()
        // The hint video is polled only when the hint material is a video.
        if (questionHint?.material?.optString("kind") == "video") hintVideo.poll()
        questionVideo.poll()
        studyVideo.poll()
        inspectionVideo.poll()
        // Skipped for parent trials; reports true only in the foreground while at least one shown
        // video is playing.
        if (!isParentTrial) {
            activityStatistics.playback(
                foreground && (questionVideo.state.status == "playing" ||
                    questionHint != null && hintVideo.state.status == "playing" ||
                    studyVideo.state.status == "playing" ||
                    inspectionVideo.state.status == "playing")
            )
        }
        if (foreground && !busy && screen in listOf("task", "practice")) {
            val question = if (screen == "practice") freeQuestion() else currentQuestion()
            // A task counts as answered once it has review feedback, a trial result, or a pending
            // or conflicting submission.
            val answered = if (screen == "practice") practiceFeedback.isNotEmpty()
            else reviewFeedback != null || trialResult() != null || pending || conflict
            // Question audio starts automatically once per speech identity.
            if (question != null && !answered && !questionVideo.present && automaticQuestionAudio != speechIdentity) {
                // The identity is recorded before playback starts, so a request that playAudio
                // rejects is not retried for this identity.
                automaticQuestionAudio = speechIdentity
                // Spoken text wins over audio materials, and neither path allows a voice download
                // here.
                if (question.optString("spokenText").isNotBlank()) {
                    speak(question.optString("spokenText"), false)
                } else {
                    availableAudioMaterials().firstOrNull()?.let { playAudio(it, allowVoiceDownload = false) }
                }
            }
        }
        // Players are polled after autoplay so that anything started in this tick is advanced at
        // once.
        voice.poll()
        recording.poll()
        cardPlayback.poll()
        answerFeedback.poll()
    }

    fun toggleSpeech(text: String) {
        // Stopping notifies audioChanged; starting leaves notification to speak.
        if (voice.active(text)) {
            stopSpeech()
            audioChanged()
            return
        }
        speak(text)
    }

    /**
     * Only first-try correct entries contribute, and only their passage materials.
     */
    private fun resultReadingMaterials(presentation: ResultPresentation): List<JSONObject> =
        presentation.entries.filter { it.outcome == ResultOutcome.FIRST_CORRECT }.flatMap { entry ->
            readingMaterials(entry.question, objects(entry.task, "materials")).filter { it.optString("kind") == "passage" }
        }

    private fun historyResultReadingMaterials(): List<JSONObject> {
        // All three conditions are required; otherwise no history reading materials are offered.
        if (learningHistory.active && learningHistory.hasAccess && learningHistory.page == "parentHistoryResult") {
            return resultReadingMaterials(learningHistory.timeline.result.presentation())
        }
        return emptyList()
    }

    private fun availableReadingMaterial(material: JSONObject): JSONObject? {
        val list = when (screen) {
            "studyItem" -> linkedStudyPassages(studyItem)
            "practice" -> freeQuestion()?.let { readingMaterials(it, currentPracticeMaterials()) } ?: emptyList()
            "historyResult" -> if (historyIsCurrent()) resultReadingMaterials(resultsPresentation()) else emptyList()
            "resultOriginal" -> resultOriginal.optJSONObject("question")?.let {
                readingMaterials(it, objects(resultOriginal, "materials"))
            } ?: emptyList()
            "parent" -> if (parent.hasAccess) {
                // Parent lookup order: content source materials, then the result original's
                // reading materials, then history results.
                parentContentSource()?.let { objects(it, "materials") }
                    ?: parentResultOriginal()?.let { original ->
                        original.optJSONObject("question")?.let { readingMaterials(it, objects(original, "materials")) }
                    }
                    ?: historyResultReadingMaterials()
            } else emptyList()
            "task" -> if (task.optString("phase") == "complete" && activityRevealed()) {
                resultReadingMaterials(resultsPresentation())
            } else emptyList()
            "study" -> studyMaterials()
            "notebookOriginal" -> notebookOriginal.optJSONObject("question")?.let {
                readingMaterials(it, objects(notebookOriginal, "materials"))
            } ?: emptyList()
            "studyMaterial" -> listOf(studyMaterial)
            "learningDataHistory" -> parentResultOriginal()?.let { original ->
                original.optJSONObject("question")?.let { readingMaterials(it, objects(original, "materials")) }
            } ?: historyResultReadingMaterials()
            else -> emptyList()
        }
        // Matching is by serialized text; a material that is not exposed gives null.
        return list.firstOrNull { it.toString() == material.toString() }
    }

    fun readMaterial(material: JSONObject) {
        if (busy || !foreground) return
        val available = availableReadingMaterial(material)
        // Narration must also be allowed for the material; toggleSpeech makes a repeated call stop
        // the reading.
        if (available != null && allowsReadingNarration(available)) toggleSpeech(available.optString("text"))
    }

    fun readGlossary(material: JSONObject, term: String) {
        if (busy || !foreground) return
        val available = availableReadingMaterial(material) ?: return
        // The term must appear in the material's glossary; a repeated call for the same term stops
        // it.
        if (objects(available, "glossary").any { it.optString("term") == term }) toggleSpeech(term)
    }

    /*
     * Sends the controller's native and network requests through the port and turns their results into
     * callbacks or user-facing errors. Every network call goes through transport; authorized wraps it
     * with a consent gate, permission checks, stale-reply checks and a token renewal that only one
     * request at a time can start. requestWithQuestionContent adds a negotiation step before
     * authorized: it lists question content that is already cached, then rebuilds the full reply from
     * cached and validated entries. Replies are compared against values captured at send time:
     * context, configurationEpoch, navigationVersion and courseFileEpochs. Failures that reach fail
     * set message and may raise errorNotice before update redraws.
     */
    /**
     * True while one auth/refresh call is in flight; only finishRenewal sets it back to false.
     */
    private var refreshing = false

    /**
     * Ends a home restore by returning to the opening screen, clears busy, and stops the home
     * refresh on the courses screen. message is always set, but a notice is only raised off the
     * opening screen, so the opening screen shows the error through message alone.
     */
    private fun fail(text: String) {
        if (restoringHome) {
            restoringHome = false
            screen = "opening"
        }
        busy = false
        if (screen == "courses") {
            homeRefreshing = false
        }
        message = text
        if (screen != "opening") {
            errorNotice = LearningNotice(text)
        }
        update()
    }

    /**
     * Compares identity, so dismissing an older notice after a newer failure leaves the newer
     * message in place.
     */
    internal fun acknowledgeError(expected: LearningNotice) {
        if (errorNotice !== expected) {
            return
        }
        message = ""
        update()
    }

    fun notice(text: String) {
        fail(text)
    }

    /**
     * isCurrent is checked before the call and again when the reply arrives. onPersisted runs on
     * any ok reply, even a stale one, because the port has already done the work. done runs only
     * if context is unchanged and the request is still current. A failed reply goes to onFailure,
     * or to fail with a fixed save-failure message when onFailure is absent.
     */
    private fun local(
        method: String,
        input: JSONObject,
        onPersisted: (() -> Unit)? = null,
        isCurrent: (() -> Boolean)? = null,
        onFailure: (() -> Unit)? = null,
        done: LocalResponse
    ) {
        val requestIsCurrent = isCurrent
        if (requestIsCurrent != null && !requestIsCurrent()) {
            return
        }
        val persisted = onPersisted
        val requestContext = context
        port.call(method, input) { response: JSONObject ->
            if (response.optBoolean("ok")) {
                persisted?.invoke()
            }
            val completedContext = requestContext
            if (completedContext != context || requestIsCurrent != null && !requestIsCurrent()) {
                return@call
            }
            if (response.optBoolean("ok")) {
                done(response)
            } else if (onFailure != null) {
                onFailure()
            } else {
                fail("本机保存未完成，请重试。原答案不会改写。")
            }
        }
    }

    /**
     * Media input takes a separate route: it is sent under a kind-specific port method and skips
     * syncTrace. Everything else becomes one "request" call carrying the url, method, token and
     * body text, which is an empty string when body is null.
     */
    private fun transport(
        path: String,
        body: JSONObject?,
        image: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST",
        done: LocalResponse
    ) {
        val mediaInput = image
        if (mediaInput != null) {
            // Rebuilt from its text, so adding url and token never changes the caller's object.
            val input = JSONObject(mediaInput.toString())
            input.put("url", "$baseURL/v1/$path")
            input.put("token", token)
            // An empty or unknown mediaKind falls back to imagePrepare.
            var method = when (input.optString("mediaKind")) {
                "draftVideo" -> "draftVideoPart"
                "audio" -> "audioPrepare"
                "install" -> "courseInstallPart"
                else -> "imagePrepare"
            }
            port.call(method, input, done)
            return
        }
        val bodyText = body?.toString() ?: ""
        // Only paths that start with "rewards" advertise these capabilities; every other path
        // sends an empty string.
        val rewardCapabilities = if (path.startsWith("rewards")) {
            "switchCode@2,appTime@1,netTime@1,hook@1,hookDevices@1"
        } else ""
        val input = obj(
            *arrayOf<Pair<String, Any>>(
                "url" to "$baseURL/v1/$path",
                "method" to method,
                "token" to token,
                "body" to bodyText,
                "rewardCapabilities" to rewardCapabilities
            )
        )
        // Each network reply is recorded in syncTrace before done sees it.
        port.call(
            "request",
            input,
            { response: JSONObject ->
                syncTrace.network(path, response)
                done(response)
            }
        )
    }

    /**
     * The reply carries its payload as a JSON string under "body". Text that does not parse gives
     * an empty object, so callers read the opt defaults instead of failing.
     */
    private fun decoded(response: JSONObject): JSONObject =
        try {
            JSONObject(response.optString("body"))
        } catch (_: Throwable) {
            obj()
        }

    /**
     * Checks run in a fixed order: the consent gate, permission, sending, then on reply a context
     * check, permission, upload epoch, and a 401 retry or renewal. A context change drops the
     * reply without calling done.
     */
    private fun authorized(
        path: String,
        body: JSONObject?,
        image: JSONObject? = null,
        permitted: (() -> Boolean)? = null,
        method: String = if (body == null) "GET" else "POST",
        done: LocalResponse
    ) {
        // While consent is pending, only me, auth/, legal/ and parent-password paths reach the
        // network; any other path gets a local 403 with the guardian_consent_required code.
        if (requiresLegalConsent && path != "me" && !path.startsWith("auth/") &&
            !path.startsWith("legal/") && !path.startsWith("parent-password")
        ) {
            done(
                obj(
                    "status" to 403,
                    "body" to obj(
                        "code" to "guardian_consent_required",
                        "error" to "请由家长确认儿童信息保护规则后启用学习。"
                    ).toString()
                )
            )
            return
        }
        if (permitted != null && !permitted()) {
            done(obj("ok" to false, "status" to 403))
            return
        }
        val requestContext = context
        val fileScope = image?.optString("scope")
        // For a scope such as "c1|cover", the key is "c1". A scope without '|' is used whole.
        val fileCourseId = fileScope?.substringBeforeLast('|')
        val fileEpoch = if (fileCourseId != null) courseFileEpochs[fileCourseId] ?: 0 else null
        val sentToken = token
        val epoch = configurationEpoch
        // Only sync, sync?…, tasks/… and rewards?… replies are checked against the epoch; a bare
        // "rewards" path passes through.
        val completeResponse: LocalResponse = completion@{ response ->
            if ((
                    path == "sync" ||
                        path.startsWith("sync?") ||
                        path.startsWith("tasks/") ||
                        path.startsWith("rewards?")
                    ) &&
                epoch != configurationEpoch
            ) {
                done(obj("status" to 0))
                return@completion
            }
            done(response)
        }
        transport(path, body, image, method) { response ->
            if (requestContext != context) return@transport
            if (permitted != null && !permitted()) {
                completeResponse(obj("ok" to false, "status" to 403))
                return@transport
            }
            fun filesCurrent(): Boolean =
                fileCourseId == null ||
                    (
                        (courseFileEpochs[fileCourseId] ?: 0)
                            .let { it == fileEpoch }
                        )
            if (!filesCurrent()) {
                completeResponse(obj("ok" to false, "status" to 0))
                return@transport
            }
            // Replies pass through unchanged when they are not a 401, when there is no refresh
            // token, or when the path is itself an auth endpoint, which keeps refresh from calling
            // itself.
            if ((response.optInt("status") != 401) ||
                refreshToken.isEmpty() ||
                listOf("auth/phone", "auth/codes", "auth/refresh").contains(path)
            ) {
                completeResponse(response)
                return@transport
            }
            // The token changed after this request was sent, so it is retried once with the
            // current token and no new refresh is started.
            if (sentToken != token) {
                transport(path, body, image, method) { repeated ->
                    if (requestContext == context) completeResponse(repeated)
                }
                return@transport
            }

            // The list is copied before it is cleared, so a waiter added while the loop runs is
            // kept for the next renewal rather than wiped or called now.
            fun finishRenewal(renewal: JSONObject) {
                refreshing = false
                val waiters = renewalWaiters.toList()
                renewalWaiters.clear()
                for (waiter in waiters) waiter(renewal)
            }
            // Requests that hit 401 wait here until the single token refresh finishes.
            renewalWaiters += waiter@{ renewal: JSONObject ->
                if (requestContext == context) {
                    // Time has passed while waiting, so permission and upload epochs are checked
                    // again. A 2xx renewal resends with the new token; any other result is handed
                    // on as it is, such as 401 after a family mismatch or status 0 after a failed
                    // session save.
                    if (permitted != null && !permitted()) {
                        completeResponse(obj("ok" to false, "status" to 403))
                        return@waiter
                    }
                    if (!filesCurrent()) {
                        completeResponse(obj("ok" to false, "status" to 0))
                        return@waiter
                    }
                    val renewalStatus = renewal.optInt("status")
                    if (renewalStatus in 200..299) {
                        transport(path, body, image, method) { repeated ->
                            if (requestContext == context) completeResponse(repeated)
                        }
                    } else {
                        completeResponse(renewal)
                    }
                }
            }
            // Only the first 401 starts a refresh; later ones just join renewalWaiters.
            if (refreshing) return@transport
            refreshing = true
            transport(
                "auth/refresh",
                obj("refreshToken" to refreshToken)
            ) refresh@{ renewal ->
                if (requestContext != context) return@refresh
                val status = renewal.optInt("status")
                if (status !in 200..299) {
                    finishRenewal(renewal)
                    return@refresh
                }
                val renewalBody = decoded(renewal)
                val returnedProfile = renewalBody.optJSONObject("profile")
                // The refreshed profile must belong to the current family. A missing profile gives
                // null, which never equals family, so it also ends as a 401 and the tokens stay
                // unchanged.
                if (returnedProfile?.optString("familyID") != family) {
                    finishRenewal(obj("status" to 401))
                    return@refresh
                }
                // The new tokens take effect before saving, so retries use them. Waiters get
                // status 0 if saving fails, or the 2xx renewal if it succeeds.
                token = renewalBody.optString("token")
                refreshToken = renewalBody.optString("refreshToken")
                profile = renewalBody.optJSONObject("profile") ?: profile
                saveSession({ finishRenewal(obj("status" to 0)) }) {
                    finishRenewal(renewal)
                }
            }
        }
    }

    /**
     * Negotiates cached question content only for local-grading requests on "tasks/<id>/enter",
     * "tasks/<id>/makeup" or the four task-list paths. Every other request goes straight to
     * authorized.
     */
    private fun requestWithQuestionContent(
        path: String,
        body: JSONObject?,
        permitted: () -> Boolean,
        done: LocalResponse
    ) {
        val resourceParts = path.split("/")
        val isQuestionTask = resourceParts.size == 3 &&
            resourceParts[0] == "tasks" &&
            listOf("enter", "makeup").contains(resourceParts[2])
        // With no courseID in the body, "tasks/t7/enter" uses the courseID of knownTasks["t7"],
        // then course's id, so a known task in course "math" resolves to "math".
        val requestedCourse = body?.optString("courseID").orEmpty()
        val courseId = requestedCourse.ifEmpty {
            if (isQuestionTask) {
                knownTasks[resourceParts[1]]?.optString("courseID")
                    .orEmpty()
                    .ifEmpty { course.optString("id") }
            } else {
                ""
            }
        }
        if (isParentTrial || body == null || !body.optBoolean("localGrading") ||
            courseId.isEmpty() ||
            questionTransportFailures.contains(courseId) ||
            (!isQuestionTask &&
                !listOf(
                    "tasks",
                    "vocabulary-tasks",
                    "speedrun-tasks",
                    "review-tasks"
                ).contains(path))
        ) {
            authorized(path, body, done = done)
            return
        }

        // All three snapshots and permitted() must still hold at every async step; a stale step
        // returns without calling done.
        fun current(
            requestContext: String,
            requestEpoch: Int,
            requestNavigation: Int
        ): Boolean =
            requestContext == context &&
                requestEpoch == configurationEpoch &&
                requestNavigation == navigationVersion &&
                permitted()
        val requestContext = context
        val requestScope = scope
        val requestEpoch = configurationEpoch
        val requestNavigation = navigationVersion
        val cache = questionContentCache
        // An empty or missing lease falls back to a plain authorized request with the original
        // body.
        cache.lease(requestScope, courseId) cached@{ cachedEntries ->
            if (!current(requestContext, requestEpoch, requestNavigation)) {
                return@cached
            }
            if (cachedEntries.isNullOrEmpty()) {
                authorized(path, body, done = done)
                return@cached
            }
            val outgoing = copyJSON(body)
            outgoing.put("questionContentTransport", "questionContent@1")
            // The cached IDs are sorted, so the same cache always produces the same list.
            outgoing.put(
                "cachedQuestionContentIDs",
                arr(cachedEntries.keys.sorted())
            )
            authorized(path, outgoing, done = { response ->
                if (!current(requestContext, requestEpoch, requestNavigation)) {
                    return@authorized
                }
                val responseBody = decoded(response)
                val statusCode = response.optInt("status")
                if (statusCode !in 200..299 ||
                    responseBody.optString("questionContentTransport") !=
                    "questionContent@1"
                ) {
                    done(response)
                    return@authorized
                }
                val entries = objects(
                    responseBody,
                    "questionContentEntries"
                )
                cache.validate(requestScope, courseId, entries) { validated ->
                    if (!current(requestContext, requestEpoch, requestNavigation)) {
                        return@validate
                    }
                    // Cached entries are merged with the validated ones, and on a shared ID the
                    // validated entry wins.
                    val hydrated = validated?.let {
                        hydrateQuestionContent(
                            responseBody,
                            cachedEntries + it
                        )
                    }
                    // A failed validation or hydration marks the course in
                    // questionTransportFailures and returns a local 502, so the next request for
                    // that course skips negotiation.
                    if (hydrated == null) {
                        questionTransportFailures += courseId
                        done(
                            obj(
                                "status" to 502,
                                "body" to obj(
                                    "error" to
                                        "暂时无法核对挑战内容，请返回课程后重试。"
                                ).toString()
                            )
                        )
                        return@validate
                    }
                    // The copy keeps the status and the other reply fields; only the body text is
                    // replaced with the hydrated content.
                    val hydratedResponse = copyJSON(response)
                    hydratedResponse.put("body", hydrated.toString())
                    done(hydratedResponse)
                }
            })
        }
    }

    /*
     * Runs the signed-in learner session. It restores saved credentials, picks the active learner,
     * sends learning requests and signs out. restoreSession reads the stored credential through the
     * port, then loads the cached profile or fetches "me", and hands off to activateInitialChild.
     * Every reply from request is routed by status: success goes to the caller, 401 goes to
     * expireSession (which wipes all in-memory session fields and deletes the stored credential), and
     * other failures go to fail or to optional handlers. Asynchronous callbacks capture `context` when
     * they start and compare it on return, so replies that arrive after a context change are dropped.
     */
    private var homeCachedPoints: Int? = null

    private fun request(
        path: String,
        body: JSONObject? = null,
        offline: (() -> Unit)? = null,
        challengeEntry: Boolean = false,
        revisionConflict: (() -> Unit)? = null,
        isCurrent: (() -> Boolean)? = null,
        done: (JSONObject) -> Unit
    ) {
        // Copying through a string round-trip means later edits to the caller's body cannot change
        // what is sent, including a send that is delayed until challenge verification.
        val payload = body?.let { JSONObject(it.toString()) }
        // send needs the action to hand to waitForEntry, but the action's resend closure needs
        // send, so it is declared first and assigned before send can run.
        lateinit var action: EntryAction

        fun send() {
            // The currency check runs before sending, is passed down to the transport, and runs
            // again on the reply, so a request that became stale at any point is silently dropped.
            if (isCurrent != null && !isCurrent()) return
            requestWithQuestionContent(path, payload, { !(isCurrent != null && !isCurrent()) }) { response ->
                if (isCurrent != null && !isCurrent()) return@requestWithQuestionContent
                // Order matters: a 401 always expires the session, and an oversized response is
                // reported before the offline handler can see it. A status 0 goes to `offline`
                // only when that handler was given.
                val status = response.optInt("status")
                val result = decoded(response)
                if (status in 200..299) {
                    done(result)
                } else if (status == 401) {
                    expireSession()
                } else if (response.optString("failure") == "response_too_large") {
                    fail("服务返回的数据过大，请稍后重试。")
                } else if (status == 0 && offline != null) {
                    offline()
                } else if (challengeEntry && result.optString("code") == "challenge_verification_required") {
                    waitForEntry(action)
                } else {
                    // A challenge-entry reply whose action no longer matches the current state is
                    // dropped before any message is shown.
                    if (challengeEntry && !entryCurrent(action)) return@requestWithQuestionContent
                    if (challengeEntry && result.optString("code") == "membership_required") {
                        busy = false
                        membershipPrompt.show()
                    } else if (status == 409 && result.optString("code") == "revision_conflict" && revisionConflict != null) {
                        revisionConflict()
                    } else {
                        // A status 0 without an offline handler gets the network message. Other
                        // failures show the server's "error" text, or a generic one when that is
                        // empty.
                        fail(
                            if (status == 0) "网络暂不可用，已保存的学习内容仍保留。可联网后重试。"
                            else result.optString("error").ifEmpty { "服务暂不可用，请重试。" }
                        )
                    }
                }
            }
        }

        // Captures the navigation version, course id and version, learning generation and screen
        // at call time, together with a closure that resends this request.
        action = EntryAction(
            context, navigationVersion, course.optString("id"), course.optInt("version"), learningGeneration(), screen
        ) { send() }
        // A challenge entry without a continuation is verified with the server before it is sent.
        if (challengeEntry && profile.optBoolean("challengeCodeRequired") &&
            payload?.optString("challengeContinuation").isNullOrEmpty()
        ) {
            // Pre-check result: required and not verified parks the action. Anything else sends,
            // for example required=true with verified=true, or required=false.
            authorized("challenge-access", null) { response ->
                if (!entryCurrent(action)) return@authorized
                val result = decoded(response)
                if (response.optInt("status") == 401) {
                    expireSession()
                } else if (response.optInt("status") in 200..299) {
                    if (result.optBoolean("required") && !result.optBoolean("verified")) {
                        waitForEntry(action)
                    } else {
                        send()
                    }
                } else {
                    fail(
                        if (response.optInt("status") == 0) "网络暂不可用，请联网后验证挑战。"
                        else result.optString("error").ifEmpty { "暂时无法验证挑战，请重试。" }
                    )
                }
            }
            return
        }
        send()
    }

    /**
     * Only requests with a body count as challenge entries, so body-less task reads skip the
     * challenge check.
     */
    private fun taskRequest(path: String, body: JSONObject? = null, onSaved: ((JSONObject) -> Unit)? = null) {
        if (listOf("course", "courses").contains(screen)) {
            taskReturn = "course"
        }
        // Snapshot of the navigation version; receivedTask is told `current = false` if the user
        // navigated away before the reply arrived.
        val navigationVersion = this.navigationVersion
        request(path, body, challengeEntry = body != null) { value ->
            receivedTask(
                value,
                onSaved = if (onSaved != null) {
                    { onSaved(value) }
                } else null,
                navigate = navigationVersion == this.navigationVersion
            )
        }
    }

    /**
     * Writes happen in a fixed order: profile under the family scope, then the selected learner,
     * then the credential. The first failure calls onFailure and stops the chain.
     */
    private fun saveSession(
        onFailure: () -> Unit = { fail("安全保存登录未完成，请重试。学习记录仍保留。") },
        done: () -> Unit
    ) {
        val requestContext = context
        // The credential string is built now, so token or learner changes made while the earlier
        // saves run are not included.
        val credential = obj(
            "token" to token, "refreshToken" to refreshToken, "familyID" to family, "childID" to childID
        ).toString()
        port.call(
            "save",
            obj("scope" to "$storageOrigin|$family", "key" to "profile", "value" to profile.toString())
        ) { cached ->
            fun saveCredential() {
                port.call("sessionSave", obj("key" to storageOrigin, "value" to credential)) { response ->
                    if (requestContext != context) return@call
                    if (!response.optBoolean("ok")) onFailure() else done()
                }
            }

            if (requestContext != context) return@call
            if (!cached.optBoolean("ok")) {
                onFailure()
                return@call
            }
            // The selection is saved only when childID is one of the profile's children; with an
            // empty or unknown childID it goes straight to the credential.
            if (objects(profile, "children").any { it.optString("id") == childID }) {
                port.call(
                    "save",
                    obj(
                        "scope" to "$storageOrigin|selection",
                        "key" to "selectedChild",
                        "value" to obj("familyID" to family, "id" to childID).toString()
                    )
                ) { selected ->
                    if (requestContext != context) return@call
                    if (!selected.optBoolean("ok")) onFailure() else saveCredential()
                }
                return@call
            }
            saveCredential()
        }
    }

    private fun activateInitialChild(preferred: String = "") {
        // While legal consent is outstanding, no learner is chosen; the flow stops on the guardian
        // screen.
        if (requiresLegalConsent) {
            busy = false
            loginSubmitting = false
            screen = "guardian"
            update()
            return
        }
        val requestContext = context

        // Enters the given learner if still listed, otherwise the first one.
        fun enter(candidate: String) {
            if (requestContext != context) return
            val children = objects(profile, "children")
            // Example: candidate "c2" with children [c1, c3] gives "c1". No children gives "",
            // which leaves the courses screen with an error.
            val id = candidate.takeIf { children.any { child -> child.optString("id") == candidate } }
                ?: children.firstOrNull()?.optString("id")
                ?: ""
            busy = false
            loginSubmitting = false
            if (id.isEmpty()) {
                screen = "courses"
                homeReady = false
                fail("当前账号没有可用的学员档案，请联系家长。")
                return
            }
            activateChild(id)
        }

        // A preferred id found in the profile wins outright; otherwise the saved selection is
        // loaded from storage.
        if (objects(profile, "children").any { it.optString("id") == preferred }) {
            enter(preferred)
            return
        }
        port.call("load", obj("scope" to "$storageOrigin|selection", "key" to "selectedChild")) { response ->
            if (requestContext != context) return@call
            if (!response.optBoolean("ok")) {
                loginFailure("暂时无法读取当前学员，请重试登录。学习记录仍保留。")
                return@call
            }
            val saved = parseSaved(response)
            // The saved learner is honoured only if it was saved for the current family; otherwise
            // enter("") falls back to the first child.
            enter(if (saved.optString("familyID") == family) saved.optString("id") else "")
        }
    }

    fun restoreSession() {
        if (!busy && listOf("login", "opening").contains(screen)) {
            screen = "opening"
            dismissParentKeyboard()
            // When begin() returns false, nothing is loaded and the screen stays "opening".
            if (begin()) {
                readingControls.load()
                firstRunGuide.load()
                val requestContext = context
                port.call("sessionLoad", obj("key" to storageOrigin)) { response ->
                    if (requestContext != context) return@call
                    if (!response.optBoolean("ok")) {
                        fail("暂时无法读取安全登录信息，请解锁设备后重试。")
                        return@call
                    }
                    // Set once storage was read successfully, even if it held no credential.
                    accountRestored = true
                    val saved = parseSaved(response)
                    // Without both a token and a family id, there is no session to resume and the
                    // login screen is shown.
                    if (saved.optString("token").isEmpty() || saved.optString("familyID").isEmpty()) {
                        screen = "login"
                        busy = false
                        update()
                        return@call
                    }
                    sessionGeneration++
                    token = saved.optString("token")
                    refreshToken = saved.optString("refreshToken")
                    family = saved.optString("familyID")
                    firstRunGuide.signedIn()
                    local("load", obj("scope" to "$storageOrigin|$family", "key" to "profile")) { cached ->
                        fun enter() = activateInitialChild(saved.optString("childID"))

                        profile = parseSaved(cached)
                        // A cached profile is trusted only for the same family; otherwise the
                        // profile is fetched with "me", whose 401 expires the session.
                        if (profile.optString("familyID") == family) {
                            enter()
                        } else {
                            request("me") {
                                profile = it
                                enter()
                            }
                        }
                    }
                }
            }
        }
    }

    /** Drops the signed-in state; saved learning records stay on the device. */
    private fun expireSession() {
        // The storage key is read before any state is reset, and the stored credential is deleted
        // under that key at the end.
        val origin = storageOrigin
        parent.discardLocalPasscode()
        sessionGeneration++
        token = ""
        refreshToken = ""
        refreshing = false
        renewalWaiters.clear()
        parent.reset()
        legalAccepted = false
        resetLegalPresentation()
        resetAnswers()
        appLock.refresh(true)
        busy = false
        restoringHome = false
        screen = "login"
        profile = obj()
        family = ""
        childID = ""
        catalog = emptyList()
        snapshot = obj()
        course = obj()
        task = obj()
        wallet = null
        homeCachedPoints = null
        homeReady = false
        coursePackages.clear()
        courseResidency.clear()
        pending = false
        pendingRow = null
        conflict = false
        selected = emptyList()
        textAnswer = ""
        activityTasks = emptyList()
        activityContinuation = ""
        reviewFeedback = null
        reviewQuestion = null
        // The delete's result is ignored; the in-memory session is already cleared whatever it
        // returns.
        port.call("sessionDelete", obj("key" to origin)) {}
        message = "请重新登录，已保存的学习记录和原答案仍保留。"
        update()
    }

    fun logout() {
        if (!busy && !parent.busy) {
            // Without a token there is nothing to sign out, so nothing changes.
            if (token.isEmpty()) return
            parent.cancelGuardianVerification()
            // Set before begin() and cleared again if begin() refuses to start.
            disconnecting = true
            if (!begin()) {
                disconnecting = false
                return
            }
            authorized("auth/logout", obj()) { result ->
                val status = result.optInt("status")
                // A 401 is treated like success, because the server session is gone either way.
                // The saved learner selection is overwritten with an empty object before state is
                // wiped.
                if (status in 200..299 || status == 401) {
                    val requestContext = context
                    port.call(
                        "save",
                        obj("scope" to "$storageOrigin|selection", "key" to "selectedChild", "value" to "{}")
                    ) { saved ->
                        if (requestContext == context) disconnecting = false
                        logoutReply(requestContext, this@LearningController, saved)
                    }
                    return@authorized
                }
                // Any other status keeps the session, clears the busy flags and shows the error
                // from loginError.
                disconnecting = false
                busy = false
                fail(loginError(result))
            }
        }
    }

    /*
     * Drives account deletion and its cancellation, router binding from app links, parent-side
     * navigation and HTTP, and router center and local requests. Async work captures either
     * context or a snapshot of session values before calling the port. When the reply arrives, it
     * is dropped if those values changed, so late replies cannot touch a newer session. Account
     * deletion needs begin() to succeed and the parent's online proof, and failure paths clear busy.
     * Router requests recheck their snapshot before sending, on reply and after a token refresh. A
     * router center 401 leads to one "me" refresh and at most one retry.
     */
    /**
     * Set by openAppLink and cleared only once followAppLink hands the binding to the parent flow,
     * so a deferred link can be followed later.
     */
    internal var wantsRouterBinding = false
        private set

    private var followingAppLink = false

    /**
     * Runs only when idle, outside the trial, with a token, and on a confirmed accountDelete page
     * with parent access.
     */
    internal fun deleteAccount() {
        if (busy || parent.busy || isParentTrial || token.isEmpty()) return
        if (screen == "parent" && parent.page == "accountDelete" && parent.hasAccess && parent.deletionConfirmed) {
            dismissParentKeyboard()
            // Captured so that proof and delete replies arriving after a context change are
            // ignored.
            val context = this@LearningController.context
            if (begin()) {
                parent.onlineProof { proof ->
                    if (context != this@LearningController.context) return@onlineProof
                    val authorization = proof.optString("authorization")
                    // Page, access and confirmation are checked again because the parent may have
                    // left the page while the proof was pending.
                    if (proof.has("authorization") && parent.hasAccess && parent.page == "accountDelete" && parent.deletionConfirmed) {
                        authorized("account/delete", obj("authorization" to authorization, "confirmed" to true)) { result ->
                            if (context != this@LearningController.context) return@authorized
                            val reply = decoded(result)
                            val status = result.optInt("status")
                            // Success needs a 2xx status and a scheduled or deleted flag, so a 200
                            // carrying neither flag takes the error path.
                            if (status in 200..299 && (reply.optBoolean("scheduled") || reply.optBoolean("deleted"))) {
                                // Read before expireSession so that the message uses the due day
                                // as it was before the session expired.
                                val deletionDueDay = parent.deletionDueDay
                                expireSession()
                                message = 
                                    if (reply.optBoolean("scheduled")) {
                                        "已申请注销，" + deletionDueDay.ifEmpty { "7 天后" } + "完成。在这之前用这个手机号登录可以撤销。"
                                    } else {
                                        "账号已注销。"
                                    }
                                
                            } else {
                                // On failure, busy is cleared so the parent can retry; a 401
                                // expires the session instead of showing an error.
                                busy = false
                                if (status == 401) {
                                    expireSession()
                                } else {
                                    parent.presentError(reply.optString("error").ifEmpty { "暂时无法注销账号，请联网后重试。" })
                                }
                            }
                            update()
                        }
                        return@onlineProof
                    }
                    // Reached when the proof lacks authorization or the page state changed; the
                    // proof's own error is shown, with a fallback text.
                    busy = false
                    parent.presentError(decoded(proof).optString("error").ifEmpty { "请重新验证家长身份后继续。" })
                    update()
                }
            }
        }
    }

    /**
     * Takes the current time from the port as a Shanghai day, falling back to learningDay(),
     * shifts it 7 days and labels it; it yields "" if the day cannot be parsed.
     */
    internal fun accountDeletionRequestDay(done: (String) -> Unit) {
        port.call("now", obj()) { reply ->
            val today = shanghaiDay(reply.optString("value")) ?: learningDay()
            val label = ParentDay.parse(today)?.shift(ACCOUNT_DELETION_DAYS)?.let { accountDeletionDayLabel(it) }
            done(label ?: "")
        }
    }

    fun cancelAccountDeletion() {
        val pending = pendingAccountDeletion
        // Cancelling only works from the login screen while a deletion is pending.
        if (pending == null || busy || screen != "login") return
        // Uses the authorization held in the pending login, not the current session token.
        val authorization = pending.login.optString("parentPasswordAuthorization")
        if (authorization.isEmpty()) {
            fail("请用手机号验证码重新登录后再撤销。")
            return
        }
        if (!begin()) return
        accountDeletionRequest(pending, "account/delete/cancel", obj("authorization" to authorization)) { response ->
            if (pendingAccountDeletion !== pending || screen != "login") return@accountDeletionRequest
            val status = response.optInt("status")
            val reply = decoded(response)
            val familyID = pending.login.optJSONObject("profile")?.optString("familyID")
            // Success needs a 2xx status, a familyID matching the pending login's profile and no
            // accountDeletion in the reply. The login is then adopted with the reply as its
            // profile.
            if (status in 200..299 && reply.optString("familyID") == familyID && reply.optJSONObject("accountDeletion") == null) {
                pendingAccountDeletion = null
                adoptLogin(copyJSON(pending.login).put("profile", reply))
            } else if (status == 401) {
                pendingAccountDeletion = null
                fail(reply.optString("error").ifEmpty { "请重新登录。" })
            } else {
                // Status 0 is treated as no network response.
                fail(if (status == 0) "网络暂不可用，请联网后重试。" else reply.optString("error").ifEmpty { "暂时无法撤销注销，请重试。" })
            }
        }
    }

    /**
     * Drops the pending deletion and its message right away, then sends a logout with the pending
     * token and ignores the result.
     */
    fun leaveAccountDeletion() {
        val pending = pendingAccountDeletion ?: return
        if (busy) return
        pendingAccountDeletion = null
        message = ""
        accountDeletionRequest(pending, "auth/logout", obj()) { }
        update()
    }

    /**
     * Posts to the pending login's server under /v1/ with that login's token, not to baseURL, and
     * traces every response.
     */
    private fun accountDeletionRequest(pending: PendingAccountDeletion, path: String, body: JSONObject, done: (JSONObject) -> Unit) {
        port.call("request", obj(
            "url" to pending.server + "/v1/" + path, "method" to "POST",
            "token" to pending.login.optString("token"), "body" to body.toString(),
            "rewardCapabilities" to ""
        )) { response ->
            syncTrace.network(path, response)
            done(response)
        }
    }

    fun openAccount(startsInLibrary: Boolean = false, startsInAddCourse: Boolean = false) {
        if (!isParentTrial) parent.enter(startsInLibrary, startsInAddCourse)
    }

    /**
     * Returns false only when the URL is not a router bind link, and true otherwise, even when no
     * binding is started.
     */
    fun openAppLink(url: String): Boolean {
        val binds = routerBindLink(url) ?: return false
        if (binds && !isParentTrial) {
            wantsRouterBinding = true
            followAppLink()
        }
        return true
    }

    private fun followAppLink() {
        // When any of these conditions blocks the link, wantsRouterBinding stays set so the link
        // can be followed on a later call.
        if (!wantsRouterBinding || followingAppLink || token.isEmpty()) return
        if (requiresLegalConsent || isParentTrial || restoringHome || parent.childMenu.menu != null) return
        // Guards against re-entering while the link is being followed.
        followingAppLink = true
        try {
            if (screen == "parent") {
                // On the parent screen, the request is cleared only if the parent accepted the
                // link.
                if (parent.followRouterBindingLink()) wantsRouterBinding = false
            } else if (screen == "courses" && !busy && !parent.busy) {
                wantsRouterBinding = false
                parent.enter(startsInRouterBind = true)
            }
        } finally {
            followingAppLink = false
        }
    }

    fun applicationConfigurationChanged() {
        // The origin is empty whenever a router center base URL is configured; devices are told
        // only when the origin actually changes.
        val origin = if (routerCenterBaseURL.isEmpty()) routerOrigin else ""
        if (configuredRouterOrigin != origin) {
            configuredRouterOrigin = origin
            parentDevices.routerOriginChanged()
        }
        parentChanged()
    }

    internal fun parentChanged() {
        // Resyncs the parent library and device views, then redraws.
        parentLibrary.author.cancellation.sync(); parentLibrary.nameEditor.sync(); parentLibrary.syncChoiceMenu()
        parentDevices.binding.sync(); parentDevices.syncPresentation(); update()
    }

    internal fun dismissParentKeyboard() { port.call("dismissParentKeyboard", obj()) { } }

    internal fun parentUUID(done: (String) -> Unit) {
        val context = this@LearningController.context; port.call("uuid", obj()) { reply ->
            if (context != this@LearningController.context) return@call
            // A reply without ok gives an empty string, and the callback is skipped if the context
            // changed.
            done(if (reply.optBoolean("ok")) reply.optString("value") else "")
        }
    }

    internal fun parentNavigate(value: String) {
        // The rewards result is cleared only when moving from a rewards screen to a non-rewards
        // one: rewards to courses clears it, rewards to rewardConfirm keeps it.
        if (screen in listOf("rewards", "rewardConfirm") && value !in listOf("rewards", "rewardConfirm")) {
            rewards.clearResult()
        }
        clearEntryAction(); stopSpeech(); navigationVersion += 1; screen = value; message = ""; update()
    }

    /**
     * The method defaults to GET without a body and POST with one.
     */
    internal fun parentHTTP(path: String, body: JSONObject?, permitted: (() -> Boolean)? = null, onlineParentProof: Boolean = false, method: String = if (body == null) "GET" else "POST", done: (JSONObject) -> Unit) {
        // The online proof is requested only for requests with a body. A proof without
        // authorization goes to done unchanged. Otherwise authorization is added to a copy of the
        // body.
        if (onlineParentProof && body != null) {
            val controller = this
            parent.onlineProof { proof ->
                val authorization = proof.optString("authorization")
                if (!proof.has("authorization")) {
                    done(proof)
                    return@onlineProof
                }
                val payload = copyJSON(body).put("authorization", authorization)
                parentHTTPSend(controller, path, permitted, method, done, payload)
            }
            return
        }
        parentHTTPSend(this, path, permitted, method, done, body)
    }

    internal fun routerLocalIdentity(routerID: String, done: (JSONObject) -> Unit) {
        routerHTTP(true, "me", null, done, routerID)
    }

    private fun routerHTTP(local: Boolean, path: String, body: JSONObject?, done: (JSONObject) -> Unit, boundRouterID: String? = null) {
        // Blocked requests answer status 0 without calling the port.
        if (!parent.hasAccess || requiresLegalConsent || isParentTrial || !routerConfigured) { done(obj("status" to 0)); return }
        // These snapshots are what routerHTTPCurrent later compares against the live fields.
        val service = baseURL; val account = family; val generation = sessionGeneration; val parentGeneration = routerCenter.epoch
        // A setup device ID is used only for local requests that name no router.
        val boundDeviceID = if (!local || boundRouterID != null) null else routerCenter.localSetupDeviceID
        // Development means the whole local base is a loopback or emulator host, with an optional
        // port.
        val localBase = routerLocalBaseURL; val isDevelopment = Regex("""http://(?:127\.0\.0\.1|localhost|10\.0\.2\.2)(?::[0-9]+)?""").matches(localBase)
        val origin = if (!local) routerOrigin else if (boundDeviceID == null || isDevelopment) localBase else "http://ddt-${boundDeviceID.lowercase()}.local"
        val session = token
        routerHTTPSend(this, local, origin, path, body, body?.toString().orEmpty(), boundRouterID, boundDeviceID, service, account, generation, parentGeneration, localBase, isDevelopment, done, session, true)
    }

    private var closeGuest: (() -> Unit)? = null

    internal fun parentInstallPart(
        courseID: String,
        version: Int,
        part: JSONObject,
        current: () -> Boolean,
        progress: (Long) -> Unit,
        done: (JSONObject) -> Unit,
    ) {
        val path = "courses/$courseID/install/${part.optString("sha256")}?version=$version&local=1"
        val media = obj(
            "mediaKind" to "install",
            "scope" to "${scope}|$courseID|$version",
            "part" to part,
        )
        val total = part.optLong("byteLength")
        var received = 0L
        // Requests the part again while the server reports further partial progress.
        fun download() {
            if (!current()) return
            authorized(path, null, media, current) { result ->
                if (!current()) return@authorized
                if (result.optBoolean("") && result.opt("complete") == false) {
                    val bytes = result.optLong("receivedBytes")
                    if (bytes > received && bytes < total) {
                        received = bytes
                        progress(bytes)
                        download()
                        return@authorized
                    }
                    done(obj("" to false))
                    return@authorized
                }
                done(result)
            }
        }
        download()
    }

    internal fun applyParentState(value: JSONObject) {
        profile.put("parentPassword", value)
        port.call("save", obj(
            "scope" to "${storageOrigin}|$family",
            "key" to "profile",
            "value" to profile.toString(),
        )) { }
    }

    internal val parentPasscodeOwner: String
        get() = family.takeIf { it.isNotEmpty() }?.let { "${storageOrigin}|$it" } ?: ""

    internal fun applyParentProfile(value: JSONObject) {
        if (value.optString("familyID") != family) return
        profile = value
        saveSession { update() }
    }

    internal fun acceptParentLibrary(entries: List<JSONObject>, sync: JSONObject, done: () -> Unit) {
        if (sync.optString("childID") != childID || !parent.hasAccess) {
            done()
            return
        }
        catalog = entries.filter { it.optInt("enrolledVersion") > 0 }
        cachedCatalogDistribution = catalogDistribution
        acceptSnapshot(sync)
        rememberTasks(objects(sync, "tasks"))
        homeReady = true
        if (isGuestFamily()) {
            done()
            return
        }
        prepareHomePackages(catalog) { saveHome { done() } }
    }

    internal fun cachedInstallationCourse(id: String, version: Int): JSONObject? =
        course.takeIf { it.optString("") == id && it.optInt("version") == version }
            ?: coursePackages["$id:$version"]

    internal fun taskHasInstallationHint(): Boolean {
        val courseID = task.optString("courseID")
        return objects(task, "materials").any { it.optJSONObject("asset") != null } ||
            objects(task, "studyItems").any { it.optJSONObject("media") != null } ||
            (coursePackages.values + course).any {
                it.optString("") == courseID && courseInstallAssets(it)?.isEmpty() != true
            }
    }

    internal fun rememberInstallationCourse(value: JSONObject) {
        val key = "${value.optString("")}:${value.optInt("version")}"
        coursePackages[key] = value
        courseResidency.backed(key)
        saveHome()
    }

    internal fun cacheParentCourse(value: JSONObject) {
        val key = "${value.optString("")}:${value.optInt("version")}"
        coursePackages[key] = value
        local("save", obj(
            "scope" to scope,
            "key" to "course:$key",
            "value" to value.toString(),
        )) {
            courseResidency.backed(key)
            saveHome()
        }
    }

    internal fun activateManagedChild(id: String, done: () -> Unit) {
        activateChild(id) {
            done()
            fetchHome(true)
        }
    }

    internal fun acceptParentLogin(value: JSONObject) {
        if (value.optJSONObject("profile")?.optString("familyID") != family) return
        sessionGeneration++
        refreshing = false
        renewalWaiters.clear()
        syncingAnswers = false
        syncingLearning = false
        token = value.optString("token")
        refreshToken = value.optString("refreshToken")
        profile = value.optJSONObject("profile") ?: profile
        saveSession { update() }
    }

    internal fun activateParentChild(id: String) {
        activateChild(id)
    }

internal fun setEntryChallenge(value: String) { entryChallenge = value }

internal fun entryCodeReady(): Boolean = entryChallenge.isNotEmpty()

internal fun entryChallengeID(): String = entryChallenge

internal fun finishEntryVerification() {
        val action = entryAction
        clearEntryAction()
        challengeCode = ""
        entryChallenge = ""
        if (screen != "verify") return
        if (action != null && entryCurrent(action)) {
            screen = action.returnScreen; busy = true; message = ""; update(); action.resume()
        } else {
            busy = false; screen = if (course.optString("").isEmpty()) "courses"
                else "course"
            message = "学习安排已变化，请重新选择挑战。"; update()
        }
    }

    private fun begin(): Boolean { val trialSession = trialSession
        if (trialSession != null && !trialSession.allowed()) { fail("请先验证家长身份。"); return false }
        if (busy) return false; busy = true; message = ""; update(); return true }

    internal var guestController: LearningController? = null
        private set

    internal var guestUsage: GuestFamilyUsage? = null
        private set

    internal var guestReportOrigin: String? = null
        private set

internal fun isGuestFamily(): Boolean = closeGuest != null

internal fun leaveGuest() { closeGuest?.invoke() }

    internal fun needsGuestLogin(): Boolean {
        if (!isGuestFamily()) return false
        fail("登录后就可以在自己的家庭使用这项功能。")
        return true
    }

    internal fun openGuestFamily() {
        if (screen != "login" || token.isNotEmpty() || busy || !begin()) return
        dismissParentKeyboard()
        port.call("guestFamily", obj()) { reply ->
            val seed = parseSaved(reply)
            if (screen != "login" || token.isNotEmpty()) {
                busy = false
                return@call
            }
            if (objects(seed, "packages").isEmpty()) {
                loginFailure("暂时无法打开体验家庭。")
                return@call
            }
            // The guest family's day is taken from the device time.
            port.call("now", obj()) { time ->
                busy = false
                if (screen == "login" && token.isEmpty()) showGuestFamily(seed, time.optString("value"))
            }
        }
    }

    private fun showGuestFamily(seed: JSONObject, instant: String) {
        val snapshot = seed.optJSONObject("snapshot") ?: obj()
        val sampleChildID = snapshot.optString("childID")
        val currentDay = shanghaiDay(instant)
        if (currentDay != null) snapshot.put("serverTime", instant)
        val serverTime = currentDay ?: shanghaiDay(snapshot.optString("serverTime"))
        val guestCourses = objects(seed, "catalog").filter { it.optInt("enrolledVersion") > 0 }
        val historyTasks = objects(snapshot, "tasks")
        if (serverTime != null) {
            val scores = guestCourses.map { option ->
                val courseID = option.optString("")
                val index = CourseHistoryIndex(sampleChildID, courseID, 0, historyTasks, emptyList())
                (index.day(serverTime).score ?: obj("points" to 0)).apply {
                    put("courseID", courseID); put("childID", sampleChildID)
                    put("day", serverTime)
                }
            }
            snapshot.put("dailyScores", arr(scores))
        }
        val reportOrigin = baseURL.trimEnd(*charArrayOf())
        val usablePort = GuestFamilyPort(seed, port, reportOrigin)
        val guest = LearningController(usablePort, changed = changed)
        guest.guestUsage = usablePort.usage
        guest.guestReportOrigin = reportOrigin
        guest.baseURL = "https://guest-family.invalid"
        guest.routerCenterBaseURL = "https://guest-router.invalid"
        guest.closeGuest = { guest.stopSpeech(); guestController = null; update() }
        guest.profile = seed.optJSONObject("profile") ?: obj()
        guest.family = guest.profile.optString("familyID")
        guest.childID = sampleChildID
        guest.catalog = guestCourses
        guest.cachedCatalogDistribution = guest.catalogDistribution
        objects(seed, "packages").forEach {
            guest.coursePackages["${it.optString("")}:${it.optInt("version")}"] = it }
        guest.acceptSnapshot(snapshot, true)
        guest.rememberTasks(historyTasks)
        guest.wallet = seed.optJSONObject("rewards")?.optInt("availablePoints")
        guest.homeReady = true
        guest.screen = "courses"
        guestController = guest
        update()
        usablePort.refreshUsage()
    }

fun sendLoginCode() {
        if (busy || screen != "login" || pendingAccountDeletion != null) return
        if (!legalAccepted) { dismissParentKeyboard()
            legalPrompt = "send"; update(); return }
        if (resendSeconds() > 0) { loginFailure(""); return }
        if (phone.isBlank()) { loginFailure("请输入家长手机号。"); return }
        val server = baseURL.trim().trimEnd(*charArrayOf())
        if (!validBaseURL(server)) { loginFailure("请输入 HTTPS 服务地址；本地调试仅支持回环地址。"); return }
        baseURL = server
        val learnerPhone = phone.trim()
        val loginBase = baseURL
        loginVerificationError = ""; loginSending = true
        dismissParentKeyboard()
        if (!begin()) { loginSending = false; return }
        authorized("auth/codes", obj(
            "purpose" to "login", "phone" to learnerPhone,
            "legalConsent" to legalInput(),
        )) sent@{ response ->
            if (screen != "login" || phone.trim() != learnerPhone) {
                busy = false; loginSending = false; update(); return@sent
            }
            val status = response.optInt("status")
            if (status !in 200..299) { loginFailure(loginError(response)); return@sent }
            val body = decoded(response)
            loginChallenge = body.optString("challengeID")
            loginServer = loginBase; loginPhone = learnerPhone; busy = false; loginSending = false
            code = ""
            codeSentAt["$loginBase|$learnerPhone"] = clock.elapsedNow().inWholeMilliseconds
            loginDelivery = body.optString("delivery"); message = ""; update()
        }
    }

    private fun loginError(response: JSONObject): String {
        if (response.optInt("status") == 0) return "网络暂不可用，请联网后重试。"
        val value = decoded(response).optString("error")
        return value.ifEmpty { "" }
    }

    private fun loginFailure(text: String) {
        busy = false; loginSending = false; loginSubmitting = false; if (screen == "opening")
            fail(text) else { message = ""; loginVerificationError = text; update() }
    }

    /*
     * Runs the learning app's phone login, child activation and home cache restore from one controller
     * that keeps all session and screen state in mutable fields. Login checks the inputs, posts the
     * code to auth/phone, and then either holds a pending account deletion or adopts the session,
     * saves it and activates a child. Child activation clears per-child state, may restore the cached
     * home archive first, and then reloads retired tasks, the journal and conflict acknowledgements
     * before it restores queued or buffered tasks. Asynchronous callbacks compare values captured
     * before the call with the current state and drop replies that have gone stale.
     */
    /**
     * cancelHomeRefresh bumps this while a manual refresh is in flight, so the result of that read
     * can be told apart from a newer one.
     */
    private var homeRead = 0

    /**
     * Checks run in a fixed order and each failure goes through loginFailure: legal consent first,
     * which shows the prompt instead, then the phone and server match, then a challenge must
     * exist, then the trimmed code must be exactly six digits, so " 12345 " fails and "123456 "
     * passes.
     */
    fun login() {
        if (busy || screen != "login" || pendingAccountDeletion != null) return
        if (!legalAccepted) {
            dismissParentKeyboard()
            legalPrompt = "login"
            update()
            return
        }
        if (phone.trim() != loginPhone) {
            loginFailure("手机号已更换，请重新获取验证码。"); return
        }
        if (baseURL.trim().trimEnd('/') != loginServer) {
            loginFailure("服务地址已更换，请重新获取验证码。"); return
        }
        if (loginChallenge.isEmpty()) { loginFailure("请先获取验证码。"); return }
        if (!Regex("[0-9]{6}").matches(code.trim())) {
            loginFailure("请输入 6 位验证码。"); return
        }
        // These captured values let the response callback detect that the phone or challenge
        // changed while the request was out.
        val submittedPhone = phone.trim()
        val challenge = loginChallenge
        loginVerificationError = ""
        loginSubmitting = true
        dismissParentKeyboard()
        // A refused begin also drops the submitting flag, so the form is not left locked.
        if (!begin()) { loginSubmitting = false; return }
        authorized(
            "auth/phone",
            obj(
                "challengeID" to challenge,
                "code" to code.trim(),
                "rememberSession" to true,
                "legalConsent" to legalInput()
            )
        ) { response ->
            if (screen != "login" || phone.trim() != submittedPhone || challenge != loginChallenge) {
                // A reply for a different screen, phone or challenge is thrown away, and only the
                // busy and submitting flags are released.
                busy = false
                loginSubmitting = false
                update()
                return@authorized
            }
            // Any 2xx status counts as accepted, and every other status is reported with the
            // message from loginError.
            if (response.optInt("status") in 200..299) {
                val accepted = decoded(response)
                val profileValue = accepted.optJSONObject("profile")
                // A profile that carries an accountDeletion object holds the login instead of
                // adopting it.
                if (profileValue?.optJSONObject("accountDeletion") != null) {
                    holdAccountDeletion(accepted)
                } else {
                    adoptLogin(accepted)
                }
            } else loginFailure(loginError(response))
        }
    }

    /**
     * The tokens, profile and family come from the accepted payload, and a missing profile becomes
     * an empty object, so familyID reads as empty. The code, phone and challenge are cleared
     * before saveSession, so a failed save needs a fresh code, while a successful save goes on to
     * the initial child.
     */
    private fun adoptLogin(accepted: JSONObject) {
        sessionGeneration++
        token = accepted.optString("token")
        refreshToken = accepted.optString("refreshToken")
        profile = accepted.optJSONObject("profile") ?: obj()
        parent.loggedIn(accepted)
        family = profile.optString("familyID")
        code = ""
        phone = ""
        loginChallenge = ""
        saveSession(
            {
                loginFailure("安全保存登录未完成，请重新获取验证码登录。学习记录仍保留。")
            },
            {
                activateInitialChild()
            }
        )
    }

    /**
     * The server is captured and the code and challenge are cleared before the time request. The
     * reply always releases busy, but the hold is recorded only if the screen is still login, no
     * token has appeared and the base URL is unchanged.
     */
    private fun holdAccountDeletion(accepted: JSONObject) {
        val server = baseURL
        code = ""; loginChallenge = ""
        port.call("now", obj()) { now ->
            busy = false
            loginSubmitting = false
            if (screen != "login" || token.isNotEmpty() || baseURL != server) {
                update(); return@call
            }
            pendingAccountDeletion = PendingAccountDeletion(
                accepted,
                server,
                now.optString("value")
            )
            message = ""
            update()
        }
    }

    /**
     * Returns without change when the ID is not among the profile's children or begin refuses.
     * Without parentDone, the empty courses screen shows at once while the cache restores.
     */
    private fun activateChild(id: String, parentDone: (() -> Unit)? = null) {
        if (objects(profile, "children").none { it.optString("id") == id } || !begin()) return
        parentTrial.end()
        resetAnswers()
        childID = id
        task = obj()
        course = obj()
        wallet = null
        homeCachedPoints = null
        conflict = false
        pendingRow = null
        if (!isParentTrial) appLock.refresh()
        activityTasks = emptyList()
        activityContinuation = ""
        reviewFeedback = null
        reviewQuestion = null
        catalog = emptyList()
        snapshot = obj()
        homeReady = false
        coursePackages.clear()
        courseResidency.clear()
        restoringHome = parentDone == null
        // Without a caller continuation the empty home is shown while the cache restores.
        if (restoringHome) {
            screen = "courses"
            update()
        }
        // The first pending row that is neither buffered nor learning blocks the home. Its task is
        // loaded and either handed to parentDone or opened on the task screen with a retry prompt.
        fun restoreQueuedTasks() {
            val pendingQueueRow = journalRows.firstOrNull {
                it.optString("state") == "pending" &&
                    !it.optBoolean("buffered") &&
                    !it.optBoolean("learning")
            }
            pendingRow = pendingQueueRow
            pending = pendingQueueRow != null
            if (pendingQueueRow != null) {
                local(
                    "load",
                    obj("scope" to scope, "key" to "task:${pendingQueueRow.optString("taskID")}")
                ) { response ->
                    task = parseSaved(response)
                    restoringHome = false
                    busy = false
                    if (parentDone != null) parentDone()
                    else {
                        screen = "task"
                        message = "有一道已保存的答案等待确认，请先重试提交。"
                    }
                    update()
                }
                return
            }
            // For example, rows A pending, A conflict and B pending with learning set yield just
            // ["A"].
            val buffered = journalRows.filter {
                !it.optBoolean("learning") &&
                    it.optString("state") in listOf("pending", "conflict")
            }.map { it.optString("taskID") }.distinct()
            restoreBufferedTasks(buffered) {
                restoringHome = false
                if (parentDone != null) {
                    busy = false
                    parentDone()
                    update()
                } else fetchHome(silently = homeReady)
                // Queued answers, learning and challenge positions are flushed only after the
                // buffered tasks have been restored.
                flushAnswers()
                flushLearning()
                flushChallengePositions()
            }
        }
        // The order is saveSession, retired tasks, journal, and then acknowledgements only when a
        // conflict row exists; a failed acknowledgement load still continues to
        // restoreQueuedTasks.
        fun restoreQueues() {
            saveSession {
                local("load", obj("scope" to scope, "key" to "retiredTasks")) { savedRetired ->
                    applyRetirements(strings(parseSaved(savedRetired), "ids"))
                    local("journal", obj("scope" to scope)) { journal ->
                        journalRows = objects(journal, "items")
                        if (journalRows.none { it.optString("state") == "conflict" }) {
                            restoreQueuedTasks()
                            return@local
                        }
                        local(
                            "load",
                            obj("scope" to scope, "key" to "conflictAcknowledgements"),
                            onFailure = ::restoreQueuedTasks
                        ) { acknowledgements ->
                            acknowledgedConflicts.addAll(
                                strings(parseSaved(acknowledgements), "ids")
                            )
                            restoreQueuedTasks()
                        }
                    }
                }
            }
        }
        // While the home is restoring, the cached archive is applied before the queues are
        // reloaded.
        if (restoringHome) {
            restoreHomeCache(done = ::restoreQueues)
            return
        }
        restoreQueues()
    }

    /**
     * Works through the IDs one at a time by recursion and keeps a stored task only when its
     * childID and id match the current child and the requested ID.
     */
    private fun restoreBufferedTasks(ids: List<String>, done: () -> Unit) {
        val taskID = ids.firstOrNull()
        if (taskID == null) {
            done()
            return
        }
        if (taskID in retiredTasks) {
            restoreBufferedTasks(ids.drop(1), done)
            return
        }
        local("load", obj("scope" to scope, "key" to "task:$taskID")) { payload ->
            val stored = parseSaved(payload)
            if (stored.optString("childID") == childID && stored.optString("id") == taskID) {
                rememberTasks(listOf(stored))
            }
            restoreBufferedTasks(ids.drop(1), done)
        }
    }

    /**
     * An empty value parses as {}, and any parse failure yields an empty object rather than
     * throwing.
     */
    private fun parseSaved(response: JSONObject): JSONObject {
        return try {
            JSONObject(response.optString("value").ifEmpty { "{}" })
        } catch (e: Throwable) {
            obj()
        }
    }

    /**
     * A reply that arrives after the context changed or when isCurrent is false returns at once
     * without calling done. The cache is used only when the home is not ready and the archive has
     * a snapshot for the current child with courses, tasks and catalog arrays.
     */
    private fun restoreHomeCache(
        isCurrent: () -> Boolean = { true },
        releaseBusy: Boolean = false,
        done: () -> Unit = {}
    ) {
        val ownerContext = context
        port.call("load", obj("scope" to scope, "key" to "home")) { payload ->
            if (ownerContext != context || !isCurrent()) return@call
            val archive = if (payload.optBoolean("ok")) parseSaved(payload) else obj()
            val cachedSnapshot = archive.optJSONObject("snapshot")
            if (
                !homeReady &&
                cachedSnapshot != null &&
                cachedSnapshot.optString("childID") == childID &&
                cachedSnapshot.optJSONArray("courses") != null &&
                cachedSnapshot.optJSONArray("tasks") != null &&
                archive.optJSONArray("catalog") != null
            ) {
                acceptSnapshot(cachedSnapshot, false)
                rememberTasks(objects(snapshot, "tasks"))
                catalog = objects(archive, "catalog")
                homeReady = true
                cachedCatalogDistribution = archive.opt("catalogDistribution") as? String
                // Packages are keyed "id:version", so id c1 at version 3 is stored as "c1:3".
                // Catalog entries look up their enrolledVersion under the same format.
                for (record in objects(archive, "packages")) coursePackages["${record.optString("id")}:${record.optInt("version")}"] = record
                // The wallet is kept only if its text parses as a Long from 0 to 2147483647, so
                // "2147483648" or "-1" leaves it null.
                homeCachedPoints = archive.opt("wallet")?.toString()?.toLongOrNull()
                    ?.takeIf { it in 0L until 2_147_483_648L }?.toInt()
                val enrolledPackages = catalog.mapNotNull { course ->
                    coursePackages["${course.optString("id")}:${course.optInt("enrolledVersion")}"]
                }
                for (coursePackage in enrolledPackages) courseDownloads.refresh(coursePackage)
                // If any cached package is not a course directory outside a parent trial, the
                // archive is rewritten. That callback releases busy and calls done itself, and the
                // return skips the outer done.
                if (!objects(archive, "packages").all(::isCourseDirectory) && !isParentTrial) {
                    val migratedArchive = homeArchive()
                    port.call("saveConfiguration", obj("scope" to scope, "value" to migratedArchive.toString())) { saved ->
                        if (ownerContext != context || !isCurrent()) return@call
                        if (saved.optBoolean("ok")) archiveSaved(migratedArchive)
                        else message = "课程原缓存已保留，本机整理暂未完成，请稍后重试。"
                        if (releaseBusy) busy = false
                        update()
                        done()
                    }
                    return@call
                }
                if (releaseBusy) busy = false
                update()
            }
            done()
        }
    }

    /**
     * The checkpoint is taken before the flush, and nothing runs during a parent trial, a home
     * restore or while legal consent is required.
     */
    internal fun syncStatistics() {
        if (!isParentTrial && !restoringHome && !requiresLegalConsent) {
            activityStatistics.checkpoint()
            activityStatistics.flush()
        }
    }

    private fun homeRefreshCurrent(wait: HomeRefreshWait): Boolean =
        foreground && !isParentTrial && screen == "courses" && token.isNotEmpty() &&
            wait.owner == context && wait.navigation == navigationVersion &&
            wait.configuration == configurationEpoch

    /**
     * Clearing both waits makes homeRefreshCurrent irrelevant to any later reply, and the manual
     * flags reset whether or not a read was in flight.
     */
    internal fun cancelHomeRefresh() {
        homeRefreshWait = null
        manualHomeOwner = null
        if (manualHomeRefresh) {
            // Invalidate the manual read still in flight.
            homeRead += 1
            homeRefreshing = false
        }
        manualHomeRefresh = false
    }

    /*
     * Drives the learning home screen: it loads the enrolled course catalog and a learning snapshot
     * for the current child, folds them into controller state, writes a home archive through local
     * storage and then reads the rewards balance. Each home read records a generation, context,
     * navigation version, configuration epoch and snapshot version, and drops or releases itself once
     * any of them moves. The snapshot reader asks for the newer sync format first and falls back to a
     * legacy query on 404/405 or for parent trials. A silent refresh waits in a HomeRefreshWait until
     * no other work is running. Two gate methods flush buffered work and report whether pending
     * journal rows still block parent configuration or a course update.
     */
    /**
     * Returns true while the wait must keep polling. It returns false when there is no wait, when
     * the wait became stale and was cancelled, or when the fetch has just started.
     */
    internal fun advanceHomeRefreshWait(): Boolean {
        val waiting = homeRefreshWait ?: return false
        if (!homeRefreshCurrent(waiting)) {
            cancelHomeRefresh()
            update()
            return false
        }
        // Any foreground, sync, daily-read, refresh or port work in flight keeps the wait parked
        // rather than starting a competing read.
        if (
            busy ||
            syncingAnswers ||
            syncingLearning ||
            dailyReadRunning ||
            refreshing ||
            port.active
        ) {
            return true
        }
        // The wait is cleared before fetchHome so that a re-entrant call finds nothing to advance
        // and cannot start a second read.
        homeRefreshWait = null
        message = ""
        fetchHome(retainNavigation = false, silently = true)
        return false
    }

    /**
     * A non-silent call cancels any parked wait and fetches at once if begin() allows it. A silent
     * call only queues a wait, and only under the conditions checked below.
     */
    fun refresh(silently: Boolean = false) {
        homeHistory.refresh(true)
        if (restoringHome) return
        if (!silently) {
            cancelHomeRefresh()
            syncStatistics()
            if (begin()) fetchHome()
            return
        }
        if (
            isParentTrial ||
            !foreground ||
            screen != "courses" ||
            token.isEmpty() ||
            manualHomeRefresh
        ) {
            return
        }
        // This stays set while the queued refresh is owned, so repeated silent calls stop at the
        // guard above instead of stacking waits.
        manualHomeRefresh = true
        val waiting = HomeRefreshWait(context, navigationVersion, configurationEpoch)
        homeRefreshWait = waiting
        manualHomeOwner = waiting
        homeRefreshing = true
        syncStatistics()
        update()
        // Tries the wait immediately; if nothing is busy the fetch starts in this same call.
        advanceHomeRefreshWait()
    }

    private fun readLearningSnapshot(
        current: () -> Boolean = { true },
        done: (JSONObject, JSONObject?) -> Unit
    ) {
        // The child id is captured now so a child switch during the request is caught by the
        // childID check in readLearningSnapshotDeliver.
        val requestedChildID = childID
        if (isParentTrial) {
            readLearningSnapshotLegacy(requestedChildID, current, done)
            return
        }
        val requestBody = obj(
            "format" to "localFirstSnapshot@1",
            "childID" to requestedChildID,
            "taskStates" to true
        )
        authorized("sync", requestBody, permitted = current) { response ->
            if (current() && response.optInt("status") in listOf(404, 405)) {
                readLearningSnapshotLegacy(requestedChildID, current, done)
            } else {
                readLearningSnapshotDeliver(
                    requestedChildID,
                    done,
                    "localFirstSnapshot@1",
                    response,
                    true
                )
            }
        }
    }

    /**
     * Calls done(response, null) for any response that is not usable. Otherwise it calls
     * done(response, sync), with task states merged into tasks when requested.
     */
    private fun readLearningSnapshotDeliver(
        requestedChildID: String,
        done: (JSONObject, JSONObject?) -> Unit,
        requestedFormat: String,
        response: JSONObject,
        mergeTaskStates: Boolean = false
    ) {
        val sync = decoded(response)
        val succeeded = response.optInt("status") in 200..299
        // For example, status 200 with a different childID, with courses or tasks missing, or with
        // an unparseable serverTime still yields a null sync.
        if (
            !succeeded ||
            sync.optString("childID") != requestedChildID ||
            sync.optJSONArray("courses") == null ||
            sync.optJSONArray("tasks") == null ||
            shanghaiDay(sync.optString("serverTime")) == null
        ) {
            done(response, null)
            return
        }
        if (mergeTaskStates) {
            val mergedSync = if (sync.optString("format") == requestedFormat) sync else null
            if (
                mergedSync?.optJSONArray("taskStates") == null ||
                    mergedSync.optJSONArray("courseIDs") == null
            ) {
                done(response, null)
                return
            }
            val requestedCourseIDs = strings(mergedSync, "courseIDs")
            val responseCourseIDs = objects(mergedSync, "courses").map { it.optString("courseID") }
            // The comparison is ordered: requested ["a","b"] against returned courses ["b","a"] is
            // rejected.
            if (requestedCourseIDs != responseCourseIDs) {
                done(response, null)
                return
            }
            // Task states and tasks are merged by id; a full task replaces its state entry.
            val byID = objects(mergedSync, "taskStates")
                .associateBy { it.optString("id") }.toMutableMap()
            // Example: taskStates [t1, t2] and tasks [t1 full] give tasks [t1 full, t2]. A
            // replaced id keeps its position in the map, and task ids not found in taskStates are
            // appended at the end.
            objects(mergedSync, "tasks").forEach { task -> byID[task.optString("id")] = task }
            mergedSync.put("tasks", arr(byID.values))
            // mergedSync is the same object as sync, so the sync passed to done carries the merged
            // tasks.
            mergedSync.put("taskStates", null)
        }
        done(response, sync)
    }

    /**
     * Sends the child id as a query with no request body and never merges task states.
     */
    private fun readLearningSnapshotLegacy(
        requestedChildID: String,
        current: () -> Boolean,
        done: (JSONObject, JSONObject?) -> Unit
    ) {
        authorized("sync?childID=$requestedChildID", null, permitted = current) { response ->
            readLearningSnapshotDeliver(
                requestedChildID,
                done,
                "localFirstSnapshot@1",
                response
            )
        }
    }

    /**
     * A status of 0 is treated as no network; otherwise the server's error text is used, or a
     * generic load-failure message if it is empty.
     */
    private fun snapshotError(response: JSONObject): String = when {
        response.optString("failure") == "response_too_large" ->
            "服务返回的数据过大，请稍后重试。"
        response.optInt("status") == 0 ->
            "网络暂不可用，已保存的学习内容仍保留。可联网后重试。"
        else -> decoded(response).optString("error").ifEmpty { "课程加载失败，请稍后重试。" }
    }

    /**
     * Runs only on the course screen and only if begin() succeeds. busy is cleared only after the
     * archive is saved and the rewards reply arrives, and a 401 expires the session instead.
     */
    fun refreshCourseOverview() {
        syncStatistics()
        if (screen != "course" || !begin()) return
        readLearningSnapshot { response, sync ->
            if (response.optInt("status") == 401) {
                expireSession()
                return@readLearningSnapshot
            }
            if (sync == null) {
                fail(snapshotError(response))
                return@readLearningSnapshot
            }
            acceptSnapshot(sync)
            rememberTasks(objects(sync, "tasks"))
            homeReady = true
            saveHome {
                request("rewards?childID=$childID") { award ->
                    wallet = award.optInt("availablePoints")
                    busy = false
                    refreshCourseLearning()
                    update()
                }
            }
        }
    }

    /**
     * Runs in this order: optional cache restore, catalog, snapshot, package preparation, archive
     * save, rewards, content warm-up, then a second save.
     */
    private fun fetchHome(retainNavigation: Boolean = false, silently: Boolean = false) {
        val generation = ++homeRead
        val requestedContext = context
        val requestedNavigation = navigationVersion
        val requestedEpoch = configurationEpoch
        var requestedSnapshotVersion = snapshotVersion
        homeRefreshing = true
        if (!retainNavigation) {
            screen = "courses"
            loginSubmitting = false
            // busy is set only when no home content is loaded yet, so a home that is already shown
            // stays usable while it refreshes.
            busy = !homeReady
            update()
        }

        // Whether this read still owns the home screen; a read that lost it releases the refresh state.
        fun current(): Boolean {
            if (generation == homeRead && requestedContext == context) {
                if (
                    requestedNavigation == navigationVersion &&
                    requestedEpoch == configurationEpoch &&
                    requestedSnapshotVersion == snapshotVersion
                ) {
                    return true
                }
                homeRefreshing = false
                // A read invalidated only by an epoch or snapshot change clears busy. That happens
                // only if the user is still on the same navigation and on the courses screen.
                if (requestedNavigation == navigationVersion && screen == "courses") {
                    busy = false
                    update()
                }
            }
            return false
        }

        // A silent read fails without showing a message; it only clears busy.
        fun failHomeRefresh(message: String) {
            homeRefreshing = false
            if (silently) {
                busy = false
                update()
                return
            }
            fail(message)
        }

        // current() is checked both before sending and when the reply arrives, so a reply for a
        // superseded read does nothing.
        fun readHome(path: String, deliver: (JSONObject) -> Unit) {
            if (!current()) return
            authorized(path, null) { response ->
                if (!current()) return@authorized
                val status = response.optInt("status")
                if (status in 200..299) {
                    deliver(decoded(response))
                } else if (status == 401) {
                    homeRefreshing = false
                    expireSession()
                } else {
                    failHomeRefresh(snapshotError(response))
                }
            }
        }

        // Only silent reads pass a failure handler to package preparation and saving.
        val onFailure: (() -> Unit)? = if (silently) {
            { failHomeRefresh("") }
        } else {
            null
        }
        if (!retainNavigation) reports.home()
        if (!homeReady) {
            restoreHomeCache(::current, !retainNavigation) {
                // Re-captured after the restore so that installing the cached snapshot does not
                // count as an outside change.
                requestedSnapshotVersion = snapshotVersion
            }
        }
        readHome("courses?childID=$childID") { catalogResponse ->
            if (catalogResponse.optJSONArray("courses") == null) {
                failHomeRefresh("课程加载失败，请稍后重试。")
                return@readHome
            }
            // Courses whose enrolledVersion is 0 or missing are left out of the catalog.
            val enrolledCatalog = objects(catalogResponse, "courses").filter {
                it.optInt("enrolledVersion") > 0
            }
            readLearningSnapshot(::current) { snapshotResponse, sync ->
                if (!current()) return@readLearningSnapshot
                if (snapshotResponse.optInt("status") == 401) {
                    homeRefreshing = false
                    expireSession()
                    return@readLearningSnapshot
                }
                if (sync == null) {
                    failHomeRefresh(snapshotError(snapshotResponse))
                    return@readLearningSnapshot
                }
                // The catalog is replaced only after the snapshot succeeds, so a failed read
                // leaves the previous catalog in place.
                catalog = enrolledCatalog
                cachedCatalogDistribution = catalogDistribution
                acceptSnapshot(sync)
                requestedSnapshotVersion = snapshotVersion
                rememberTasks(objects(sync, "tasks"))
                homeReady = true
                if (!retainNavigation) busy = false
                update()
                prepareHomePackages(catalog, ::current, onFailure) {
                    saveHome(::current, onFailure) {
                        readHome("rewards?childID=$childID") { wallet ->
                            wallet.opt("availablePoints")?.toString()?.toLongOrNull()
                                ?.let(::rewardBalance)
                            homeRefreshing = false
                            busy = false
                            update()
                            warmQuestionContent()
                            // The second save rebuilds the archive after the rewards step, using
                            // whatever getHomePointsBalance returns at that point.
                            saveHome(::current, onFailure)
                        }
                    }
                }
            }
        }
    }

    private fun homeArchive(sync: JSONObject = snapshot): JSONObject =
        courseHomeArchive(
            sync,
            catalog,
            coursePackages.values,
            homePointsBalance,
            cachedCatalogDistribution
        )

    private fun homeValue(sync: JSONObject = snapshot): String =
        homeArchive(sync).toString()

    private fun saveHome(
        isCurrent: (() -> Boolean)? = null,
        onFailure: (() -> Unit)? = null,
        done: () -> Unit = {}
    ) {
        // The archive is built once, so archiveSaved gets exactly the value that was written.
        val home = homeArchive()
        local(
            "saveConfiguration",
            obj("scope" to scope, "value" to home.toString()),
            isCurrent = isCurrent,
            onFailure = onFailure
        ) {
            archiveSaved(home)
            done()
        }
    }

    /**
     * Returns true only if, after flushing, nothing is pending, the buffer is empty and no
     * learning journal row is still pending.
     */
    internal fun prepareParentConfiguration(): Boolean {
        flushAnswers()
        flushLearning()
        return !pending && bufferedPendingCount == 0 &&
            journalRows.none { it.optBoolean("learning") && it.optString("state") == "pending" }
    }

    /**
     * Returns false if the controller is busy or pending. It also returns false if any pending or
     * conflicting journal row touches the course through its learning task id, a known task's
     * course or its payload's courseID.
     */
    internal fun prepareCourseUpdate(courseID: String): Boolean {
        flushAnswers()
        flushLearning()
        return !busy && !pending &&
            journalRows.none { task ->
                task.optString("state") in listOf("pending", "conflict") &&
                    (
                        task.optString("taskID") == "learning:" + courseID ||
                            knownTasks[task.optString("taskID")]
                                ?.optString("courseID") == courseID ||
                            // A payload that cannot be read is treated as touching the course.
                            runCatching {
                                JSONObject(task.optString("payload")).optString("courseID") == courseID
                            }.getOrDefault(true)
                        )
            }
    }

    internal fun hideDeletedCourseInOtherChildren(
        courseID: String,
        done: (Boolean) -> Unit
    ) {
        val originContext = context
        // The origin key joins the storage origin and family, and only children other than the
        // current one are visited.
        val origin = "${storageOrigin}|$family|"
        hideDeletedCourseInOtherChildrenStep(
            originContext,
            this,
            origin,
            done,
            courseID,
            objects(profile, "children")
                .filter { it.optString("id") != childID }
        )
    }

    /*
     * Applies three kinds of receipts to one child's learning state: parent supplemental assignments,
     * task withdrawals and course maintenance. Each one builds a new home archive and persists it with
     * port.call. A baseline from context is taken before each asynchronous save, and a reply that
     * arrives after the context has changed is dropped without touching state or calling done.
     * knownTasks and retiredTasks are shared by all three paths, and retired IDs are filtered out of
     * every incoming or saved task list. The companion helper visits other children's archives one at
     * a time, chaining through the load and save callbacks to remove a deleted course.
     */
    /** 校验家长布置的补充任务回执，合并进已知任务后保存家庭归档。 */
    internal fun acceptParentAssignment(value: JSONObject, done: (Boolean) -> Unit) {
        val courseID = value.optString("courseID")
        val assignmentID = value.optString("assignmentID")
        val taskIDs = value.strings("taskIDs")
        val tasks = value.objects("tasks")
        // The receipt is rejected if any rule fails: the child must match, the IDs must be
        // non-empty, taskIDs must have no duplicates, and every task must be a supplemental task
        // of this child, course and assignment. For example, taskIDs ["a","a"] has 1 distinct
        // value against a size of 2, so it is refused. An empty tasks list passes all() as long as
        // taskIDs is valid.
        val accepted =
            value.optString("childID") == childID &&
                courseID.isNotEmpty() &&
                assignmentID.isNotEmpty() &&
                taskIDs.isNotEmpty() &&
                taskIDs.distinct().size == taskIDs.size &&
                tasks.map { it.optString("id") }.distinct().size == tasks.size &&
                tasks.all { task ->
                    task.optString("id") in taskIDs &&
                        task.optString("childID") == childID &&
                        task.optString("courseID") == courseID &&
                        task.optString("kind") == "supplemental" &&
                        task.optJSONObject("parentAssignment")?.optString("id") == assignmentID
                }
        if (!accepted) {
            done(false)
            return
        }
        // Captured before the save so that a reply arriving after a context switch can be ignored.
        val baseline = context
        // Works on a copy, so knownTasks stays unchanged until the save reports ok.
        val nextTasks = knownTasks.toMutableMap()
        val mergedTasks =
            tasks.filter { it.optString("id") !in retiredTasks }
                .map { task ->
                    val known = knownTasks[task.optString("id")]
                    // The identity check below compares opt(field).toString(), so 2 and "2" count
                    // as equal, and a field missing on both sides compares "null" to "null".
                    val merged = mergeTask(task)
                    // 身份字段全部一致时，才用已知任务补齐缺失的明细
                    if (known != null &&
                        listOf("id", "childID", "courseID", "version", "revision", "phase", "questionIDs")
                            .all { field -> known.opt(field).toString() == merged.opt(field).toString() }
                    ) {
                        // Detail arrays are carried over only when the incoming task has none and
                        // the known task has some, so non-empty incoming details always win.
                        listOf("questions", "results", "materials", "gradingQuestions", "studyItems", "practiceQuestions", "publishedFirstResults")
                            .forEach { field ->
                                if (merged.objects(field).isEmpty() && known.objects(field).isNotEmpty()) {
                                    merged.put(field, known.optJSONArray(field))
                                }
                            }
                        // A known task with full details keeps the merged copy from being marked
                        // as a summary.
                        if (!known.optBoolean("summaryOnly")) merged.put("summaryOnly", false)
                    }
                    merged
                }
        for (task in mergedTasks) {
            nextTasks[task.optString("id")] = task
        }
        // The archive lists every known task plus the merged ones, not only the tasks in this
        // receipt.
        val archive = copyJSON(snapshot)
        archive.put("tasks", nextTasks.values.arr())
        val saved = homeArchive(archive)
        // If the context changed, done is not called at all and nothing is committed.
        port.call("saveConfiguration", obj("scope" to scope, "value" to saved.toString())) { reply ->
            if (baseline != context) {
                return@call
            }
            if (!reply.optBoolean("ok")) {
                done(false)
                return@call
            }
            // Archive, task memory and homeReady change only after an ok reply.
            archiveSaved(saved)
            rememberTasks(mergedTasks)
            homeReady = true
            done(true)
            update()
        }
    }

    /** 撤回任务：记入作废集合并从快照中移除，再保存家庭归档。 */
    internal fun acceptAssignmentWithdrawal(taskIDs: List<String>, done: (Boolean) -> Unit) {
        // A single blank ID rejects the whole request. An empty list passes and still triggers a
        // save.
        if (taskIDs.any(String::isBlank)) {
            done(false)
            return
        }
        configurationEpoch++
        val baseline = context
        // Retirements are recorded before filtering, so the filter on the next lines already sees
        // the new IDs.
        applyRetirements(taskIDs)
        // This is the live snapshot, not a copy, so the filtered task list is written into it
        // before saveHome runs.
        val archive = snapshot
        archive.put("tasks", archive.objects("tasks").filter { it.optString("id") !in retiredTasks }.arr())
        // Success and failure both end by refreshing the confirmed state.
        saveHome(
            isCurrent = { baseline == context },
            onFailure = { done(false); refreshConfirmedState() },
            done = { done(true); refreshConfirmedState() },
        )
    }

    /**
     * 按课程维护回执重建任务并清空该课程的计分状态；
     * range 为 all 时记录新的重置代次并清空学习进度。
     */
    internal fun acceptCourseMaintenance(receipt: JSONObject, done: (Boolean) -> Unit) {
        val courseID = receipt.optString("courseID")
        val isLearningReset = receipt.optString("range") == "all"
        // generation and resetAt are required only when range is "all". rebuiltTaskIDs must be
        // present as an array but may be empty.
        if (
            receipt.optString("childID") != childID ||
            courseID.isEmpty() ||
            receipt.optJSONArray("rebuiltTaskIDs") == null ||
            (isLearningReset && (receipt.optInt("generation") <= 0 || receipt.optString("resetAt").isEmpty()))
        ) {
            done(false)
            return
        }
        val baseline = context
        // A course with no earlier reset entry counts as generation 0.
        val previousResetGeneration =
            snapshot.objects("learningResets").firstOrNull { it.optString("courseID") == courseID }
                ?.optInt("generation") ?: 0
        // Only a newer generation counts. With a stored generation of 3, a receipt with 3 is not
        // final but a receipt with 4 is.
        val hasFinalResetGeneration =
            isLearningReset && receipt.optInt("generation") > previousResetGeneration
        // True if at least one rebuilt task has not already been retired.
        val hasVisibleLearningRebuildSuccessor =
            receipt.strings("rebuiltTaskIDs").any { it !in retiredTasks }
        configurationEpoch++
        val nextSnapshot = copyJSON(snapshot)
        // Stores the union of retired IDs and this receipt's rebuilt IDs. Set addition drops
        // duplicates.
        nextSnapshot.put(
            "rebuiltTaskIDs",
            (retiredTasks + receipt.strings("rebuiltTaskIDs")).toList().arr(),
        )
        // Tasks whose IDs are in that union are left out of the new snapshot.
        nextSnapshot.put(
            "tasks",
            knownTasks.values.filter { it.optString("id") !in nextSnapshot.strings("rebuiltTaskIDs") }.arr(),
        )
        // A course is cleared only when it matches courseID and either a final reset or a visible
        // rebuild successor exists. Otherwise the original object is kept unchanged.
        nextSnapshot.put(
            "courses",
            snapshot.objects("courses").map { current ->
                val current = if (
                    current.optString("courseID") != courseID ||
                    (!hasFinalResetGeneration && !hasVisibleLearningRebuildSuccessor)
                ) {
                    current
                } else {
                    copyJSON(current).apply {
                        // 整门课重置或任务重建时，清空该课程的完成与计分状态。
                        put("scoringDay", null)
                        put("lessonMaximums", null)
                        put("mistakePractice", null)
                        put("vocabularyStatus", null)
                        put("reviewStatus", null)
                        put("speedrunStatus", null)
                        // The unlocked list becomes an empty array, not null.
                        put("unlockedLessonIDs", emptyList<String>().arr())
                        if (hasFinalResetGeneration) {
                            // Learning progress is wiped only for a real generation reset, not for
                            // a rebuild alone.
                            put("learningProgress", emptyList<JSONObject>().arr())
                        }
                    }
                }
                current
            }.arr(),
        )
        // Daily scores for this course are dropped even when the course entry itself was left
        // unchanged.
        nextSnapshot.put(
            "dailyScores",
            snapshot.objects("dailyScores").filter { it.optString("courseID") != courseID }.arr(),
        )
        if (hasFinalResetGeneration) {
            // Replaces any earlier reset record for the course, so there is at most one entry per
            // courseID.
            nextSnapshot.put(
                "learningResets",
                (
                    snapshot.objects("learningResets").filterNot { it.optString("courseID") == courseID } +
                        obj(
                            "courseID" to courseID,
                            "generation" to (receipt.optInt("generation")),
                            "resetAt" to receipt.optString("resetAt"),
                        )
                    ).arr(),
            )
        }
        // Point caches are dropped because this course's scores were removed above.
        wallet = null
        homeCachedPoints = null
        // Unlike acceptParentAssignment, the new snapshot is applied and shown before the save
        // reply arrives.
        acceptSnapshot(nextSnapshot)
        rememberTasks(nextSnapshot.objects("tasks"))
        if (hasFinalResetGeneration && course.optString("id") == courseID) {
            // 当前课程被重置时，清空其练习、笔记本和导航相关的内存状态。
            navigationVersion++
            clearEntryAction()
            stopSpeech()
            practiceKey = ""
            practiceResults = emptyList()
            practiceFeedback = ""
            freeQuestions = emptyList()
            practiceSources = emptyList()
            practiceProjectionSignature = ""
            historyPracticeRound = null
            historyQuestionReader = null
            historyPractice = obj()
            localPracticeIndex = null
            learningFeed.reset()
            notebookPickerState = null
            notebookUndoID = ""
            notebookUndoEntry = null
            // Incremented rather than reset, so the request counter changes after every reset.
            notebookPickerRequest++
        }
        update()
        // done is called only if the context is unchanged, and the confirmed state is refreshed
        // only on ok.
        port.call("saveConfiguration", obj("scope" to scope, "value" to homeValue())) { answer ->
            if (baseline != context) return@call
            done(answer.optBoolean("ok"))
            if (answer.optBoolean("ok")) refreshConfirmedState()
        }
    }

    /**
     * Matches the active course's id against the catalog and returns that row's displayTitle; when
     * no row matches or its displayTitle is empty, the course's own title is used instead.
     */
    fun courseTitle(): String {
        val trimmedActiveTitle = catalog.find { item -> item.optString("id") == course.optString("id") }
            ?.optString("displayTitle")
            .orEmpty()
        return trimmedActiveTitle.ifEmpty { course.optString("title") }
    }

    /**
     * Returns null when the id is not in the catalog or when no package has been prepared for the
     * catalog row's enrolledVersion, so a caller cannot tell those two cases apart.
     */
    internal fun homeDownloadState(id: String): CourseDownloadState? {
        val row = catalog.find { item -> item.optString("id") == id } ?: return null
        // Packages are keyed as "id:version", so a course "math" enrolled at version 3 is looked
        // up under "math:3"; a package for any other version is ignored.
        val downloaded = coursePackages["$id:${row.optInt("enrolledVersion")}"] ?: return null
        return courseDownloads.state(downloaded)
    }

    /**
     * Returns true only when a package exists for the entry's enrolled version and lists at least
     * one capability missing from capabilities; a missing package gives false.
     */
    internal fun homeCourseHasUnsupportedCapabilities(entry: JSONObject): Boolean {
        val packagedCourse = coursePackages["${entry.optString("id")}:${entry.optInt("enrolledVersion")}"]
        return packagedCourse?.strings("capabilities")?.any { capability -> capability !in capabilities } == true
    }

    /**
     * Each case has its own fixed title: a course absent from the catalog gets the enter title, a
     * course whose package is not loaded yet gets the checking title, and a package with
     * unsupported capabilities also gets the enter title rather than a download title.
     */
    internal fun homeDownloadTitle(id: String): String {
        val row = catalog.find { item -> item.optString("id") == id } ?: return "进入课程"
        val downloaded = coursePackages["$id:${row.optInt("enrolledVersion")}"] ?: return "正在核对"
        if (downloaded.strings("capabilities").any { capability -> capability !in capabilities }) return "进入课程"
        return courseDownloads.title(downloaded)
    }

    /**
     * An unsupported course never asks for a download; otherwise a download is needed while the
     * package is not installed or is still being checked.
     */
    internal fun needsCourseDownload(): Boolean {
        if (unsupportedCourse().isNotEmpty()) return false
        val state = courseDownloads.state(course)
        return !state.installed || state.checking
    }

    /**
     * When the course is not ready, the user is told to finish the download and sent to the
     * "course" screen before false is returned.
     */
    internal fun requireCourseInstallation(): Boolean {
        val state = courseDownloads.state(course)
        if ((state.installed && !state.checking) || unsupportedCourse().isNotEmpty()) return true
        message = "请先完整下载课程。"
        screen = "course"
        update()
        return false
    }

    internal fun acceptParentCourseName(id: String, title: String, done: (Boolean) -> Unit) {
        // The context is captured so that a save result arriving after the context has changed is
        // dropped without calling done.
        val accountContext = context
        configurationEpoch += 1
        // The string round-trip gives a deep copy, so the live snapshot stays unchanged unless the
        // save succeeds.
        val nextSnapshot = JSONObject(snapshot.toString())
        nextSnapshot.objects("courses").filter { it.optString("courseID") == id }.forEach { course ->
            course.put("displayTitle", title.ifEmpty { null })
        }
        // The course's hash entry is set to null along with the title change.
        nextSnapshot.optJSONObject("courseHashes")?.put(id, null)
        val nextCatalog = catalog.map { course ->
            if (course.optString("id") != id) course else JSONObject(course.toString()).also {
                it.put("displayTitle", title.ifEmpty { null })
            }
        }
        // The archive is built from the edited copies and the current packages, so it reflects the
        // renamed course before anything is committed.
        val consistency = courseHomeArchive(
            nextSnapshot, nextCatalog, coursePackages.values, homePointsBalance, cachedCatalogDistribution
        )
        val payload = obj(
            "courseID" to id,
            "displayTitle" to title,
            "childIDs" to arr(
                profile.objects("children").map { it.optString("id") }
                    .filter { it.isNotEmpty() }.distinct()
            )
        )
        val body = obj(
            "scope" to scope,
            "value" to consistency.toString(),
            "clearParentChange" to true,
            "courseName" to payload
        )
        // On failure done(false) is called and no local state changes; on success the same edits
        // made to the copies are applied to the live snapshot in place.
        port.call("saveConfiguration", body) { result ->
            if (accountContext != context) return@call
            if (!result.optBoolean("ok")) {
                done(false)
                return@call
            }
            archiveSaved(consistency)
            catalog = nextCatalog
            snapshot.objects("courses").filter { it.optString("courseID") == id }.forEach { course ->
                course.put("displayTitle", title.ifEmpty { null })
            }
            snapshot.optJSONObject("courseHashes")?.put(id, null)
            done(true)
            update()
        }
    }

    internal fun acceptParentCourseStatus(
        courseID: String, entries: List<JSONObject>,
        coursePackage: JSONObject?, done: (Boolean) -> Unit
    ) {
        // All snapshot course entries for this courseID and its hash are removed, then the normal
        // configuration path runs with projectedArrangement set.
        val nextSnapshot = copyJSON(snapshot).also { value ->
            value.put(
                "courses",
                arr(snapshot.objects("courses").filterNot { it.optString("courseID") == courseID })
            )
            value.optJSONObject("courseHashes")?.put(courseID, null)
        }
        acceptParentConfiguration(
            nextSnapshot, entries, coursePackage,
            projectedArrangement = true, done = done
        )
    }

    internal fun acceptParentConfiguration(
        sync: JSONObject,
        entries: List<JSONObject>? = null,
        coursePackage: JSONObject? = null,
        confirmedPoints: Int? = null,
        projectedArrangement: Boolean = false,
        done: (Boolean) -> Unit
    ) {
        // A sync for a different child, or one missing its courses or tasks array, is rejected
        // with done(false) and nothing is saved.
        if (sync.optString("childID") != childID
            || sync.optJSONArray("courses") == null
            || sync.optJSONArray("tasks") == null) {
            done(false)
            return
        }
        val accountContext = context
        configurationEpoch += 1
        // Entries at enrolledVersion 0 or below are dropped; with no entries the current catalog
        // and cached distribution are kept, otherwise the current catalogDistribution value is
        // used.
        val payloadCatalog = entries?.filter { it.optInt("enrolledVersion") > 0 } ?: catalog
        val payloadDistribution = if (entries == null) cachedCatalogDistribution else catalogDistribution
        // A copy is changed so that the new package enters coursePackages only after the save
        // succeeds; it is keyed by its own "version" field to match catalog enrolledVersion keys.
        val payloadPackages = coursePackages.toMutableMap()
        coursePackage?.let { packageData ->
            payloadPackages["${packageData.optString("id")}:${packageData.optInt("version")}"] = packageData
        }
        val consistency = courseHomeArchive(
            sync, payloadCatalog, payloadPackages.values,
            confirmedPoints ?: homePointsBalance, payloadDistribution
        )
        val body = obj(
            "scope" to scope,
            "value" to consistency.toString(),
            "clearParentChange" to true
        )
        port.call("saveConfiguration", body) { result ->
            if (accountContext != context) return@call
            if (!result.optBoolean("ok")) {
                done(false)
                return@call
            }
            catalog = payloadCatalog
            cachedCatalogDistribution = payloadDistribution
            coursePackages.clear()
            coursePackages.putAll(payloadPackages)
            archiveSaved(consistency)
            confirmedPoints?.let { wallet = it }
            // A projected arrangement replaces the snapshot directly, bumps snapshotVersion and
            // clears lastDailyAttempt; otherwise the sync goes through acceptSnapshot and its
            // tasks are remembered.
            if (projectedArrangement) {
                snapshot = sync
                snapshotVersion += 1
                arrangementRefreshPending = true
                lastDailyAttempt = null
            } else {
                acceptSnapshot(sync)
                rememberTasks(sync.objects("tasks"))
            }
            homeReady = true
            syncingAnswers = false
            // done is called before the follow-up refresh and update.
            done(true)
            if (projectedArrangement) refreshDailyState() else refreshConfirmedState()
            update()
        }
    }

    private fun prepareHomePackages(
        courses: List<JSONObject>,
        current: (() -> Boolean)? = null,
        onFailure: (() -> Unit)? = null,
        done: () -> Unit
    ) {
        // Courses are handled one at a time, each step recursing on the rest of the list; if
        // current reports false the chain stops without calling done.
        if (current != null && !current()) return
        val course = courses.firstOrNull() ?: return done()
        val courseID = course.optString("id")
        val version = course.optInt("enrolledVersion")
        val key = "$courseID:$version"
        // A package already in memory is only refreshed for downloads, with no load or fetch.
        if (coursePackages[key] != null) {
            courseDownloads.refresh(coursePackages[key]!!)
            prepareHomePackages(courses.drop(1), current, onFailure, done)
            return
        }
        // Try the locally saved package first, then download it from the server.
        local("load", obj("scope" to scope, "key" to "course:$key"), isCurrent = current, onFailure = onFailure) { cached ->
            val loaded = parseSaved(cached)
            // A saved copy is used only if it is not a course directory and its id and version
            // match; otherwise the package is fetched from the server.
            if (isCourseDirectory(loaded) || loaded.optString("id") != courseID || loaded.optInt("version") != version) {
                authorized("courses/$courseID/package?childID=$childID", null) { response ->
                    if (current != null && !current()) return@authorized
                    val document = decoded(response)
                    val status = response.optInt("status")
                    // A non-2xx status, a directory, or an id or version mismatch skips this
                    // course without calling onFailure, and the chain moves on.
                    if (status !in 200..299 || isCourseDirectory(document)
                        || document.optString("id") != courseID || document.optInt("version") != version) {
                        prepareHomePackages(courses.drop(1), current, onFailure, done)
                        return@authorized
                    }
                    // The package is kept in memory before the save finishes; residency is marked
                    // and bodies trimmed only after the save callback runs.
                    coursePackages[key] = document
                    courseDownloads.refresh(document)
                    local(
                        "save",
                        obj("scope" to scope, "key" to "course:$key", "value" to document.toString()),
                        isCurrent = current,
                        onFailure = onFailure
                    ) {
                        courseResidency.backed(key)
                        if (!isParentTrial) trimCourseBodies()
                        prepareHomePackages(courses.drop(1), current, onFailure, done)
                    }
                }
            } else {
                // A parent trial keeps the full saved package, while other sessions keep only its
                // courseDirectory form.
                coursePackages[key] = if (isParentTrial) loaded else courseDirectory(loaded)
                courseResidency.backed(key)
                courseDownloads.refresh(coursePackages[key]!!)
                prepareHomePackages(courses.drop(1), current, onFailure, done)
            }
        }
    }

    private fun refreshBaseline(current: () -> Boolean = { true }) {
        // The task id and revision are captured before the asynchronous read so that the result
        // can be checked against the task as it is when the read returns.
        val taskID = task.optString("id")
        val revision = task.optInt("revision")
        readLearningSnapshot(current) { _, root ->
            if (root != null && current() && task.optString("id") == taskID
                && task.optInt("revision") == revision && !busy && !pending) {
                acceptSnapshot(root)
                rememberTasks(snapshot.objects("tasks"))
                update()
                // After the home state is saved, course learning is refreshed without stopping
                // playback.
                saveHome(done = { refreshCourseLearning(stopPlayback = false) })
            }
        }
    }

    /*
     * Builds the home course summary and the course and vocabulary challenge entries from the loaded
     * course, the projected tasks and the current learning day, and sends vocabulary entry actions to
     * resume, start, makeup or results. Nothing is cached: each entry is recomputed from
     * projectedTasks() and learningDay() on every call. Vocabulary results go through
     * withVocabularyResults, which hands complete local tasks straight to its callback and otherwise
     * takes begin() and reads them with withVocabularyResultsRead. The screen and busy fields gate
     * every entry point, and taskReturn records the screen a task opened from.
     */
    /**
     * The catalog entry falls back to a bare object holding only the id, so summaries work for
     * courses missing from the catalog.
     */
    fun homeSummary(id: String = course.optString("id")): HomeCourseSummary {
        val entry = catalog.firstOrNull { it.optString("id") == id } ?: obj("id" to id)
        // The loaded course is used only when its id matches; otherwise the package for the
        // enrolled version is used, which may be null.
        val loaded = course.takeIf { it.optString("id") == id }
            ?: coursePackages[id + ":" + entry.optInt("enrolledVersion")]
        val tasks = projectedTasks().filter { task ->
            val trial = trialSession
            // A trial draft seen as a student only shows the selected lesson's tasks.
            !(trial != null && trial.studentExperience && trialSession?.draft != null &&
                selectedLessonID.isNotEmpty() && task.optString("lessonID") != selectedLessonID)
        }
        // For a vocabulary task, every task with the same activityKey must also be complete; for
        // example, with two tasks sharing a key where one is "active", neither is reported as
        // pending.
        val pending = tasks.firstOrNull { task ->
            task.optBoolean("localPending") && task.optString("phase") == "complete" &&
                task.optString("courseID") == id &&
                (task.optString("kind") != "vocabulary" ||
                    tasks.filter { activityKey(it) == activityKey(task) }
                        .all { it.optString("phase") == "complete" })
        }
        // With no locally pending task, the id falls back to pendingRow's taskID.
        val pendingID = pending?.optString("id") ?: pendingRow?.optString("taskID")
        val summary = homeCourseSummary(
            loaded, entry, courseState(id), tasks, learningDay(), dailyScore(id), reviewState(id),
            speedrunState(id), pendingID
        )
        if (hasCurrentDailySnapshot) return summary
        // Without a current daily snapshot the daily score is withheld.
        return summary.copy(points = null)
    }

    /**
     * Uses the default arguments of courseState() and homeSummary(), so it always describes the
     * current course.
     */
    private fun baseCourseChallenge(): CourseChallengeEntry =
        courseChallengeEntry(
            course, courseState(), projectedTasks(), learningDay(), homeSummary(), selectedLessonID,
            currentLesson()
        )

    /**
     * A preview applies only to a plain lesson entry on the course screen that is enabled, ready,
     * not a menu, not bound to a task and names a lesson; every other case returns null.
     */
    private fun coursePreviewContext(): LessonEntryPreviewContext? {
        if (screen != "course" || lessonOnlyHome || course.optString("mode") == "vocabulary" ||
            trialSession?.draft != null
        ) return null
        val lesson = currentLesson()
        if (lesson != null && objects(lesson, "challengeGroups").isNotEmpty()) return null
        val entry = baseCourseChallenge()
        if (!entry.enabled || entry.status != "ready" || entry.menu || entry.taskID.isNotEmpty() ||
            entry.lessonID.isEmpty()
        ) return null
        // The server time is appended to the owner string, so a new snapshot gives a new preview
        // key even when nothing else changed.
        return LessonEntryPreviewContext(
            challengeMenuOwner() + "|" + snapshot.optString("serverTime"), course.optString("id"),
            course.optInt("version"), entry.lessonID
        )
    }

    fun courseChallenge(): CourseChallengeEntry =
        courseEntryPreview.present(coursePreviewContext(), baseCourseChallenge())

    /**
     * For context "x", navigationVersion 2, course "c1" version 3 and generation 5, this yields
     * "x|2|c1|3|5|" followed by the day; any change to one of these parts gives a different owner.
     */
    internal fun challengeMenuOwner(): String =
        "$context|$navigationVersion|${course.optString("id")}|${course.optInt("version")}" +
            "|${learningGeneration()}|${learningDay()}"

    /**
     * The menu is used for a vocabulary course that has lessons, or that has a supplemental task
     * pending for today.
     */
    internal fun usesVocabularyMenu(): Boolean =
        course.optString("mode") == "vocabulary" && (objects(course, "lessons").isNotEmpty() ||
            pendingSupplemental(projectedTasks(), course.optString("id"), learningDay()))

    /**
     * Built from the "new" activity state; a "resume" action gives the active continue title, and
     * any other action gives the ready choose title.
     */
    internal fun vocabularyMenuEntry(): CourseChallengeEntry {
        val state = vocabularyEntry("new")
        val title = if (state.action == "resume") "继续挑战" else "选择挑战"
        val status = if (state.action == "resume") "active" else "ready"
        val prominent = vocabularyCourseEntry(state, true).prominent ||
            pendingSupplemental(projectedTasks(), course.optString("id"), learningDay())
        val details = listOf(ChallengeEntryDetail("按内容选择"))
        return CourseChallengeEntry(title, "", status, prominent = prominent, menu = true, details = details)
    }

    /**
     * Records the lesson and its content before anything starts, so they are set even when begin()
     * later refuses.
     */
    internal fun chooseMenuChallenge(lesson: JSONObject, choice: JSONObject, content: JSONObject?) {
        if (screen != "choices" || busy) return
        taskReturn = "choices"
        choiceLesson = lesson
        choiceInputCourse = content
        val taskID = choice.optString("taskID")
        // Matches only a non-reset task with the chosen id that belongs to the current course.
        val existing = projectedTasks().firstOrNull {
            it.optString("id") == taskID && !it.optBoolean("isReset") &&
                it.optString("courseID") == course.optString("id")
        }
        // A finished task that allows makeup reopens its makeup from the menu instead of creating
        // a new challenge.
        if (existing != null && existing.optString("phase") == "complete" && existing.optBoolean("canMakeup")) {
            openCourseMakeup(taskID, true)
            return
        }
        // createChallenge runs only when begin() succeeds.
        if (begin()) createChallenge(choice)
    }

    internal fun browseSupplementalLesson(id: String) {
        if (screen != "choices" || busy) return
        // Ids that are not among the course lessons are ignored.
        if (objects(course, "lessons").none { it.optString("id") == id }) return
        supplementalLessonID = id
        parentNavigate("lessonContent")
    }

    internal fun vocabularyEntry(activity: String): VocabularyEntryState =
        vocabularyEntryState(course, courseState(), projectedTasks(), learningDay(), activity)

    /**
     * The second argument is true for "new", and for other activities only when the fresh "new"
     * entry is not prominent.
     */
    fun vocabularyChallenge(activity: String): CourseChallengeEntry {
        val state = vocabularyEntry(activity)
        val fresh = vocabularyCourseEntry(vocabularyEntry("new"), true)
        return vocabularyCourseEntry(state, activity == "new" || !fresh.prominent)
    }

    fun openVocabularyChallenge(activity: String) {
        if (!requireCourseInstallation() || busy) return
        // On the choices screen only "new" is allowed, and only "new" or "review" on a vocabulary
        // course is accepted at all.
        if (screen !in listOf("course", "choices") || (screen == "choices" && activity != "new") ||
            activity !in listOf("new", "review") || course.optString("mode") != "vocabulary"
        ) return
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        taskReturn = if (screen == "choices") "choices" else "course"
        val state = vocabularyEntry(activity)
        val taskID = state.task?.optString("id") ?: ""
        // A pending state only shows that task's projection and clears review feedback; with an
        // empty task id it does nothing.
        if (state.pending) {
            if (taskID.isNotEmpty()) {
                showProjection(taskID, true)
                reviewFeedback = null
                reviewQuestion = null
                update()
            }
            return
        }
        when {
            state.action == "resume" -> resumeTask(taskID)
            state.action == "start" -> startVocabulary(activity, state.afterID)
            // Results are loaded first, then makeup starts on the entry's task with every loaded
            // task as context; if that task is missing, nothing starts.
            state.action == "makeup" && activity == "new" -> withVocabularyResults(state) { details ->
                val target = details.firstOrNull { it.optString("id") == taskID }
                if (target != null) startMakeup(target, details, "")
            }
            // Makeup for "review", and results for either activity, open the results view instead.
            state.action in listOf("makeup", "results") -> openVocabularyResults(activity)
        }
    }

    /**
     * Returns the task id only for a completed makeup task whose first results are revealed, and
     * an empty string otherwise.
     */
    fun vocabularyResultID(): String {
        val state = vocabularyEntry("new")
        if (state.action == "makeup") {
            val task = state.task
            if (task != null && task.optString("phase") == "complete" && state.firstRevealed) {
                return task.optString("id")
            }
        }
        return ""
    }

    fun openVocabularyResults(activity: String = "new") {
        if (busy || screen !in listOf("course", "choices")) return
        taskReturn = if (screen == "choices") "choices" else "course"
        val state = vocabularyEntry(activity)
        // Results need the first attempt revealed and nothing pending.
        if (state.action !in listOf("makeup", "results") || !state.firstRevealed || state.pending) return
        withVocabularyResults(state) { details ->
            val taskID = state.task?.optString("id") ?: ""
            // A loaded task that is no longer complete means the round changed after the entry was
            // computed, so the view is refused.
            if (details.any { it.optString("phase") != "complete" }) {
                fail("本轮状态已变化，请返回课程重新选择。")
                return@withVocabularyResults
            }
            // Bumping navigationVersion changes challengeMenuOwner and the value captured by later
            // EntryActions.
            navigationVersion++
            showProjection(taskID, true)
            reviewFeedback = null
            reviewQuestion = null
            update()
        }
    }

    private fun withVocabularyResults(value: VocabularyEntryState, done: (List<JSONObject>) -> Unit) {
        // Returns silently, never calling done, when results are not revealed, something is
        // pending or there are no tasks.
        if (!value.firstRevealed || value.pending || value.tasks.isEmpty()) return
        // For example, tasks with 10 and 8 question ids give 18, and the state's total must be
        // exactly 18; a null total also fails.
        val questionCount = value.tasks.sumOf { strings(it, "questionIDs").size }
        if (value.total == null || value.total != questionCount) {
            fail("完整活动记录尚未读取，请刷新后重试。已保存的答案仍保留。")
            return
        }
        // Captures the context, navigation version, course, generation and screen now, so the read
        // can later be checked against them; its done callback does nothing.
        val action = EntryAction(
            context, navigationVersion, course.optString("id"), course.optInt("version"),
            learningGeneration(), screen
        ) {}
        val taskID = value.task?.optString("id") ?: ""
        // Each task comes from knownTasks when present, otherwise from the entry state, and passes
        // through copyJSON.
        val tasks = value.tasks.map { copyJSON(knownTasks[it.optString("id")] ?: it) }
        if (tasks.all { withVocabularyResultsComplete(it) }) {
            done(tasks)
            return
        }
        // If begin() refuses, done is never called.
        if (!begin()) return
        // Tasks without complete local results are read one by one before handing them on.
        readVocabularyResults(tasks, mutableListOf(), action, value, taskID, done, 0)
    }

    // Whether a vocabulary results read started with this action still applies to the current state.
    private fun withVocabularyResultsCurrent(
        action: EntryAction,
        state: VocabularyEntryState,
        taskID: String,
    ): Boolean {
        // Stale when the entry action is no longer current or the screen differs from the one the
        // read started on.
        if (!entryCurrent(action) || screen != action.returnScreen) return false
        if (state.tasks.any { retiredTasks.contains(it.optString("id")) }) return false
        // The entry for the same activity must still point at the same task.
        return vocabularyEntry(state.activity).task?.optString("id") == taskID
    }

    // A completed task whose questions and first-attempt results are all present locally.
    private fun withVocabularyResultsComplete(task: JSONObject): Boolean {
        // For example, with question ids {q1, q2}, the task needs both questions, exactly two
        // results whose question ids form {q1, q2}, and a Boolean firstCorrect on each.
        val questionIDs = strings(task, "questionIDs").toSet()
        if (task.optString("phase") != "complete" || questionIDs.isEmpty()) return false
        if (!objects(task, "questions").map { it.optString("id") }.toSet().containsAll(questionIDs)) return false
        // The count check and the set check together reject duplicates: results for q1 and q1 pass
        // the count but fail the set comparison.
        if (objects(task, "results").size != questionIDs.size) return false
        if (objects(task, "results").map { it.optString("questionID") }.toSet() != questionIDs) return false
        return objects(task, "results").all { it.opt("firstCorrect") is Boolean }
    }

    /*
     * Drives the learning screens: it opens courses behind a membership check, routes course-challenge
     * entries to resume, view or makeup flows, and assembles fully graded vocabulary tasks. Every
     * asynchronous step (cache read, authorized fetch, clock query) checks again that the captured
     * context, screen, navigation version or selection is still current before it acts, and drops its
     * reply if not. Task data moves from the inline copy to the local cache and then to the network,
     * is checked against the child, course and version, merged, cached, and recorded in knownTasks.
     * The busy flag marks work in flight and is cleared when a flow hands its result on.
     */
  // Walks the vocabulary tasks one by one, resolving each to a fully graded
  // copy (inline, cached or fetched) before caching and handing them back.
  private fun readVocabularyResults(
    tasks: List<JSONObject>,
    results: MutableList<JSONObject>,
    action: EntryAction,
    state: VocabularyEntryState,
    mode: String,
    done: (List<JSONObject>) -> Unit,
    index: Int
  ) {
    // This check runs again at every step, because earlier steps may have finished asynchronously
    // after the user moved on.
    if (!withVocabularyResultsCurrent(action, state, mode)) return
    if (index == tasks.size) {
      // Runs once every task has been resolved: all results are cached under the current scope,
      // and only a still-current flow records them, clears busy and calls done.
      local(
        "cacheTasks",
        obj(
          "scope" to scope,
          "tasks" to arr(results.map { obj("id" to it.optString("id"), "value" to it.toString()) })
        )
      ) {
        if (withVocabularyResultsCurrent(action, state, mode)) {
          rememberTasks(results)
          busy = false
          done(results)
        }
      }
      return
    }
    val task = tasks[index]
    // An inline task that is already complete is added as it is, without mergeTask.
    if (withVocabularyResultsComplete(task)) {
      results.add(task)
      readVocabularyResults(tasks, results, action, state, mode, done, index + 1)
      return
    }
    readCachedTasks(listOf(task), { withVocabularyResultsCurrent(action, state, mode) }) { local ->
      val cached = local.single()
      // A cached copy counts only if its activity key matches the requested task and it is
      // complete; otherwise this one task is fetched.
      if (activityKey(cached) == activityKey(task) && withVocabularyResultsComplete(cached)) {
        results.add(mergeTask(cached))
        readVocabularyResults(tasks, results, action, state, mode, done, index + 1)
      } else {
        fetchVocabularyResult(task, action, results, index, state, mode, tasks, done)
      }
    }
  }

  private fun fetchVocabularyResult(
    task: JSONObject,
    action: EntryAction,
    results: MutableList<JSONObject>,
    index: Int,
    state: VocabularyEntryState,
    mode: String,
    tasks: List<JSONObject>,
    done: (List<JSONObject>) -> Unit
  ) {
    // The currency check comes before the status check, so a 401 for a stale flow does not expire
    // the session.
    authorized("tasks/" + task.optString("id"), null) { response ->
      if (!withVocabularyResultsCurrent(action, state, mode)) return@authorized
      val value = decoded(response)
      if (response.optInt("status") == 401) {
        expireSession()
        return@authorized
      }
      if (response.optInt("status") in 200..299) {
        // A 2xx body is accepted only if its ID, child, course, version and activity key all
        // match, it is not reset and it is complete; any mismatch fails the whole round instead of
        // skipping the task.
        if (value.optString("id") == task.optString("id") &&
          value.optString("childID") == childID &&
          value.optString("courseID") == action.course &&
          value.optInt("version") == task.optInt("version") &&
          activityKey(value) == activityKey(task) &&
          !value.optBoolean("isReset") &&
          withVocabularyResultsComplete(value)
        ) {
          results.add(mergeTask(value))
          readVocabularyResults(tasks, results, action, state, mode, done, index + 1)
          return@authorized
        }
        fail("无法核对本轮原题，请刷新后重试。")
        return@authorized
      }
      fail("暂时无法读取完整原题，请联网后重试。已保存的答案仍保留。")
    }
  }

  fun openCourseChallenge() {
    if (isStandaloneLesson) return
    // This is set before the enabled and busy checks, so an ignored tap still changes where tasks
    // return to.
    taskReturn = "course"
    val entry = courseChallenge()
    if (!entry.enabled || busy) return
    // Precedence: makeup results open the makeup flow, other results show the result, an
    // unfinished task resumes, and with no task the challenge lesson starts if one is found.
    if (entry.taskID.isNotEmpty()) {
      if (entry.results && entry.status == "makeup") {
        openCourseMakeup(entry.taskID)
        return
      }
      if (entry.results) {
        viewResult(entry.taskID)
        return
      }
      resumeTask(entry.taskID)
      return
    }
    challengeLesson(entry.lessonID)?.let { startLesson(it) }
  }

  fun courseMakeupResultID(): String {
    val entry = courseChallenge()
    // Example: menu=false, results=true, status="makeup", taskID="t1" gives "t1"; any other
    // combination gives "".
    return if (!entry.menu && entry.results && entry.status == "makeup") entry.taskID else ""
  }

  private fun openCourseMakeup(id: String, fromMenu: Boolean = false) {
    val screen = this.screen
    // From the menu only the choices screen may start it; otherwise it needs the course screen and
    // the same makeup ID the course entry offers now.
    if (fromMenu) {
      if (screen != "choices") return
    } else if (screen != "course" || id != courseMakeupResultID()) {
      return
    }
    val task = knownTasks[id] ?: return
    val selectedLesson = selectedLessonID
    val action = EntryAction(
      context,
      navigationVersion,
      course.optString("id"),
      course.optInt("version"),
      learningGeneration(),
      this.screen
    ) {}

    // Adds two conditions to the entry check: the selected lesson is unchanged and the task has
    // not been retired.
    fun current(): Boolean =
      entryCurrent(action) && this.screen == action.returnScreen &&
        selectedLessonID == selectedLesson && id !in retiredTasks

    // The candidate must be the same task for this child and course, at the same version and
    // learning generation, not reset, without a parent assignment, and not a review, speedrun or
    // vocabulary kind.
    fun belongs(candidate: JSONObject): Boolean =
      candidate.optString("id") == id &&
        candidate.optString("childID") == childID &&
        candidate.optString("courseID") == action.course &&
        candidate.optInt("version") == task.optInt("version") &&
        candidate.optInt("learningGeneration") == task.optInt("learningGeneration") &&
        !candidate.optBoolean("isReset") &&
        candidate.optJSONObject("parentAssignment") == null &&
        candidate.optString("kind") !in listOf("review", "speedrun", "vocabulary")

    // Every listed question must be present and carry exactly one graded result.
    fun completeDetails(value: JSONObject): Boolean {
      // Example: questionIDs {q1,q2} with questions q1..q3 and boolean-graded results for q1 and
      // q2 passes; results for q1 twice give the set {q1} and fail.
      val questionIDs = strings(value, "questionIDs").toSet()
      val results = objects(value, "results")
      return questionIDs.isNotEmpty() &&
        objects(value, "questions").map { it.optString("id") }.toSet().containsAll(questionIDs) &&
        results.size == questionIDs.size &&
        results.map { it.optString("questionID") }.toSet() == questionIDs &&
        results.all { it.opt("firstCorrect") is Boolean }
    }

    fun launch(candidate: JSONObject) {
      if (!current()) return
      // The phase must be complete and canMakeup must be true; otherwise the flow fails instead of
      // starting.
      if (belongs(candidate) && candidate.optString("phase") == "complete" &&
        candidate.optBoolean("canMakeup") && completeDetails(candidate)
      ) {
        startMakeup(candidate, listOf(candidate), "")
        return
      }
      fail("这轮补答内容已变化，请刷新后重新选择。")
    }

    fun fetch() {
      authorized("tasks/$id", null) { response ->
        if (!current()) return@authorized
        val value = decoded(response)
        if (response.optInt("status") == 401) {
          expireSession()
        } else if (response.optInt("status") in 200..299) {
          if (belongs(value) && completeDetails(value)) {
            val merged = mergeTask(value)
            local(
              "cacheTasks",
              obj(
                "scope" to scope,
                "tasks" to arr(listOf(obj("id" to id, "value" to merged.toString(), "recoverable" to true)))
              )
            ) {
              if (current()) {
                rememberTasks(listOf(merged))
                busy = false
                launch(merged)
              }
            }
          } else {
            fail("无法核对原题，暂不能开始补答。")
          }
        } else {
          fail("暂时无法读取原题，请联网后重试补答。")
        }
      }
    }

    // A complete known task launches without begin(), so busy is not set on this path.
    if (completeDetails(task)) {
      launch(task)
      return
    }
    if (!begin()) return
    // The cache is checked before the network; fetch runs only when the cached copy does not
    // belong or is incomplete.
    readCachedTasks(listOf(task), ::current) { local ->
      val cached = local.single()
      if (belongs(cached) && completeDetails(cached)) {
        rememberTasks(listOf(cached))
        busy = false
        launch(cached)
      } else {
        fetch()
      }
    }
  }

  fun continueRecommended() {
    val summary = homeSummary()
    val activity = summary.activity
    // Precedence: speedrun status first, then no activity means study, then the vocabulary kinds,
    // review, a ready lesson, and finally resuming a task.
    if (summary.status == "speedrun") {
      startSpeedrun()
      return
    }
    if (activity == null) {
      study()
      return
    }
    if (activity.kind in listOf("newWords", "wordReview")) {
      startVocabulary(if (activity.kind == "newWords") "new" else "review")
      return
    }
    if (activity.kind == "review") {
      startReview()
      return
    }
    if (activity.status == "ready") {
      // When the lesson is not in the course, nothing happens.
      objects(course, "lessons").firstOrNull { it.optString("id") == activity.lessonID }?.let { startLesson(it) }
      return
    }
    if (activity.taskID.isNotEmpty()) {
      resumeTask(activity.taskID)
    }
  }

  fun openCourse(id: String) {
    if (!begin()) return
    // Parent trials and configurations without a course membership requirement open the course
    // directly.
    if (!isParentTrial && appConfiguration.requiresCourseMembership) {
      val context = context
      val screen = screen
      val navigationVersion = navigationVersion

      // Compares the values captured at entry with the live fields, so any navigation while a
      // reply is pending cancels it.
      fun current(): Boolean =
        context == this.context && screen == this.screen && navigationVersion == this.navigationVersion

      fun checkSeat() {
        request("commerce/membership", isCurrent = ::current) { status ->
          val child = objects(status, "children").firstOrNull { it.optString("childID") == childID }
          // A membership status without this child fails rather than letting the child in.
          if (child == null) {
            fail("暂时无法核对这位学员的会员，请稍后重试。")
            return@request
          }
          // Only the member and trial access levels pass when membership is required; otherwise
          // busy is cleared and the prompt is shown.
          if (status.optBoolean("required") && child.optString("access") !in listOf("member", "trial")) {
            busy = false
            membershipPrompt.show(true)
          } else {
            openCourseContent(id)
          }
        }
      }

      // A course entry pass for this child that has not yet expired skips the membership check.
      val entryUntil = snapshot.optLong("courseEntryUntil")
      if (entryUntil > 0L && snapshot.optString("childID") == childID) {
        port.call("now", obj()) { reply ->
          if (!current()) return@call
          val now = routerInstant(reply.optString("value"))
          // Example: entryUntil=1000 and now=999 open the course; now=1000, or a time that cannot
          // be parsed, falls back to the seat check.
          if (now != null && now < entryUntil) {
            openCourseContent(id)
          } else {
            checkSeat()
          }
        }
        return
      }
      checkSeat()
      return
    }
    openCourseContent(id)
  }

    /*
     * Loads course packages and keeps the challenge-choice menu in step with the open course.
     * openCourseContent looks for the catalog's enrolled version in three places in turn: the
     * in-memory map, then local storage, then the server. Server data is saved locally before
     * acceptCourse installs it. Each asynchronous step records the context and navigation counter when
     * it starts and drops its result if either has changed, so a late reply cannot overwrite a newer
     * screen. Menu refreshes record the owner, the uptime request and the identity of the choices list
     * in the same way. courseState and recentTasks build views from the shared snapshot and course
     * without changing either.
     */
    /**
     * Course copy that matches the version of the last challenge-choices payload. It is null when
     * no package for that version was found, and only then does readFrozenChoiceCourse try to
     * fetch one.
     */
    private var choiceInputCourse: JSONObject? = null

    private fun openCourseContent(id: String) {
        stopSpeech()
        // Leaving a lesson page restores the lesson that was selected before it, and this must
        // happen before the return marker is cleared.
        lessonPageReturn?.let { selectedLessonID = it.previousLessonID }
        lessonPageReturn = null
        // Bumping this makes any course load still running from an earlier open stale.
        navigationVersion += 1
        taskReturn = "course"
        supplementalLessonID = ""
        // Per-course activity state is kept only when the same course id is reopened.
        if (id != course.optString("id")) {
            activityTasks = emptyList()
            activityContinuation = ""
            selectedLessonID = ""
            selectedVocabularyActivity = "new"
        }
        val summary = catalog.firstOrNull { it.optString("id") == id }
        val version = summary?.optInt("enrolledVersion") ?: 0
        // A missing catalog entry yields 0 here, so an unknown course fails the same way as an
        // unenrolled one.
        if (version <= 0) {
            fail("课程信息已变化，请返回首页刷新后重试。")
            return
        }
        // These captured values are what every later callback checks through
        // isCourseRequestCurrent.
        val openedContext = context
        val openedNavigation = navigationVersion
        val openedScope = scope
        // For example, id "c1" at version 3 gives "c1:3", stored locally under "course:c1:3".
        val key = "$id:$version"
        // A package already held in memory is reused without touching local storage.
        coursePackages[key]?.takeIf { isCourseValid(id, version, it) }
            ?.let { return acceptCourse(key, id, openedContext, openedNavigation, it) }
        local(
            "load",
            obj(
                "scope" to openedScope,
                "key" to "course:$key",
            ),
            isCurrent = { isCourseRequestCurrent(openedContext, openedNavigation) },
            done = { saved ->
                val cached = parseSaved(saved)
                if (isCourseValid(id, version, cached)) {
                    courseResidency.backed(key)
                    acceptCourse(key, id, openedContext, openedNavigation, cached, localBackup = true)
                    return@local
                }
                request(
                    path = "courses/$id/package?childID=$childID",
                    isCurrent = { isCourseRequestCurrent(openedContext, openedNavigation) },
                ) { data ->
                    if (!isCourseValid(id, version, data)) {
                        fail("课程版本已变化，请返回首页刷新后重试。")
                        return@request
                    }
                    // The catalog is read again after the network round trip, because it may have
                    // been refreshed with a different enrolled version while the request was
                    // running.
                    if (catalog.firstOrNull { item -> item.optString("id") == id }?.optInt("enrolledVersion") != version) {
                        fail("课程版本已变化，请返回首页刷新后重试。")
                        return@request
                    }
                    // acceptCourse runs only from the save's success callback, so a server package
                    // is shown only once it has been written locally.
                    local(
                        "save",
                        obj(
                            "scope" to openedScope,
                            "key" to "course:$key",
                            "value" to data.toString(),
                        ),
                        onFailure = { if (isCourseRequestCurrent(openedContext, openedNavigation)) fail("课程未能保存到本机，请重试。") },
                        done = {
                            courseResidency.backed(key)
                            acceptCourse(key, id, openedContext, openedNavigation, data)
                        },
                    )
                }
            },
        )
    }

    /**
     * True only if neither the context nor navigationVersion has moved since they were captured.
     */
    private fun isCourseRequestCurrent(
        openedContext: String,
        openedNavigation: Int,
    ): Boolean =
        openedContext == context && openedNavigation == navigationVersion

    /**
     * Rejects directory-shaped data and any mismatch of id or version. A missing version reads as
     * 0, which never equals the positive version openCourseContent requires.
     */
    private fun isCourseValid(courseID: String, version: Int, value: JSONObject): Boolean =
        !isCourseDirectory(value) &&
            value.optString("id") == courseID &&
            value.optInt("version") == version

    private fun acceptCourse(
        key: String,
        courseID: String,
        openedContext: String,
        openedNavigation: Int,
        value: JSONObject,
        localBackup: Boolean = false,
    ) {
        if (!isCourseRequestCurrent(openedContext, openedNavigation)) return
        // This is a reference comparison, so reusing the same object from coursePackages skips
        // releasing practice memory.
        if (course !== value) {
            releaseCoursePracticeMemory()
        }
        course = value
        coursePackages[key] = value
        courseResidency.opened(key)
        trimCourseBodies()
        // localBackup is true only on the path where the package came from local storage.
        courseDownloads.refresh(course, localBackup)
        screen = "course"
        busy = false
        loadCourseLearning()
        update()
        warmQuestionContent(courseID)
    }

    fun unsupportedCourse(): List<String> =
        strings(course, "capabilities").filterNot { it in capabilities }

    fun courseState(id: String = course.optString("id")): JSONObject {
        val saved = objects(snapshot, "courses").firstOrNull { it.optString("courseID") == id }
            ?: return obj()
        // Without a current daily snapshot, the entry is deep-copied through its string form, its
        // daily fields are nulled and nothing is unlocked. The snapshot itself is left unchanged.
        if (!hasCurrentDailySnapshot) {
            return JSONObject(saved.toString()).apply {
                put("reviewStatus", null)
                put("speedrunStatus", null)
                put("vocabularyStatus", null)
                put("scoringDay", null)
                put("lessonMaximums", null)
                put("unlockedLessonIDs", arr(emptyList()))
            }
        }
        // Applies only to a trial with a student experience, a selected lesson and a non-null
        // draft. In every other case the saved entry is returned as it is.
        trialSession?.takeIf { it.studentExperience && selectedLessonID.isNotEmpty() }
            ?.draft
            ?: return saved
        return copyJSON(saved).apply {
            put("unlockedLessonIDs", arr(listOf(selectedLessonID)))
            // For example, with lessons a, b and c and b selected, b is unlocked and [a, c] are
            // listed as prerequisites.
            put(
                "trialPrerequisiteLessonIDs",
                arr(objects(course, "lessons").map { it.optString("id") }.filterNot { it == selectedLessonID }),
            )
            put("learningSettings", obj(
                "startLessonID" to selectedLessonID,
                "lockFollowingLessons" to false,
            ))
        }
    }

    /**
     * Must match both the course and today's learningDay. Returns null when no entry matches.
     */
    fun dailyScore(id: String = course.optString("id")): JSONObject? =
        objects(snapshot, "dailyScores").firstOrNull {
            it.optString("courseID") == id &&
                it.optString("day") == learningDay()
        }

    fun recentTasks(): List<JSONObject> {
        val courseID = course.optString("id")
        val seenGroups = mutableSetOf<String>()
        // The list is reversed so the newest entry in each group wins. Vocabulary tasks are
        // grouped by activityKey and other tasks by id, and Set.add returns false for a repeat.
        // For example, [v1(k), t2, v3(k)] becomes v3, t2, with v1 dropped, and then at most 10
        // remain.
        return projectedTasks()
            .filter { it.optString("courseID") == courseID }
            .reversed()
            .filter { item ->
                val key = if (item.optString("kind") == "vocabulary") {
                    activityKey(item)
                } else {
                    item.optString("id")
                }
                seenGroups.add(key)
            }
            .take(10)
    }

    private fun rememberLessonChoices(
        lesson: JSONObject,
        payload: JSONObject,
        available: List<JSONObject>,
    ) {
        choices = available
        val payloadVersion = payload.optInt("version")
        val currentVersion = course.optInt("version")
        // Picks the course source for the payload's version in this order: a copy of the current
        // course if the versions match; otherwise the existing frozen copy if its id and version
        // fit; otherwise a copy of the cached package. If none applies, the result is null.
        choiceInputCourse = when {
            payloadVersion == currentVersion -> copyJSON(course)
            choiceInputCourse?.takeIf {
                it.optString("id") == course.optString("id") &&
                    it.optInt("version") == payloadVersion
            } != null -> choiceInputCourse
            else -> coursePackages["${course.optString("id")}:$payloadVersion"]
                ?.let { copyJSON(it) }
        }
        // Falls back to the passed lesson when there is no source or the source lacks that lesson.
        choiceLesson = choiceInputCourse?.let { source ->
            objects(source, "lessons").firstOrNull { it.optString("id") == lesson.optString("id") }
        } ?: lesson
    }

    private fun readFrozenChoiceCourse(version: Int, available: List<JSONObject>) {
        val courseID = course.optString("id")
        // Fetches only when the payload's version differs from the open course's version and no
        // frozen copy was found for it.
        if (isParentTrial || version <= 0 || version == course.optInt("version") ||
            choiceInputCourse != null
        ) return
        val owner = challengeMenuOwner()
        val lessonID = choiceLesson.optString("id")
        fun isCurrent(): Boolean =
            screen == "choices" && !busy && choices === available && challengeMenuOwner() == owner

        // Returns false if the request is stale, the id or version is wrong, or the lesson is
        // absent. Local storage is tried first, and the network is tried only when that fails.
        fun accept(value: JSONObject): Boolean {
            if (!isCurrent() || value.optString("id") != courseID || value.optInt("version") != version) {
                return false
            }
            val lesson = objects(value, "lessons").firstOrNull { it.optString("id") == lessonID }
                ?: return false
            choiceInputCourse = value
            choiceLesson = lesson
            update()
            return true
        }
        readLocalCoursePackage(courseID, version) { saved ->
            if (!isCurrent() || accept(parseSaved(saved))) return@readLocalCoursePackage
            authorized(
                path = "courses/$courseID/install?version=$version",
                body = null,
                permitted = { isCurrent() },
            ) installed@{ response ->
                val status = response.optInt("status")
                if (status !in 200..299 || !isCurrent()) return@installed
                val payload = decoded(response)
                // A null result from courseInstallParts ends the attempt without accepting the
                // course.
                courseInstallParts(payload, courseID, version)
                    ?: return@installed
                payload.optJSONObject("course")?.let { accept(it) }
            }
        }
    }

    private fun refreshLessonChoiceTasks(available: List<JSONObject>) {
        // Runs only when at least one choice is linked to a task.
        if (isParentTrial || available.none { it.optString("taskID").isNotEmpty() }) return
        val owner = challengeMenuOwner()
        val openedSnapshot = snapshotVersion
        val taskRevision = knownTaskRevision
        val uptime = uptimeRequest
        // The predicate compares against values captured now. A change in foreground, uptime
        // request, screen, choices identity, owner, snapshot or task revision makes it false.
        refreshBaseline {
            foreground &&
                uptime == uptimeRequest &&
                screen == "choices" &&
                choices === available &&
                challengeMenuOwner() == owner &&
                snapshotVersion == openedSnapshot &&
                knownTaskRevision == taskRevision
        }
    }

    private fun refreshFixedChallengeMenu() {
        val owner = challengeMenuOwner()
        val uptime = uptimeRequest
        val oldChoices = choices
        val lesson = choiceLesson
        // With no lesson id, no request is sent.
        val lessonID = lesson.optString("id").takeIf(String::isNotEmpty) ?: return
        fun isCurrent(): Boolean =
            foreground &&
                uptime == uptimeRequest &&
                screen == "choices" &&
                !busy &&
                choices === oldChoices &&
                challengeMenuOwner() == owner
        authorized(
            path = "challenge-choices",
            body = obj(
                "childID" to childID,
                "courseID" to course.optString("id"),
                "lessonID" to lessonID,
            ),
            permitted = { isCurrent() },
        ) { response ->
            if (!isCurrent()) return@authorized
            val status = response.optInt("status")
            if (status !in 200..299) return@authorized
            val payload = decoded(response)
            // A payload with a non-positive version or no choices array is ignored and the old
            // menu stays. An empty array is accepted.
            if (
                payload.optInt("version") <= 0 ||
                    payload.optJSONArray("choices") == null
            ) return@authorized
            val generated = objects(payload, "choices")
            rememberLessonChoices(lesson, payload, generated)
            // An empty menu shows the server's message if there is one, and otherwise a fixed
            // fallback text.
            val stableMessage = when {
                generated.isNotEmpty() -> ""
                payload.optString("message").isNotEmpty() -> payload.optString("message")
                else -> "今天没有可开始的挑战，可以先学一学。"
            }
            message = stableMessage
            update()
            // Both follow-ups check choices === generated, so they must run after
            // rememberLessonChoices has stored the list.
            refreshLessonChoiceTasks(generated)
            readFrozenChoiceCourse(payload.optInt("version"), generated)
        }
    }

    /*
     * Takes a learner from a lesson into a challenge task and works out per-course review and speedrun
     * status from the shared snapshot. startLesson previews the lesson's challenge choices. It then
     * either creates the single unnamed challenge directly or shows a choice menu, and chooseChallenge
     * routes the picked choice. createChallenge reuses an existing task, loads a frozen course package
     * when only a directory is held, checks required handwriting input, then posts a new task. busy,
     * screen, choices and choiceInputCourse are shared across async callbacks, so callbacks recheck
     * them before acting.
     */
    /**
     * Holds the start parameters a notice was made for; speedrunConfirmation returns the notice
     * only while a freshly derived start still equals them.
     */
    private var pendingSpeedrunStart: Pair<SpeedrunStart, LearningNotice>? = null

    fun startLesson(lesson: JSONObject) {
        // Guest login is checked first; course installation is only required for signed-in users.
        if (needsGuestLogin() || !requireCourseInstallation()) return
        taskReturn = "course"
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        if (!begin()) return
        request(
            "challenge-choices",
            obj(
                "childID" to childID,
                "courseID" to course.optString("id"),
                "lessonID" to lesson.optString("id"),
            ),
        ) { preview ->
            val available = objects(preview, "choices")
            if (available.isEmpty()) {
                fail("今天没有可开始的挑战，可以先学一学。")
                return@request
            }
            rememberLessonChoices(lesson, preview, available)
            // One choice with an empty id means the lesson has no challenge groups and skips the
            // menu. For example, [{id:""}] creates the challenge at once, while [{id:"g1"}] still
            // shows the menu.
            if (available.size == 1 && available[0].optString("id").isEmpty()) {
                createChallenge(available[0])
            } else {
                screen = "choices"
                // busy is cleared before update so the menu is usable while its tasks and frozen
                // course load.
                busy = false
                update()
                refreshLessonChoiceTasks(available)
                readFrozenChoiceCourse(preview.optInt("version"), available)
            }
        }
    }

    fun chooseChallenge(choice: JSONObject) {
        // Only the exact object from the current list is accepted, so a choice from a replaced
        // list is ignored.
        if (choices.any { it === choice }) chooseMenuChallenge(choiceLesson, choice, choiceInputCourse)
    }

    private fun createChallenge(choice: JSONObject) {
        val existing = choice.optString("taskID")
        if (existing.isNotEmpty()) {
            // A task already complete in the projected tasks opens its result instead of being
            // re-entered.
            if (projectedTasks().any { it.optString("id") == existing && it.optString("phase") == "complete" }) {
                busy = false
                viewResult(existing)
                return
            }
            enterTask(choice.optString("taskID"))
            return
        }
        val choiceInputCourse = this.choiceInputCourse
        // A course directory only names the frozen package; read the package before creating the challenge.
        if (choiceInputCourse != null && isCourseDirectory(choiceInputCourse)) {
            // Captured to detect, when the package read returns, that the menu moved on meanwhile.
            val owner = challengeMenuOwner()
            val expectedID = choiceInputCourse.optString("id")
            val expectedVersion = choiceInputCourse.optInt("version")
            readLocalCoursePackage(expectedID, expectedVersion) { response ->
                if (owner != challengeMenuOwner() || !busy) return@readLocalCoursePackage
                val parsed = parseSaved(response)
                // Only an ok response that parses to a non-directory package with the expected id
                // and version is used; a package with version 4 when 3 was expected fails. The
                // recursive call cannot loop, because the stored course is then no longer a
                // directory.
                if (response.optBoolean("ok") && !isCourseDirectory(parsed) &&
                    parsed.optString("id") == expectedID && parsed.optInt("version") == expectedVersion) {
                    this.choiceInputCourse = parsed
                    createChallenge(choice)
                } else fail("这项挑战的旧版课程暂未读到，请重试。原内容仍保留。")
            }
            return
        }
        // Without course content and ink input, required handwriting cannot be checked.
        if (!InkDevice.available && choiceInputCourse == null &&
            inputRules().any { it.optString("mode") == "handwriting" && it.optString("enforcement") == "required" }
        ) {
            fail("这项挑战使用的旧版内容尚未下载，暂时无法检查答题输入设置。请在已保存该版本的设备继续。")
            return
        }
        if (choiceInputCourse != null) {
            val lesson = objects(choiceInputCourse, "lessons")
                .firstOrNull { it.optString("id") == choiceLesson.optString("id") }
            // An empty group id selects the whole lesson and keeps all its questions; otherwise
            // only questions listed in the matching challenge group remain.
            val ids = choice.optString("id")
            val groupQuestionIDs = lesson?.let { objects(it, "challengeGroups") }
                ?.firstOrNull { it.optString("id") == ids }?.let { strings(it, "questionIDs") }
            val questions = (lesson?.let { objects(it, "questions") } ?: emptyList()).filter {
                ids.isEmpty() || groupQuestionIDs.orEmpty().contains(it.optString("id"))
            }
            // Stops before any task request is sent when requiredInputUnavailable reports true.
            if (requiredInputUnavailable(questions, choiceInputCourse, true)) return
        }
        val body = obj(
            "childID" to childID,
            "courseID" to course.optString("id"),
            "lessonID" to choiceLesson.optString("id"),
            "capabilities" to arr(capabilities),
            "localGrading" to true,
        ).also { if (choice.optString("id").isNotEmpty()) it.put("challengeGroupID", choice.optString("id")) }
        // Captured before the request so the callback can tell whether the same menu list is still
        // shown.
        val requestedChoices = choices
        val shouldRejoin = screen == "choices" && requestedChoices.any { it === choice }
        taskRequest("tasks", body) { saved ->
            val taskID = saved.optString("id")
            // Record the new task on the still-shown choice unless the task was retired meanwhile.
            if (shouldRejoin && choices === requestedChoices && taskID in knownTasks &&
                taskID !in retiredTasks && saved.optString("courseID") == body.optString("courseID") &&
                saved.optString("lessonID") == body.optString("lessonID") &&
                saved.optString("challengeGroupID") == choice.optString("id")
            ) {
                // The choice is replaced by a copy carrying taskID, which also gives choices a new
                // identity; a later pick of that copy takes the existing-task path.
                choices = choices.map { if (it === choice) it.copyJSON().also { copy -> copy.put("taskID", taskID) } else it }
            }
        }
    }

    /**
     * Yields the course's reset generation from learningResets, or 0 when the course has no entry.
     */
    private fun learningGeneration(courseID: String = course.optString("id")) =
        objects(snapshot, "learningResets").firstOrNull { it.optString("courseID") == courseID }?.optInt("generation") ?: 0

    /**
     * Falls back to the first dailyScores day when the clock returns an empty day.
     */
    fun learningDay(): String =
        dayClock.day().ifEmpty { objects(snapshot, "dailyScores").firstOrNull()?.optString("day").orEmpty() }

    /** Sum of the daily score points recorded for the current learning day. */
    fun todayPoints(): Int =
        objects(snapshot, "dailyScores").filter { it.optString("day") == learningDay() }.sumOf { it.optInt("points") }

    /**
     * Tasks flagged isReset are excluded, so every status below ignores them.
     */
    private fun ownTasks(id: String = course.optString("id")): List<JSONObject> =
        objects(snapshot, "tasks").filter { it.optString("courseID") == id && !it.optBoolean("isReset") }

    fun courseTasks(id: String): List<JSONObject> = ownTasks(id)

    fun reviewState(id: String = course.optString("id")): JSONObject {
        val status = courseState(id).optJSONObject("reviewStatus") ?: obj()
        val reviews = ownTasks(id).filter { it.optString("kind") == "review" }
        // Prefer an unfinished review; otherwise fall back to today's or the recorded review task.
        val review = reviews.lastOrNull { it.optString("phase") != "complete" }
            ?: reviews.lastOrNull {
                it.optString("day") == learningDay() || it.optString("id") == status.optString("taskID")
            }
            ?: return status
        return obj(
            "day" to learningDay(),
            "taskID" to review.optString("id"),
            "questionCount" to review.optInt("roundCount"),
            "maximum" to review.optInt("maximum"),
            "complete" to (review.optString("phase") == "complete"),
        )
    }

    fun speedrunState(id: String = course.optString("id")): JSONObject {
        val status = courseState(id).optJSONObject("speedrunStatus") ?: obj()
        val runs = ownTasks(id).filter { it.optString("kind") == "speedrun" }
        val open = runs.lastOrNull { it.optString("phase") != "complete" }
        val earnedToday = runs.filter {
            it.optString("phase") == "complete" && earnedDay(it) == learningDay()
        }
        // Either the recorded status or any run completed today that passed counts.
        val passedToday = status.optBoolean("passedToday") || earnedToday.any { it.optBoolean("speedrunPassed") }
        // The string round-trip copies the status, so the puts below do not change the snapshot's
        // object.
        val result = JSONObject(status.toString())
        // A recorded task stays only while no completed run matches it.
        val taskID = open?.optString("id") ?: status.optString("taskID").let { stored ->
            if (stored.isNotEmpty() &&
                runs.none { it.optString("id") == stored && it.optString("phase") == "complete" }
            ) stored else null
        }
        result.put("taskID", taskID)
        result.put("passedToday", passedToday)
        // && binds tighter than ||: an open run is always available; otherwise the status must say
        // available and nothing passed today.
        result.put("available", open != null || status.optBoolean("available") && !passedToday)
        result.put("completedToday", status.optBoolean("completedToday") || earnedToday.isNotEmpty())
        // For example, a recorded count of 1 and a run completed today with attempt 2 give 2.
        val attemptCount = maxOf(
            status.optInt("attemptCount"),
            earnedToday.maxOfOrNull { it.optInt("speedrunAttempt") } ?: 0,
        )
        result.put("attemptCount", attemptCount)
        // An open run's positive attempt wins. Otherwise the larger of the recorded nextAttempt
        // and attemptCount+1 (only when retries are supported) is used. With attemptCount 2 and
        // retries, that gives 3; without retries and a recorded 0, it gives null.
        val nextAttempt = open?.optInt("speedrunAttempt")?.takeIf { it > 0 }
            ?: maxOf(
                status.optInt("nextAttempt"),
                if (status.optBoolean("supportsRetries")) attemptCount + 1 else 0,
            ).takeIf { it > 0 }
        result.put("nextAttempt", nextAttempt)
        if (open != null) {
            result.put(
                "questionCount",
                strings(open, "questionIDs").size.takeIf { it > 0 } ?: open.optInt("roundCount"),
            )
            result.put("rewardPoints", open.optInt("maximum"))
            return result
        }
        val settings = status.optJSONObject("settings")
        // A top-level rewardPoints overrides the settings value; 0 when neither exists.
        result.put("rewardPoints", status.optInt("rewardPoints", settings?.optInt("rewardPoints") ?: 0))
        return result
    }

    private fun speedrunStart(status: JSONObject): SpeedrunStart? {
        // A fresh start is offered only on the course screen, with no consent pending, no work in
        // flight, no existing task and no result to show.
        if (screen == "course" && !requiresLegalConsent && !busy &&
            status.optBoolean("available") && status.optString("taskID").isEmpty() &&
            speedrunResult(status) == null
        ) {
            return SpeedrunStart(
                challengeMenuOwner(),
                status.optInt("questionCount"),
                status.optInt("rewardPoints"),
                status.optInt("nextAttempt"),
                status.optBoolean("supportsRetries"),
            )
        }
        return null
    }

    /** The pending confirmation, only while the speedrun it was made for could still start. */
    internal val speedrunConfirmation: LearningNotice?
        get() {
            val (start, notice) = pendingSpeedrunStart ?: return null
            // Compares with ==, so the notice is dropped once the current state yields no start or
            // a different one.
            return if (start == speedrunStart(speedrunState())) notice else null
        }

    /*
     * Gates and launches a course's speedrun, daily review and vocabulary activities, and reopens
     * finished attempts. Entry methods check the screen, the busy flag and any open prompt. They then
     * resume a bufferable task from ownTasks, show a finished result, or store a pending start with a
     * LearningNotice and call update. The learner's answer comes back through
     * resolveCourseActivityConfirmation, and the start proceeds only after begin() returns true.
     * knownTasks, retiredTasks, navigationVersion and configurationEpoch decide whether a cached read
     * started by viewResult is still wanted when it finishes.
     */
    /**
     * Holds the review start, its notice and an optional anchor frame until the learner answers.
     */
    private var pendingReviewStart: PendingReviewStart? = null

    internal fun openSpeedrunEntry() {
        if (screen != "course" || busy || courseActivityConfirmation != null) {
            return
        }
        // Checks run in order: a result already on record is shown, an unavailable challenge is
        // ignored, and an existing task skips the prompt.
        val state = speedrunState()
        val completedResult = speedrunResult(state)
        if (completedResult != null) {
            viewResult(completedResult.optString("id"))
            return
        }
        if (!state.optBoolean("available")) {
            return
        }
        if (state.optString("taskID").isNotEmpty()) {
            startSpeedrun()
            return
        }
        val start = speedrunStart(state) ?: return
        val retryNotice = if (start.supportsRetries) {
            "未全对可以再挑战，每天只奖励一次。"
        } else {
            "每天只能挑战一次。"
        }
        // With questionCount 10 and reward 5, the text states 10 questions and 5 points, followed
        // by the chosen retry sentence.
        pendingSpeedrunStart = start to LearningNotice(
            "本轮 ${start.questionCount} 题，全部答对获得 ${start.reward} 积分。答错任何一题，本轮不得分。$retryNotice",
            "速通挑战",
            "开始挑战",
            "取消",
        )
        update()
    }

    internal fun resolveSpeedrunConfirmation(notice: LearningNotice, confirmed: Boolean) {
        // Identity comparison, so only the notice object currently on offer is resolved and a
        // stale one is ignored.
        if (speedrunConfirmation !== notice) {
            return
        }
        pendingSpeedrunStart = null
        if (confirmed) {
            startSpeedrun()
        } else {
            update()
        }
    }

    /**
     * Returns null unless the learner is on the course screen, not busy, needs no legal consent,
     * and the review is incomplete.
     */
    private fun reviewStart(status: JSONObject): ReviewStart? {
        if (screen != "course" || busy || requiresLegalConsent || status.optBoolean("complete")) {
            return null
        }
        val taskID = status.optString("taskID")
        // Parsing via toString accepts a number or a numeric string; "0" or "abc" becomes null.
        val questionCount = status.opt("questionCount")?.toString()?.toIntOrNull()?.takeIf { it > 0 }
        // An existing task or a positive count is required; for example, an empty taskID with
        // questionCount 0 gives null.
        if (taskID.isEmpty() && questionCount == null) {
            return null
        }
        val challengeOwner = challengeMenuOwner()
        val maximum = status.opt("maximum")?.toString()?.toIntOrNull()
        return ReviewStart(
            challengeOwner,
            taskID,
            questionCount,
            maximum,
        )
    }

    internal val reviewConfirmation: LearningNotice?
        get() {
            val (start, notice) = pendingReviewStart ?: return null
            // Compared with ==, so the prompt vanishes once the rebuilt start no longer equals the
            // stored one.
            return if (start == reviewStart(reviewState())) notice else null
        }

    internal fun reviewConfirmationAnchor(notice: LearningNotice): Frame? =
        pendingReviewStart?.takeIf { it.notice === notice }?.anchor

    internal val courseActivityConfirmation: LearningNotice?
        get() {
            // A review prompt takes precedence over a speedrun prompt.
            reviewConfirmation?.let { return it }
            return speedrunConfirmation
        }

    internal fun openReviewEntry(anchor: Frame? = null) {
        if (screen != "course" || busy || requiresLegalConsent || courseActivityConfirmation != null) {
            return
        }
        val state = reviewState()
        if (state.optBoolean("complete")) {
            // A complete review with no taskID does nothing.
            val taskID = state.optString("taskID").ifEmpty { return }
            viewResult(taskID)
            return
        }
        val start = reviewStart(state) ?: return
        // The optional parts depend on the start; with questionCount 8 and no maximum, only the
        // count sentence precedes the fixed rules.
        val message = buildString {
            start.questionCount?.let { append("本轮共 ${it} 题。") }
            start.maximum?.let { append("满分 ${it} 分。") }
            append("每天一轮计分，答对获得本题积分，答错或看答案得 0 分，不扣已有积分。")
            append("每题答完就能看结果，退出后可以继续。")
        }
        pendingReviewStart = PendingReviewStart(
            start,
            LearningNotice(
                message,
                "本课程今日复习",
                if (start.taskID.isEmpty()) "开始复习" else "继续复习",
                "取消",
            ),
            anchor,
        )
        update()
    }

    internal fun resolveCourseActivityConfirmation(notice: LearningNotice, confirmed: Boolean) {
        // Review is checked first; any other notice goes to the speedrun resolver, which ignores
        // notices it does not own.
        if (reviewConfirmation === notice) {
            pendingReviewStart = null
            if (confirmed) {
                startReview()
            } else {
                update()
            }
            return
        }
        resolveSpeedrunConfirmation(notice, confirmed)
    }

    fun startReview() {
        if (needsGuestLogin()) {
            return
        }
        // Resuming the last matching task in ownTasks order happens before the installation check.
        ownTasks()
            .lastOrNull {
                it.optString("kind") == "review" && it.optString("phase") != "complete" && it.canBuffer()
            }?.let {
                resumeTask(it.optString("id"))
                return
            }
        if (!requireCourseInstallation()) {
            return
        }
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        if (!begin()) {
            return
        }
        // Review requests also ask for buffered review, unlike speedrun requests.
        taskRequest(
            "review-tasks",
            obj(
                "childID" to childID,
                "courseID" to course.optString("id"),
                "capabilities" to arr(capabilities),
                "localGrading" to true,
                "bufferedReview" to true,
            )
        )
    }

    fun startSpeedrun() {
        if (needsGuestLogin()) {
            return
        }
        ownTasks()
            .lastOrNull {
                it.optString("kind") == "speedrun" && it.optString("phase") != "complete" && it.canBuffer()
            }?.let {
                resumeTask(it.optString("id"))
                return
            }
        if (!requireCourseInstallation()) {
            return
        }
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        if (!begin()) {
            return
        }
        // The start request is saved under this key before it is sent, so a saved request is sent again.
        val key = "speedrun-start:${course.optString("id")}:${learningGeneration()}"
        local("load", obj("scope" to scope, "key" to key)) { saved ->
            val command = parseSaved(saved)
            // An empty operationID means nothing is saved, or the saved value was cleared, so a
            // fresh operation is built.
            if (command.optString("operationID").isNotEmpty()) {
                taskRequest("speedrun-tasks", command) {
                    local("save", obj("scope" to scope, "key" to key, "value" to "")) {}
                }
                return@local
            }
            // A new uuid becomes the operationID, and a replayed request reuses it.
            local("uuid", obj()) { operation ->
                val request = obj(
                    "childID" to childID,
                    "courseID" to course.optString("id"),
                    "capabilities" to arr(capabilities),
                    "operationID" to operation.optString("value"),
                    "learningGeneration" to learningGeneration(),
                    "localGrading" to true,
                )
                local("save", obj("scope" to scope, "key" to key, "value" to request.toString())) {
                    taskRequest("speedrun-tasks", request) {
                        // Once the request has gone through, the saved request is cleared.
                        local("save", obj("scope" to scope, "key" to key, "value" to "")) {}
                    }
                }
            }
        }
    }

    /**
     * The default argument re-reads speedrunState on each call.
     */
    fun speedrunResult(status: JSONObject = speedrunState()): JSONObject? =
        courseSpeedrunResult(status, ownTasks(), learningDay())

    fun viewResult(id: String, readCache: Boolean = true) {
        if (busy) {
            return
        }
        if (screen in listOf("course", "courses")) {
            taskReturn = "course"
        }
        // Incremented before any path is chosen, so even the cached path captures the new value.
        navigationVersion++
        val known = knownTasks[id]
        val attemptQuestionIDs = known?.strings("questionIDs")?.toSet().orEmpty()
        // The fast path needs phase complete, at least one question id, one result per distinct
        // id, and questions covering every id; for example, ids {a,b}, 2 results and questions
        // a,b,c pass.
        if (known?.optString("phase") == "complete" &&
            attemptQuestionIDs.isNotEmpty() &&
            known.objects("results").size == attemptQuestionIDs.size &&
            known.objects("questions").map { it.optString("id") }.toSet().containsAll(attemptQuestionIDs)
        ) {
            showProjection(id, navigate = true)
            reviewFeedback = null
            reviewQuestion = null
            update()
            return
        }
        // Taken only on the first pass; readCache=false on the second pass prevents a loop.
        if (readCache && known != null && begin()) {
            val epoch = configurationEpoch
            val action = EntryAction(
                context,
                navigationVersion,
                course.optString("id"),
                course.optInt("version"),
                learningGeneration(),
                screen,
                {},
            )
            readCachedTasks(
                listOf(known),
                current = {
                    entryCurrent(action) &&
                        epoch == configurationEpoch &&
                        id !in retiredTasks
                },
            ) { cached ->
                rememberTasks(cached)
                // viewResult returns at once while busy is set, so busy is cleared before the
                // second pass.
                busy = false
                viewResult(id, readCache = false)
            }
            return
        }
        // The fallback fetches the task by id.
        if (begin()) {
            taskRequest("tasks/$id")
        }
    }

    fun startVocabulary(activity: String, after: String? = null) {
        if (needsGuestLogin()) {
            return
        }
        // A non-null after skips resuming and requests a task that follows that one.
        if (after == null) {
            ownTasks()
                .lastOrNull {
                    it.optString("kind") == "vocabulary" &&
                        it.optString("vocabularyActivity") == activity &&
                        it.optString("phase") != "complete" &&
                        it.canBuffer()
                }?.let {
                    resumeTask(it.optString("id"))
                    return
                }
        }
        if (!requireCourseInstallation()) {
            return
        }
        if (task.optString("vocabularyActivity") != activity) {
            activityContinuation = ""
        }
        if (unsupportedCourse().isNotEmpty()) {
            fail("本课程仍有功能待适配。")
            return
        }
        // An input rule marking English-word handwriting as required blocks the start unless an
        // ink device is available and English handwriting is prepared.
        val requiredHandwriting = inputRules().any {
            it.optString("profile") == "englishWord" &&
                it.optString("mode") == "handwriting" &&
                it.optString("enforcement") == "required"
        }
        if (requiredHandwriting) {
            if (!InkDevice.available) {
                fail("家长要求英语单词使用手写板，请在已支持的设备继续，或请家长调整答题输入设置。")
                return
            }
            if (handwritingNotPrepared(setOf("en"))) {
                return
            }
        }
        if (begin()) {
            taskRequest(
                "vocabulary-tasks",
                obj(
                    "childID" to childID,
                    "courseID" to course.optString("id"),
                    "activity" to activity,
                    "afterTaskID" to after,
                    "capabilities" to arr(capabilities),
                    "prefetchActivity" to true,
                    "localGrading" to true,
                    "challengeContinuation" to activityContinuation,
                )
            )
        }
    }

    fun resumeTask(id: String) {
        // Same return-target rule as viewResult, but no busy check precedes begin().
        if (screen in listOf("course", "courses")) {
            taskReturn = "course"
        }
        if (begin()) {
            enterTask(id)
        }
    }

    /**
     * The phase must be first, makeup or complete, with buffered answers, and the grading question
     * ids must equal the question ids as sets; for example, questionIDs [q1,q2,q2] match grading
     * questions q1,q2. The callers shown also exclude complete tasks.
     */
    private fun JSONObject.canBuffer(): Boolean =
        optString("phase") in listOf("first", "makeup", "complete") &&
            optBoolean("bufferedAnswers") &&
            objects("gradingQuestions").isNotEmpty() &&
            objects("gradingQuestions")
                .map { it.optString("id") }
                .toSet() == strings("questionIDs").toSet()

    /*
     * Loads an incoming learning task into the controller and resets the answer state around it. A
     * task whose ID is retired is dropped, and a challenge-position memento is read off the task and
     * then cleared. A vocabulary task that is still in "study" goes through a chain of begin requests,
     * one task at a time, and the confirmed results are fed back through receivedTask. Any other task
     * is merged, validated, cached locally and saved to the home state. Each async callback compares
     * the navigationVersion and configurationEpoch values it captured with the current fields and does
     * nothing once they differ. After a save, restoreDraft fills the answer fields from a stored draft
     * or a remote draft.
     */
    private fun isLegacyVocabularyCurrent(
        generation: Int,
        epoch: Int,
        scheduledTasks: List<JSONObject>
    ): Boolean {
        // True only while both counters still hold their captured values and none of the chain's
        // tasks has been retired; callers drop the result silently rather than failing.
        return generation == navigationVersion &&
            epoch == configurationEpoch && scheduledTasks.none { task ->
            retiredTasks.contains(task.optString("id"))
        }
    }

    private fun sameTask(scheduledTask: JSONObject, latest: JSONObject): Boolean {
        // The server copy counts as the same task only if its ID, course, version, activity and
        // question IDs match the scheduled copy, it belongs to the current childID and it is still
        // a vocabulary task; a reset task never matches.
        return latest.optString("id") == scheduledTask.optString("id") &&
            latest.optString("childID") == childID &&
            latest.optString("courseID") == scheduledTask.optString("courseID") &&
            latest.optInt("version") == scheduledTask.optInt("version") &&
            latest.optString("kind") == "vocabulary" &&
            latest.optString("vocabularyActivity") == scheduledTask.optString("vocabularyActivity") &&
            strings(latest, "questionIDs") == strings(scheduledTask, "questionIDs") &&
            !latest.optBoolean("isReset")
    }

    // Copies the confirmed task and keeps the scheduled task's grading data and assignments where it lacks them.
    private fun confirmedTask(scheduledTask: JSONObject, latest: JSONObject): JSONObject {
        // Round-tripping through a string gives a deep copy, so the puts below never change
        // latest.
        val confirmed = JSONObject(latest.toString())
        // The grading questions and the bufferedAnswers flag are copied as a pair, so the flag
        // always describes the question set in use.
        if (objects(confirmed, "gradingQuestions").isEmpty()) {
            confirmed.put("gradingQuestions", arr(objects(scheduledTask, "gradingQuestions")))
            confirmed.put("bufferedAnswers", scheduledTask.optBoolean("bufferedAnswers"))
        }
        for (key in listOf("activityAssignment", "dailyAssignment")) {
            // Only assignments the confirmed copy lacks are filled in, and each is cloned so the
            // result shares no object with scheduledTask.
            if (confirmed.optJSONObject(key) == null) {
                scheduledTask.optJSONObject(key)?.let { assignment ->
                    confirmed.put(key, JSONObject(assignment.toString()))
                }
            }
        }
        return confirmed
    }

    private fun acceptLegacyVocabulary(
        scheduledTask: JSONObject,
        confirmed: JSONObject,
        confirmedTasks: MutableMap<String, JSONObject>,
        index: Int,
        step: (Int) -> Unit,
        generation: Int,
        epoch: Int,
        scheduledTasks: List<JSONObject>
    ) {
        if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) return
        // The begin request must have moved the task out of study into a graded phase; anything
        // else stops the whole chain with a user-facing failure.
        if (!sameTask(scheduledTask, confirmed) ||
            confirmed.optString("phase") !in listOf("first", "makeup", "complete")
        ) {
            fail("原测验暂未准备好，请返回课程后重试。")
            return
        }
        // Stored under the scheduled ID, which is the key the final merge in receivedTask looks
        // up; step then moves on to the next scheduled task.
        confirmedTasks[scheduledTask.optString("id")] = confirmedTask(scheduledTask, confirmed)
        step(index + 1)
    }

    private fun beginLegacyVocabularyTask(
        scheduledTask: JSONObject,
        continuation: String,
        generation: Int,
        epoch: Int,
        scheduledTasks: List<JSONObject>,
        confirmedTasks: MutableMap<String, JSONObject>,
        index: Int,
        step: (Int) -> Unit,
        latest: JSONObject,
        allowRefresh: Boolean
    ) {
        if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) return
        // Sends the revision of latest with the begin request. On the first attempt latest is the
        // scheduled task itself; on a retry it is the refetched copy.
        request(
            "vocabulary-tasks/${scheduledTask.optString("id")}/begin",
            obj(
                "revision" to latest.optInt("revision"),
                "challengeContinuation" to continuation
            ),
            revisionConflict = if (allowRefresh) {
                {
                    // On failure the task is refetched once. If it is still in study, begin is
                    // retried with the fresh revision and allowRefresh false, so there is at most
                    // one retry. Otherwise the fetched copy is accepted as already begun.
                    request("tasks/${scheduledTask.optString("id")}", done = {
                        if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) return@request
                        if (!sameTask(scheduledTask, it)) {
                            fail("原测验已变化，请返回课程刷新。")
                        } else if (it.optString("phase") == "study") {
                            beginLegacyVocabularyTask(
                                scheduledTask,
                                continuation,
                                generation,
                                epoch,
                                scheduledTasks,
                                confirmedTasks,
                                index,
                                step,
                                it,
                                false
                            )
                        } else acceptLegacyVocabulary(
                            scheduledTask,
                            it,
                            confirmedTasks,
                            index,
                            step,
                            generation,
                            epoch,
                            scheduledTasks
                        )
                    }, isCurrent = { isLegacyVocabularyCurrent(generation, epoch, scheduledTasks) })
                }
            } else null,
            done = {
                acceptLegacyVocabulary(
                    scheduledTask,
                    it,
                    confirmedTasks,
                    index,
                    step,
                    generation,
                    epoch,
                    scheduledTasks
                )
            },
            isCurrent = { isLegacyVocabularyCurrent(generation, epoch, scheduledTasks) }
        )
    }

    /**
     * Entry point for a task arriving from the server. The vocabulary path re-enters this method
     * with confirmed tasks, and navigate controls whether answer state is reset and a draft is
     * restored.
     */
    private fun receivedTask(
        incoming: JSONObject,
        answeredQuestionID: String? = null,
        onSaved: (() -> Unit)? = null,
        navigate: Boolean = true
    ) {
        // A retired task still finishes the caller's flow: busy is cleared and onSaved runs, but
        // nothing is cached or shown.
        if (retiredTasks.contains(incoming.optString("id"))) {
            busy = false
            onSaved?.invoke()
            update()
            return
        }
        // The memento is remembered only when navigating and when it points at the task's current
        // phase and question; it is cleared in every case so it is never cached with the task.
        incoming.optJSONObject("challengePosition")?.let { memento ->
            if (navigate && memento.optString("round") == incoming.optString("phase") &&
                memento.optString("questionID") == incoming.optString("currentQuestionID") &&
                currentChallengePosition(memento, incoming)
            ) rememberChallengePosition(memento)
            incoming.put("challengePosition", null)
        }
        if (navigate && incoming.optString("kind") == "vocabulary" &&
            (objects(incoming, "activityTasks") + incoming)
                .any { it.optString("phase") == "study" }
        ) {
            val generation = navigationVersion
            val epoch = configurationEpoch
            // incoming is appended last and distinctBy keeps the first copy, so when incoming also
            // appears in activityTasks its activityTasks version is the one begun.
            val scheduledTasks = (
                objects(incoming, "activityTasks") + incoming
                ).distinctBy { it.optString("id") }
            val confirmedTasks = mutableMapOf<String, JSONObject>()
            // The task's own continuation wins; an empty one falls back to the continuation saved
            // by an earlier save.
            val continuation = incoming.optString("challengeContinuation").ifEmpty { activityContinuation }
            // All tasks must belong to the current child and to incoming's activity before any
            // begin request is sent.
            if (scheduledTasks.any { scheduled ->
                    scheduled.optString("childID") != childID || scheduled.optString("kind") != "vocabulary" ||
                        activityKey(scheduled) != activityKey(incoming)
                }
            ) {
                fail("单词活动归属不匹配，请重新进入课程。")
                return
            }
            // Begins each study task in turn, then handles the task again with the confirmed results.
            var step: ((Int) -> Unit)? = null
            // Example: with tasks [A in study, B in first], step(0) begins A and its acceptance
            // calls step(1). B is skipped, and step(2) equals the size, so the merge runs.
            // Accepted phases never include study, so the recursive call takes the buffered path
            // instead of looping.
            step = { index ->
                if (!isLegacyVocabularyCurrent(generation, epoch, scheduledTasks)) Unit
                else if (index == scheduledTasks.size) {
                    receivedTask(
                        JSONObject(
                            (
                                confirmedTasks[incoming.optString("id")] ?: incoming
                                ).toString()
                        ).also { merged ->
                            merged.put(
                                "activityTasks",
                                arr(
                                    objects(incoming, "activityTasks").map { scheduled ->
                                        confirmedTasks[scheduled.optString("id")] ?: scheduled
                                    }
                                )
                            )
                            // Keeps a continuation the server returned; otherwise the one used for
                            // the begin requests is carried over.
                            merged.put(
                                "challengeContinuation",
                                merged.optString("challengeContinuation").ifEmpty { continuation }
                            )
                        },
                        answeredQuestionID,
                        onSaved,
                        navigate
                    )
                } else {
                    val scheduledTask = scheduledTasks[index]
                    if (scheduledTask.optString("phase") != "study") {
                        step?.invoke(index + 1)
                    } else {
                        beginLegacyVocabularyTask(
                            scheduledTask,
                            continuation,
                            generation,
                            epoch,
                            scheduledTasks,
                            confirmedTasks,
                            index,
                            step as (Int) -> Unit,
                            scheduledTask,
                            true
                        )
                    }
                }
            }
            step(0)
            return
        }
        // Named generation here, but it captures configurationEpoch, which is the only counter
        // this path checks.
        val generation = configurationEpoch
        val received = mergeTask(incoming)
        // Tasks that cannot be buffered go online with the original continuation and unmerged
        // activity tasks.
        if (!received.canBuffer()) {
            receivedOnlineTask(
                JSONObject(received.toString()).also {
                    it.put("challengeContinuation", incoming.optString("challengeContinuation"))
                    it.put("activityTasks", arr(objects(incoming, "activityTasks")))
                }, answeredQuestionID, onSaved, navigate
            )
            return
        }
        // Retired IDs are removed before deduplication, and each remaining task is merged the same
        // way as incoming.
        val scheduledTasks = (objects(incoming, "activityTasks") + incoming)
            .filterNot { retiredTasks.contains(it.optString("id")) }
            .distinctBy { it.optString("id") }
            .map(::mergeTask)
        val allowed = setOf("singleChoice", "multipleChoice", "text", "wordOrder")
        // The whole round is rejected if any task belongs to another child, course or version, has
        // an unsupported question type, structured interaction or material, or falls outside the
        // vocabulary activity.
        if (scheduledTasks.any { task ->
                task.optString("childID") != childID ||
                    task.optString("courseID") != incoming.optString("courseID") ||
                    task.optInt("version") != incoming.optInt("version") ||
                    objects(task, "questions").any { question ->
                        question.optString("type") !in allowed ||
                            (question.has("interaction") &&
                                LearningStructuredResponse.from(question) == null)
                    } || objects(task, "materials").any { !supportedMaterial(it) } ||
                    (incoming.optString("kind") == "vocabulary" &&
                        activityKey(task) != activityKey(incoming))
            }
        ) {
            fail("这轮内容仍有功能待适配，或任务归属不匹配。")
            return
        }
        val merged = scheduledTasks
        // Each task is cached under its ID as a serialized string before the home state is saved.
        local(
            "cacheTasks",
            obj(
                "scope" to scope,
                "tasks" to arr(
                    merged.map {
                        obj(
                            "id" to it.optString("id"),
                            "value" to it.toString()
                        )
                    }
                )
            )
        ) {
            if (generation != configurationEpoch) return@local
            rememberTasks(merged)
            saveHome(done = {
                if (generation != configurationEpoch) return@saveHome
                if (incoming.optString("challengeContinuation").isNotEmpty()) {
                    activityContinuation = incoming.optString("challengeContinuation")
                }
                val study = merged.filter { !it.optBoolean("isReset") }
                enteredTasks.addAll(study.map { it.optString("id") })
                if (navigate) {
                    reviewFeedback = null
                    reviewQuestion = null
                    selected = emptyList()
                    textAnswer = ""
                    practiceFeedback = ""
                    // Bumping draftEdits before restoreDraft runs makes any draft load already in
                    // flight discard its result.
                    draftEdits += 1
                    showProjection(incoming.optString("id"), true)
                }
                if (navigate) {
                    // busy must be cleared before restoreDraft, because its callback ignores loads
                    // while busy is true.
                    busy = false
                    restoreDraft()
                    message = ""
                }
                update()
                onSaved?.invoke()
                if (hasBufferedCurrent()) flushAnswers()
                if (incoming.optString("phase") == "complete") refreshConfirmedState()
            })
        }
    }

    /**
     * Only the latest call takes effect: a result is dropped if the context, the key, the edit
     * count, busy or pending has changed, or if the load was not ok.
     */
    private fun restoreDraft() {
        val storeKey = draftKey() ?: return
        val draftContext = context
        val edits = draftEdits
        draftRestore = Triple(draftContext, storeKey, edits)
        port.call("load", obj("scope" to scope, "key" to storeKey)) { file ->
            if (draftContext != context || draftKey() != storeKey ||
                draftEdits != edits || busy || pending || !file.optBoolean("ok")
            ) return@call
            val saved = file.optString("value").takeIf { it.isNotEmpty() }?.let { parseSaved(file) }
            val remote = remoteChallengeDraft()
            val position = challengePosition(task.optString("id"))
            val remotePosition = position?.optInt("revision") ?: 0
            // Example: a saved draft with syncedPositionRevision 3 and a remote position revision
            // of 5 gives the remote draft. A saved draft without that field defaults to
            // Int.MAX_VALUE, so it always beats the remote one. With no saved draft, the remote
            // draft is used even if it is null.
            val currentDraft = if (saved == null ||
                (
                    remote != null &&
                    remotePosition > saved.optInt("syncedPositionRevision", Int.MAX_VALUE)
                )
            ) remote else saved
            // A null draft clears both answer fields.
            textAnswer = currentDraft?.optString("text").orEmpty()
            selected = currentDraft?.let { strings(it, "optionIDs") }.orEmpty()
            update()
        }
    }

    /*
     * Tracks a child's in-progress challenge rounds and applies server-delivered tasks to the
     * controller's shared state. receivedOnlineTask checks ownership and supported question forms and
     * merges vocabulary activity tasks. It then saves the task through local "save", and only inside
     * that callback does it change snapshot, screen and answer fields, guarded by configurationEpoch.
     * Challenge positions in snapshot "positions" are kept only when they match the task's child,
     * course, version and the course's reset generation, and an older revision never replaces a newer
     * one. currentQuestion and the input helpers decide which question is shown and how its answer is
     * typed or written.
     */
    /**
     * Returns the stored response for the current question only when the position's course,
     * version, generation, round and question all agree with the live task.
     */
    private fun remoteChallengeDraft(): JSONObject? {
        // A parent trial never reuses a child's server-owned round.
        if (isParentTrial || snapshot.optString("childID") != childID) return null
        if (task.optString("childID") != childID) return null
        if (task.optBoolean("isReset") || retiredTasks.contains(task.optString("id"))) {
            return null
        }
        val question = currentQuestion() ?: return null
        val course = task.optString("courseID")
        // Defaults to 0 when the course has no reset entry, so the position must then carry
        // learningGeneration 0.
        val generation = objects(snapshot, "learningResets").firstOrNull {
            it.optString("courseID") == course
        }?.let { it.optInt("generation") } ?: 0
        val position = challengePosition(task.optString("id")) ?: return null
        // Example: a task at version 3 in phase "makeup" and a position at version 3 with round
        // "first" gives null.
        if (position.optString("courseID") != course
            || position.optInt("version") != task.optInt("version")
            || position.optInt("learningGeneration") != generation
            || position.optString("round") != task.optString("phase")
            || position.optString("questionID") != question.optString("id")
        ) {
            return null
        }
        val offline = position.optJSONObject("response") ?: return null
        val ids = strings(offline, "optionIDs")
        val allowed = objects(question, "options").map { option -> option.optString("id") }.toSet()
        // Rejects duplicates and foreign ids: ["a","a"] has size 2 but a set size of 1, so it
        // gives null, and an id missing from the question's options also gives null. An empty
        // optionIDs list passes.
        return offline.takeIf { ids.size == ids.toSet().size && allowed.containsAll(ids) }
    }

    /**
     * Takes the first match; rememberChallengePosition keeps at most one challenge entry per
     * contextID.
     */
    private fun challengePosition(taskID: String): JSONObject? = objects(
        snapshot,
        "positions",
    ).firstOrNull {
        it.optString("kind") == "challenge" && it.optString("contextID") == taskID
    }

    private fun currentChallengePosition(
        position: JSONObject,
        received: JSONObject? = null,
    ): Boolean {
        val id = position.optString("contextID")
        if (retiredTasks.contains(id) || position.optString("kind") != "challenge") return false
        val course = position.optString("courseID")
        // Unlike remoteChallengeDraft, a course without a reset entry yields null here and skips
        // the generation check.
        val generation = objects(snapshot, "learningResets").firstOrNull {
            it.optString("courseID") == course
        }?.let { it.optInt("generation") }
        // Positions from another learning generation are stale.
        if (generation != null && generation != position.optInt("learningGeneration")) return false
        // Check against the received task when given, otherwise against the known one.
        val active = received ?: knownTasks[id] ?: return true
        // Example: a known task at version 4 against a position at version 3 gives false;
        // completed or reset tasks also reject the position.
        return active.optString("id") == id
            && active.optString("childID") == childID
            && active.optString("courseID") == course
            && active.optInt("version") == position.optInt("version")
            && !active.optBoolean("isReset")
            && active.optString("phase") != "complete"
    }

    /**
     * Positions that fail the currency check are dropped without any message.
     */
    fun confirmChallengePosition(position: JSONObject) {
        if (!currentChallengePosition(position)) return
        rememberChallengePosition(position)
    }

    private fun rememberChallengePosition(position: JSONObject) {
        val id = position.optString("contextID")
        // Keeps only strictly newer revisions: a stored revision 5 ignores an incoming 5 and is
        // replaced by an incoming 6.
        if (challengePosition(id)?.let { it.optInt("revision") >= position.optInt("revision") } == true) return
        // Removes the old challenge entry for this context and appends the new one.
        snapshot.put("positions", arr(objects(snapshot, "positions").filterNot {
            it.optString("contextID") == id && it.optString("kind") == "challenge"
        } + position))
    }

    private fun flushChallengePositions() {
        // Skipped for parent trials, during home restoration, before legal consent, and without a
        // token or child.
        if (isParentTrial || restoringHome || requiresLegalConsent || token.isEmpty() || childID.isEmpty()) return
        challengePositions.flush()
    }

    private fun receivedOnlineTask(
        received: JSONObject,
        answered: String? = null,
        continueQueue: (() -> Unit)? = null,
        replaceScreen: Boolean = true,
    ) {
        val epoch = configurationEpoch
        // Checked before any state is touched, so a mismatched task changes nothing.
        if (received.optString("childID") != childID) {
            fail("任务归属不匹配，请刷新课程。")
            return
        }
        // Unsupported question forms or materials block the whole task.
        val unsupported = objects(received, "questions").any {
            // A question whose interaction LearningStructuredResponse.from cannot parse also
            // counts as unsupported.
            it.optString("type") !in listOf(
                "singleChoice",
                "multipleChoice",
                "text",
                "wordOrder",
            ) || (it.has("interaction") && LearningStructuredResponse.from(it) == null)
        } || objects(received, "materials").any { !supportedMaterial(it) }
        if (unsupported) {
            fail("这轮题目仍有功能待适配，请使用现有客户端继续。")
            return
        }
        val continuation = received.optString("challengeContinuation")
        // An empty continuation keeps the previous one for vocabulary tasks; every other kind
        // clears it below.
        if (continuation.isNotEmpty()) activityContinuation = continuation
        if (received.optString("kind") == "vocabulary") {
            val replaced = objects(received, "activityTasks")
            // Every replacement task must share both the child and the received task's activity
            // key.
            if (replaced.any { it.optString("childID") != childID || activityKey(it) != activityKey(received) }) {
                fail("单词活动归属不匹配，请重新进入课程。")
                return
            }
            // An empty list keeps the known activity tasks unless they belong to another activity.
            activityTasks = if (replaced.isNotEmpty()) {
                replaced
            } else if (activityTasks.any { activityKey(it) != activityKey(received) }) {
                emptyList()
            } else {
                activityTasks
            }.map {
                if (it.optString("id") == received.optString("id")) savedTask(received) else it
            }.let { values ->
                if (values.any { it.optString("id") == received.optString("id") }) {
                    values
                } else {
                    values + savedTask(received)
                }
            }
        } else {
            activityTasks = emptyList()
            activityContinuation = ""
        }
        // Save the task locally before applying it.
        local(
            "save",
            obj(
                "scope" to scope,
                "key" to "task:${received.optString("id")}",
                "value" to savedTask(received).toString(),
            ),
        ) success@{
            // Ignore results for an older configuration or a retired task.
            if (epoch != configurationEpoch || retiredTasks.contains(received.optString("id"))) {
                // A stale result still clears busy, continues the queue and redraws, but changes
                // no task, snapshot or screen state.
                busy = false
                continueQueue?.invoke()
                update()
                return@success
            }
            rememberTasks(listOf(received))
            // A background update remembers the task but leaves the screen and the snapshot's task
            // list alone; a completed task triggers refreshConfirmedState.
            if (!replaceScreen) {
                continueQueue?.invoke()
                update()
                if (received.optString("phase") == "complete") {
                    refreshConfirmedState()
                }
                return@success
            }
            // Replaces the snapshot entry with the same id by the saved form of the received task.
            snapshot.put("tasks", arr(objects(snapshot, "tasks").filterNot { current ->
                current.optString("id") == received.optString("id")
            } + savedTask(received)))
            // A daily score replaces the stored entry for the same course.
            received.optJSONObject("dailyScore")?.let { score ->
                snapshot.put(
                    "dailyScores",
                    arr(
                        objects(
                            snapshot,
                            "dailyScores",
                        ).filterNot {
                            it.optString("courseID") == score.optString("courseID")
                        } + score,
                    ),
                )
            }
            // Feedback applies only to review tasks and matches the answered question id; with
            // answered null, nothing matches.
            val response = if (received.optString("kind") == "review") {
                objects(received, "results").firstOrNull {
                    it.optString("questionID") == answered
                }
            } else {
                null
            }
            reviewFeedback = response
            reviewQuestion = response?.let { result ->
                objects(received, "questions").firstOrNull {
                    it.optString("id") == result.optString("questionID")
                }?.let { question ->
                    JSONObject(question.toString()).apply {
                        put("answer", result.optJSONObject("answer"))
                        put("explanation", result.optString("explanation"))
                    }
                }
            }
            if (replaceScreen) {
                // Switching tasks resets the practice index, feedback and answer fields, and bumps
                // draftEdits.
                task = received
                practiceIndex = 0
                practiceFeedback = ""
                selected = emptyList()
                textAnswer = ""
                draftEdits += 1
                screen = "task"
            }
            busy = false
            message = ""
            update()
            continueQueue?.invoke()
            presentReviewFeedback()
            if (task.optString("kind") == "review") {
                // Prefills the answer fields with the child's first answer so the review shows it.
                reviewFeedback?.optJSONObject("firstAnswer")?.let { first ->
                    textAnswer = first.optString("text")
                    selected = strings(first, "optionIDs")
                }
                loadWallet()
                update()
            }
            if (task.optString("phase") == "complete") {
                // A finished vocabulary task moves on when the activity is not revealed or the
                // server sent no activity tasks. It tries the first unfinished activity task, then
                // the next assignment, then re-entry into this task, and otherwise reports a
                // failure.
                if (isVocabularyActivity() && (
                        !activityRevealed() || objects(
                            received,
                            "activityTasks",
                        ).isEmpty()
                        )
                ) {
                    busy = true
                    // busy is set before navigation and cleared only on the hasNext branch.
                    activityTasks.firstOrNull { it.optString("phase") != "complete" }?.let {
                        enterTask(it.optString("id"))
                    } ?: run {
                        val assignment = task.optJSONObject("activityAssignment")
                        when {
                            assignment?.optBoolean("hasNext") == true -> {
                                busy = false
                                startVocabulary(task.optString("vocabularyActivity"), task.optString("id"))
                            }

                            objects(received, "activityTasks").isEmpty() ->
                                enterTask(task.optString("id"))

                            else ->
                                fail("完整活动记录暂未读取，请重试继续学习。")
                        }
                    }
                } else {
                    // For non-review completions the wallet is cleared and then reloaded.
                    if (task.optString("kind") != "review") {
                        wallet = null
                        loadWallet()
                    }
                }
            } else {
                // A stored draft is restored only for unfinished tasks without review feedback.
                if (reviewFeedback == null) restoreDraft()
            }
            // Completed tasks and review tasks refresh the baseline after everything else has run.
            if (task.optString("phase") == "complete" || task.optString("kind") == "review") {
                refreshBaseline()
            }
        }
    }

    /**
     * Priority: a blocking installation gives null, then the trial's selected question, then the
     * review question, and finally the task question matching currentQuestionID in phases "first"
     * or "makeup".
     */
    fun currentQuestion(): JSONObject? {
        if (taskInstallation.blocks) return null
        trialSession?.selectedQuestion()?.let { return it }
        reviewQuestion?.let { return it }
        // Only rounds that are still being answered have a current question.
        val active = task.takeIf { it.optString("phase") in listOf("first", "makeup") } ?: return null
        return objects(active, "questions").firstOrNull {
            it.optString("id") == task.optString("currentQuestionID")
        }
    }

    /**
     * The last argument is true only on the practice screen when it was not opened from one of the
     * listed return screens.
     */
    internal fun questionAnswerInput(question: JSONObject): AnswerInputConfiguration? = resolveAnswerInput(
        question,
        course,
        inputRules(),
        screen == "practice" && practiceReturn !in listOf("task", "historyResult", "historyPractice", "notebook"),
    )

    internal fun questionRequiresHandwriting(question: JSONObject): Boolean {
        // With an ink device available, handwriting is never reported as required.
        if (InkDevice.available) return false
        // Falls back to requiresHandwriting(question) when no input configuration resolves.
        return questionAnswerInput(question)?.requiresHandwriting ?: requiresHandwriting(question)
    }

    internal fun usesEnglishAnswerKeyboard(): Boolean {
        // The English keyboard needs an active reader, no video being watched, no installation
        // block and an editable answer.
        if (!readerActive || questionVideo.watching || taskInstallation.blocks || !canEditAnswer()) return false
        val question = when (screen) {
            "task" -> currentQuestion()
            "practice" -> freeQuestion()
            else -> null
        } ?: return false
        val configuration = questionAnswerInput(question)
        // Only text questions without math and without required handwriting qualify, and
        // englishAnswerKeyboard makes the final decision.
        return question.optString("type") == "text"
            && !question.has("math")
            && !(configuration?.requiresHandwriting ?: requiresHandwriting(question))
            && englishAnswerKeyboard(question, configuration)
    }

    /**
     * Yields an empty list when the course state has no inputSettings.
     */
    private fun inputRules(): List<JSONObject> =
        courseState().optJSONObject("inputSettings")?.let { objects(it, "rules") } ?: emptyList()

    /*
     * Gates and records answers on the learning screens, keeping the typed text and the selected
     * option IDs in step with drafts and scoring. Edits pass through canEditAnswer, change textAnswer
     * or selected, bump draftEdits, then saveDraft stores them either through challengePositions or
     * the port's "save" call. Submission runs submit, then submitScoringAnswer, which captures and
     * stamps a slow-answer sample; persistScoringAnswer then buffers the answer or stages a row and
     * hands it to sendPending. The shared flags busy, pending, reviewFeedback and screen decide which
     * actions are allowed, and context plus navigationVersion are captured before async work so that
     * late callbacks are dropped.
     */
    /** Fails when the questions need handwriting that this device cannot offer yet. */
    private fun requiredInputUnavailable(
        questions: List<JSONObject>,
        content: JSONObject,
        useCourseDefault: Boolean
    ): Boolean {
        // Each question's resolved input decides handwriting, falling back to requiresHandwriting
        // when no configuration resolves; the set removes duplicates, so three handwriting
        // questions sharing one profile yield one language.
        val languages = questions.mapNotNull { question ->
            val input = resolveAnswerInput(question, content, inputRules(), useCourseDefault)
            val handwriting = input?.requiresHandwriting ?: requiresHandwriting(question)
            if (handwriting) {
                InkLanguage.of(
                    input?.profile
                        ?: question.optJSONObject("resolvedAnswerInput")?.optString("profile")
                        ?: ""
                )
            } else null
        }.toSet()
        // No handwriting question means nothing can block the start.
        if (languages.isEmpty()) return false
        // On a device with ink input the outcome depends only on language readiness; without it
        // the questions fail outright and true is returned.
        if (InkDevice.available) return handwritingNotPrepared(languages)
        fail("这些题目需要手写板，请在已支持的设备继续，或请家长调整答题输入设置。")
        return true
    }

    /** Starts preparing every recognition language that is not ready yet. */
    private fun handwritingNotPrepared(languages: Set<String>): Boolean {
        // With languages {a, b} and only a ready, b is prepared, the failure message is shown and
        // true is returned, so the caller must try again once preparation finishes.
        val missing = languages.filter { !InkDevice.ready(it) }
        if (missing.isEmpty()) return false
        missing.forEach { InkDevice.prepare(it) }
        fail("手写识别还在准备，请稍候再开始。准备好后不需要网络。")
        return true
    }

    /**
     * Drafts exist only on the task screen in the first or makeup phase with a current question;
     * trial keys use the phase and the question's own id, while normal keys use the task revision
     * and currentQuestionID, so a new revision never reads an older draft.
     */
    private fun draftKey(): String? =
        if (screen == "task" && task.optString("phase") in listOf("first", "makeup") && currentQuestion() != null) {
            if (isParentTrial) {
                "trialDraft:" + task.optString("id") + ":" + task.optString("phase") + ":" +
                    currentQuestion()?.optString("id")
            } else {
                "draft:" + task.optString("id") + ":" + task.optInt("revision") + ":" +
                    task.optString("currentQuestionID")
            }
        } else null

    /** Persist the current task draft under the phase and question that rendered it. */
    private fun saveDraft() {
        // A null key means nothing is saved; sender is captured so a late failure can tell whether
        // the page context has changed.
        val key = draftKey() ?: return
        val sender = context
        val response = obj("text" to textAnswer, "optionIDs" to arr(selected))

        // The warning is shown only if the same context and draft key are still active and no
        // submission is running, so a failure after navigation stays silent.
        fun failed() {
            if (sender == context && key == draftKey() && !busy) {
                message = "草稿暂未保存，请保持当前页面，完成后提交。"
                update()
            }
        }

        // Non-trial answers of at most 10,000 characters go to challengePositions with course
        // metadata; trial drafts and longer text fall through to the port's "save" call as a JSON
        // string.
        if (!isParentTrial && textAnswer.length <= 10_000) {
            val courseID = task.optString("courseID")
            // The generation comes from the learningResets entry for this course, or 0 when the
            // snapshot has none.
            val generation = objects(snapshot, "learningResets")
                .firstOrNull { it.optString("courseID") == courseID }
                ?.optInt("generation") ?: 0
            challengePositions.save(key, response, obj(
                "kind" to "challenge", "courseID" to courseID,
                "contextID" to task.optString("id"), "version" to task.optInt("version"),
                "questionID" to task.optString("currentQuestionID"),
                "round" to task.optString("phase"), "learningGeneration" to generation,
                "response" to response
            ), { failed() })
            return
        }
        // Only the failure branch is handled; a reply with ok set needs no action.
        port.call("save", obj("scope" to scope, "key" to key, "value" to response.toString())) {
            if (!it.optBoolean("ok")) failed()
        }
    }

    /** Whether the current answer may be edited right now. */
    private fun canEditAnswer(): Boolean =
        (trialSession?.allowed() ?: true) && !questionVideo.watching && !taskInstallation.blocks &&
        screen !in listOf("practiceQuestions", "trialQuestions") &&
        !(screen == "task" && trialResult() != null) && !busy && !(pending && screen == "task") &&
        practiceFeedback.length <= 0 && !(screen == "task" && reviewFeedback != null)

    fun editAnswer(value: String) {
        if (!canEditAnswer()) return
        // usageInteraction fires only for a real change, but the math state is invalidated and the
        // draft saved on every call.
        if (value != textAnswer) usageInteraction()
        mathAnswers.invalidate()
        draftEdits++
        textAnswer = value
        saveDraft()
        val question = if (screen == "practice") freeQuestion() else currentQuestion()
        if (question != null) {
            // Ink input is told about the new text under an identity built from the question and
            // its resolved input configuration.
            ink.textEdited(inkIdentity(question, questionAnswerInput(question)), value)
        }
        answerInputChanged()
    }

    /** Opens the choice menu for one field of a structured answer. */
    internal fun chooseStructuredAnswer(
        identity: String,
        index: Int,
        onDismiss: () -> Unit,
        anchor: () -> Frame
    ) {
        // The identity check ties the menu to the math answer currently shown, so a stale field
        // cannot open a menu.
        if (identity != mathAnswerIdentity || !readerActive || !questionImagesReady() || !canEditAnswer()) return
        val question = (if (screen == "practice") freeQuestion() else currentQuestion()) ?: return
        val response = LearningStructuredResponse.from(question) ?: return
        // Blank-type responses are typed, not picked, so they get no menu; out-of-range field
        // indexes are ignored.
        if (response.kind == "blanks" || index < 0 || index >= response.labels.size) return
        val draft = response.draft(textAnswer)
        // With unique choices, options already used by another field are disabled.
        val disabled = if (response.uniqueChoices) {
            // Choice values are 1-based strings, so with fields ["2", "", "1"] and index 1,
            // choices 0 and 1 are disabled.
            response.choices.indices.filter { choice ->
                draft.indices.any { it != index && draft[it] == (choice + 1).toString() }
            }.toSet()
        } else emptySet()
        val options = if (draft[index].isEmpty()) response.choices else response.choices + "清除选择"
        // The clear entry is appended only when the field already holds a value; picking it gives
        // an index equal to choices.size, which maps to "" and clears the field.
        coursePicker.open(options, -1, anchor, "关闭选择菜单", false, true, disabled, onDismiss) { picked: Int ->
            val value = if (picked < response.choices.size) (picked + 1).toString() else ""
            editStructuredField(identity, index, value, true)
        }
    }

    internal fun editStructuredField(identity: String, index: Int, value: String, choice: Boolean) {
        if (identity != mathAnswerIdentity || !readerActive || !questionImagesReady() || !canEditAnswer()) return
        val question = (if (screen == "practice") freeQuestion()
            else if (screen == "task") currentQuestion()
            else null) ?: return
        val response = LearningStructuredResponse.from(question) ?: return
        // Blank-type responses accept only typed values and other kinds accept only picks; values
        // longer than 120 characters are refused.
        if (index < 0 || index >= response.labels.size || value.length > 120 ||
            choice != (response.kind != "blanks")
        ) return
        val draft = response.draft(textAnswer).toMutableList()
        // A non-empty pick must name a known choice and, with unique choices, must not already sit
        // in another field; an empty value clears without these checks.
        if (choice && value.isNotEmpty()) {
            if (response.choice(value) == null) return
            if (response.uniqueChoices && draft.indices.any { it != index && draft[it] == value }) return
        }
        // An unchanged value skips editAnswer entirely, and a serialized draft over 2000
        // characters is dropped rather than truncated.
        if (value != draft[index]) {
            draft[index] = value
            val text = arr(draft).toString()
            if (text.length > 2000) return
            editAnswer(text)
        }
        // Picks trigger update here, while typed values rely on the answerInputChanged call inside
        // editAnswer.
        if (choice) update()
    }

    fun resetWordOrder() {
        if (trialSession?.allowed() == false) return
        if (questionVideo.watching) return
        val question = if (screen == "practice") freeQuestion()
            else if (screen == "task") currentQuestion()
            else null
        if (question?.optString("type") != "wordOrder" || !questionImagesReady() || busy ||
            (pending && screen == "task")
        ) return
        if (practiceFeedback.isNotEmpty()) return
        // Clearing is refused while review feedback or a trial result is on screen, so the shown
        // answer stays intact.
        if (reviewFeedback == null && !(screen == "task" && trialResult() != null)) {
            selected = emptyList()
            draftEdits++
            saveDraft()
            update()
        }
    }

    fun selectOption(id: String) {
        if (trialSession?.allowed() == false) return
        if (questionVideo.watching || taskInstallation.blocks ||
            screen in listOf("practiceQuestions", "trialQuestions") || !questionImagesReady() ||
            (screen == "task" && trialResult() != null) || busy || (pending && screen == "task")
        ) return
        if (practiceFeedback.isNotEmpty()) return
        if (screen == "task" && reviewFeedback != null) return
        val question = if (screen == "practice") freeQuestion() else currentQuestion()
        val type = question?.optString("type")
        // Single-choice questions replace the selection; multiple-choice and word-order questions
        // toggle the id, so [a, b] with a gives [b] and with c gives [a, b, c], keeping tap order.
        selected = if (type != "multipleChoice" && type != "wordOrder") listOf(id)
            else if (id in selected) selected - id
            else selected + id
        draftEdits++
        saveDraft()
        update()
    }

    fun submit() {
        if (questionVideo.watching || !questionImagesReady() || busy || screen != "task") return
        stopSpeech()
        // Checks run in a fixed order: a trial result returns to pending, shown review feedback
        // advances, handwriting questions fail, a pending row is retried, and only then is a new
        // answer scored.
        if (trialResult() != null) {
            trialSession?.returnToPending()
            return
        }
        if (reviewFeedback != null) {
            continueReview()
            return
        }
        val question = currentQuestion()
        if (question != null && questionRequiresHandwriting(question)) {
            fail("这道题需要手写板，请在已支持的设备继续。")
            return
        }
        if (pending) {
            retry()
            return
        }
        val current = currentQuestion() ?: return
        if (!answerReady(current)) {
            fail("请先完成当前题的答案。")
            return
        }
        // Text is sent only for questions of type "text"; other types send empty text with the
        // selected option IDs.
        submitScoringAnswer(current, obj(
            "text" to (if (current.optString("type") == "text") textAnswer else ""),
            "optionIDs" to arr(selected)
        ))
    }

    fun revealReviewAnswer() {
        // Revealing works only on review tasks with no feedback showing and nothing in flight.
        if (questionVideo.watching || busy || pending || reviewFeedback != null ||
            task.optString("kind") != "review"
        ) return
        val question = currentQuestion() ?: return
        if (questionRequiresHandwriting(question)) {
            fail("这道题需要手写板，请在已支持的设备继续。")
            return
        }
        stopSpeech()
        // The reveal is scored as an empty answer with the reveal flag set.
        submitScoringAnswer(question, obj("text" to "", "optionIDs" to arr(emptyList<String>())), true)
    }

    fun continueReview() {
        if (questionVideo.watching || busy || reviewFeedback == null) return
        stopSpeech()
        // Clearing the feedback and the answer state prepares a fresh input for the next review
        // question.
        reviewFeedback = null
        reviewQuestion = null
        textAnswer = ""
        selected = emptyList()
        message = ""
        update()
    }

    private fun submitScoringAnswer(question: JSONObject, originalAnswer: JSONObject, reveal: Boolean = false) {
        // The sample is captured before begin, and sender and version are read then so that the
        // stamping callback can detect navigation.
        val sample = slowAnswers.capture(reveal)
        val sender = context
        val version = navigationVersion
        // When begin refuses, nothing is armed or stamped.
        if (!begin()) return
        if (task.optString("kind") == "review") {
            // Review tasks arm feedback for this question's id before the answer is stored.
            answerFeedback.arm(feedbackKey(question.optString("id")))
        }
        slowAnswers.stamp(sample) { stamped ->
            // Drop the answer if the page moved on while the sample was being stamped.
            if (sender == context && version == navigationVersion && screen == "task") {
                persistScoringAnswer(question, originalAnswer, reveal, stamped)
            }
        }
    }

    private fun persistScoringAnswer(
        question: JSONObject,
        originalAnswer: JSONObject,
        reveal: Boolean,
        sample: JSONObject?
    ) {
        // Tasks that canBuffer accepts take the buffered path and never stage a row.
        if (task.canBuffer()) {
            saveBufferedAnswer(question, originalAnswer, reveal, sample)
            return
        }
        val revision = task.optInt("revision")
        val taskID = task.optString("id")
        // Revision, task id and the activity record are read before the async calls, so they
        // reflect the task at submission time.
        val record = activityRecord(question, task)
        // The generated id serves as both the operation ID in the payload and the staged row's id.
        local("uuid", obj()) { id ->
            val payload = obj(
                "operationID" to id.optString("value"), "revision" to revision,
                "questionID" to question.optString("id"), "answer" to originalAnswer
            )
            if (reveal) payload.put("reveal", true)
            val row = obj(
                "scope" to scope, "id" to id.optString("value"),
                "taskID" to taskID, "payload" to payload.toString()
            )
            if (record != null) row.put("activityRecord", record)
            // After staging, the slow-answer sample is tied to the row id; a task retired
            // meanwhile only clears busy, otherwise the row becomes pending and is sent.
            local("stage", row, { slowAnswers.saved(sample, row.optString("id")) }) {
                if (taskID in retiredTasks) {
                    busy = false
                    update()
                } else {
                    pendingRow = row
                    pending = true
                    sendPending()
                }
            }
        }
    }

    /*
     * Records child answers locally first and confirms them with the server later. saveBufferedAnswer
     * checks the answer against the current task, normalizes the texts and scores them on the device.
     * It then stages a journal row whose state is pending, or retired when the task is retired.
     * flushAnswers sends up to 50 pending rows to task-answers/batch, verifies the confirmed tasks
     * against knownTasks and settles them through port. Async callbacks compare navigationVersion,
     * configurationEpoch and context against values captured at the start so they can tell when the
     * screen or setup changed. syncingAnswers keeps one batch in flight at a time.
     */
    /**
     * Scores one answer on the device and stages it as a journal row, chaining normalize, uuid and
     * stage calls so each step runs only after the previous one returns.
     */
    private fun saveBufferedAnswer(
        question: JSONObject,
        answer: JSONObject,
        skipLocalScore: Boolean,
        latency: JSONObject?
    ) {
        // With skipLocalScore the answer is not validated, and it is later marked reveal with
        // localCorrect false.
        if (!skipLocalScore) bufferedAnswerError(
            question,
            answer.optString("text"),
            answer.strings("optionIDs")
        )?.let { return fail(it) }
        val source = task
        val taskID = source.optString("id")
        val phase = source.optString("phase")
        // Only first and makeup phases of an entered, non-reset task accept answers.
        if (taskID !in enteredTasks || phase !in listOf(
                "first",
                "makeup"
            ) || source.optBoolean("isReset")
        ) {
            return fail("请重新进入这轮挑战后继续。")
        }
        // Grading uses the task's own copy of the question matched by id, not the question object
        // passed in.
        val gradingQuestion =
            source.objects("gradingQuestions").firstOrNull { it.optString("id") == question.optString("id") }
                ?: return fail("本机原题暂未读取，请重新进入挑战。")
        val gradingTexts = gradingNormalizationTexts(gradingQuestion, answer.optString("text"))
        val generation = navigationVersion
        local(
            "normalize",
            obj("texts" to arr(gradingTexts))
        ) { normalizedValue ->
            val texts = normalizedValue.strings("texts")
            // Normalized texts are paired with the originals by position, so any count mismatch
            // would misalign them and the save is abandoned.
            if (texts.size != gradingTexts.size) return@local fail("答案暂未保存，请重试。")
            // Scoring and math feedback look texts up here and fall back to the raw text when a
            // text has no normalized form.
            val normalizedMap = gradingTexts.zip(texts).toMap()
            val correct = !skipLocalScore && practiceCorrect(
                gradingQuestion,
                answer.optString("text"),
                answer.strings("optionIDs")
            ) { normalizedMap[it] ?: it }
            val mathFeedback = if (skipLocalScore) "" else LearningMath.feedback(
                gradingQuestion,
                answer.optString("text")
            ) { normalizedMap[it] ?: it }
            // One generated value serves as both the operationID sent to the server and the
            // journal row id, which lets settleBatch match rows to submissions.
            local("uuid", obj()) { identifier ->
                val payload = obj(
                    "operationID" to identifier.optString("value"),
                    "revision" to source.optInt("revision"),
                    "questionID" to gradingQuestion.optString("id"),
                    "answer" to answer
                )
                if (skipLocalScore) payload.put("reveal", true)
                val localResult = obj(
                    "buffered" to true,
                    "round" to phase,
                    "localCorrect" to correct,
                    "mathFeedback" to mathFeedback
                )
                // Payload and metadata are stored as JSON strings; flushAnswers rebuilds the
                // submission from the row.
                val bufferedRecord = obj(
                    "scope" to scope,
                    "id" to identifier.optString("value"),
                    "taskID" to taskID,
                    "payload" to payload.toString(),
                    "metadata" to localResult.toString()
                )
                activityRecord(gradingQuestion, source)?.let {
                    bufferedRecord.put("activityRecord", it)
                }
                // The extra lambda hands the latency and row id to slowAnswers alongside the stage
                // call.
                local("stage", bufferedRecord, {
                    slowAnswers.saved(latency, bufferedRecord.optString("id"))
                }) { staged ->
                    val entry = JSONObject(localResult.toString())
                    entry.put("id", bufferedRecord.optString("id"))
                    entry.put("taskID", taskID)
                    entry.put("payload", payload.toString())
                    entry.put("state", if (taskID in retiredTasks) "retired" else "pending")
                    journalRows = journalRows + entry
                    // Retired rows never reach the server because flushAnswers only takes pending
                    // rows.
                    if (taskID in retiredTasks) {
                        // 已退役的任务只把答案留在本机
                        busy = false
                        update()
                        return@local
                    }
                    if (task.optString("id") == taskID) showProjection(taskID)
                    // 只有保存期间没有发生页面跳转，才清空输入并展示复习反馈
                    val active = generation == navigationVersion
                    if (active) busy = false
                    if (active) {
                        selected = emptyList()
                        textAnswer = ""
                        // Incremented whenever the input is cleared after a save, marking a new
                        // draft.
                        draftEdits++
                        if (source.optString("kind") == "review") {
                            // The question is copied through its string form before answer and
                            // explanation are added, so the caller's object stays unchanged.
                            reviewQuestion = JSONObject(question.toString()).also {
                                it.put("answer", gradingQuestion.optJSONObject("answer"))
                                it.put("explanation", gradingQuestion.optString("explanation"))
                            }
                            reviewFeedback = obj(
                                "questionID" to gradingQuestion.optString("id"),
                                "firstAnswer" to answer,
                                "firstCorrect" to correct,
                                "answer" to gradingQuestion.optJSONObject("answer"),
                                "explanation" to gradingQuestion.optString("explanation"),
                                "points" to 0,
                                "localResult" to true,
                                "mathFeedback" to mathFeedback
                            )
                            // Review tasks show the submitted answer again next to the feedback,
                            // so the fields just cleared are refilled.
                            textAnswer = answer.optString("text")
                            selected = answer.strings("optionIDs")
                        }
                    }
                    message = ""
                    update()
                    // Feedback is presented only if the child is still on the task screen of the
                    // same review task.
                    if (generation == navigationVersion && screen == "task" && task.optString("id") == taskID && source.optString("kind") == "review") {
                        presentReviewFeedback()
                    }
                    // 任务完成后提交缓存的答案；单词挑战要等揭晓后再提交
                    if (task.optString("phase") == "complete" && (!isVocabularyActivity() || activityRevealed())) {
                        flushAnswers()
                    }
                }
            }
        }
    }

    fun retry() {
        // Pending local answers take priority: if any exist and no other send is pending, only a
        // flush is attempted.
        if (bufferedPendingCount > 0 && !pending) {
            flushAnswers()
            return
        }
        if (!begin()) return
        sendPending()
    }

    private fun refreshConfirmedState() {
        // Non-2xx responses leave the wallet unchanged; refreshBaseline starts at once without
        // waiting for this response.
        authorized("rewards?childID=$childID", null) { response ->
            val status = response.optInt("status")
            if (status in 200..299) {
                wallet = decoded(response).optInt("availablePoints")
                update()
            }
        }
        refreshBaseline()
    }

    fun flushAnswers() {
        // No batch starts while home is restoring, legal consent is outstanding, a batch is in
        // flight, or there is no session or child.
        if (restoringHome || requiresLegalConsent || syncingAnswers) return
        if (token.isEmpty() || childID.isEmpty()) return
        val rows = journalRows.filter {
            it.optBoolean("buffered") && it.optString("state") == "pending"
        }.take(50)
        if (rows.isEmpty()) return
        syncingAnswers = true
        lastAnswerSync = milliseconds()
        val contextSnapshot = context
        val configurationSnapshot = configurationEpoch
        // Several rows for one task collapse into one entry in taskIDs, which is the set the
        // confirmed tasks must equal.
        val rowIDs = rows.mapTo(mutableSetOf()) { it.optString("id") }
        val taskIDs = rows.mapTo(mutableSetOf()) { it.optString("taskID") }
        if (screen == "task" && displayTask().optBoolean("localPending")) update()
        authorized(
            "task-answers/batch", obj(
                "childID" to childID,
                "responseFormat" to "answerResults@1",
                "answers" to arr(rows.map {
                    obj(
                        "taskID" to it.optString("taskID"),
                        "submission" to submission(it)
                    )
                })
            )
        ) { response ->
            if (contextSnapshot != context) return@authorized
            if (configurationSnapshot != configurationEpoch) {
                syncingAnswers = false
                return@authorized update()
            }
            val status = response.optInt("status")
            val payload = decoded(response)
            if (status in 200..299) {
                val tasks = payload.objects("tasks")
                // 确认结果必须正好覆盖提交的任务，且每个任务与本机已知的课程和版本一致
                val fresh = tasks.mapTo(mutableSetOf()) { it.optString("id") } == taskIDs
                // For example, if rows covered tasks A and B but the response holds only A, or A's
                // version differs from knownTasks, nothing is settled.
                if (!fresh || tasks.any { it.optString("childID") != childID || knownTasks[it.optString("id")]?.optString("courseID") != it.optString("courseID") || knownTasks[it.optString("id")]?.optInt("version") != it.optInt("version") }) {
                    return@authorized flushAnswersFailed("暂时无法核对确认结果，原答案已保留。")
                }
                // Confirmed tasks are merged first; settleBatch then persists them together with
                // the row ids, and flushAnswersSettled handles the result.
                val savedTasks = tasks.map { mergeTask(it) }
                port.call(
                    "settleBatch",
                    obj(
                        "scope" to scope,
                        "ids" to arr(rowIDs),
                        "tasks" to arr(
                            savedTasks.map {
                                obj(
                                    "id" to it.optString("id"),
                                    "value" to it.toString()
                                )
                            }
                        )
                    )
                ) {
                    acceptFlushedAnswers(contextSnapshot, this, configurationSnapshot, savedTasks, taskIDs, rowIDs, it)
                }
            } else if (status == 409 && payload.optString("code") in listOf(
                    "revision_conflict",
                    "course_reset",
                    "makeup_expired",
                    "task_retired"
                )
            ) {
                // A follow-up flush runs only when reconciling actually reduced the pending count,
                // so rows that stay pending cannot trigger an endless resend loop.
                val pendingBefore = bufferedPendingCount
                reconcileBufferedTasks(taskIDs.toList(), rows) { removed, makeupClosed ->
                    if (removed && bufferedPendingCount < pendingBefore) {
                        answerSyncMessage =
                            if (makeupClosed) "家长已重新安排这门课，这台设备上还没上传的作答不再计分，请按新的安排继续。"
                            else "进度已变化，原答案已保留待核对。其他课程可以继续学习。"
                        syncingAnswers = false
                        update()
                        flushAnswers()
                    } else {
                        flushAnswersFailed("原答案已保留，暂时无法核对进度，稍后自动重试。")
                    }
                }
            } else if (status == 401) {
                // A 401 ends the session instead of scheduling a retry.
                expireSession()
            } else {
                // A status of 0 is read as no network and gets the offline message.
                val offline = status == 0
                flushAnswersFailed(
                    if (offline) "答案已保存在本机，联网后会自动确认。" else "答案已保存在本机，确认暂未完成，可稍后重试。"
                )
            }
        }
    }

    /**
     * Ends the current batch and schedules the next attempt; the rows themselves stay pending.
     */
    private fun flushAnswersFailed(message: String) {
        syncingAnswers = false
        makeupAfterBankingTaskID = null
        // Failures are counted before the delay is computed: the first failure waits 2000 shl 1 =
        // 4000 ms, then 8000, 16000 and 32000. From the fifth failure on the shift stays at 5,
        // giving 64000, which is clipped to 60000.
        answerFailures++
        // 指数退避，最长 60 秒
        retryAnswersAt =
            milliseconds() + minOf(60_000L, 2_000L shl answerFailures.coerceAtMost(5))
        answerSyncMessage = message
        update()
    }

    /*
     * Drives a child's learning screen and keeps answers buffered on the device in step with the
     * server. Buffered answers live in journalRows with a state of pending, accepted or conflict.
     * sendPending posts a single row, and reconcileBufferedTasks walks buffered task IDs one at a
     * time: it fetches each task, marks conflicting pending rows through the port, and caches the task
     * again before moving to the next ID. Callbacks compare a captured context or configurationEpoch
     * with the current one and drop results that arrive after it changed. makeup waits until pending
     * answers are banked, and acceptFlushedAnswers resumes it afterwards.
     */
    /**
     * Set by makeup when pending rows block it; acceptFlushedAnswers either runs makeup again or
     * clears this.
     */
    private var makeupAfterBankingTaskID: String? = null

    // Applies a stored answer flush: accepts the confirmed rows and refreshes what depends on them.
    private fun acceptFlushedAnswers(
        flushContext: String, controller: LearningController, epoch: Int, cachedTasks: List<JSONObject>,
        answeredIDs: Set<String>, reconciledIDs: Set<String>, saved: JSONObject,
    ) {
        // A flush from another context is ignored completely and even leaves syncingAnswers
        // untouched.
        if (flushContext != controller.context) return
        if (!saved.optBoolean("ok")) { controller.flushAnswersFailed("确认结果暂未保存，原答案仍保留，请重试。"); return }
        // On an epoch change only the syncing flag is cleared, so the rows stay pending for a
        // later flush.
        if (epoch != controller.configurationEpoch) { controller.syncingAnswers = false; controller.update(); return }
        // Only rows that are both reconciled and still pending become accepted, so a row already
        // in conflict keeps that state.
        val accepted = controller.journalRows.filter { it.optString("id") in reconciledIDs && it.optString("state") == "pending" }
        for (row in accepted) row.put("state", "accepted")
        controller.rememberTasks(cachedTasks)
        if (answeredIDs.contains(controller.task.optString("id")) || controller.activityTasks.any { it.optString("id") in answeredIDs })
            controller.showProjection(controller.task.optString("id"))
        // Visible feedback is swapped for the result with the same questionID from the refreshed
        // task; with no match the old feedback stays.
        controller.reviewFeedback?.let { pending ->
            val refreshed = controller.knownTasks[controller.task.optString("id")]
                ?.let { objects(it, "results") }?.firstOrNull { it.optString("questionID") == pending.optString("questionID") }
            if (refreshed != null) {
                controller.reviewFeedback = refreshed
                controller.presentReviewFeedback()
            }
        }
        controller.syncingAnswers = false; controller.answerFailures = 0
        controller.answerSyncMessage = ""
        controller.update()
        controller.saveHome {}
        // Order matters here: refresh confirmed state for completed or review tasks, flush answers
        // buffered in the meantime, then resume or drop the deferred makeup, and flush learning
        // last.
        if (cachedTasks.any { it.optString("phase") == "complete" || it.optString("kind") == "review" }) controller.refreshConfirmedState()
        if (controller.bufferedPendingCount > 0) controller.flushAnswers()
        if (controller.makeupAfterBanking) controller.makeup() else controller.makeupAfterBankingTaskID = null
        controller.flushLearning()
    }

    // Checks each buffered task against the server and marks its pending rows as conflicts when the server copy moved on.
    private fun reconcileBufferedTasks(ids: List<String>, batch: List<JSONObject>, withdrawn: Boolean = false,
        done: (Boolean, Boolean) -> Unit) {
        // An empty list ends the walk with success, handing back the withdrawn flag gathered from
        // earlier tasks.
        val taskID = ids.firstOrNull() ?: return done(true, withdrawn)
        val controller = this
        authorized("tasks/$taskID", null) { response ->
            val fresh = controller.decoded(response)
            // batch must hold an answer for every ID in ids, because first has no fallback.
            val answer = batch.first { it.optString("taskID") == taskID }
            val recovery = submission(answer)
            // For example, status 404 counts as a conflict whatever the body says. Status 200 with
            // revision 7 against a submitted 6 is a conflict, and status 500 is not.
            val authoritativeReset = listOf(404, 410).contains(response.optInt("status")) || fresh.optString("code") == "course_reset"
            val conflict = authoritativeReset || response.optInt("status") in 200..<300 && (
                fresh.optInt("revision") != recovery.optInt("revision") ||
                    fresh.optBoolean("isReset") || fresh.optBoolean("makeupExpired"))
            // Purge is narrower than conflict: a 404 conflicts but does not purge, while 410,
            // course_reset or a 2xx reset does.
            val purge = response.optInt("status") == 410 || fresh.optString("code") == "course_reset"
                || (response.optInt("status") in 200..<300 && fresh.optBoolean("isReset"))
            // A valid copy owned by this child is stored. Otherwise, on a conflict, the known copy
            // is cloned through toString and marked reset and not available for makeup, so the
            // cached object is not changed in place.
            if (response.optInt("status") in 200..<300 && fresh.optString("id") == taskID && fresh.optString("childID") == controller.childID) controller.rememberTasks(listOf(fresh))
            else if (conflict) controller.knownTasks[taskID]?.let {
                controller.rememberTasks(listOf(JSONObject(it.toString()).apply { put("isReset", true); put("canMakeup", false) }))
            }
            if (conflict) {
                val pendingRows = controller.journalRows.filter { it.optString("taskID") == taskID && it.optString("state") == "pending" }
                // Rows are marked one by one, and a failure stops the walk and reports false.
                controller.markBufferedConflicts(pendingRows) { ok ->
                    if (ok) reconcileNext(controller, taskID, done, withdrawn, purge, ids, batch)
                    else done(false, withdrawn || purge)
                }
            } else reconcileNext(controller, taskID, done, withdrawn, purge, ids, batch)
        }
    }

    private fun reconcileNext(
        controller: LearningController, taskID: String, done: (Boolean, Boolean) -> Unit,
        withdrawn: Boolean, purged: Boolean, ids: List<String>, batch: List<JSONObject>,
    ) {
                // The open task's projection is refreshed before its copy is cached again.
                if (controller.task.optString("id") == taskID) controller.showProjection(taskID)
                val value = controller.knownTasks[taskID]
                    ?: return done(false, withdrawn || purged)
                val context = controller.context
                // The next ID is handled only after this cache write succeeds, which keeps the
                // tasks strictly in order.
                controller.port.call("cacheTasks", obj("scope" to controller.scope,
                    "tasks" to arr(listOf(obj("id" to taskID, "value" to value.toString(), "recoverable" to true)))
                )) {
                    if (context != controller.context) return@call
                    if (it.optBoolean("ok")) controller.reconcileBufferedTasks(ids.drop(1), batch, withdrawn || purged, done)
                    else done(false, withdrawn || purged)
                }
    }

    /**
     * Marks rows in sequence, and an empty list reports success at once.
     */
    private fun markBufferedConflicts(rows: List<JSONObject>, done: (Boolean) -> Unit) {
        val row = rows.firstOrNull() ?: return done(true)
        val context = this.context
        port.call("conflict", obj("scope" to scope, "id" to row.optString("id"))) {
            if (context != this.context) return@call
            if (!it.optBoolean("ok")) return@call done(false)
            // The row changes in memory only after the port confirms the write.
            row.put("state", "conflict")
            markBufferedConflicts(rows.drop(1), done)
        }
    }

    private fun sendPending() {
        val row = pendingRow ?: return fail("没有待提交答案。")
        val taskID = row.optString("taskID")
        // The row stores its request body as a JSON string.
        val body = JSONObject(row.optString("payload"))
        val epoch = configurationEpoch
        authorized("tasks/$taskID/answers", body) { response ->
            if (epoch != configurationEpoch || taskID in retiredTasks) return@authorized
            val status = response.optInt("status")
            // A body that cannot be parsed becomes an empty object, which then fails the ID check
            // below.
            val refreshed = try { JSONObject(response.optString("body")) } catch (e: Throwable) { obj() }
            if (status in 200..<300 && refreshed.optString("id") == taskID && refreshed.optString("childID") == childID) {
                local("settle", obj("scope" to scope, "id" to row.optString("id"), "taskID" to taskID,
                    "value" to savedTask(refreshed).toString())) {
                    pending = false; pendingRow = null
                    receivedTask(refreshed, body.optString("questionID"),
                        navigate = screen == "task" && task.optString("id") == taskID)
                }
            } else if (status == 409) request("tasks/$taskID") { serverTask ->
                if (serverTask.optString("id") != taskID || serverTask.optString("childID") != childID)
                    return@request fail("无法核对任务归属，请重试。")
                local("conflict", obj("scope" to scope, "id" to row.optString("id"))) {
                    // The server copy replaces the shown task, and serverProgressReady lets the
                    // user accept it.
                    task = serverTask; pending = false; pendingRow = null; conflict = true
                    serverProgressReady = true; busy = false
                    message = if (serverTask.optBoolean("isReset")) "家长已重新安排这门课，这台设备上还没上传的作答不再计分，请按新的安排继续。" else "进度已更新，原答案已保留。"
                    update()
                }
            }
            else if (status == 401) expireSession()
            else fail(if (status == 0) "答案已保存，尚未确认。联网后点击重试。"
                else refreshed.optString("error").ifEmpty { "提交未确认，请重试原答案。" })
        }
    }

    fun acceptServerProgress() {
        if (screen == "task" && canUseServerProgress && !busy) {
            val taskID = task.optString("id")
            val ids = journalRows.filter { it.optString("taskID") == taskID && it.optString("state") == "conflict" }
                .map { it.optString("id") }
            // The union is saved first, so a failed save leaves acknowledgedConflicts unchanged.
            val acknowledged = acknowledgedConflicts + ids
            savingConflictAcknowledgements = true
            busy = true
            update()
            local("save", obj("scope" to scope, "key" to "conflictAcknowledgements",
                "value" to obj("ids" to arr(acknowledged)).toString()), onFailure = {
                savingConflictAcknowledgements = false
                fail("本机暂未保存这次确认，请重试。原答案已保留。")
            }) {
                savingConflictAcknowledgements = false
                acknowledgedConflicts.addAll(ids)
                busy = false
                // Other unacknowledged conflicts on the task keep the screen in conflict mode.
                conflict = hasUnacknowledgedConflict(taskID)
                serverProgressReady = conflict
                selected = emptyList()
                textAnswer = ""
                message = ""
                update()
            }
        }
    }

    fun makeup() {
        if (screen == "task") {
            // A vocabulary round must be fully revealed before any makeup.
            if (isVocabularyActivity() && !activityRevealed()) {
                fail("请先完成本轮全部单词。")
                return
            }
            // Vocabulary activities check every activity task, and otherwise only the current task
            // is checked.
            val ids = (if (isVocabularyActivity()) activityTasks else listOf(task)).map { it.optString("id") }.toSet()
            // Pending answers are banked first; the makeup resumes once they are confirmed.
            if (journalRows.any { it.optString("taskID") in ids && it.optString("state") == "pending" }) {
                makeupAfterBankingTaskID = task.optString("id")
                answerSyncMessage = ""
                flushAnswers()
                update()
                return
            }
            // This is read before the ID is cleared, and it decides whether finding no target
            // shows a message.
            val afterBanking = makeupAfterBanking
            makeupAfterBankingTaskID = null
            // For vocabulary the first task that allows makeup is chosen, and the activity
            // continuation is passed along.
            val target = if (isVocabularyActivity()) activityTasks.firstOrNull { it.optBoolean("canMakeup") }
                else task.takeIf { it.optBoolean("canMakeup") }
            if (target != null) {
                startMakeup(target, if (isVocabularyActivity()) activityTasks else listOf(target), activityContinuation)
                return
            }
            // A direct call that finds no makeup target does nothing visible.
            if (afterBanking) {
                answerSyncMessage = "这一轮的错题已经不能补答了，可以先练一练错题。"
                update()
            }
        }
    }

    /*
     * Drives screen navigation and task actions for a learning flow. A single string names the current
     * screen, and per-screen return fields record where the back action should land. Back handling
     * first lets overlays, menus, trial flows and nested components take the press. It then maps the
     * current screen to a return target, runs any pending practice-return action and reloads data for
     * the destination. Makeup checks journal rows and keeps only first-missed questions. Lesson,
     * study-item and practice queries branch on whether a supplemental lesson is being browsed.
     */
    /**
     * One-shot callback run after leaving practice or practiceComplete. It is cleared before being
     * invoked, so it fires at most once per assignment.
     */
    private var onPracticeReturn: (() -> Unit)? = null

    // Makeup only starts once no original answer of these tasks is still waiting for confirmation.
    internal fun startMakeup(target: JSONObject, makeupTasks: List<JSONObject>, continuation: String) {
        // Makeup task IDs go into a set so journal rows can be matched by taskID. Duplicate IDs
        // collapse.
        val taskIDs = makeupTasks.map { it.optString("id") }.toSet()
        if (journalRows.any { it.optString("taskID") in taskIDs && it.optString("state") == "pending" }) {
            // Sets the waiting message, flushes answers and redraws, then returns without any
            // makeup request. The caller has to start makeup again later.
            answerSyncMessage = "\u539f\u7b54\u6848\u4ecd\u5f85\u786e\u8ba4\uff0c\u786e\u8ba4\u540e\u518d\u5f00\u59cb\u8865\u7b54\u3002"
            flushAnswers()
            update()
            return
        }
        // Makeup needs all three: phase complete, canMakeup true and isReset false. Otherwise the
        // method ends silently with no message.
        if (target.optString("phase") == "complete" && target.optBoolean("canMakeup") && !target.optBoolean("isReset")) {
            // For each task, only results whose firstCorrect equals false mark a question as
            // missed. Example: results q1 false and q2 true keep only question q1 from that task's
            // questions.
            val questions = makeupTasks.flatMap { item ->
                val missed = objects(item, "results").filter { it.opt("firstCorrect") == false }
                    .map { it.optString("questionID") }.toSet()
                objects(item, "questions").filter { it.optString("id") in missed }
            }
            // requiredInputUnavailable is checked first. Because of short-circuiting, begin() is
            // not called at all when required input is missing.
            if (!requiredInputUnavailable(questions, obj(), false) && begin()) {
                // Requests makeup for the target task at its current revision.
                // includeChallengePosition is false during a parent trial, and the continuation
                // string is passed through unchanged.
                taskRequest(
                    "tasks/" + target.optString("id") + "/makeup",
                    obj(
                        "revision" to target.optInt("revision"),
                        "capabilities" to arr(capabilities),
                        "prefetchActivity" to true,
                        "localGrading" to true,
                        "includeChallengePosition" to !isParentTrial,
                        "challengeContinuation" to continuation
                    )
                )
            }
        }
    }

    private fun loadWallet() {
        // Loads rewards for the current childID, then stores availablePoints as the wallet before
        // redrawing.
        request("rewards?childID=$childID") {
            wallet = it.optInt("availablePoints")
            update()
        }
    }

    /**
     * Forces the phone challenge method before asking parent to send the code.
     */
    fun sendEntryCode() {
        parent.chooseChallengeMethod("phone")
        parent.sendChallengeCode()
    }

    fun verifyEntry() {
        parent.verifyChallenge()
    }

    // Open overlays and nested screens consume the back press before the screen stack is unwound.
    fun back() {
        // A guest family on the course list leaves guest mode instead of unwinding screens.
        if (isGuestFamily() && screen == "courses") { leaveGuest(); return }
        membershipPrompt.notice?.let { membershipPrompt.answer(it, false); return }
        courseActivityConfirmation?.let {
            resolveCourseActivityConfirmation(it, false)
            return
        }
        imagePreview?.let { closeImagePreview(it); return }
        questionHint?.takeIf { it.sheet }?.let { closeQuestionHint(it); return }
        // A trial draft handler can claim the press by returning true. A null or false result
        // falls through.
        if (trialSession?.draftParentBack?.invoke() == true) return
        if (screen == "courses" && parent.childMenu.back()) return
        if (readingControls.menu != null) { readingControls.close(); return }
        if (coursePicker.menu != null) { coursePicker.close(); return }
        // While home is restoring or a save is in progress, the press is dropped, not queued.
        if (restoringHome || parent.saving || savingConflictAcknowledgements) return
        if (trialSession?.allowed() == false) return
        notebookPicker?.let { closeNotebookFilter(it.identity); return }
        if (screen == "opening") return
        if (screen == "login" && pendingAccountDeletion != null) { leaveAccountDeletion(); return }
        if (aboutLegalDocument != null) {
            if (legalPrompt == "withdraw") closeLegalPrompt()
            else closeAboutLegalDocument()
            return
        }
        if (screen == "guardian") {
            if (legalPrompt.isNotEmpty()) { closeLegalPrompt(); return }
            if (parent.guardianVerification) { parent.cancelGuardianVerification(); return }
            if (deletionMailExpanded) { showDeletionMail(); return }
            return
        }
        // Leaving practiceQuestions is ignored while busy. Otherwise it stops speech and goes to
        // practicePickerReturn.
        if (screen == "practiceQuestions") {
            if (busy) return
            stopSpeech()
            navigationVersion += 1
            screen = practicePickerReturn
            update()
            return
        }
        if (isCardPractice) { closeCardPractice(); return }
        if (trialSession?.studentExperience == true && screen == "course") { leaveDraftStudent(); return }
        if (trialSession?.studentExperience == true && screen == "draftLessonPicker") { parentNavigate("course"); return }
        if (trialSession?.draft != null && screen == "draftResources") { parentNavigate(trialSession!!.draftResourceReturn); return }
        if (trialSession?.draft != null && screen == "draftLesson") { trialSession?.draftLesson = null; parentNavigate("draftExperience"); return }
        if (trialSession?.draft != null && screen == "draftExperience") { trialSession?.leave(); return }
        if (trialSession?.draft != null && screen == "draftReferenceQuestion") { parentNavigate("draftReferences"); return }
        if (trialSession?.draft != null && screen in listOf("draftReferences", "draftStudyItems")) { parentNavigate(trialSession!!.draftReturn); return }
        if (isParentTrial && screen == "courses") { trialSession?.leave(); return }
        if (screen == "trialQuestions") {
            navigationVersion += 1
            screen = "task"
            update()
            return
        }
        if (reports.period.back()) return
        if (learningData.back()) return
        if (reports.back()) return
        if (screen == "rewardConfirm") { rewards.cancelConfirmation(); return }
        // rewards returns to courses and rewardLedger returns to rewards. refresh runs only if
        // screen reads courses after parentNavigate.
        if (screen in listOf("rewards", "rewardLedger")) { parentNavigate(if (screen == "rewards") "courses" else "rewards"); if (screen == "courses") refresh(); return }
        if (screen in listOf("parent", "childSwitch")) { parent.back(); return }
        if (screen == "verify") {
            // Prefers the entry action's return screen. Without one, it picks course when a course
            // is loaded and courses otherwise.
            val ret = entryAction?.returnScreen ?: if (course.optString("id").isEmpty()) "courses" else "course"
            parent.cancelChallenge()
            clearEntryAction()
            stopSpeech(); navigationVersion += 1; busy = false; screen = ret; message = ""
            if (ret == "choices" && usesVocabularyMenu()) challengeMenu.reload()
            update(); return
        }
        if (screen == "historyPractice" && historyRangeOpen) { showHistoryRange(false); return }
        // busy blocks back on every screen except task and practice, where busy is cleared
        // instead.
        if (busy && screen !in listOf("task", "practice")) return
        stopSpeech(); navigationVersion += 1
        if (screen in listOf("task", "practice")) busy = false
        message = ""; conflict = false
        // On courses, back only stops speech, bumps the version and clears the message and
        // conflict flag.
        if (screen == "courses") return
        // The screen being left is remembered so the return actions below can test it after screen
        // changes.
        val old = screen; if (old == "studyMaterial") studyMaterialSource = null
        if (screen == "historyDay") historyReader.leaveDay()
        // Any unlisted screen maps to login, which triggers the session reset below. course takes
        // its target from closeLessonPage.
        screen = when (screen) {
            "studyItem" -> studyItemReturn
            "words", "notebook" -> courseAuxReturns[screen] ?: "course"
            "lessonContent" -> { supplementalLessonID = ""; "choices" }
            "practice", "practiceQuestions", "practiceComplete" -> if (screen == "practiceQuestions") "practice" else practiceReturn
            "study" -> studyReturn
            "cards" -> cardReturn
            "studyMaterial" -> studyMaterialReturn
            "practiceMenu" -> practiceMenuReturn
            "historyPractice" -> "practiceMenu"
            "historyDay" -> "historyDays"
            "historyDays" -> historyReturn
            "account" -> "courses"; "task" -> taskReturn; "resultOriginal" -> resultOriginalReturn
            "historyResult" -> { historyDetailsLoading = false; "historyDay" }
            "contentLearning" -> learningContentReturn
            "lessonLearning" -> "directory"
            "learningContents" -> "courseOverview"
            "courseOverview" -> "course"
            "notebookOriginal" -> "notebook"
            "verify", "choices" -> if (course.optString("id").isEmpty()) "courses" else "course"
            "directory" -> courseAuxReturns[screen] ?: "course"
            "course" -> closeLessonPage()
            else -> "login"
        }
        // Runs after screen already holds the destination, so the callback sees the new screen.
        if (old == "practice" || old == "practiceComplete") {
            val action = onPracticeReturn
            onPracticeReturn = null
            action?.invoke()
        }
        if (screen == "choices" && old in listOf("task", "lessonContent") && usesVocabularyMenu()) challengeMenu.reload()
        if (screen == "historyPractice") { historyPracticeMenu(historyScope, historyDay, historyLesson); return }
        // courses refreshes with homeReady and returns before the final update() call.
        if (screen == "courses") { refresh(homeReady); return }
        // Reaching login wipes token, family, child, profile, catalog, snapshot, course, task,
        // wallet and challenge code.
        if (screen == "login") { token = ""; family = ""; childID = ""; profile = obj(); catalog = emptyList(); snapshot = obj(); course = obj(); task = obj(); wallet = null; loginChallenge = ""; code = "" }
        update()
    }

    /**
     * During supplemental browsing, the lesson is found by supplementalLessonID in the course
     * lessons, or null if absent. Otherwise contentLesson chooses it from course state, projected
     * tasks, day, home summary and selectedLessonID.
     */
    fun currentLesson(): JSONObject? {
        if (browsingSupplemental)
            return objects(course, "lessons").firstOrNull { it.optString("id") == supplementalLessonID }
        return contentLesson(course, courseState(), projectedTasks(), learningDay(), homeSummary(), selectedLessonID)
    }

    fun studyItems(): List<JSONObject> {
        // In supplemental mode, an item matches if its lessonIDs include the lesson or its id
        // appears in the lesson's sourceStudyItemIDs. With no current lesson, only the first test
        // can match.
        if (browsingSupplemental) {
            return objects(course, "studyItems").filter { item ->
                item.strings("lessonIDs").contains(supplementalLessonID) ||
                    (currentLesson()?.strings("sourceStudyItemIDs") ?: emptyList()).contains(item.optString("id"))
            }
        }
        return dailyStudyItems(course, courseState(), currentLesson(), selectedVocabularyActivity)
    }

    fun currentPracticeQuestions(): List<JSONObject> {
        // Vocabulary courses outside supplemental browsing build practice from studyItems(). All
        // other cases use the current lesson's practice questions.
        return if (course.optString("mode") == "vocabulary" && !browsingSupplemental) vocabularyPractice(course, studyItems())
        else practiceQuestions(currentLesson())
    }

    /**
     * Combines the child's own tasks with the current learning day.
     */
    private fun switchableChallengeTasks(): List<JSONObject> = switchableCourseChallengeTasks(ownTasks(), learningDay())

    /*
     * Drives navigation between the course, lesson page, study menu, study item and study material
     * screens, keeping the current screen name, selections, return targets and scroll offsets as
     * shared mutable state. Most entry points first check busy and the current screen, then stop
     * speech, increment navigationVersion, change the selection and screen, and call update(). Renders
     * hand back identity strings built from this state, and handlers rebuild them and ignore the call
     * on mismatch, so taps from an outdated render do nothing. Lessons come from the current course
     * or, for switchable challenge tasks, from the course version each task was saved against.
     */
    /**
     * Set by openLessonPage and consumed once by closeLessonPage.
     */
    private var lessonPageReturn: LessonPageReturn? = null

    private var studyMenuOffset: Float = 0f
    private var studySectionOffset: Float = 0f

    /**
     * Looks the lesson up in the course version the task was saved against. choiceInputCourse is
     * used only when its id matches the current course and its version equals the task's;
     * otherwise the package for "courseID:version" is used. When neither has the lesson, a stub
     * holding the id and the task title is returned, with the id as the title if the title is
     * empty.
     */
    private fun savedChallengeLesson(task: JSONObject): JSONObject {
        val id = task.optString("lessonID")
        val version = task.optInt("version")
        val courseID = course.optString("id")
        val current = choiceInputCourse?.takeIf { course ->
            course.optString("id") == courseID && course.optInt("version") == version
        }
        val sameCourse = current ?: coursePackages["$courseID:$version"]
        return sameCourse?.objects("lessons")?.firstOrNull { it.optString("id") == id }
            ?: obj("id" to id, "title" to task.optString("title").ifEmpty { id })
    }

    internal fun challengeLesson(id: String): JSONObject? {
        // An empty id yields null; a lesson in the current course wins over a saved challenge
        // lesson.
        if (id.isEmpty()) return null
        return course.objects("lessons").firstOrNull { it.optString("id") == id }
            ?: switchableChallengeTasks().firstOrNull { it.optString("lessonID") == id }?.let(::savedChallengeLesson)
    }

    /**
     * Yields one pair per switchable task, in task order, so the option count always equals the
     * task count even when a lesson is missing from the current course.
     */
    private fun lessonPickerOptions(): List<Pair<JSONObject, JSONObject>> {
        val available = course.objects("lessons").associateBy { it.optString("id") }
        return switchableChallengeTasks().map { task ->
            // 优先使用当前课程中的课时；找不到时退用挑战任务保存的课时。
            (available[task.optString("lessonID")] ?: savedChallengeLesson(task)) to task
        }
    }

    /**
     * A picker is offered only when there are at least two options.
     */
    fun canChooseCourseLesson() = lessonPickerOptions().size > 1

    // 首页只显示其他待补课。
    fun otherMakeupLessons(): List<JSONObject> {
        // Vocabulary courses and the lesson-only home show no makeup lessons.
        if (course.optString("mode") == "vocabulary" || lessonOnlyHome) return emptyList()
        val current = courseChallenge().lessonID
        return lessonPickerOptions().mapNotNull { (lesson, task) ->
            lesson.takeIf {
                // Excludes the current challenge lesson; a task counts as makeup when canMakeup is
                // true or its phase is "makeup".
                it.optString("id") != current &&
                        (task.optBoolean("canMakeup") || task.optString("phase") == "makeup")
            }
        }
    }

    fun selectMakeupLesson(expectedCourse: JSONObject, id: String) {
        // Re-checks live state because the caller may hold an old course snapshot; the course is
        // compared by reference, so a reloaded course object is rejected even with identical
        // content.
        if (busy || screen != "course" || course !== expectedCourse ||
            otherMakeupLessons().none { it.optString("id") == id }
        ) return
        selectLesson(id)
    }

    private fun selectLesson(id: String) {
        // Reselecting the current lesson is a no-op and does not bump navigationVersion.
        if (id == selectedLessonID) return
        stopSpeech()
        navigationVersion++
        selectedLessonID = id
        update()
        warmQuestionContent(course.optString("id"))
    }

    internal fun chooseCourseLesson(anchor: () -> Frame) {
        if (screen != "course" || busy) return
        val options = lessonPickerOptions()
        val currentID = courseChallenge().lessonID
        // The initial index is the current lesson's position, or -1 when it is not among the
        // options.
        coursePicker.open(
            options.map { (lesson, task) -> courseLessonChoiceTitle(course, lesson, task) },
            options.indexOfFirst { it.first.optString("id") == currentID },
            anchor,
            closeLabel = "关闭课时菜单",
        )
    }

    fun setVocabularyActivity(activity: String) {
        // Only "new" and "review" are accepted, and not while busy.
        if (listOf("new", "review").contains(activity) && !busy) {
            selectedVocabularyActivity = activity
            update()
        }
    }

    fun study() {
        if (!requireCourseInstallation() || busy) return
        stopSpeech()
        navigationVersion++
        studyPracticeReadingsExpanded = false
        // Records where leaving the study screen returns to.
        studyReturn = if (browsingSupplemental) "lessonContent" else "course"
        studyMenuOffset = 0f
        // Vocabulary courses with study items skip the study menu and open cards directly;
        // supplemental browsing always uses the study screen.
        if (browsingSupplemental || course.optString("mode") != "vocabulary" || studyItems().isEmpty()) {
            screen = "study"
            update()
        } else openCards(studyItems(), returnTo = "course")
    }

    fun studyLesson(id: String, returnTo: String = "directory") {
        // Only lessons of the current course are accepted; saved challenge lessons are not.
        if (busy || course.objects("lessons").none { it.optString("id") == id }) return
        studyMenuOffset = 0f
        stopSpeech()
        navigationVersion++
        studyPracticeReadingsExpanded = false
        selectedLessonID = id
        studyReturn = returnTo
        screen = "study"
        update()
    }

    internal fun openDirectoryLesson(id: String, identity: String) {
        if (!directoryIsCurrent(identity)) return
        openLessonPage(id)
    }

    // 学习情境快照来自尚未完成刷新的渲染，必须证明仍在同一界面。
    internal fun openLearningLesson(id: String, identity: String) {
        if (identity != learningSituationIdentity()) return
        // The id must still belong to the shown situation: it must equal learningLessonID on
        // lessonLearning, or be among the content's lesson IDs on contentLearning.
        val current = when (screen) {
            "lessonLearning" -> id == learningLessonID
            "contentLearning" -> id in learningContent()?.lessonIDs.orEmpty()
            else -> false
        }
        if (!current) return
        // Vocabulary courses open the study screen returning to the current screen; other courses
        // open the lesson page.
        if (course.optString("mode") == "vocabulary") studyLesson(id, screen)
        else openLessonPage(id)
    }

    private fun openLessonPage(id: String) {
        if (busy || course.optString("mode") == "vocabulary" ||
            course.objects("lessons").none { it.optString("id") == id }
        ) return
        stopSpeech()
        navigationVersion++
        lessonPageReturn = LessonPageReturn(selectedLessonID, screen)
        selectedLessonID = id
        screen = "course"
        update()
        warmQuestionContent(course.optString("id"))
    }

    private fun closeLessonPage(): String {
        // Without a saved origin this returns "courses"; otherwise it restores the earlier lesson
        // selection and clears the record, so a second close also returns "courses".
        val origin = lessonPageReturn ?: return "courses"
        selectedLessonID = origin.previousLessonID
        lessonPageReturn = null
        return origin.screen
    }

    internal fun studyContents() = StudyContents(
        items = studyItems(),
        lesson = currentLesson(),
        materials = course.objects("materials")
    )

    fun studyMaterials() = studyContents().materials

    internal fun presentedStudyMaterial(): JSONObject? {
        if (screen == "studyMaterial") return studyMaterial
        // Outside the material screen, a material comes only from the parent result, if it carries
        // one.
        return parentResultOriginal()?.optJSONObject("material")
    }

    internal fun studyNavigationIdentity(): String {
        // When a parent result carries a material, the identity follows the reading control and
        // result key instead of navigation state.
        parentResultOriginal()?.takeIf { it.optJSONObject("material") != null }?.let { result ->
            return "$readingControlIdentity|${result.optString("key")}"
        }
        // Any change in version, course, learning generation, lesson, screen, study item or
        // section index yields a different identity.
        return "$context|$navigationVersion|${course.optString("id")}|${course.optInt("version")}|" +
                "${learningGeneration()}|${currentLesson()?.optString("id")}|$screen|${studyItem.optString("id")}|" +
                studySectionIndex
    }

    internal fun studyNavigationCurrent(identity: String) =
        readerActive && !busy && identity == studyNavigationIdentity()

    internal fun studyScrollOffset(identity: String) = when {
        // A stale identity reads as 0 so the new view starts at the top.
        identity != studyNavigationIdentity() -> 0f
        screen == "study" -> studyMenuOffset
        screen == "studyItem" -> studySectionOffset
        else -> 0f
    }

    internal fun storeStudyScrollOffset(identity: String, offset: Float) {
        // Offsets are stored only for a current identity and only on the two scrolling screens.
        if (!studyNavigationCurrent(identity)) return
        when (screen) {
            "study" -> studyMenuOffset = offset
            "studyItem" -> studySectionOffset = offset
        }
    }

    internal fun toggleStudyPracticeReadings(identity: String) {
        if (screen == "study" && studyNavigationCurrent(identity)) {
            studyPracticeReadingsExpanded = !studyPracticeReadingsExpanded
            update()
        }
    }

    // 讲解入口列出课程素材；讲解内容页只提供当前讲解关联的素材。
    internal fun openStudyMaterial(
        material: JSONObject,
        identity: String = studyNavigationIdentity()
    ) {
        if (!studyNavigationCurrent(identity)) return
        // The material must be one listed on the current screen, matched by serialized JSON text.
        val current = when (screen) {
            "study" -> studyMaterials()
            "studyItem" -> linkedStudyPassages(studyItem)
            else -> emptyList()
        }.firstOrNull { it.toString() == material.toString() } ?: return
        openStudyMaterialSurface(current)
    }

    private fun openStudyMaterialSurface(
        material: JSONObject,
        source: JSONObject? = null
    ) {
        stopSpeech()
        navigationVersion++
        studyMaterialReturn = screen
        studyMaterial = copyJSON(material)
        studyTranscriptExpanded = false
        studyMaterialSource = source
        screen = "studyMaterial"
        update()
    }

    internal fun resetStudyTranscript() {
        studyTranscriptExpanded = false
    }

    internal fun toggleStudyTranscript(identity: String) {
        if (presentedStudyMaterial() == null || !studyNavigationCurrent(identity)) return
        studyTranscriptExpanded = !studyTranscriptExpanded
        update()
    }

    fun openStudyItem(item: JSONObject) {
        if (busy) return
        // Unsupported layouts report a failure and leave navigation unchanged.
        if (!supportedStudyBlocks(item)) {
            fail("这份讲解的排版暂未支持，请使用已支持的客户端阅读。")
            return
        }
        studySectionOffset = 0f
        stopSpeech()
        navigationVersion++
        studyItemReturn = screen
        studyItem = copyJSON(item)
        // A newly opened item starts at its first section, scrolled to the top, with readings
        // collapsed.
        studySectionIndex = 0
        studyReadingsExpanded = false
        screen = "studyItem"
        update()
    }

    internal fun studyItemSections() = studySections(studyItem)

    internal fun coursePickerIdentity(): String? {
        if (busy) return null
        // Null means no picker: while busy or on a screen without one.
        return when (screen) {
            "course" -> {
                // 菜单身份包含各选项标题，标题变化时菜单身份随之改变。
                "$screen|${challengeMenuOwner()}|" +
                    lessonPickerOptions().joinToString(separator = "|") { (lesson, task) ->
                        "${lesson.optString("id")}:${courseLessonChoiceTitle(course, lesson, task)}"
                    }
            }
            "parent" -> parentLibrary.catalogIdentity
                ?.takeIf { parentLibrary.showsGradePicker && parentLibrary.catalogSurfaceCurrent(it) }
            "task", "practice" -> if (readerActive && canEditAnswer()) {
                "$mathAnswerIdentity|$textAnswer"
            } else null
            "studyItem" -> "$context|$navigationVersion|$studyItem"
            else -> null
        }
    }

    internal fun selectCoursePickerOption(index: Int) {
        // The index means a lesson option on the course screen and a section on the studyItem
        // screen; an out-of-range lesson index is ignored.
        when (screen) {
            "course" -> lessonPickerOptions().getOrNull(index)?.let { (lesson, _) ->
                selectLesson(lesson.optString("id"))
            }
            "studyItem" -> selectStudySection(index)
        }
    }

    internal fun studySectionIdentity(): String {
        return "$context|${course.optString("id")}|${course.optInt("version")}|${studyItem.optString("id")}|$studySectionIndex"
    }

    fun selectStudySection(index: Int) {
        // Out-of-range indexes and the current section are ignored.
        if (
            busy || screen != "studyItem" ||
            index !in studyItemSections().indices || index == studySectionIndex
        ) return
        studySectionOffset = 0f
        stopSpeech()
        navigationVersion++
        studySectionIndex = index
        update()
    }

    internal fun chooseStudySection(anchor: (() -> Frame)? = null) {
        // The section picker opens only when the item has two or more sections.
        if (busy || screen != "studyItem" || studyItemSections().size < 2) return
        coursePicker.open(
            studyItemSections().map(StudySection::title),
            studySectionIndex,
            anchor,
            closeLabel = "关闭小节菜单"
        )
    }

    /*
     * Holds the view state for one course's learning screens. The string `screen` names the current
     * view. Each action returns early while `busy`, often checks the current screen, changes fields,
     * then calls update() to redraw. Identity strings are built from context, course id and version,
     * plus counters such as navigationVersion, cardRevision and directoryRevision. UI callbacks carry
     * one of these as a snapshot, and an action is dropped when its snapshot no longer matches. Card
     * views keep their own copied item list and index, and only start pronunciation playback while
     * `foreground` is true.
     */
    /**
     * Bumped on opening cards, moving between them and auto-advancing after practice, so
     * cardIdentity changes even if the index comes back to an earlier value.
     */
    private var cardRevision = 0L

    /**
     * Cached for one course object and rebuilt by practiceIndex() when `course` is replaced by a
     * different reference.
     */
    private var localPracticeIndex: LocalPracticeIndex? = null

    /**
     * The overview is loaded and drawn first; courseTotals.open() runs only after update() has
     * redrawn.
     */
    fun courseOverview() {
        if (busy) return
        stopSpeech()
        situationExplanation = false
        screen = "courseOverview"
        loadCourseLearning()
        update()
        courseTotals.open()
    }

    fun toggleStudyReadings() {
        if (busy || screen != "studyItem") return
        studyReadingsExpanded = !studyReadingsExpanded
        update()
    }

    /**
     * Uses only the current lesson when there is one, and otherwise searches every lesson of the
     * course.
     */
    fun linkedStudyPassages(item: JSONObject): List<JSONObject> {
        val targetLessons = currentLesson()?.let(::listOf) ?: course.objects("lessons")
        return linkedStudyReadings(item, targetLessons, course.objects("materials"))
    }

    internal fun learningSituation(): LearningSituation =
        learningSituation(course, localLearningEvidence())

    internal fun learningContent(): LearningContent? =
        learningSituation().contents.firstOrNull { it.id == learningContentID }

    fun toggleSituationExplanation() {
        situationExplanation = !situationExplanation
        update()
    }

    /**
     * Includes learningGeneration, so new recorded learning makes earlier content links and
     * filters stale.
     */
    internal fun learningSituationIdentity(): String =
        "$context|${course.optString("id")}|${course.optInt("version")}|${courseState().optInt("learningGeneration")}"

    internal fun visibleLearningContents(): List<LearningContent> =
        learningSituation().contents.filter {
            learningFilterIncludes(learningContentsFilter, it.practiced, it.level)
        }

    /**
     * The default `expected` is computed at call time and so always matches; only callers passing
     * an older snapshot are rejected. An unknown filter such as "xyz" falls back to "全部".
     */
    internal fun openLearningContents(filter: String, expected: String = learningSituationIdentity()) {
        if (busy || screen != "courseOverview" || expected != learningSituationIdentity()) return
        stopSpeech()
        navigationVersion += 1
        learningContentsFilter = filter.takeIf { it in learningSituationFilters } ?: "全部"
        screen = "learningContents"
        update()
    }

    /**
     * Unlike openLearningContents, an unknown filter is ignored here and the previous filter
     * stays.
     */
    internal fun filterLearningContents(filter: String, expected: String) {
        if (busy || screen != "learningContents" || expected != learningSituationIdentity()) return
        if (filter in learningSituationFilters) {
            learningContentsFilter = filter
            update()
        }
    }

    /**
     * There is no screen check, so the current screen, whatever it is, is saved as the return
     * target before switching.
     */
    fun openLearningContent(id: String, expected: String = learningSituationIdentity()) {
        if (busy || expected != learningSituationIdentity()) return
        if (learningSituation().contents.none { it.id == id }) return
        stopSpeech()
        navigationVersion += 1
        learningContentID = id
        learningContentReturn = screen
        screen = "contentLearning"
        update()
    }

    fun openLessonLearning(id: String) {
        if (busy) return
        if (course.objects("lessons").none { it.optString("id") == id }) return
        stopSpeech()
        navigationVersion += 1
        learningLessonID = id
        situationExplanation = false
        screen = "lessonLearning"
        update()
    }

    /**
     * Runs only in vocabulary mode for learned content. It keeps exercises for this content whose
     * "point/skill" pair appears in local evidence. For example, evidence "k1/listen" keeps the k1
     * listening exercise but drops a k1 spelling one.
     */
    fun practiceLearningContent() {
        val content = learningContent() ?: return
        if (course.optString("mode") != "vocabulary" || !content.learned) return
        val contentSkills = localLearningEvidence()
            .map { "${it.optString("knowledgePointID")}/${it.optString("skill")}" }
            .toSet()
        startPractice(
            vocabularyPractice(course, course.objects("studyItems")).filter {
                it.optString("knowledgePointID") == content.id &&
                    "${it.optString("knowledgePointID")}/${it.optString("skill")}" in contentSkills
            },
            course.objects("materials"),
            "learning-situation:${content.id}",
            returnTo = "contentLearning"
        )
    }

    /**
     * Builds the projected tasks and learning day twice: once for the directory and once to choose
     * the content lesson whose id marks the current position.
     */
    internal fun lessonDirectory(): LearningDirectory =
        learningDirectory(
            course,
            courseState(),
            projectedTasks(),
            learningDay(),
            contentLesson(
                course,
                courseState(),
                projectedTasks(),
                learningDay(),
                homeSummary()
            )?.optString("id")
        )

    /**
     * directoryRevision is bumped each time directory() runs, so toggles carried from an earlier
     * opening are rejected.
     */
    internal fun directoryIdentity(): String =
        "$context|${course.optString("id")}|${course.optInt("version")}|$directoryRevision"

    internal fun directoryIsCurrent(identity: String): Boolean =
        screen == "directory" && !busy && identity == directoryIdentity()

    internal fun toggleDirectoryUnit(id: String, identity: String) {
        if (!directoryIsCurrent(identity)) return
        if (lessonDirectory().units.none { it.id == id }) return
        // Toggles membership: an expanded unit collapses, and a collapsed one expands.
        expandedDirectoryUnits = if (id in expandedDirectoryUnits) expandedDirectoryUnits - id else expandedDirectoryUnits + id
        update()
    }

    /**
     * The return target is chosen from the screen before it changes to "directory".
     */
    fun directory() {
        if (busy) return
        courseAuxReturns["directory"] = if (screen == "courseOverview") "courseOverview" else "course"
        directoryRevision += 1
        // Starts with only the current unit expanded, or none when currentUnitID is null.
        expandedDirectoryUnits = setOfNotNull(lessonDirectory().currentUnitID)
        screen = "directory"
        update()
    }

    fun wordLibrary(filter: String = "全部") {
        if (busy) return
        courseAuxReturns["words"] = if (screen == "courseOverview") "courseOverview" else "course"
        wordSearch = ""
        wordFilter = filter.takeIf { it in learningSituationFilters } ?: "全部"
        expandedWordID = ""
        screen = "words"
        update()
    }

    internal fun words(): List<LearningWord> =
        learningWords(course, localLearningEvidence())

    internal fun visibleWords(): List<LearningWord> =
        visibleLearningWords(words(), wordSearch, wordFilter, wordsAlphabetical)

    /**
     * Like the other word-list setters, this stops speech and collapses any expanded word; passing
     * notify = false lets a caller make several changes and redraw once.
     */
    fun searchWords(value: String, notify: Boolean = true) {
        stopSpeech()
        wordSearch = value
        expandedWordID = ""
        if (notify) update()
    }

    fun filterWords(value: String, notify: Boolean = true) {
        stopSpeech()
        wordFilter = value
        expandedWordID = ""
        if (notify) update()
    }

    fun sortWords(notify: Boolean = true) {
        stopSpeech()
        wordsAlphabetical = !wordsAlphabetical
        expandedWordID = ""
        if (notify) update()
    }

    fun expandWord(value: String, notify: Boolean = true) {
        stopSpeech()
        // Tapping the word that is already expanded collapses it.
        expandedWordID = if (expandedWordID == value) "" else value
        if (notify) update()
    }

    fun openCards(items: List<JSONObject>, initialID: String = "", returnTo: String = screen) {
        if (busy || items.isEmpty()) return
        val studyItems = course.objects("studyItems")
        // Every item must equal some course study item by its full JSON text; otherwise nothing
        // opens.
        if (items.any { item -> studyItems.none { it.toString() == item.toString() } }) return
        stopSpeech()
        navigationVersion += 1
        cardRevision += 1
        cardPracticeOwner = ""
        // 卡片默认先播放英音。
        cardBritish = true
        cardItems = items.map(::copyJSON)
        // If initialID is not found, indexOfFirst gives -1, which is raised to 0, so the first
        // card is shown.
        cardIndex = items.indexOfFirst { it.optString("id") == initialID }.coerceAtLeast(0)
        cardReturn = returnTo
        screen = "cards"
        // update() runs before replayCard because playback requires screen to already be "cards".
        update()
        replayCard()
    }

    // 卡片操作的身份标识，用来忽略针对已变化界面的操作。
    internal fun cardIdentity(): String =
        "$context|${course.optString("id")}|${course.optInt("version")}|${learningGeneration()}|$cardRevision|$cardIndex"

    private fun currentCardAction(identity: String): Boolean =
        screen == "cards" && !busy && identity == cardIdentity()

    fun moveCard(delta: Int, identity: String = cardIdentity()) {
        // Only single steps of -1 or 1 are accepted.
        if (!currentCardAction(identity) || delta !in listOf(-1, 1)) return
        val next = cardIndex + delta
        // Stops at the ends. For example, at index 0 a delta of -1 gives -1, so the card stays
        // where it is.
        if (next !in cardItems.indices) return
        stopSpeech()
        cardRevision += 1
        cardIndex = next
        update()
        replayCard()
    }

    internal fun replayCard(identity: String = cardIdentity()) {
        if (!foreground || !currentCardAction(identity)) return
        val item = cardItems.getOrNull(cardIndex) ?: return
        stopSpeech()
        // A leftover speech error from the previous playback is cleared before trying again.
        if (isSpeechErrorMessage(message)) message = ""
        cardPlayback.play(scope, course.optString("id"), course.optInt("version"), item, cardBritish)
    }

    internal fun chooseCardAccent(british: Boolean, identity: String) {
        // Choosing the accent that is already active does nothing.
        if (!currentCardAction(identity) || british == cardBritish) return
        val item = cardItems.getOrNull(cardIndex) ?: return
        // 两个口音的发音资料都存在时才允许切换。
        if (studyAssetMaterial(item, "pronunciationUK") == null || studyAssetMaterial(item, "pronunciationUS") == null) return
        stopSpeech()
        cardBritish = british
        update()
        replayCard()
    }

    internal fun cardExercise(): JSONObject? =
        cardItems.getOrNull(cardIndex)?.let { item ->
            studyCardExercise(course, item)
                ?.takeIf { supportedPractice(it, course.objects("materials")) }
        }

    fun practiceCard(identity: String = cardIdentity()) {
        if (!currentCardAction(identity)) return
        val exercise = cardExercise() ?: return
        // Records which card snapshot started this practice.
        cardPracticeOwner = identity
        startPractice(
            listOf(exercise),
            course.objects("materials"),
            "card:${cardItems[cardIndex].optString("id")}",
            returnTo = "cards"
        )
    }

    internal fun closeCardPractice(identity: String = cardIdentity()) {
        if (!isCardPractice || identity != cardIdentity()) return
        // Read before screen is reset, since afterwards it would always be "cards".
        val completed = screen == "practiceComplete"
        stopSpeech()
        navigationVersion += 1
        busy = false
        cardPracticeOwner = ""
        screen = "cards"
        message = ""
        // Advances only after a completed practice, and not past the end: with 3 cards, index 1
        // moves to 2, but index 2 stays.
        if (completed && cardIndex < cardItems.lastIndex) {
            cardIndex += 1
            cardRevision += 1
        }
        update()
        replayCard()
    }

    /**
     * navigationVersion is part of this identity, so each new practiceMenu() entry invalidates
     * menu actions carried from before.
     */
    internal fun practiceMenuIdentity(): String =
        "$context|$navigationVersion|${course.optString("id")}|${course.optInt("version")}|${learningGeneration()}|${currentLesson()?.optString("id")}|$selectedVocabularyActivity|$supplementalLessonID"

    internal fun practiceMenuCurrent(identity: String): Boolean =
        !busy && screen == "practiceMenu" && identity == practiceMenuIdentity()

    internal fun practiceGroups(): List<PracticeMenuGroup> =
        practiceMenuGroups(
            lesson = currentLesson(),
            questions = currentPracticeQuestions(),
            materials = course.objects("materials")
        )

    fun practiceMenu() {
        if (busy) return
        // 当前课没有练习分组时直接进入自由练习。
        if ((browsingSupplemental || lessonOnlyHome) && currentLesson()?.objects("practiceGroups").isNullOrEmpty()) {
            freePractice()
            return
        }
        stopSpeech()
        navigationVersion += 1
        // Back leads to lesson content while browsing supplemental material, and to the course
        // otherwise.
        practiceMenuReturn = if (browsingSupplemental) "lessonContent" else "course"
        screen = "practiceMenu"
        update()
    }

    internal fun openPracticeHistory(identity: String) {
        if (practiceMenuCurrent(identity) && !lessonOnlyHome && !practiceReviewUnavailable) {
            historyPracticeMenu(historyScope, historyDay, historyLesson)
        }
    }

    private fun practiceIndex(): LocalPracticeIndex {
        val existing = localPracticeIndex
        // Reuses the cache only when it was built for this exact course object (reference
        // equality).
        if (existing != null && existing.course === course) return existing
        val courseID = course.optString("id")
        // courseID is captured when the index is built, so its package lookups stay tied to that
        // course.
        return LocalPracticeIndex(course) { coursePackages["$courseID:$it"] }
            .also {
                localPracticeIndex = it
                practiceProjectionSignature = ""
            }
    }

    /*
     * Runs a practice session: it picks the questions that can be practised, loads or resets a saved
     * cursor for them, and shows the current question. freePractice and practiceGroup choose the
     * questions and an identity, then call startPractice. startPractice loads the saved session
     * through local, decides whether it can be restored, and then shows it, either directly or, for
     * history replays, after saving the cursor. loadPracticeQuestion waits for a HistoryQuestionReader
     * window when one is installed, and practiceCursor builds the value that is saved.
     * navigationVersion is bumped on each start so that late callbacks from an older start do nothing,
     * while localPracticePack caches packs under a signature of the state they come from.
     */
    private var practiceVideoActivity = 0

    /**
     * Drops every cached pack and session list, and blanks the signature so the next pack is
     * rebuilt; practiceIndex and navigationVersion are left unchanged.
     */
    private fun releaseCoursePracticeMemory() {
        localPracticeIndex = null
        practiceProjectionSignature = ""
        practiceProjections.clear()
        historyPractice = obj()
        historyPracticeRound = null
        historyQuestionReader = null
        freeQuestions = emptyList()
        practiceSources = emptyList()
        practiceMaterials = emptyList()
        practiceResults = emptyList()
        practiceFeedback = ""
        practiceKey = ""
        practiceRecommendedCount = null
    }

    /**
     * Returns the cached pack for the range, day and lesson, building it with practiceIndex().pack
     * on a miss.
     */
    private fun localPracticePack(range: String, day: String = "", lesson: String = ""): JSONObject {
        val index = practiceIndex()
        val checkpoint = learningFeed.checkpoint(learningKey())
        // For example, a journal row that changes state changes this text, so the next call clears
        // every cached pack; with no checkpoint, the revision part reads "null".
        val signature = "$context|${learningKey()}|$snapshotVersion|${checkpoint?.optInt("revision")}|" +
            journalRows.joinToString { it.optString("id") + it.optString("state") }
        // Cached packs are dropped whenever the state they were built from changes.
        if (practiceProjectionSignature != signature) {
            practiceProjectionSignature = signature
            practiceProjections.clear()
        }
        return practiceProjections.getOrPut("$range:$day:$lesson") {
            // Entries whose "json" field does not parse are skipped rather than failing the whole
            // pack.
            val entries = checkpoint?.let { objects(it, "entries") }.orEmpty().mapNotNull {
                runCatching { JSONObject(it.optString("json")) }.getOrNull()
            }
            // Course-state progress is passed only when there is no checkpoint or its revision is
            // 0; otherwise the checkpoint entries stand alone.
            val progress = if ((checkpoint?.optInt("revision") ?: 0) == 0) {
                objects(courseState(), "learningProgress")
            } else emptyList()
            index.pack(
                entries, progress, journalRows, learningFeed.covered(learningKey()), childID,
                learningGeneration(), range, day, lesson
            )
        }
    }

    // Refreshes the recommended count and the history pack while a practice menu is shown.
    private fun syncPracticeAvailability() {
        // Nothing is recomputed in the background, while browsing supplemental content, or on
        // other screens.
        if (foreground && !browsingSupplemental && screen in listOf("practiceMenu", "historyPractice")) {
            practiceRecommendedCount = strings(localPracticePack("recommended"), "questionIDs").size
            if (screen == "historyPractice") {
                historyPractice = localPracticePack(historyScope, historyDay, historyLesson)
            }
        }
    }

    fun freePractice() {
        if (!requireCourseInstallation()) return
        val lesson = currentLesson()
        // The practice returns to the menu when started from it; otherwise it returns to the
        // lesson content or the course.
        val returnTo = if (screen == "practiceMenu") "practiceMenu"
            else if (browsingSupplemental) "lessonContent" else "course"
        val scopeKind = if (browsingSupplemental) "supplemental-content" else "content"
        val questions = currentPracticeQuestions()
        val materials = objects(course, "materials")
        // For example, lesson "L1" with activity "learn" gives "content:L1:learn"; with no lesson
        // it gives "content::learn".
        val identity = "$scopeKind:${lesson?.optString("id").orEmpty()}:$selectedVocabularyActivity"
        // Lessons without their own practice groups are grouped by material.
        val groupByMaterials = (course.optString("mode") != "vocabulary" || browsingSupplemental) &&
            lesson?.let { objects(it, "practiceGroups") }.isNullOrEmpty()
        startPractice(questions, materials, identity, returnTo = returnTo, groupByMaterials = groupByMaterials)
    }

    internal fun practiceGroup(id: String, identity: String) {
        // A group request for a menu that is no longer current, or an unknown group id, is
        // ignored.
        if (practiceMenuCurrent(identity)) {
            val group = practiceGroups().firstOrNull { it.id == id } ?: return
            val scopeKind = if (browsingSupplemental) "supplemental" else "content"
            val type = if (group.reading) "reading" else "practice-group"
            // For example, reading group "g2" in lesson "L1" with activity "learn" gives
            // "reading:content:L1:learn:g2"; a missing lesson id becomes "null" in the key.
            val key = listOf(type, scopeKind, currentLesson()?.optString("id"), selectedVocabularyActivity, id)
                .joinToString(":")
            // The selection keeps the order of currentPracticeQuestions, not the order of
            // group.questionIDs.
            val selected = currentPracticeQuestions().filter { it.optString("id") in group.questionIDs }
            startPractice(selected, objects(course, "materials"), key, returnTo = "practiceMenu")
        }
    }

    private fun startPractice(
        questions: List<JSONObject>, materials: List<JSONObject>, identity: String,
        sources: List<JSONObject> = emptyList(), returnTo: String = screen,
        fresh: Boolean = false, groupByMaterials: Boolean = false, onReturn: (() -> Unit)? = null,
    ) {
        if (busy) return
        // A source that carries its own materials is checked against them instead of the given ones.
        val supportedIndices = questions.mapIndexedNotNull { index, question ->
            val source = sources.getOrNull(index)
            val sourceMaterials = source?.takeIf { it.optJSONArray("materials") != null }
                ?.let { objects(it, "materials") } ?: materials
            index.takeIf { supportedPractice(question, sourceMaterials) }
        }
        // History replay keeps the original list when every question is supported.
        val supported = if (returnTo == "historyPractice" && supportedIndices.size == questions.size) {
            questions
        } else supportedIndices.map(questions::get)
        if (supported.isEmpty()) {
            fail("当前范围没有可练习的题目，可以先学一学。"); return
        }
        // Claiming a new version here makes any still-running earlier start drop its callbacks.
        val version = navigationVersion + 1
        navigationVersion = version
        // The course version and learning generation are part of the key, so a new course version
        // or generation reads a different saved session.
        val key = "practice:${course.optString("id")}:${course.optInt("version")}:${learningGeneration()}:$identity"
        if (!begin()) return
        local(
            "load", obj("scope" to scope, "key" to key),
            isCurrent = { version == navigationVersion },
        ) { current ->
            if (version != navigationVersion) return@local
            val saved = parseSaved(current)
            val complete = saved.optBoolean("complete")
            val sequence = saved.optJSONArray("questions")?.toString()
            // Questions are regrouped by material unless the saved session has the same order.
            val orderedQuestions = if (groupByMaterials && (fresh || complete || sequence != arr(supported).toString())) {
                groupPracticeQuestions(supported, materials)
            } else supported
            stopSpeech()
            practiceSessionRevision++
            freeQuestions = orderedQuestions
            historyQuestionReader = null
            // Questions without a source record the current course version.
            val fallbackSource = obj("version" to course.optInt("version"))
            // Each supported question keeps its source by its original index, and a missing source
            // becomes fallbackSource.
            practiceSources = supportedIndices.map { sources.getOrNull(it) ?: fallbackSource }
            historyPracticeRound = if (returnTo == "historyPractice") HistoryPracticeRound(
                courseID = course.optString("id"),
                version = course.optInt("version"),
                generation = learningGeneration(),
                questionIDs = supported.map { it.optString("id") }
            ) else null
            practiceMaterials = materials
            practiceKey = key
            practiceReturn = returnTo
            // Sessions opened from a task or a history result are marked so that other code can
            // tell where they began.
            practiceFromResult = returnTo in listOf("task", "historyResult")
            // A saved session is resumed only when it is neither fresh nor complete and it
            // matches. Without a round, the saved questions and sources must equal the current
            // ones as JSON text; with one, the round decides.
            val restorable = !fresh && !complete && when (val round = historyPracticeRound) {
                null -> sequence == arr(freeQuestions).toString() &&
                    saved.optJSONArray("sources")?.toString() == arr(practiceSources).toString()
                else -> round.matches(saved, supported, practiceSources)
            }
            // A fresh or completed session starts the next video round.
            practiceVideoActivity = saved.optInt("videoRound").coerceAtLeast(0) + if (fresh || complete) 1 else 0
            practiceResults = if (restorable) objects(saved, "results") else emptyList()
            narratedMaterials = if (restorable) strings(saved, "narratedMaterials").toSet() else emptySet()
            // For example, a saved index of 9 with five supported questions resumes at index 4.
            practiceIndex = if (restorable) saved.optInt("index").coerceIn(0, supported.lastIndex) else 0
            syncTrace.practice(supported.size, restorable, practiceResults.size, practiceIndex)
            // Runs after the question is loaded: the window is committed first, then screen,
            // response and narration are set, so the restored response sees the loaded question.
            val present: () -> Unit = {
                loadPracticeQuestion(practiceIndex) { commit ->
                    commit()
                    onPracticeReturn = onReturn
                    busy = false
                    screen = "practice"
                    restorePracticeResponse()
                    message = ""
                    update()
                    narratePractice()
                }
            }
            // Outside a parent trial, a history replay reads its questions through a reader
            // installed for this course version; port is cast to NativePort here.
            if (returnTo == "historyPractice" && !isParentTrial) {
                val reader = HistoryQuestionReader(
                    port as NativePort, scope, course.optString("id"), course.optInt("version"), supported
                )
                val environment = context
                reader.install(supported, {
                    // The install counts only while the context, the navigation version and the
                    // foreground state are unchanged.
                    environment == context && version == navigationVersion && foreground
                }) completed@{ ready ->
                    if (!ready) {
                        fail("本机题目尚未准备好，请重试。原练习记录仍保留。"); return@completed
                    }
                    historyQuestionReader = reader
                    // From here on, freeQuestions holds the reader's summaries instead of the
                    // supported question objects.
                    freeQuestions = reader.summaries
                    // The cursor is saved once the reader is installed.
                    local(
                        "save",
                        obj("scope" to scope, "key" to key, "value" to practiceCursor().toString()),
                        isCurrent = { version == navigationVersion && foreground },
                    ) { present() }
                }
            } else if (returnTo == "historyPractice") {
                // Parent trials replay history without a reader, but they still save the cursor
                // before presenting.
                local(
                    "save",
                    obj("scope" to scope, "key" to key, "value" to practiceCursor().toString()),
                    isCurrent = { version == navigationVersion && foreground },
                ) { present() }
            } else present()
        }
    }

    /**
     * With no reader installed, done is called at once with a no-op commit and busy is not
     * touched. With a reader, busy stays set until done's caller clears it.
     */
    private fun loadPracticeQuestion(index: Int, done: (() -> Unit) -> Unit) {
        val reader = historyQuestionReader ?: return done {}
        val environment = context
        val version = navigationVersion
        val session = practiceKey
        busy = true
        update()
        // The window is dropped if the context, navigation version or session key changed while it
        // loaded.
        reader.prepare(index, { environment == context && version == navigationVersion && session == practiceKey },
            { window ->
                if (window == null) {
                    // On a null window, done is never called, so the practice screen is not shown.
                    fail("本机题目暂未读到，请重试。原练习记录仍保留。"); return@prepare
                }
                // The caller decides when to apply the window by invoking the commit it receives.
                done { reader.commit(window) }
            })
    }

    /**
     * Builds the value saved under practiceKey; startPractice compares its questions and sources
     * on the next load to decide whether to resume.
     */
    private fun practiceCursor(index: Int = practiceIndex): JSONObject {
        val cursor = obj(
            "index" to index,
            "results" to arr(practiceResults),
            "narratedMaterials" to arr(narratedMaterials.sorted()),
            "videoRound" to practiceVideoActivity,
        )
        // A history round builds its own cursor from the base fields; the question and source
        // lists are then left out.
        historyPracticeRound?.cursor(cursor)?.let { return it }
        cursor.put("questions", arr(freeQuestions))
        cursor.put("sources", arr(practiceSources))
        return cursor
    }

    /*
     * Runs a round of free-practice questions: it holds the question list, each question's saved
     * result, per-question source data and the current index, and serves them to a practice screen and
     * a question picker. Moving to a question loads it, saves a cursor under practiceKey, and then
     * restores that question's saved answer and feedback. Callback steps capture navigationVersion and
     * practiceKey beforehand and act only if both are unchanged, so a later navigation or round makes
     * an earlier completion a no-op. The busy flag makes entry points return early while a step is
     * running, and screen names the current view before update() is called.
     */
    /** Loads the saved feedback and answer of the current practice question, if any. */
    private fun restorePracticeResponse() {
        // The -1 default keeps a result that has no questionIndex from matching question 0.
        val result = practiceResults.firstOrNull { it.optInt("questionIndex", -1) == practiceIndex }
        practiceFeedback = result?.optString("feedback") ?: ""
        textAnswer = result?.optJSONObject("answer")?.optString("text") ?: ""
        // With no saved result, all three fields are reset to empty, so input typed for the
        // previous question does not carry over.
        selected = result?.optJSONObject("answer")?.let { strings(it, "optionIDs") } ?: emptyList()
    }

    fun practiceAnsweredCount(): Int = practiceResults.size

    fun practiceResultRows(): List<JSONObject> = practiceResults

    fun browsePractice(index: Int) {
        // Busy or out-of-range requests are ignored; for example, index 5 with five questions
        // returns here.
        if (busy || index < 0 || index >= freeQuestions.size) return
        // Choosing the question already shown only switches back to the practice screen, with no
        // reload and no cursor save, so the typed answer is kept.
        if (index == practiceIndex) {
            screen = "practice"
            update()
            return
        }
        stopSpeech()
        val version = navigationVersion
        val key = practiceKey
        // commit runs only inside the staleness guard, so a load that finishes after another
        // navigation is never applied.
        loadPracticeQuestion(index) { commit ->
            local(
                "save",
                obj("scope" to scope, "key" to key, "value" to practiceCursor(index).toString()),
            ) {
                // Apply only if nothing navigated away while the cursor was being saved.
                if (version == navigationVersion && key == practiceKey) {
                    commit()
                    busy = false
                    stopSpeech()
                    practiceIndex = index
                    restorePracticeResponse()
                    screen = "practice"
                    update()
                    narratePractice()
                }
            }
        }
    }

    fun practiceQuestionList(): List<JSONObject> = freeQuestions

    internal fun practicePickerUsesIDGrid(): Boolean =
        im.startwork.dengke.practicePickerUsesIDGrid(historyPracticeRound != null, freeQuestions.size)

    /**
     * The picker keeps this string, and any change to the context, key, course version, generation
     * or session revision turns its later actions into no-ops through practicePickerCurrent.
     */
    internal fun practicePickerIdentity(): String =
        context + "|" + practiceKey + "|" + course.optInt("version") + "|" +
            learningGeneration() + "|" + practiceSessionRevision

    /**
     * Uses the same fallback as currentPracticeMaterials for any index; an out-of-range index
     * yields practiceMaterials.
     */
    internal fun practicePickerMaterials(index: Int): List<JSONObject> =
        practiceSources.getOrNull(index)
            ?.takeIf { it.optJSONArray("materials") != null }
            ?.let { objects(it, "materials") }
            ?: practiceMaterials

    internal fun practicePickerCurrent(identity: String): Boolean =
        screen == "practiceQuestions" && !busy && identity == practicePickerIdentity()

    internal fun choosePracticeQuestion(index: Int, identity: String) {
        if (practicePickerCurrent(identity)) browsePractice(index)
    }

    internal fun finishPracticeFromPicker(identity: String) {
        if (practicePickerCurrent(identity)) finishFreePractice()
    }

    private fun finishFreePractice() {
        // Continues only when every question has a result, which is the case where
        // practiceContinueTitle returns this value, and when begin() allows it.
        if (practiceContinueTitle() != "\u5b8c\u6210\u7ec3\u4e60" || !begin()) return
        val version = navigationVersion
        val key = practiceKey
        // Saves the next video round; for example, practiceVideoActivity 2 stores videoRound 3.
        val cursor = obj("videoRound" to practiceVideoActivity + 1)
        local(
            "save",
            obj("scope" to scope, "key" to key, "value" to cursor.toString()),
            null,
            { version == navigationVersion && key == practiceKey },
            null,
        ) {
            busy = false
            screen = "practiceComplete"
            // The completion screen stays up only when the draft notice applies outside card
            // practice; otherwise the controller leaves through back().
            if (showsDraftExperienceNotice(this) && !isCardPractice) {
                update()
            } else {
                back()
            }
        }
    }

    fun showPracticeQuestions() {
        if (busy || screen != "practice" || freeQuestions.isEmpty()) return
        stopSpeech()
        dismissParentKeyboard()
        // Records the screen to return to when the picker closes.
        practicePickerReturn = screen
        screen = "practiceQuestions"
        update()
    }

    /** Starts a practice round from the questions that were not answered correctly at first. */
    internal fun practiceMistakes(onReturn: (() -> Unit)? = null) {
        if (busy) return
        val historyResult = screen == "historyResult"
        // Allowed from the history result screen, or from a task whose phase is complete and whose
        // activity is revealed.
        if (!(historyResult || task.optString("phase") == "complete" && activityRevealed())) return
        if (historyResult && historyMissingDetails()) return
        // optBoolean defaults to false, so a result with no firstCorrect field counts as a
        // mistake.
        val mistakes = resultsPresentation().entries.filter { !it.result.optBoolean("firstCorrect") }
        val questions = mistakes.map { entry ->
            JSONObject(entry.question.toString()).apply {
                put("answer", entry.result.optJSONObject("answer"))
                put("explanation", entry.result.optString("explanation"))
                put("evidence", entry.result.optJSONArray("evidence"))
            }
        }
        val sources = mistakes.map { entry ->
            obj(
                "questionID" to entry.question.optString("id"),
                "version" to entry.task.optInt("version"),
                "materials" to arr(objects(entry.task, "materials")),
                "lessonID" to entry.task.optString("lessonID"),
                "lessonTitle" to entry.task.optString("title"),
                "mistakeSourceID" to "task:" + entry.task.optString("id") + ":first:" + entry.question.optString("id"),
            )
        }
        // When historySelection is null, Kotlin string concatenation gives the key "history:null".
        val key = if (historyResult) {
            "history:" + historySelection?.id
        } else {
            "result:" + task.optString("id")
        }
        startPractice(questions, emptyList(), key, sources, onReturn = onReturn)
    }

    internal fun practiceReadingSource(): JSONObject =
        practiceSources.getOrNull(practiceIndex)
            ?: obj("id" to practiceKey, "version" to course.optInt("version"))

    /** Indices of the practice questions that share the current question's reading material. */
    internal fun practiceReadingGroup(): List<Int> {
        val question = freeQuestion() ?: return emptyList()
        val key = readingMaterialKey(question, currentPracticeMaterials())
        val source = practiceReadingSource()
        return freeQuestions.indices.filter { i ->
            val candidate = practiceSources.getOrNull(i)
                ?: obj("id" to practiceKey, "version" to course.optInt("version"))
            val materials = candidate.takeIf { it.optJSONArray("materials") != null }
                ?.let { objects(it, "materials") }
                ?: practiceMaterials
            // A question joins the group only if its course, version and generation match the
            // current source and its reading-material key matches; an empty key matches nothing,
            // and the current question is included when it matches.
            candidate.optString("courseID") == source.optString("courseID") &&
                candidate.optInt("version") == source.optInt("version") &&
                candidate.optInt("learningGeneration") == source.optInt("learningGeneration") &&
                key.isNotEmpty() &&
                readingMaterialKey(freeQuestions[i], materials) == key
        }
    }

    fun currentPracticeMaterials(): List<JSONObject> =
        practiceSources.getOrNull(practiceIndex)
            ?.takeIf { it.optJSONArray("materials") != null }
            ?.let { objects(it, "materials") }
            ?: practiceMaterials

    fun freeQuestion(): JSONObject? {
        // While a history reader is set, only its body is used, and freeQuestions is ignored even
        // when the reader returns null.
        historyQuestionReader?.body(practiceIndex)?.let { return it }
        val question = freeQuestions.getOrNull(practiceIndex)
        return if (historyQuestionReader != null) null else question
    }

    internal fun practiceContinueTitle(): String {
        // The checks run in order: every index answered gives the completion title, then the last
        // index gives the second title, then the default. For example, with three questions
        // answered at 0 and 2 and the current index at 2, the second title is returned.
        if (freeQuestions.isNotEmpty() &&
            freeQuestions.indices.all { i -> practiceResults.any { it.optInt("questionIndex", -1) == i } }
        ) {
            return "\u5b8c\u6210\u7ec3\u4e60"
        }
        if (practiceIndex == freeQuestions.lastIndex) return "\u67e5\u770b\u672a\u7b54\u9898"
        return "\u7ee7\u7eed"
    }

    fun submitFreePractice() {
        if (questionVideo.watching || screen != "practice" || !questionImagesReady() || busy) return
        stopSpeech()
        val question = freeQuestion() ?: return
        // Feedback already exists, so the question was revealed and the action now means continue:
        // finish, open the picker on the last question, or move to the next one.
        if (practiceFeedback.isNotEmpty()) {
            if (practiceContinueTitle() == "\u5b8c\u6210\u7ec3\u4e60") {
                finishFreePractice()
                return
            }
            if (practiceIndex == freeQuestions.lastIndex) {
                showPracticeQuestions()
                return
            }
            browsePractice(practiceIndex + 1)
            return
        }
        // The handwriting requirement is checked before completeness, so its message wins when
        // both apply.
        if (questionRequiresHandwriting(question)) {
            fail("\u5bb6\u957f\u8bbe\u7f6e\u4e86\u5fc5\u987b\u624b\u5199\uff0c\u8bf7\u5728\u5df2\u652f\u6301\u7684\u8bbe\u5907\u7ee7\u7eed\uff0c\u6216\u8bf7\u5bb6\u957f\u8c03\u6574\u8bbe\u7f6e\u3002")
            return
        }
        if (!answerReady(question)) {
            fail("\u8bf7\u5148\u5b8c\u6210\u5f53\u524d\u9898\u7684\u7b54\u6848\u3002")
            return
        }
        val error = bufferedAnswerError(question, textAnswer, selected)
        if (error != null) {
            fail(error)
            return
        }
        revealPractice(question)
    }

    private fun revealPractice(q: JSONObject) {
        // All state is captured before begin(), so the normalization callback grades the answer
        // and position as they were at submit time.
        val answerText = textAnswer
        val choices = selected.toList()
        val index = practiceIndex
        val key = practiceKey
        val source = practiceSources.getOrNull(index) ?: obj("version" to course.optInt("version"))
        val courseID = course.optString("id")
        val generation = learningGeneration()
        val version = navigationVersion
        val epoch = configurationEpoch
        val results = practiceResults
        val cursor = practiceCursor()
        val record = activityRecord(q)
        val question = JSONObject(q.toString())
        // Keeps only the materials whose ids the question lists, and copies each one.
        val materials = currentPracticeMaterials()
            .filter { questionMaterialIDs(q).contains(it.optString("id")) }
            .map { JSONObject(it.toString()) }
        // The lesson that holds this question, looked up only when the source matches the loaded course version.
        val lesson = course.takeIf { it.optInt("version") == source.optInt("version") }
            ?.let { objects(it, "lessons") }
            ?.firstOrNull { candidate ->
                (objects(candidate, "questions") + objects(candidate, "practiceQuestions")).any {
                    // Removing the prefix lets a review copy such as "review-q1" match the lesson
                    // question "q1".
                    it.optString("id") == q.optString("id").removePrefix("review-")
                }
            }
        val texts = gradingNormalizationTexts(q, answerText)
        // begin() runs only after the snapshots are taken; if it refuses, no feedback is armed and
        // no request is made.
        if (!begin()) return
        // The feedback is armed for this question's id before normalization starts.
        answerFeedback.arm(feedbackKey(q.optString("id")))
        local("normalize", obj("texts" to arr(texts))) {
            revealPracticeResponse(
                epoch, texts, q, answerText, choices, index, results, cursor, courseID,
                source, generation, question, materials, key, record, lesson, version, it,
            )
        }
    }

    /*
     * Grades practice answers, stages each one as a pending journal row, and later pushes pending rows
     * to the server in batches through flushLearning. Answers are graded once option texts arrive,
     * then pass through the local "now", "uuid" and "stage" calls before joining journalRows.
     * flushLearning posts those rows and marks them accepted or conflict through the port. Async
     * callbacks compare a captured configurationEpoch, navigationVersion or context value with the
     * current one and drop replies that no longer match. History practice state is keyed by scope, day
     * and lesson.
     */
    /**
     * Consecutive sync failures, which drive the retry delay; finish resets it to zero.
     */
    private var learningFailures = 0

    // Grades an answer once the option texts are resolved, then stages it in the local journal.
    private fun revealPracticeResponse(
        epoch: Int, choiceLabelKeys: List<String>, question: JSONObject, answer: String, selected: List<String>,
        questionIndex: Int, previousResults: List<JSONObject>, previousState: JSONObject, courseID: String,
        courseEntry: JSONObject, generation: Int, questionRecord: JSONObject, materials: List<JSONObject>,
        resultsKey: String, activityRecord: JSONObject?, lesson: JSONObject?, navigation: Int, response: JSONObject
    ) {
        // Skip grading when the configuration changed while the option texts were being resolved.
        if (epoch != configurationEpoch) return
        // Texts must pair one to one with the label keys, or the lookup would attach the wrong
        // text to a key.
        val texts = response.strings("texts"); if (texts.size != choiceLabelKeys.size) { fail("答案暂未核对，请重试。"); return }
        val lookup = choiceLabelKeys.zip(texts).toMap()
        // Keys missing from the lookup grade as their own key string.
        val correct = practiceCorrect(question, answer, selected) { lookup[it] ?: it }
        val submittedAnswer = obj(
            "text" to if (question.optString("type") == "text") answer else "",
            "optionIDs" to arr(selected)
        )
        val mathFeedback = LearningMath.feedback(question, answer) { lookup[it] ?: it }
        val feedback = (if (correct) "答对了。" else "再看一看。") + mathFeedback + question.optString("explanation")
        val result = obj("questionIndex" to questionIndex, "questionID" to question.optString("id"), "answer" to submittedAnswer, "correct" to correct, "feedback" to feedback, "mathFeedback" to mathFeedback)
        val results = previousResults + result
        // Copied through its string form, so the caller's previousState is never mutated.
        val state = JSONObject(previousState.toString())
        state.put("index", questionIndex)
        state.put("results", arr(results))
        local("now", obj()) { now ->
        local("uuid", obj()) { identifier ->
            if (epoch != configurationEpoch) return@local
            // The generated identifier serves both as the operation ID and as the journal row ID.
            val answerEvent = obj("operationID" to identifier.optString("value"), "childID" to childID, "courseID" to courseID, "version" to courseEntry.optInt("version"), "learningGeneration" to generation, "kind" to "practice", "questionID" to question.optString("id"), "answer" to submittedAnswer, "occurredAt" to now.optString("value"))
            if (courseEntry.optString("mistakeSourceID").isNotEmpty()) answerEvent.put("mistakeSourceID", courseEntry.optString("mistakeSourceID"))
            val answerMetadata = obj(
                "learning" to true, "localCorrect" to correct,
                "knowledgePointID" to question.optString("knowledgePointID"), "skill" to question.optString("skill"),
                "question" to questionRecord, "materials" to arr(materials),
                "lessonID" to courseEntry.optString("lessonID").ifEmpty { lesson?.optString("id") ?: "" },
                "lessonTitle" to courseEntry.optString("lessonTitle").ifEmpty { lesson?.optString("title") ?: "" }
            )
            // The cursor pair stores the updated practice state under resultsKey together with the
            // answer.
            val answerRow = obj("scope" to scope, "id" to identifier.optString("value"), "taskID" to "learning:$courseID", "payload" to answerEvent.toString(), "metadata" to answerMetadata.toString(), "cursorKey" to resultsKey, "cursorValue" to state.toString())
            if (activityRecord != null) answerRow.put("activityRecord", activityRecord)
            local("stage", answerRow) {
                // This in-memory copy carries the "learning" flag and "pending" state that
                // flushLearning filters on.
                journalRows = journalRows + JSONObject(answerMetadata.toString()).apply { put("id", answerRow.optString("id")); put("payload", answerEvent.toString()); put("state", "pending"); put("taskID", answerRow.optString("taskID")) }
                // The result is shown only if the page has not been navigated away from meanwhile.
                if (navigation == navigationVersion) { practiceResults = results; practiceFeedback = feedback; busy = false }
                // The view is refreshed even when the user has navigated away, so the new journal
                // row is reflected.
                update()
                if (navigation == navigationVersion) answerFeedback.reveal(feedbackKey(question.optString("id")), correct, resultPronunciation(question, question, course.optString("subject")), false)
            }
        }}
    }

    private fun localLearningEvidence(): List<JSONObject> {
        val feed = learningFeed.checkpoint(learningKey())
        // The local feed is used only when it is at least as new as the snapshot.
        val trustedBrowsing = feed != null && timestampOrder(feed.optString("serverTime")) >=
            timestampOrder(snapshot.optString("serverTime"))
        // Entries that fail to parse are dropped, and only "knowledge" entries are kept; otherwise
        // progress comes from the course state.
        val activities = if (trustedBrowsing) feed!!.objects("entries").mapNotNull { runCatching { JSONObject(it.optString("json")) }.getOrNull()
            ?.takeIf { it.optString("kind") == "knowledge" } } else courseState().objects("learningProgress")
        // The covered set is passed only for a trusted feed; otherwise it is empty.
        return projectContentEvidence(activities, journalRows, childID, course.optString("id"), learningGeneration(), if (trustedBrowsing) learningFeed.covered(learningKey()) else emptySet())
    }

    /**
     * Nothing is sent while restoring, awaiting consent, already syncing, or without a token or
     * child.
     */
    fun flushLearning() { if (restoringHome || requiresLegalConsent || syncingLearning || token.isEmpty() || childID.isEmpty()) return; val rows = journalRows.filter { it.optBoolean("learning") && it.optString("state") == "pending" }.filter { row ->
        // Answers to a task wait until the task is complete; for vocabulary,
        // until every task of the same activity is complete.
        val sourceID = submission(row).optString("mistakeSourceID")
        // Rows not tied to a task are sent at once.
        if (!sourceID.startsWith("task:")) return@filter true
        // The task ID sits between "task:" and the next colon: "task:42:3" looks up "42". Unknown
        // tasks do not block sending.
        val original = knownTasks[sourceID.substringAfter("task:").substringBefore(':')] ?: return@filter true
        if (original.optString("phase") != "complete") return@filter false
        if (original.optString("kind") != "vocabulary") return@filter true
        // Vocabulary answers wait until every task with the same activity key is complete.
        knownTasks.values.filter { activityKey(it) == activityKey(original) }.all { it.optString("phase") == "complete" }
    }.take(50); if (rows.isEmpty()) return; syncingLearning = true; lastLearningSync = milliseconds(); val generation = context; val conflict = Ref.BooleanRef(); fun finish() { syncingLearning = false; learningFailures = 0; learningSyncMessage = if (conflict.element) "部分练习记录需要核对，原答案已保留。" else ""; refreshBaseline(); refreshCourseLearning(); update(); flushLearning() }
        // The delay doubles per failure up to a factor of 32: one failure gives 4000 ms, and five
        // or more give 64000 ms, capped to 60000.
        fun fail() { syncingLearning = false; learningFailures += 1; learningRetryAt = milliseconds() + minOf(60_000L, 2_000L * (1L shl learningFailures.coerceAtMost(5))); learningSyncMessage = "练习记录已保存在本机，稍后自动同步。"; update() }
        // A reply is ignored if the context changed since the flush began.
        fun request(batch: List<JSONObject>, single: Boolean, finished: () -> Unit) { if (generation != context) return; val path = if (single) "learning-events" else "learning-events/batch"; val body = if (single) submission(batch.first()) else obj("events" to arr(batch.map(::submission))); authorized(path, body) { response -> val status = response.optInt("status")
            // A 2xx status is not enough; the decoded body must also report "saved".
            if (status in 200..299 && decoded(response).optBoolean("saved")) {
            // Only rows still pending become accepted, and only after the port confirms the
            // settlement.
            val ids = batch.map { it.optString("id") }.toSet(); port.call("settleBatch", obj("scope" to scope, "tasks" to arr(emptyList<Any>()), "ids" to arr(ids))) { settlement -> if (generation != context) return@call; if (!settlement.optBoolean("ok")) fail() else { journalRows.filter { it.optString("id") in ids && it.optString("state") == "pending" }.forEach { it.put("state", "accepted") }; finished() } } }
            else if (!single && status in listOf(404, 405)) { fun next(index: Int) { if (index == batch.size) { finished(); return }; request(listOf(batch[index]), true) { next(index + 1) } }; next(0) }
            else if (status == 400 || status == 409) { if (batch.size > 1) { val midpoint = batch.size / 2; request(batch.take(midpoint), single) { request(batch.drop(midpoint), single, finished) } } else { val conflicted = batch.first(); port.call("conflict", obj("scope" to scope, "id" to conflicted.optString("id"))) { settlement -> if (generation != context) return@call; if (!settlement.optBoolean("ok")) fail() else { conflicted.put("state", "conflict"); conflict.element = true; finished() } } }
            } else if (status == 401) expireSession() else fail() }
        }
        // The first attempt always uses the batch endpoint.
        request(rows, false, ::finish) }

    private fun historyPracticeIdentity(): String = "history:$historyScope:$historyDay:$historyLesson"

    /**
     * The key changes with course ID, version, learning generation and history selection, so each
     * combination keeps its own practice state.
     */
    private fun historyPracticeKey(): String = "practice:${course.optString("id")}:${course.optInt("version")}:${learningGeneration()}:${historyPracticeIdentity()}"

    /**
     * Opening the range is refused while a resume is loading; closing is always allowed when not
     * busy.
     */
    internal fun showHistoryRange(open: Boolean) { if (screen == "historyPractice" && !busy && (!open || !historyResumeLoading)) { historyRangeOpen = open; update() } }

    /**
     * A retry is offered only after a failed resume, and only while the range picker is closed.
     */
    internal fun retryHistoryPractice() { if (screen == "historyPractice" && historyResumeFailed && !historyRangeOpen) historyPracticeMenu(historyScope, historyDay, historyLesson) }

    /*
     * Drives the history-practice and mistake-notebook screens of the learning controller.
     * historyPracticeMenu switches to the history screen, builds a practice pack and loads any saved
     * round in the background. startHistoryPractice then starts that round, either fresh or resumed.
     * allNotebookEntries merges stored mistakes with matching journal answers. notebookRange,
     * notebookEntries and notebookPracticeEntries narrow that list in layers. Filter pickers carry a
     * numbered identity, so closes and picks from an outdated picker are ignored, and every notebook
     * change goes through notebookChanged.
     */
    /**
     * Null means the user has not toggled any entry yet, so expandedNotebookMistakes falls back to
     * its default.
     */
    private var notebookOpenMistakes: Set<String>? = null

    /**
     * Resets the range picker and stores scope, day and lesson before the pack is built. The
     * loading flag is set before the first update so the start action stays blocked until the load
     * settles.
     */
    fun historyPracticeMenu(scope: String, day: String, lessonID: String) {
        if (busy || browsingSupplemental || !requireCourseInstallation()) return
        stopSpeech()
        historyRangeOpen = false
        historyScope = scope
        historyDay = day
        historyLesson = lessonID
        val navigation = ++navigationVersion
        screen = "historyPractice"
        historyPractice = localPracticePack(scope, day, lessonID)
        historyResume = obj()
        historyResumeLoading = true
        historyResumeFailed = false
        update()
        // isCurrent discards the response if another menu opened since, the screen changed, or the
        // app left the foreground.
        local("load", obj("scope" to this.scope, "key" to historyPracticeKey()), isCurrent = {
            navigationVersion == navigation && screen == "historyPractice" && foreground
        }, onFailure = {
            historyResumeLoading = false
            historyResumeFailed = true
            update()
        }) { response ->
            val saved = parseSaved(response)
            // Rebuilds the saved question IDs against the current course id, version and learning
            // generation.
            val ids = HistoryPracticeRound.readIDs(saved, course.optString("id"),
                course.optInt("version"), learningGeneration())
            val fixed = practiceIndex().fixedQuestions(ids)
            val session = HistoryPracticeRound(course.optString("id"), course.optInt("version"),
                learningGeneration(), ids)
            val version = obj("version" to course.optInt("version"))
            // A saved round is offered only if it is not complete, all its IDs resolve to fixed
            // questions, and it matches a session built with one version object per ID. For
            // example, 3 IDs give 3 copies of the version object. Otherwise resume is cleared.
            historyResume = if (!saved.optBoolean("complete") && fixed != null && session.matches(
                    saved, fixed, List(ids.size) { version }
                )
            ) saved else obj()
            historyResumeLoading = false
            update()
        }
    }

    /**
     * Refuses while the range picker is open, the resume load is pending or failed, or the
     * controller is busy. A resume replays historyResume's IDs; otherwise the pack's questionIDs
     * start a restart.
     */
    fun startHistoryPractice(resume: Boolean = false) {
        if (screen != "historyPractice" || historyRangeOpen || historyResumeLoading || historyResumeFailed || busy) return
        val ids = if (resume) HistoryPracticeRound.readIDs(historyResume, course.optString("id"),
            course.optInt("version"), learningGeneration()) else strings(historyPractice, "questionIDs")
        // A null from fixedQuestions ends the call without starting anything.
        val fixed = practiceIndex().fixedQuestions(ids) ?: return
        startPractice(
            fixed, objects(course, "materials"), historyPracticeIdentity(),
            returnTo = "historyPractice", fresh = !resume
        )
    }

    /**
     * The return screen is kept only when the notebook opens from one of these four screens. The
     * notebook is then reopened with every filter, search, picker, expansion and swipe state
     * reset.
     */
    fun notebook() {
        if (busy) return
        courseAuxReturns["notebook"] = if (screen in listOf(
                "courseOverview", "contentLearning", "lessonLearning", "practiceMenu"
            )
        ) screen else "course"
        stopSpeech()
        notebookPickerRequest++
        notebookPickerState = null
        notebookPickerOwner = ""
        notebookFilter = "全部"
        notebookSearch = ""
        notebookTime = "all"
        notebookType = "all"
        notebookLesson = "all"
        notebookSolidExpanded = false
        notebookOpenMistakes = null
        swipeMistakeID = ""
        message = ""
        screen = "notebook"
        loadCourseLearning()
        update()
    }

    /**
     * Mistakes come from learningFeed when it has a checkpoint for this key and returns a list.
     * Otherwise they come from the course state's mistakePractice. Answers keep only learning
     * journal rows submitted for this course id and the current learning generation.
     */
    fun allNotebookEntries(): List<JSONObject> {
        val checkpoint = learningFeed.checkpoint(learningKey())
        val mistakes = (if (checkpoint != null) learningFeed.mistakes(learningKey()) else null)
            ?: objects(courseState(), "mistakePractice")
        val answers = journalRows
            .filter { it.optBoolean("learning") }
            .filter {
                val submission = submission(it)
                submission.optString("courseID") == course.optString("id") &&
                    submission.optInt("learningGeneration") == learningGeneration()
            }
            .map { entry ->
                if (entry.optJSONObject("question") != null ||
                    submission(entry).optString("kind") != "practice"
                ) return@map entry
                val source = submission(entry)
                val mistake = mistakes.firstOrNull {
                    it.optString("id") == source.optString("mistakeSourceID") &&
                        it.optInt("version") == source.optInt("version")
                } ?: return@map entry
                // The row is copied through its string form, so the journal row itself never gains
                // the mistake's question, materials and lesson fields.
                JSONObject(entry.toString()).apply {
                    put("question", mistake.optJSONObject("question"))
                    put("materials", arr(objects(mistake, "materials")))
                    put("lessonID", mistake.optString("lessonID"))
                    put("lessonTitle", mistake.optString("lessonTitle"))
                }
            }
        // The covered set from learningFeed is handed to projectNotebook along with mistakes and
        // answers.
        val mastered = learningFeed.covered(learningKey())
        return projectNotebook(mistakes, answers, mastered)
    }

    /**
     * An entry must pass the time window on its lastWrongDay and the type filter, which matches
     * either the type title or the raw type. It must also pass the lesson filter and a trimmed,
     * case-insensitive search over prompt and lesson title.
     */
    fun notebookRange(): List<JSONObject> = allNotebookEntries().filter {
        val question = it.optJSONObject("question") ?: obj()
        notebookTimeIncludes(it.optString("lastWrongDay"), notebookToday, notebookTime) &&
            (notebookType == "all" || questionTypeTitle(question) == notebookType ||
                question.optString("type") == notebookType) &&
            (notebookLesson == "all" || it.optString("lessonID") == notebookLesson) &&
            (notebookSearch.isBlank() || "${question.optString("prompt")} ${
                it.optString("lessonTitle")}".contains(notebookSearch.trim(), true))
    }

    /**
     * The 全部 value lets every status through; any other value must equal the entry's notebook
     * status.
     */
    fun notebookEntries(): List<JSONObject> = notebookRange().filter {
        notebookFilter == "全部" || it.optJSONObject("notebook")?.optString("status") == notebookFilter
    }

    /**
     * Solid entries are left out of practice unless the status filter is solid itself.
     */
    fun notebookPracticeEntries(): List<JSONObject> = notebookEntries().filter {
        notebookFilter == "solid" || it.optJSONObject("notebook")?.optString("status") != "solid"
    }

    /**
     * Keeps the first entry for each non-empty lessonID, in order of first appearance.
     */
    fun notebookLessons(): List<JSONObject> =
        allNotebookEntries().filter { it.optString("lessonID").isNotEmpty() }
            .distinctBy { it.optString("lessonID") }

    /**
     * One question per type title, ordered by the fixed list. Titles not in the list get 99, so
     * they sort after all nine and keep their relative order.
     */
    fun notebookTypes(): List<JSONObject> =
        allNotebookEntries().mapNotNull { it.optJSONObject("question") }
            .distinctBy { questionTypeTitle(it) }.sortedBy {
                listOf("单选题", "多选题", "判断题", "填空题", "简答题", "名词解释题",
                    "英译汉题", "计算题", "材料题").indexOf(questionTypeTitle(it))
                    .let { index -> if (index == -1) 99 else index }
            }

    /**
     * Once notebookOpenMistakes is set, even an empty set overrides the first-entry default.
     */
    internal fun expandedNotebookMistakes(entries: List<JSONObject>): Set<String> =
        // Until the user toggles an entry, the first entry's question starts expanded.
        notebookOpenMistakes
            ?: entries.firstOrNull()?.optJSONObject("question")?.let {
                setOf(notebookKey(it))
            }.orEmpty()

    /**
     * Shared side effects of every notebook change: speech stops, any swiped row closes and
     * notebook audio resyncs. The update runs only when notify is set.
     */
    private fun notebookChanged(notify: Boolean) {
        stopSpeech()
        swipeMistakeID = ""
        syncNotebookAudio()
        if (notify) update()
    }

    fun filterNotebook(value: String, notify: Boolean = true) {
        // Choosing the active status again toggles back to 全部.
        notebookFilter = if (notebookFilter == value) "全部" else value
        notebookChanged(notify)
    }

    fun searchNotebook(value: String, notify: Boolean = true) {
        notebookSearch = value
        notebookChanged(notify)
    }

    /**
     * Each parameter defaults to its current value, so a caller can change one dimension and keep
     * the other two.
     */
    fun setNotebookRange(
        time: String = notebookTime,
        type: String = notebookType,
        lesson: String = notebookLesson,
        notify: Boolean = true
    ) {
        notebookTime = time
        notebookType = type
        notebookLesson = lesson
        notebookChanged(notify)
    }

    /**
     * Any dimension other than time or type reads the lesson value.
     */
    internal fun notebookPickerValue(dimension: String): String = when (dimension) {
        "time" -> notebookTime
        "type" -> notebookType
        else -> notebookLesson
    }

    /**
     * Type options use the title as both value and label. Lesson options are sorted by id and fall
     * back to the id when the title is empty. An unknown dimension yields no options.
     */
    internal fun notebookPickerOptions(dimension: String): List<Pair<String, String>> = when (dimension) {
        "time" -> listOf(
            "all" to "全部时间", "today" to "今天",
            "week" to "近 7 天", "month" to "近 30 天"
        )
        "type" -> listOf("all" to "全部题型") +
            notebookTypes().map { questionTypeTitle(it).let { title -> title to title } }
        "lesson" -> listOf("all" to "全部课时") +
            notebookLessons().sortedBy { it.optString("lessonID") }.map {
                it.optString("lessonID") to it.optString("lessonTitle")
                    .ifEmpty { it.optString("lessonID") }
            }
        else -> emptyList()
    }

    /**
     * Shows the label of the current value. When that value is not among the options, the first
     * option's label is used, and an empty string when there are none.
     */
    internal fun notebookPickerLabel(dimension: String): String {
        val options = notebookPickerOptions(dimension)
        return options.firstOrNull { it.first == notebookPickerValue(dimension) }?.second
            ?: options.firstOrNull()?.second.orEmpty()
    }

    /**
     * Opens only on the foreground notebook screen, when not busy and no picker is open. The owner
     * context is recorded and a fresh identity is taken from the counter.
     */
    fun chooseNotebookFilter(dimension: String) {
        if (busy || !foreground || screen != "notebook" || notebookPickerOpen) return
        val options = notebookPickerOptions(dimension)
        if (options.isEmpty()) return
        stopSpeech()
        swipeMistakeID = ""
        notebookPickerOwner = notebookPickerContext()
        notebookPickerState = NotebookFilterPicker(
            ++notebookPickerRequest, dimension,
            when (dimension) {
                "time" -> "最近一次答错在什么时候"
                "type" -> "选择题型"
                else -> "选择课时"
            },
            options, notebookPickerValue(dimension)
        )
        update()
    }

    /**
     * A close whose identity does not match the active picker is ignored, so a late close from an
     * older picker leaves the current one open.
     */
    internal fun closeNotebookFilter(identity: Int) {
        val active = notebookPicker
        if (active?.identity == identity) {
            syncNotebookAudio()
            notebookPickerState = null
            notebookPickerOwner = ""
            update()
        }
    }

    /**
     * The pick must come from the active picker, with a value among its options, while the
     * controller is foreground and idle. The picker is cleared before the value is applied.
     */
    internal fun pickNotebookFilter(identity: Int, value: String) {
        val active = notebookPicker ?: return
        if (active.identity != identity || busy || !foreground ||
            active.options.none { it.first == value }
        ) return
        syncNotebookAudio()
        notebookPickerState = null
        notebookPickerOwner = ""
        // The range is applied with notify false; the one update after it closes the sheet and
        // redraws the notebook.
        when (active.dimension) {
            "time" -> setNotebookRange(time = value, notify = false)
            "type" -> setNotebookRange(type = value, notify = false)
            "lesson" -> setNotebookRange(lesson = value, notify = false)
        }
        update()
    }

    /**
     * Opens the picker on the time dimension.
     */
    fun notebookFilters() = chooseNotebookFilter("time")

    fun toggleSolid(notify: Boolean = true) {
        notebookSolidExpanded = !notebookSolidExpanded
        notebookChanged(notify)
    }

    /**
     * Flips the value's membership in expandedMistakes and stores the result, which switches off
     * the first-entry default from then on.
     */
    fun expandMistake(value: String, notify: Boolean = true) {
        notebookOpenMistakes = expandedMistakes.let {
            if (it.contains(value)) it - value else it + value
        }
        notebookChanged(notify)
    }

    /*
     * Manages the notebook screen of the learning controller. It picks which mistake entries may be
     * spoken, speaks entries whose pronunciation changed, removes and restores entries with a short
     * undo window, opens an entry's original view, and starts practice from notebook entries. Removals
     * and restores go through recordNotebookAction, which asks local for the current time and a uuid,
     * stages a pending journal row, appends it to journalRows and only then clears busy and updates.
     * notebookAudioOwner and notebookAudioWords hold the last audio snapshot, so syncNotebookAudio can
     * find what changed. speak and stopSpeech suspend the video players before or instead of playing
     * audio.
     */
    private fun audibleNotebookEntries(): List<JSONObject> {
        val entries = notebookEntries()
        val expanded = expandedNotebookMistakes(entries)
        // An entry is audible only if its question key is expanded and it is not a solid entry
        // hidden because the filter is not "solid" and the solid section is collapsed.
        return entries.filter { entry ->
            expanded.contains(notebookKey(entry.optJSONObject("question") ?: obj())) &&
                !(
                    entry.optJSONObject("notebook")?.optString("status") == "solid" &&
                        notebookFilter != "solid" &&
                        !notebookSolidExpanded
                    )
        }
    }

    private fun syncNotebookAudio() {
        // The owner ties the audio snapshot to the current context and learning key. Off the
        // notebook screen it is empty, so next is empty and any notebook speech is stopped.
        val owner =
            if (screen == "notebook") {
                context + "|" + learningKey()
            } else {
                ""
            }
        val next =
            if (owner.isNotEmpty()) {
                audibleNotebookEntries().associate { entry ->
                    val question = entry.optJSONObject("question") ?: obj()
                    notebookKey(question) to
                        notebookPronunciation(entry, course.optString("subject"))
                }
            } else {
                emptyMap()
            }
        // A new owner discards the baseline, so every audible entry counts as changed.
        val previous = if (owner == notebookAudioOwner) notebookAudioWords else emptyMap()
        // Keeps only new ids or ids whose words differ. For example, previous {a:[x]} and next
        // {a:[x], b:[y]} give changed {b:[y]}.
        val changed = next.entries.filter { (id, words) -> previous[id] != words }.associate { it.toPair() }
        // The entry being spoken is cut off if the owner switched, the entry is no longer audible,
        // or its words changed.
        if (notebookSpeechKey.isNotEmpty() &&
            (
                owner != notebookAudioOwner ||
                    !next.containsKey(notebookSpeechKey) ||
                    changed.containsKey(notebookSpeechKey)
                )
        ) {
            voice.stop()
            notebookSpeechKey = ""
        }
        notebookAudioOwner = owner
        notebookAudioWords = next
        // Speak the last changed entry that has words, without downloading a voice.
        if (screen == "notebook" && !notebookPickerOpen && foreground && !busy) {
            // associate keeps the order of audibleNotebookEntries, so the last changed entry in
            // list order is spoken.
            changed.entries.lastOrNull { it.value.isNotEmpty() }?.let {
                speakNotebookAnswer(it.key, allowVoiceDownload = false)
            }
        }
    }

    internal fun speakNotebookAnswer(
        key: String,
        allowVoiceDownload: Boolean = true
    ) {
        // These guards repeat the ones in syncNotebookAudio because other code can call this
        // directly.
        if (screen != "notebook" || notebookPickerOpen || !foreground || busy) return
        // A null trialSession does not block; only an explicit false does.
        if (trialSession?.allowed() == false) return
        val entry =
            audibleNotebookEntries().firstOrNull {
                notebookKey(it.optJSONObject("question") ?: obj()) == key
            } ?: return
        val sequence = notebookPronunciation(entry, course.optString("subject"))
        if (sequence.isEmpty()) return
        // Remembered so syncNotebookAudio can stop this speech when the entry changes or
        // disappears.
        notebookSpeechKey = key
        speak(sequence.joinToString(". "), allowVoiceDownload)
    }

    fun swipeMistake(
        value: String,
        reveal: Boolean,
        notify: Boolean = true
    ) {
        // At most one entry is revealed by swipe. With notify false the caller decides when to
        // update.
        swipeMistakeID = if (reveal) value else ""
        if (notify) update()
    }

    /**
     * Null off the notebook screen. A change to any filter, search or context gives a different
     * string.
     */
    internal fun notebookSurfaceIdentity(): String? =
        if (screen == "notebook") {
            context + "|" + learningKey() + "|" + notebookFilter + "|" + notebookTime + "|" +
                notebookType + "|" + notebookLesson + "|" + notebookSearch
        } else {
            null
        }

    fun viewNotebookOriginal(entry: JSONObject) {
        if (screen != "notebook" || busy || !readerActive || notebookPickerOpen ||
            entry.optJSONObject("question") == null
        ) {
            return
        }
        stopSpeech()
        // Bumping navigationVersion makes pending callbacks that compare it, such as the save in
        // narratePractice, drop their result.
        navigationVersion++
        notebookOriginal = copyJSON(entry)
        screen = "notebookOriginal"
        update()
    }

    // Undo stays available for five seconds after a removal is recorded.
    fun canUndoNotebook(): Boolean = notebookUndoID.isNotEmpty() && milliseconds() - notebookUndoAt < 5000L

    /**
     * Clears undo state only after the five-second window has passed, and updates only when
     * something was cleared.
     */
    fun expireNotebookUndo() {
        if (notebookUndoID.isNotEmpty() && !canUndoNotebook()) {
            notebookUndoID = ""
            notebookUndoEntry = null
            update()
        }
    }

    internal fun accessibleRemoveNotebook(
        entry: JSONObject,
        owner: String
    ) {
        // A request whose owner is not the current context is ignored, so a stale screen cannot
        // remove an entry.
        if (!foreground || screen != "notebook" || notebookPickerOpen || context != owner) return
        removeNotebook(entry)
    }

    fun removeNotebook(entry: JSONObject) {
        // Does nothing if the entry, matched by id, is no longer in the notebook.
        if (busy || notebookEntries().none { it.optString("id") == entry.optString("id") }) return
        recordNotebookAction(entry, "remove") { queued ->
            notebookUndoEntry = JSONObject(entry.toString())
            notebookUndoID = queued
            notebookUndoAt = milliseconds()
            swipeMistakeID = ""
        }
    }

    fun undoNotebook() {
        val entry = notebookUndoEntry ?: return
        if (busy || !canUndoNotebook()) return
        // The restore names the removal's operationID as its target, and on success the undo state
        // is cleared.
        recordNotebookAction(entry, "restore", notebookUndoID) {
            notebookUndoID = ""
            notebookUndoEntry = null
        }
    }

    // Notebook actions are staged locally as pending journal rows.
    private fun recordNotebookAction(
        entry: JSONObject,
        action: String,
        target: String = "",
        saved: (String) -> Unit
    ) {
        // Everything after this runs only if begin() succeeds. busy is set back to false only in
        // the innermost callback, after the row is staged.
        if (!begin()) return
        stopSpeech()
        val question = entry.optJSONObject("question") ?: obj()
        // Student, course and generation are captured before the asynchronous local calls, so the
        // payload reflects the moment the action began.
        val student = childID
        val courseID = course.optString("id")
        val owningGeneration = learningGeneration()
        local("now", obj()) { snapshot ->
            local("uuid", obj()) { identity ->
                val operationID = identity.optString("value")
                val command =
                    obj(
                        "action" to action,
                        "knowledgePointID" to question.optString("knowledgePointID"),
                        "skill" to question.optString("skill")
                    )
                if (action == "restore") {
                    command.put("targetRemovalID", target)
                } else {
                    // Fall back to the last wrong time when no independent wrong time is recorded.
                    command.put(
                        "throughWrongAt",
                        entry.optJSONObject("notebook")?.optString("lastIndependentWrongAt")
                            ?.takeIf(String::isNotEmpty) ?: entry.optString("lastWrongAt")
                    )
                }
                val payload =
                    obj(
                        "operationID" to operationID,
                        "childID" to student,
                        "courseID" to courseID,
                        "version" to entry.optInt("version"),
                        "learningGeneration" to owningGeneration,
                        "kind" to "notebook",
                        "mistakeSourceID" to entry.optString("id"),
                        "occurredAt" to snapshot.optString("value"),
                        "notebookAction" to command
                    )
                val journalEntry =
                    obj("learning" to true, "notebookEntry" to JSONObject(entry.toString()))
                local(
                    "stage",
                    obj(
                        "scope" to scope,
                        "id" to operationID,
                        "taskID" to "learning:$courseID",
                        "payload" to payload.toString(),
                        "metadata" to journalEntry.toString()
                    )
                ) {
                    // The row is added locally as pending so the UI sees the action before the
                    // journal is processed.
                    journalRows =
                        journalRows + JSONObject(journalEntry.toString()).apply {
                            put("id", operationID)
                            put("payload", payload.toString())
                            put("state", "pending")
                            put("taskID", "learning:$courseID")
                        }
                    // For a removal the operationID becomes notebookUndoID, which a later restore
                    // targets.
                    saved(operationID)
                    busy = false
                    update()
                }
            }
        }
    }

    /**
     * The practice key joins the notebook filters and entry ids, so a different selection gives a
     * different key.
     */
    fun practiceNotebook(entries: List<JSONObject> = notebookPracticeEntries()) {
        val questions = entries.mapNotNull { it.optJSONObject("question") }
        val linkedTargets =
            entries.mapNotNull { entry ->
                entry.optJSONObject("question")?.let {
                    obj(
                        "questionID" to it.optString("id"),
                        "version" to entry.optInt("version"),
                        "mistakeSourceID" to entry.optString("id"),
                        "materials" to arr(entry.objects("materials")),
                        "lessonID" to entry.optString("lessonID"),
                        "lessonTitle" to entry.optString("lessonTitle")
                    )
                }
            }
        val materials =
            entries.flatMap { it.objects("materials") }.distinctBy { it.optString("id") }
        startPractice(
            questions,
            materials,
            "notebook:$notebookFilter:$notebookTime:$notebookType:$notebookLesson:" + entries.joinToString(",") { it.optString("id") },
            sources = linkedTargets,
            returnTo = "notebook"
        )
    }

    private fun narratePractice() {
        // Auto narration is skipped while a question video is present, feedback is showing, or the
        // screen is busy or in the background.
        if (questionVideo.present || screen != "practice" || busy || !foreground || practiceFeedback.isNotEmpty()) return
        val question = freeQuestion() ?: return
        // Narrate only the materials attached to the current question.
        val materials =
            readingMaterials(question, currentPracticeMaterials())
                .filter {
                    // The key is the reading source version plus the material id, so a new version
                    // is narrated again.
                    allowsReadingNarration(it) &&
                        it.optJSONObject("narration")?.optString("practice") == "autoOnce" &&
                        !narratedMaterials.contains(
                            practiceReadingSource().optInt("version").toString() + "|" + it.optString("id")
                        )
                }
        if (materials.isEmpty()) return
        // Materials are marked narrated before the save returns, so a failed save does not trigger
        // another automatic attempt.
        narratedMaterials +=
            materials.map { material ->
                practiceReadingSource().optInt("version").toString() + "|" + material.optString("id")
            }
        val spoken = materials.joinToString("\n\n") { it.optString("text") }
        // Captured so the callback can check that nothing moved on (context, navigation, practice
        // position, voice revision) before playing.
        val context = context
        val navigationVersion = navigationVersion
        val key = practiceKey
        val index = practiceIndex
        val revision = voice.revision
        port.call(
            "save",
            obj("scope" to scope, "key" to key, "value" to practiceCursor().toString())
        ) { response ->
            if (
                this.context == context &&
                this.navigationVersion == navigationVersion &&
                practiceKey == key &&
                practiceIndex == index &&
                screen == "practice" &&
                foreground &&
                !busy &&
                voice.revision == revision &&
                practiceFeedback.isEmpty()
            ) {
                // Plays only after the cursor save succeeds; otherwise it shows a message instead
                // of speaking.
                if (response.optBoolean("ok")) {
                    voice.play(spoken, materials.map { it.optString("text") }, false)
                } else {
                    message = "自动朗读暂未开始，可以点朗读重听。"
                    update()
                }
            }
        }
    }

    fun stopSpeech() {
        // The hint video is suspended only while a hint question is set.
        if (questionHint != null) hintVideo.suspend()
        questionVideo.suspend()
        studyVideo.suspend()
        inspectionVideo.suspend()
        // Clearing the key stops syncNotebookAudio from treating any entry as currently spoken.
        notebookSpeechKey = ""
        answerFeedback.cancel()
        cardPlayback.stop()
        voice.stop()
        recording.stop()
    }

    fun speak(
        text: String,
        allowVoiceDownload: Boolean = true
    ) {
        // Silently does nothing in the background or while taskInstallation blocks.
        if (!foreground || taskInstallation.blocks) return
        if (questionHint != null) {
            hintVideo.suspend()
            // Tells the hint owner that the hint video was suspended.
            hintVideoChanged()
        }
        questionVideo.suspend()
        studyVideo.suspend()
        inspectionVideo.suspend()
        recording.stop()
        // Clear a leftover speech error before playing new speech.
        if (isSpeechErrorMessage(message)) message = ""
        voice.play(text, allowVoiceDownload = allowVoiceDownload)
    }

    /*
     * Declares the state of LearningController: two private late-initialized fields and nested record
     * types that group values carried together for entry actions, review and speedrun starts, pending
     * reviews, lesson page returns and home refresh waits.
     */
    /**
     * This is not a data class, so two EntryActions compare by reference rather than by field
     * values.
     */
    internal class EntryAction(
        val owner: String,
        val navigation: Int,
        val course: String,
        val version: Int,
        val generation: Int,
        val returnScreen: String,
        val resume: () -> Unit
    )

    /**
     * The question count and maximum are nullable, so a review start may leave out either one.
     */
    private data class ReviewStart(
        val owner: String,
        val taskID: String,
        val questionCount: Int?,
        val maximum: Int?,
    )

    private data class SpeedrunStart(
        val owner: String,
        val questionCount: Int,
        val reward: Int,
        val attempt: Int,
        val supportsRetries: Boolean,
    )

    private data class PendingReviewStart(
        val start: ReviewStart,
        val notice: LearningNotice,
        val anchor: Frame?,
    )

    private data class LessonPageReturn(
        val previousLessonID: String,
        val screen: String,
    )

    private data class HomeRefreshWait(
        val owner: String,
        val navigation: Int,
        val configuration: Int,
    )

    private var inspectionViewportEpoch = 0
    private var notebookUndoAt = 0L
    private var studyViewportEpoch = 0
    private var visibleInspectionVideoID: String? = null
    private var visibleStudyVideoID: String? = null
}

/**
 * The ids of the materials a question names, in its own order.
 */
internal fun questionMaterialIDs(question: JSONObject): List<String> = strings(question, "materialIDs")
