/*
 * Loads a learner's day history page by page, and one chosen day's tasks, through a native port,
 * and keeps the results as readable state. open runs reset and then stores the owner and the
 * request input. page fetches days newest first using a cursor, day fetches one day's tasks, and
 * selected groups those tasks into activities. Each fetch raises a request counter and records the
 * owner, so a reply that arrives after reset, a newer fetch, leaveDay or an owner change is
 * ignored. changed is called whenever the visible state changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * current tells whether an identity is still the active one, and every reply is checked against it
 * before the state is touched.
 */
internal class LearningHistoryReader(
    private val port: NativePort,
    private val current: (String) -> Boolean,
    private val changed: () -> Unit
) {
    var days: List<HistoryDay> = emptyList(); private set
    var tasks: List<JSONObject> = emptyList(); private set
    var selectedDay = ""; private set
    var reading = false; private set
    var failed = false; private set
    var dayReading = false; private set
    var dayFailed = false; private set

    private var owner = ""; private var input = obj()
    /**
     * These counters stamp each page fetch and each day fetch, and raising one makes any reply
     * still in flight stale.
     */
    private var request = 0; private var dayRequest = 0
    private var nextBefore = ""; private var selectedScore: JSONObject? = null
    /**
     * The cursor is non-empty only after a page that ended exactly on the day the server returned
     * as nextBefore.
     */
    val hasMore get() = nextBefore.isNotEmpty()

    fun reset() {
        // Raising both counters first makes pending replies fail their checks, so they cannot
        // write into the cleared state.
        request++; dayRequest++; owner = ""; input = obj(); selectedScore = null
        days = emptyList(); tasks = emptyList(); selectedDay = ""; nextBefore = ""
        reading = false; failed = false; dayReading = false; dayFailed = false
    }
    fun open(identity: String, scope: String, key: String, courseID: String, version: Int, generation: Int, today: String) {
        reset()
        owner = identity
        input = obj("scope" to scope, "key" to key, "courseID" to courseID, "version" to version, "generation" to generation, "today" to today)
    }
    fun page(more: Boolean = false, today: String = input.optString("today"), refresh: Boolean = false) {
        // A refresh of the first page cancels the page read in flight, so the reading guard below
        // no longer blocks the new fetch.
        if (refresh && !more) { request++; reading = false }
        if (owner.isEmpty() || !current(owner) || reading || more && !hasMore) return
        if (today != input.optString("today")) {
            input.put("today", today)
            // A new day invalidates the paging cursor, so start again from the first page.
            if (more) return page(false, today, false)
        }
        val requestedOwner = owner
        val requestID = ++request
        // The first page asks for days before today, and later pages ask for days before the last
        // day loaded.
        val before = if (more) nextBefore else today
        reading = true; failed = false; changed()
        port.call("historyDayPage", JSONObject(input.toString()).apply { put("before", before) }) { response ->
            if (requestID != request || requestedOwner != owner || !current(requestedOwner)) return@call
            reading = false
            val body = runCatching { JSONObject(response.optString("value")) }.getOrDefault(obj())
            val pageDays = body.objects("days")
            val pageOrder = pageDays.map { it.optString("day") }
            // Every day must lie before both today and the cursor, and come strictly newest first.
            val unsafe = pageDays.any { it.optString("day") >= today || it.optString("day") >= before } ||
                pageOrder != pageOrder.distinct().sortedDescending()
            // If the reply is not ok, not ready, longer than 30 days or out of order, the page is
            // rejected and the days loaded earlier stay as they were.
            if (!response.optBoolean("ok") || !body.optBoolean("ready") || pageDays.size > 30 || unsafe) {
                failed = true
            } else {
                val pageEntries = pageDays.map { HistoryDay(it.optString("day"), it.optJSONObject("score"), emptyList()) }
                // When pages are appended, a day that appears twice keeps its first, newer-page
                // entry.
                days = (if (more) days + pageEntries else pageEntries).distinctBy(HistoryDay::day)
                // A cursor that does not match this page's last day becomes empty, and an empty
                // cursor ends paging.
                nextBefore = body.optString("nextBefore").takeIf { it.isNotEmpty() && it == pageEntries.lastOrNull()?.day }.orEmpty()
            }
            changed()
        }
    }

    fun day(day: String) {
        // Only a day that is already listed, or the currently selected day being reloaded, is
        // accepted.
        if (!current(owner) || days.none { it.day == day } && selectedDay != day) return
        val requestedOwner = owner
        val requestID = ++dayRequest
        // Switching to another day takes its score from the list and clears the old tasks, while
        // reloading the same day keeps its tasks on screen.
        if (day != selectedDay) { selectedScore = days.firstOrNull { it.day == day }?.score; tasks = emptyList() }
        selectedDay = day; dayReading = true; dayFailed = false; changed()
        port.call("historyDayTasks", JSONObject(input.toString()).apply { put("day", day) }) { response ->
            if (requestID != dayRequest || requestedOwner != owner || !current(requestedOwner) || selectedDay != day) return@call
            dayReading = false
            val body = runCatching { JSONObject(response.optString("value")) }.getOrDefault(obj())
            val loaded = body.objects("tasks")
            // The child ID is the text after the last '|' in scope, so "a|b" gives "b".
            val salePath = input.optString("scope").substringAfterLast('|')
            // Every task must belong to the scoped child and course and must not be a reset.
            val trusted = loaded.all { it.optString("childID") == salePath && it.optString("courseID") == input.optString("courseID") && !it.optBoolean("isReset") }
            if (!response.optBoolean("ok") || !body.optBoolean("ready") || !trusted) dayFailed = true
            else {
                tasks = loaded.map(::historyHeader)
                // A score in the reply replaces the list score only when that key is present.
                if (body.has("score")) selectedScore = body.optJSONObject("score")
            }
            changed()
        }
    }

    /**
     * Raising dayRequest drops any pending task reply, but the selected day and its tasks are
     * kept.
     */
    fun leaveDay() { dayRequest++; dayReading = false }

    fun selected(): HistoryDay? {
        if (!current(owner) || selectedDay.isEmpty()) return null
        // groupBy keeps groups in the order they first appear, and each group is sorted by
        // vocabularySequence and then by id.
        val activities = tasks.groupBy(::historyActivityID).map { (activityID, header) ->
            HistoryActivity(id = activityID,
                tasks = header.sortedWith(compareBy<JSONObject> { it.optInt("vocabularySequence") }.thenBy { it.optString("id") }))
        }
        return HistoryDay(selectedDay, selectedScore, CourseHistoryIndex.courseDayEntries(activities))
    }
}
