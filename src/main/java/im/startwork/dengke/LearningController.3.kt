/*
 * Holds one learner session's state (screen, course, task, answer draft and many sub-state
 * objects) and notifies the UI through changed() after each mutation. It builds identity strings
 * from navigation, screen, course, task and question fields. Callbacks for image previews, math
 * answers, ink sessions and slow-answer timing carry such an identity and are acted on only while
 * it still equals the current one, so late results from an earlier question are dropped.
 * Answer-input edits call answerInputChanged, which falls back to changed when the caller passes
 * none.
 */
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
    var cachedCatalogDistribution: String? = null
    var cardIndex = 0
    private var conflict = false
    private var draftEdits = 0
    var errorNotice: LearningNotice? = null
    /**
     * Part of imagePreviewIdentity and mathAnswerIdentity, so a different value makes earlier
     * preview owners and math sessions stop matching.
     */
    private var inspectionLifecycleRevision = 0
    private var navigationVersion = 0
    /**
     * Read only through imagePreview, which checks it again against the current identity on every
     * access.
     */
    private var openedImage: CourseImagePreview? = null
    private var pending = false
    var practiceIndex = 0
    private var practiceSessionRevision = 0
    private var readingUptime = false
    var reviewFeedback: JSONObject? = null
    private var trialSession: LearningTrialSession? = null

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

    internal val parent = LearningParent()

    internal var readingControls =
        LearningReadingControls(
            timing = DebugTiming
        )

    internal val firstRunGuide = LearningFirstRunGuide()
    internal val ink = LearningInkInput()
    internal val mathAnswers = LearningMathAnswerState()
    /**
     * observable runs changed() after every assignment, including one that stores the same bar
     * again.
     */
    internal var mathSymbolBar: MathSymbolBar? by Delegates.observable(null) { _, _, _ -> changed() }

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
        if (foreground && !isParentTrial()) {
            activityStatistics.interaction()
        }
    }

    /**
     * Eligible only on the task screen, outside a parent trial, with a token, in the "first" or
     * "makeup" phase and not a reset task; eligible implies question is non-null.
     */
    private fun updateSlowTiming() {
        val question = if (screen == "task") currentQuestion() else null
        val eligible = !isParentTrial() && token.isNotEmpty() && question != null &&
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
            if (isParentTrial()) "" else scope,
            if (request != null) task.optString("id") else "",
            timingIdentity,
            request,
            request != null && !busy && !pending && !readingUptime && !conflict && !questionVideo.watching &&
                reviewFeedback == null && practiceFeedback.isEmpty() && errorNotice == null && questionImagesReady()
        )
    }
}
