/*
 * Holds a child's learning-session state and keeps it consistent as server snapshots arrive, tasks
 * merge or retire, and the session is reset. acceptSnapshot installs each snapshot and bumps
 * snapshotVersion. refreshDailyState records that counter and knownTaskRevision before its network
 * reads, and isCurrentRefresh drops any result once either has moved. resetAnswers clears nearly
 * every field and increments the version counters instead of zeroing them, so callbacks still in
 * flight no longer match. mergeTask and applyRetirements keep knownTasks, journalRows and the open
 * task in step when tasks are updated or withdrawn.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController {
    private lateinit var port: LearningHomeRefreshWork
    private lateinit var questionPreload: LearningQuestionPreload
    private var homeRead = 0
    private var homeReady = false
    private var homeRefreshing = false
    private lateinit var questionTransportFailures: MutableSet<String>
    private var reconnectRefreshPending = false
    private lateinit var rewards: LearningRewards
    private lateinit var appLock: LearningAppLock
    private lateinit var reports: LearningReports
    private lateinit var parentLibrary: LearningParentLibrary
    private lateinit var learningData: LearningData
    private lateinit var activityStatistics: LearningActivitySync
    private lateinit var slowAnswers: LearningChallengeSlowAnswers
    private lateinit var syncTrace: LearningSyncTrace
    private lateinit var courseDownloads: LearningCourseDownloads
    private lateinit var learningFeed: LearningFeed
    private lateinit var dayClock: LearningDayClock
    private lateinit var taskReturn: String
    private lateinit var supplementalLessonID: String
    private lateinit var practiceMenuReturn: String
    private var practiceRecommendedCount: Int? = null
    private var historyRangeOpen = false
    private lateinit var historyResume: JSONObject
    private var historyResumeLoading = false
    private var historyResumeFailed = false
    private lateinit var historyReader: LearningHistoryReader
    private lateinit var courseAuxReturns: MutableMap<String, String>
    private var historySelection: HistoryActivity? = null
    private lateinit var historyDetails: MutableMap<String, JSONObject>
    private lateinit var historyPendingCaches: MutableSet<String>
    private var historyDetailsLoading = false
    private var historyPracticeRound: HistoryPracticeRound? = null
    private var historyQuestionReader: HistoryQuestionReader? = null
    private lateinit var studyMaterial: JSONObject
    private var studyMaterialSource: JSONObject? = null
    private var studyTranscriptExpanded = false
    private var studyPracticeReadingsExpanded = false
    private lateinit var studyItem: JSONObject
    private var studySectionIndex = 0
    private var studyReadingsExpanded = false
    private lateinit var expandedDirectoryUnits: Set<String>
    private var directoryRevision = 0
    private var readingUptime = false
    private lateinit var token: String
    private lateinit var childID: String
    private lateinit var screen: String
    private lateinit var catalog: List<JSONObject>
    private var cachedCatalogDistribution: String? = null
    private lateinit var choices: List<JSONObject>
    private lateinit var choiceLesson: JSONObject
    private var choiceInputCourse: JSONObject? = null
    private var busy = false
    private lateinit var snapshot: JSONObject
    private lateinit var course: JSONObject
    private lateinit var task: JSONObject
    private lateinit var activityTasks: List<JSONObject>
    private var pendingRow: JSONObject? = null
    private var pending = false
    /**
     * Read before and after the rewards request in refreshDailyState; if it changes in between,
     * the fetched balance is discarded.
     */
    private var walletVersion = 0
    private var cardIndex = 0
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var resultOriginal = JSONObject()
    private var resultOriginalReturn = "task"
    private var textAnswer = ""
    private lateinit var selected: List<String>
    private var cardItems: List<JSONObject> = emptyList()
    private lateinit var practiceKey: String
    private lateinit var narratedMaterials: Set<String>
    private lateinit var practiceResults: List<JSONObject>
    private lateinit var freeQuestions: List<JSONObject>
    private lateinit var practiceSources: List<JSONObject>
    private lateinit var selectedLessonID: String
    private var lessonPageReturn: LessonPageReturn? = null
    private lateinit var selectedVocabularyActivity: String
    private lateinit var journalRows: List<JSONObject>
    private lateinit var knownTasks: MutableMap<String, JSONObject>
    private lateinit var retiredTasks: MutableSet<String>
    private lateinit var enteredTasks: MutableSet<String>
    private lateinit var acknowledgedConflicts: MutableSet<String>
    /**
     * Context, draft key and draftEdits recorded together; acceptSnapshot restores the draft only
     * when all three still match, so any later edit that bumps draftEdits cancels the restore.
     */
    private var draftRestore: Triple<String, String, Int>? = null
    private var draftEdits = 0
    private var notebookPickerState: NotebookFilterPicker? = null
    private lateinit var notebookPickerOwner: String
    private var notebookPickerRequest = 0
    private lateinit var notebookUndoID: String
    private var notebookUndoEntry: JSONObject? = null
    private var notebookOpenMistakes: Set<String>? = null
    private var knownTaskRevision = 0
    private var syncingAnswers = false
    private var savingConflictAcknowledgements = false
    private lateinit var answerSyncMessage: String
    private var lastAnswerSync = 0L
    private var retryAnswersAt = 0L
    private var answerFailures = 0
    private var syncingLearning = false
    private var lastLearningSync = 0L
    private var learningRetryAt = 0L
    private var learningFailures = 0
    private lateinit var learningSyncMessage: String
    private var navigationVersion = 0
    /**
     * Incremented on every accepted snapshot and on reset; asynchronous reads compare the value
     * they started with to detect that newer data replaced theirs.
     */
    private var snapshotVersion = 0
    private var configurationEpoch = 0
    private var foreground = false
    private var restoringHome = false
    private var dailyReadRunning = false
    private var lastDailyAttempt: Long? = null
    private var arrangementRefreshPending = false
    /**
     * Time of the last live snapshot; refreshDailyState treats it as fresh for 300000 ms.
     */
    private var lastLiveBaseline: Long? = null
    private lateinit var presentedDay: String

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

    private companion object {
        /**
         * Minimum gap between daily read attempts, unless the network has just been restored.
         */
        const val DAILY_RETRY_INTERVAL_MILLISECONDS = 20_000L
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
        val submittedIDs = if (isVocabularyActivity) activityTasks.map { it.optString("id") }.toSet()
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
}
