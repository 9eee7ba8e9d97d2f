// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController(
    private val pageData: JSONObject,
    private val port: LearningHomeRefreshWork,
    private val clockOffset: Long,
    private val parentTime: (() -> Long)? = null,
    internal val requiresLegalConsent: Boolean = false,
) {
    // Local learning data and page state.
    private var snapshot = pageData
    /**
     * The download mode is chosen in order: any parent clock gives Preview, a page without a
     * courseDownloads object gives Unavailable, and everything else gives Live.
     */
    private val courseDownloads = LearningCourseDownloads(
        pageData.optJSONObject("courseDownloads") ?: JSONObject(),
        when {
            parentTime != null -> LearningCourseDownloadMode.Preview
            pageData.optJSONObject("courseDownloads") == null -> LearningCourseDownloadMode.Unavailable
            else -> LearningCourseDownloadMode.Live
        },
        port,
    ) { update() }
    /**
     * When warmQuestionCourseIDs is empty, the preload falls back to a one-element list holding
     * the member id. The boolean flags only record whether each task section was present in the
     * page data.
     */
    private val questionPreload = LearningQuestionPreload(
        strings(pageData, "warmQuestionCourseIDs")
        .ifEmpty { listOf(pageData.optJSONObject("memberInfo")?.optString("id") ?: "") },
        pageData.optJSONObject("tasks") != null,
        pageData.optJSONObject("todayTask") != null,
        pageData.optJSONObject("currentSuggestedTask") != null,
        pageData.optJSONObject("dailyPractice") != null,
        pageData.optJSONObject("dailySpeedrun") != null,
    )
    /**
     * Compared in foregrounded: the uptime drift is applied to the day clock only if this value
     * changed while the uptime call was in flight.
     */
    private var snapshotVersion = 0
    private var token = snapshot.optString("token")
    private var childID = snapshot.optJSONObject("memberInfo")?.optString("id").orEmpty()
    /**
     * Falls back to startGate when the page data names no initial screen.
     */
    private var screen = snapshot.optString("initialScreen").ifEmpty { "startGate" }
    private var busy = false
    private var restoringHome = false
    private var reconnectRefreshPending = false
    private var serverProgressReady = false
    private var historyScope = ""
    private var historyDay = ""
    private var historyLesson = ""
    private val historyDetails = mutableMapOf<String, JSONObject>()
    private var historySelection: HistoryActivity? = null
    private var historyResumeLoading = false
    private var practiceRecommendedCount: Int? = null

    // Sync tasks ──
    private var knownTaskRevision = 0

    // History/timeline state.
    private var historyRangeOpen = false

    // Lifecycle, draft persistence, and pending reconciliation.
    private val challengePositions = LearningChallengePositionSync(
        snapshot.optJSONObject("challengeDrafts") ?: JSONObject(),
        port,
        { token },
        { childID },
        { clockOffset },
        { update() },
    )
    private var foreground = false
    private var readingUptime = false
    private val uptimeClock = LearningUptimeClock(clockOffset)

    private val dayClock = provisionalLearningClock(parentTime, clockOffset)
}
