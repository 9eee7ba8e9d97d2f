/*
 * Keeps the learning screen's navigation state: the current screen name, course, task and the
 * state for browsing past learning days and their results. Every navigation method returns early
 * while busy, bumps navigationVersion, resets the state of the screen it leaves and ends with
 * update(). History opens with an identity of context and learning key, pages days through the
 * history reader, and narrows to one day and then one activity. Asynchronous reads capture owner,
 * navigation version and key, and drop their results once any of them changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController(private val parent: LearningParent, private val parentTime: (() -> Long)? = null) {
    /**
     * While true, the history navigation methods do nothing; waitForEntry clears it when the
     * verify screen takes over.
     */
    private var busy = false
    private var entryAction: EntryAction? = null
    private var historyDaysScrollOffset = 0f
    var historyDetailsFailed = false
        private set
    private var historyDetailsLoading = false
    private var historySelection: HistoryActivity? = null
    private var makeupAfterBankingTaskID: String? = null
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
    private val taskInstallation = LearningTaskInstallation()
    private var practicePickerReturn = ""
    private var childID: String? = null
    private var screen = "courses"
    private var course = JSONObject()
    private var task = JSONObject()
    private var freeQuestions: List<JSONObject> = emptyList()
    private val learningFeed = LearningFeed()
    /**
     * Set by openHistory to context + "|" + learningKey(); historyIsCurrent compares against it,
     * so a change of child or course hides history state.
     */
    private var historyIdentity = ""
    private var historyReturn = ""
    private val historyReader = LearningHistoryReader()
    private var historyLimit = 0
    private var selectedHistoryDay = ""
    private val historyDetails = mutableMapOf<String, JSONObject>()
    /**
     * Task ids whose details loaded but failed to cache; loadHistoryDetails tries to persist them
     * again on its next pass.
     */
    private val historyPendingCaches = mutableSetOf<String>()
    var learningContentID = ""
        private set
    var learningLessonID = ""
        private set
    var learningContentsFilter = ""
        private set
    internal var expandedDirectoryUnits: Set<String> = emptySet()
        private set
    var practiceMaterials: List<JSONObject> = emptyList()
        private set
    var answerSyncMessage = ""
        private set
    private val uptimeClock = LearningUptimeClock()
    private val dayClock = LearningDayClock()

    /**
     * Refreshes only while one of the two history list screens is showing and the history still
     * belongs to the current child and course; the day screen also reloads its selected day.
     */
    private fun refreshHistoryRead() {
        if (historyIsCurrent() && screen in listOf("historyDays", "historyDay")) {
            historyReader.page(day = learningDay(), refresh = true)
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
        historyReader.page(day = learningDay())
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
                current = ::current,
                failed = {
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
                authorized("tasks/$id", null, current = ::current) { response ->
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
            local("load", obj("scope" to scope, "key" to "task:$id"), current = ::current, failed = ::fetch) { cached ->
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
            "practice", "practiceComplete" -> if (isCardPractice()) "cards" else screen
            "childSwitch" -> "courses"
            "verify" -> entryAction?.returnScreen ?: if (course.optString("id").isEmpty()) "courses" else "course"
            "reportShare" -> "report"
            "task" -> if (taskInstallation.blocks) "taskInstallation" else "task"
            "rewardConfirm" -> "rewards"
            "trialQuestions" -> "task"
            "practiceQuestions" -> if (isCardPractice()) "cards" else practicePickerReturn
            else -> screen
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
        setMessage("")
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
    private fun milliseconds(): Long = parentTime?.invoke() ?: uptimeClock.now()

    /**
     * An empty snapshot day never counts as current.
     */
    internal val hasCurrentDailySnapshot: Boolean
        get() = dayClock.snapshotDay.isNotEmpty() && dayClock.snapshotDay == learningDay()
}
