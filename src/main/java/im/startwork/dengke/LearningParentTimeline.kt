/*
 * Drives the parent-facing learning history: it tracks the open course and day, keeps a stack of
 * pages to return to, and builds per-course day lists that grow thirty days at a time. A list load
 * merges days from projected tasks, a device-saved copy, a local activity page and the server's
 * day endpoint. It then saves the server answer, synchronizes each affected month one after
 * another, and rereads the local page. Every asynchronous step captures a revision number, and
 * navigation, cancel or reset bump it so late callbacks are dropped by current. Day summaries and
 * task indexes are shared caches read by courses, detail and suggestion, and bind clears them all
 * when the reward owner changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningParentTimeline(
    private val model: LearningController,
    private val port: NativePort,
    private val history: LearningParentHistory,
    private val changed: () -> Unit,
) {
    /**
     * Result-screen helper sharing this object's model, port, history and change callback; back
     * and reset also reset it.
     */
    val result = LearningParentResult(model, port, history, changed)
    /**
     * Set when load or refreshDay starts, and cleared by the final local reread or by cancel.
     */
    var loading = false
        private set

    /**
     * Generation counter: each request keeps its own ++revision, and callbacks continue only while
     * it still matches.
     */
    private var revision = 0
    /**
     * Reward owner whose data the caches hold; bind wipes everything when model.rewardOwner
     * differs from it.
     */
    private var owner = ""
    /**
     * Day lists per course ID, where the key "" holds the history root's list.
     */
    private val states = mutableMapOf<String, PageState>()
    /**
     * Daily summary objects keyed by day; a later summary for the same day replaces the earlier
     * one.
     */
    private val summaries = mutableMapOf<String, JSONObject>()
    /**
     * First-answer counts keyed by task ID; indexTasks only adds to this, and reset clears it.
     */
    private val suggestionEvidence = mutableMapOf<String, ParentFirstAnswerCounts>()
    private val returns = mutableListOf<String>()
    /**
     * Both indexes are rebuilt from scratch on every indexTasks call.
     */
    private var activitiesByDay = emptyMap<String, List<HistoryActivity>>()
    private var activitiesByTask = emptyMap<String, HistoryActivity>()

    var courseID = ""
        private set
    var day = ""
        private set
    var notice = ""
        private set

    private val today: String get() = history.today
    /**
     * Reading this creates an empty PageState for the course on first use, so even hasMore or days
     * inserts an entry.
     */
    private val selected: PageState get() = states.getOrPut(courseID) { PageState() }
    val hasMore: Boolean get() = selected.next != null
    val days: List<String>
        get() = selected.days
            .filter { ParentDay.parse(it) != null && it <= today }
            .sortedDescending()

    // The history root's own list (course ID ""), read by the learning-data screens.
    private val root: PageState? get() = states[""]
    val rootDays: List<String>
        get() = root?.days.orEmpty().filter { ParentDay.parse(it) != null && it <= today }.sortedDescending()
    val rootCursor: String? get() = root?.next
    val rootLoaded: Boolean get() = root?.loaded == true
    /**
     * Root days on which at least one course has activities, answers or usage.
     */
    val recordDays: List<String> get() = rootDays.filter { recordedCourses(it).isNotEmpty() }

    /**
     * A null usage counts as zero, so a course with no activities, no answers and no usage is left
     * out.
     */
    fun recordedCourses(date: String): List<ParentCourseDay> =
        courses(date).filter { it.activities.isNotEmpty() || it.answerCount > 0 || (it.usage ?: 0) > 0 }

    /**
     * Courses missing from the catalog get a fixed removed-course label instead of failing.
     */
    fun title(id: String): String =
        model.catalog.firstOrNull { it.optString("id") == id }?.let(::parentCourseTitle)
            ?: "已移除的课程"

    /**
     * Bumping revision makes every pending callback stale before the caches and navigation state
     * are emptied.
     */
    fun reset() {
        result.reset()
        revision += 1
        owner = ""
        states.clear()
        summaries.clear()
        suggestionEvidence.clear()
        activitiesByDay = emptyMap()
        activitiesByTask = emptyMap()
        returns.clear()
        courseID = ""
        day = ""
        loading = false
        notice = ""
    }

    /**
     * Invalidates in-flight requests but keeps all loaded data.
     */
    fun cancel() {
        revision += 1
        loading = false
    }

    /**
     * Runs before navigation and loads so that cached state from a different reward owner is
     * dropped before use.
     */
    private fun bind() {
        if (owner != model.rewardOwner) {
            reset()
            owner = model.rewardOwner
        }
    }

    /**
     * A callback stays live only if no newer request started, the owner is unchanged and history
     * still grants access.
     */
    private fun current(id: Int): Boolean =
        id == revision && owner == model.rewardOwner && history.hasAccess

    /**
     * Keeps the current child's tasks that are not marked reset, in history-header form.
     */
    private fun tasks(): List<JSONObject> {
        return model.projectedTasks()
            .filter { !it.optBoolean("isReset") && it.optString("childID") == model.childID }
            .map { historyHeader(it) }
    }

    /**
     * One task can be listed under its scheduled day, its makeup day and the Shanghai day of its
     * first completion. Empty, unparsable or future entries are dropped, but duplicates are kept
     * here.
     */
    private fun taskDays(task: JSONObject): List<String> {
        return listOf(
            task.optString("day"),
            task.optString("makeupDay"),
            shanghaiDay(task.optString("firstCompletedAt")).orEmpty(),
        ).filter { ParentDay.parse(it) != null && it <= today }
    }

    /**
     * Joins activities indexed for the date with those whose task IDs appear in that day's summary
     * groups, removes duplicate activity IDs, and emits one entry per course sorted by title. For
     * example, a group for course A plus an indexed activity of course B yield entries for A and
     * B.
     */
    fun courses(date: String): List<ParentCourseDay> {
        // Groups without a course ID are ignored.
        val groups = (summaries[date]?.objects("groups").orEmpty())
            .filter { it.optString("courseID").isNotEmpty() }
        val fromDetails = groups.flatMap { it.strings("taskIDs") }
            .mapNotNull { activitiesByTask[it] }
        val activities = (activitiesByDay[date].orEmpty() + fromDetails).distinctBy { it.id }
        val ids = (groups.map { it.optString("courseID") } + activities.map { it.first.optString("courseID") }).distinct()
        return ids.map { courseID ->
            ParentCourseDay(
                courseID = courseID,
                groups = groups.filter { it.optString("courseID") == courseID },
                activities = activities.filter { it.first.optString("courseID") == courseID },
            )
        }.sortedBy { title(it.courseID) }
    }

    /**
     * Every projected task is offered to rememberSuggestion, which does its own child filtering.
     * Tasks are then grouped into activities ordered by vocabularySequence, and each activity is
     * listed once under every distinct day of its tasks.
     */
    private fun indexTasks() {
        model.projectedTasks().forEach { rememberSuggestion(it) }
        val activities = tasks().groupBy(::historyActivityID).map { (id, values) ->
            HistoryActivity(id = id, tasks = values.sortedBy { it.optInt("vocabularySequence") })
        }
        activitiesByTask = activities.flatMap { activity ->
            activity.tasks.map { it.optString("id") to activity }
        }.toMap()
        activitiesByDay = activities.flatMap { activity ->
            activity.tasks.flatMap(::taskDays).distinct().map { it to activity }
        }.groupBy({ it.first }, { it.second })
    }

    /**
     * Skipped while the owner is not bound or the task belongs to another child. An unchanged
     * identity avoids re-reading, and a null read keeps the earlier evidence.
     */
    fun rememberSuggestion(task: JSONObject) {
        if (owner != model.rewardOwner || task.optString("childID") != model.childID) return
        if (suggestionEvidence[task.optString("id")]?.identity == ParentFirstAnswerCounts.identity(task)) return
        ParentFirstAnswerCounts.read(task)?.let { suggestionEvidence[task.optString("id")] = it }
    }

    /**
     * When the owner is not bound, the activity list is empty but the evidence map is still
     * passed.
     */
    fun suggestion(date: String, course: String? = null): String {
        val activities = if (owner == model.rewardOwner) {
            courses(date)
                .filter { course == null || it.courseID == course }
                .flatMap { it.activities }
                .distinctBy { it.id }
        } else emptyList()
        return parentHistorySuggestion(activities, suggestionEvidence)
    }

    fun accept(data: JSONObject?) {
        // Summaries go in first, then the task indexes are rebuilt.
        acceptSummaries(data)
        indexTasks()
    }

    /**
     * Falls back to an empty entry when the open course has nothing on the open day.
     */
    fun detail(): ParentCourseDay =
        courses(day).firstOrNull { it.courseID == courseID }
            ?: ParentCourseDay(courseID, emptyList(), emptyList())

    /**
     * Cancelling first keeps a load for the old page from finishing into the new one, and the
     * current page is saved for back.
     */
    private fun push(page: String) {
        cancel()
        returns += history.page
        history.navigate(page)
    }

    fun byCourse() {
        if (!history.allowed()) return
        bind()
        push("parentHistoryCourses")
        changed()
    }

    fun course(id: String) {
        // Course IDs absent from the catalog are ignored.
        if (!history.allowed() || model.catalog.none { it.optString("id") == id }) return
        bind()
        courseID = id
        day = ""
        push("parentHistoryCourse")
        load()
        changed()
    }

    fun date(id: String, date: String) {
        // Rejects unparsable or future dates.
        if (!history.allowed() || ParentDay.parse(date) == null || date > today) return
        bind()
        indexTasks()
        courseID = id
        day = date
        push("parentHistoryCourseDay")
        refreshDay()
        changed()
    }

    fun openResult(id: String) {
        // Works only from the course-day page, for an activity listed in the current detail.
        if (!history.allowed() || history.page != "parentHistoryCourseDay") return
        val activity = detail().activities.firstOrNull { it.id == id } ?: return
        model.stopSpeech()
        result.select(activity, day)
        push("parentHistoryResult")
        result.load()
        changed()
    }

    /**
     * Returns false for pages outside pages so the caller can handle them.
     */
    fun back(): Boolean {
        if (history.page !in pages) return false
        // Leaving the original view returns to the result without popping the return stack.
        if (history.page == "parentHistoryOriginal") {
            result.closeOriginal()
            history.navigate("parentHistoryResult")
            changed()
            return true
        }
        if (history.page == "parentHistoryResult") {
            model.stopSpeech()
            result.reset()
        }
        cancel()
        notice = ""
        // With an empty stack it falls back to the history root.
        val previous = returns.removeLastOrNull() ?: "parentHistory"
        // The open day survives only when returning to the course-day page, and the course only
        // when not returning to the root or course list. For example, with a stack ending in
        // parentHistoryCourseDay, back from the result keeps both.
        if (previous != "parentHistoryCourseDay") day = ""
        if (previous in listOf("parentHistory", "parentHistoryCourses")) courseID = ""
        history.navigate(previous)
        changed()
        return true
    }

    /**
     * Clears the stack and the selection, so the load fills the root list stored under "".
     */
    fun root(force: Boolean = false) {
        bind()
        result.reset()
        indexTasks()
        courseID = ""
        day = ""
        returns.clear()
        load(force = force)
    }

    /**
     * Here force defaults to true, unlike root and load.
     */
    fun refresh(force: Boolean = true) {
        indexTasks()
        when (history.page) {
            "parentHistoryCourseDay" -> refreshDay(force)
            "parentHistoryResult", "parentHistoryOriginal" -> result.load()
            else -> load(force = force)
        }
    }

    fun more() {
        // Ignored while a load runs or when no next cursor exists.
        if (!loading && hasMore) load(more = true)
    }

    /**
     * Port replies carry ok and a JSON text value; a parse failure or a reply that is not ok gives
     * null.
     */
    private fun decode(result: JSONObject): JSONObject? =
        runCatching {
            if (result.optBoolean("ok")) JSONObject(result.optString("value")) else null
        }.getOrNull()

    private fun acceptSummaries(data: JSONObject?) {
        (
            data?.objects("summaries").orEmpty() +
                data?.objects("dailySummaries").orEmpty()
            )
            .forEach { value ->
                val day = value.optString("day")
                // Entries from both arrays with an unparsable day are skipped.
                if (ParentDay.parse(day) != null) summaries[day] = value
            }
    }

    private fun validDays(before: String, value: JSONObject?): List<String> =
        value?.strings("days").orEmpty().filter {
            // Keeps days strictly before the cursor and not after today.
            ParentDay.parse(it) != null && it < before && it <= today
        }

    private fun merge(
        retained: List<String>,
        before: String,
        previousRead: List<String>,
        localPage: JSONObject?,
        state: PageState,
        previous: Set<String>,
        more: Boolean,
        completeRead: JSONObject?,
        authoritative: Boolean,
    ) {
        // Merges task days, earlier reads, the local page and the server page, newest first.
        val read = (
            retained + previousRead + validDays(before, localPage) +
                validDays(before, completeRead)
            )
            .distinct()
            .sortedDescending()
        state.days.clear()
        // The set keeps earlier pages plus the newest 30 read days. For example, with 40 previous
        // days and 45 read, the result is those 40 plus the first 30 read.
        state.days += previous + read.take(30)
        // The cursor changes only on an authoritative merge that pages further or starts an empty
        // list; with 45 read days it becomes the 30th.
        if (authoritative && (more || previous.isEmpty())) {
            // Another page exists when more than 30 days were read or either source names a valid next day.
            val hasNext = read.size > 30 ||
                ParentDay.parse(localPage?.optString("nextBefore").orEmpty()) != null ||
                ParentDay.parse(completeRead?.optString("nextBefore").orEmpty()) != null
            state.next = if (hasNext) read.take(30).lastOrNull() else null
        }
        // Only an authoritative merge marks the list loaded.
        if (authoritative) state.loaded = true
        changed()
    }

    private fun load(more: Boolean = false, force: Boolean = false) {
        if (!history.allowed() || today.isEmpty()) return
        bind()
        indexTasks()
        val state = selected
        val accepted = courseID
        val scope = model.rewardScope
        val child = model.childID
        // When paging, the cursor is used, and the load stops if there is none. Otherwise the
        // cursor is the day after today: today 2024-05-10 gives 2024-05-11, so today passes the
        // strict < before test.
        val before = if (more) state.next ?: return else ParentDay.parse(today)?.shift(1)?.toString() ?: "9999-12-31"
        val id = ++revision
        loading = true
        notice = ""
        changed()
        // The device storage key is per course.
        val requestID = "parentHistoryDays:$accepted"
        // Days from local tasks show even before any reply arrives.
        val retained = tasks()
            .filter { accepted.isEmpty() || it.optString("courseID") == accepted }
            .flatMap { taskDays(it) }
            .filter { it < before }
        // Earlier days are kept when paging or when the list already exceeds one page, so merge
        // does not drop them.
        val previous = if (more || state.days.size > 30) state.days.toSet() else emptySet()
        // A first-page load seeds the read with the current newest 30 days.
        var previousRead: List<String> = if (more) emptyList() else state.days.sortedDescending().take(30)
        // Set once the server answers, after which a late device read is ignored.
        var localDone = false
        // Saved day list from the device; ignored once the server answer has arrived.
        port.call(
            "load",
            obj(
                "scope" to scope,
                "key" to requestID,
            ),
        ) { read ->
            if (current(id) && !localDone && !more) {
                // Only a saved copy belonging to the same child is used.
                decode(read)?.let { local ->
                    if (local.optString("childID") == child) {
                        val all = local.strings("days")
                            .filter { ParentDay.parse(it) != null && it <= today }
                            .distinct().sortedDescending()
                        previousRead = all.take(30)
                        state.days += previousRead
                        // The saved cursor applies only while no list is loaded yet. It is the
                        // 30th day when more than 30 were saved, otherwise the saved nextBefore if
                        // valid.
                        if (!state.loaded) {
                            state.next = if (all.size > 30) all[29] else local.optString("nextBefore")
                                .takeIf { ParentDay.parse(it) != null }
                            state.loaded = true
                        }
                        changed()
                    }
                }
            }
        }
        port.call(
            "activityDayPage",
            obj(
                "scope" to scope,
                "courseID" to accepted,
                "before" to before,
            ),
        ) { read ->
            if (!current(id)) return@call
            val localPage = decode(read)
            acceptSummaries(localPage)
            // The local page is merged non-authoritatively before the server request.
            merge(retained, before, previousRead, localPage, state, previous, more, null, false)
            model.parentHTTP(
                path = "answer-activity/days?childID=" +
                    rewardQuery(child) +
                    "&before=${before}${if (accepted.isEmpty()) "" else "&courseID=${rewardQuery(accepted)}"}",
                body = null,
            ) { transport ->
                if (!current(id)) return@parentHTTP
                val completeRead = runCatching { JSONObject(transport.optString("body")) }.getOrNull()
                val status = transport.optInt("status")
                // The server answer counts only with a 2xx status and a days array.
                val authoritative =
                    status in 200..299 && completeRead?.optJSONArray("days") != null
                localDone = true
                // Server days are passed only when authoritative. The merge may still update the
                // cursor and loaded flag when a local page exists or nothing is loaded yet.
                merge(
                    retained,
                    before,
                    previousRead,
                    localPage,
                    state,
                    previous,
                    more,
                    completeRead.takeIf { authoritative },
                    authoritative || localPage != null || !state.loaded,
                )
                if (!authoritative) {
                    notice = "暂时无法更新，已保存的记录仍可查看。"
                }
                if (authoritative) {
                    // Only authoritative lists are saved, together with their cursor.
                    port.call(
                        "save",
                        obj(
                            "scope" to scope,
                            "key" to requestID,
                            "value" to obj(
                                "childID" to child,
                                "days" to arr(state.days.sortedDescending()),
                                "nextBefore" to state.next,
                            ).toString(),
                        ),
                    ) {}
                }
                // First day of each month among the newest 30 days before the cursor; 2024-05-02
                // and 2024-04-28 give 2024-05-01 and 2024-04-01.
                val months = state.days.filter { value -> value < before }
                    .sortedDescending().take(30)
                    .map { day -> "${day.take(7)}-01" }.distinct()
                refreshMonths(
                    id,
                    scope,
                    child,
                    months,
                    force,
                ) {
                    // After the months sync, the local page is reread for fresh summaries, and
                    // only this reread clears loading.
                    port.call(
                        "activityDayPage",
                        obj(
                            "scope" to scope,
                            "courseID" to accepted,
                            "before" to before,
                        ),
                    ) { reread ->
                        if (!current(id)) return@call
                        val refreshed = decode(reread)
                        acceptSummaries(refreshed)
                        if (refreshed == null) notice = "本机学习记录暂时无法读取，可下拉重试。"
                        loading = false
                        changed()
                    }
                }
            }
        }
    }

    private fun refreshDay(force: Boolean = false) {
        if (!history.allowed() || day.isEmpty()) return
        val id = ++revision
        loading = true
        notice = ""
        changed()
        val scope = model.rewardScope
        val child = model.childID
        val read = day
        val accepted = courseID
        // The page cursor is the next day, so the open day itself is included.
        val next = ParentDay.parse(read)?.shift(1)?.toString() ?: return

        fun finish() {
            port.call(
                "activityDayPage",
                obj("scope" to scope, "courseID" to accepted, "before" to next),
            ) { reread ->
                if (current(id)) {
                    acceptSummaries(decode(reread))
                    changed()
                    loading = false
                    changed()
                }
            }
        }
        port.call(
            "activityDayPage",
            obj("scope" to scope, "courseID" to accepted, "before" to next),
        ) { initial ->
            if (!current(id)) return@call
            acceptSummaries(decode(initial))
            changed()
            // Only the open day's month is synchronized before the final reread.
            refreshMonths(
                id,
                scope,
                child,
                listOf("${read.take(7)}-01"),
                force,
            ) { finish() }
        }
    }

    // Synchronizes the months one after another, then calls finished.
    private fun refreshMonths(
        id: Int,
        scope: String,
        child: String,
        remaining: List<String>,
        force: Boolean,
        finished: () -> Unit,
    ) {
        // Stops silently once the request is stale; an empty list calls finished right away.
        if (!current(id)) return
        val month = remaining.firstOrNull() ?: return finished()
        history.synchronizeMonth(month, force = force) { failure ->
            if (!current(id) || model.rewardScope != scope || model.childID != child) return@synchronizeMonth
            // A failure message becomes the notice, and the next month still runs.
            failure?.let { notice = it }
            refreshMonths(id, scope, child, remaining.drop(1), force, finished)
        }
    }

    /**
     * Day set, next-page cursor and loaded flag for one course's list.
     */
    private class PageState {
        val days: MutableSet<String> = mutableSetOf()
        var next: String? = null
        var loaded: Boolean = false
    }

    companion object {
        /**
         * History pages that back handles; any other page returns false.
         */
        val pages = setOf(
            "parentHistoryCourses",
            "parentHistoryCourse",
            "parentHistoryCourseDay",
            "parentHistoryResult",
            "parentHistoryOriginal",
        )
    }
}
