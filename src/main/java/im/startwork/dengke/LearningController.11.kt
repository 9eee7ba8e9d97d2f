/*
 * Holds the learning page's local state, seeded from the page JSON, and coordinates the helper
 * objects that sync tasks, course downloads, question preloading and challenge positions. Fetched
 * tasks pass through rememberTasks into knownTasks and the snapshot; showProjection then overlays
 * buffered journal rows to pick the task on screen. The foregrounded and backgrounded methods fan
 * lifecycle changes out to the helpers and flush pending uploads. answerSyncTick repeats refreshes
 * and upload retries while in the foreground. Helpers call update() back, and a revision counter
 * is bumped whenever the task cache changes.
 */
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

    // History/timeline state.
    private var historyRangeOpen = false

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
    private var uptimeRequest = 0
    private val uptimeClock = LearningUptimeClock(clockOffset)

    private val dayClock = provisionalLearningClock(parentTime, clockOffset)
    /**
     * usageInteraction runs only on a transition from background, not on repeated calls.
     */
    fun foregrounded() {
        if (!isParentTrial()) appConfiguration.refresh()
        syncTrace.lifecycle(false)
        val wasForeground = foreground
        foreground = true
        if (!wasForeground) usageInteraction()
        courseDownloads.foregrounded()
        fun resume() {
            if (!isParentTrial() && !wasForeground) upgrades.check()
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
            if (!isParentTrial()) appLock.refresh()
            if (!isParentTrial() && token.isNotEmpty()) parent.refreshVersionIfNeeded()
            updateUsage()
            refreshDailyState(true)
            if (course.optString("id").isNotEmpty()) refreshCourseLearning()
            if (screen == "choices" && !isParentTrial() && !busy && !usesVocabularyMenu()) {
                refreshFixedChallengeMenu()
            }
            if (screen == "historyPractice") historyPracticeMenu(historyScope, historyDay, historyLesson)
            if (bufferedPendingCount > 0) flushAnswers()
            if (learningPendingCount > 0) flushLearning()
            flushChallengePositions()
        }
        // Without a parent clock the device uptime is read first, so the day clock is rebased before resuming.
        if (parentTime != null || isParentTrial()) {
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
        if (!isParentTrial()) appConfiguration.refresh()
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
        if (!isParentTrial()) appLock.tick()
        routerCenter.tick()
        parentDevices.tick()
        if (!isParentTrial()) {
            activityStatistics.tick()
            slowAnswers.tick()
        }
        // Challenge positions sync only outside parent trial and home restore, and only with both
        // a token and a child.
        if (!isParentTrial() && !restoringHome && token.isNotEmpty() && childID.isNotEmpty()) {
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

}
