/*
 * The parent's learning history: the statistics of a day, week or month, the timeline of course
 * days beneath it, and the result pages. Statistics are read from the device store
 * ("activityStatisticsRead") at once, then asked from the service ("learning-statistics"), saved
 * to the device ("activityStatisticsSave") and read again. The learning-data screens hold a second
 * instance (dataMode), whose pages live here instead of on model.parent.page.
 *
 * The functions below find the first day of the day, week or month that holds a given day and step
 * periods forward or back, returning null for unknown periods or unreadable days.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun parentPeriodStart(period: String, day: String): String? {
    val selected = ParentDay.parse(day) ?: return null
    return when (period) {
        "day" -> selected.toString()
        "week" -> selected.shift(1 - (learningWeekday(day) ?: return null))?.toString()
        "month" -> selected.copy(date = 1).toString()
        else -> null
    }
}

internal fun parentPeriodShift(period: String, day: String, delta: Int): String? {
    val start = ParentDay.parse(parentPeriodStart(period, day).orEmpty()) ?: return null
    if (period == "month") {
        // Months are counted as year*12+month-1; the range 12..119999 limits results to years 1
        // through 9999.
        val ordinal = start.year * 12 + start.month - 1 + delta
        if (ordinal !in 12..119_999) return null
        return ParentDay(ordinal / 12, ordinal % 12 + 1, 1).toString()
    }
    val simple = start.shift(delta * if (period == "week") 7 else 1)
    return simple?.toString()
}

internal fun parentDuration(milliseconds: Long?): String =
    when (milliseconds) {
        // Negative durations also show as no record.
        null -> "暂无记录"
        in 0L..Long.MAX_VALUE -> learningDuration(milliseconds)
        else -> "暂无记录"
    }

class LearningParentHistory(
    private val model: LearningController,
    private val port: NativePort,
    private val dataMode: Boolean = false,
) {
    val timeline = LearningParentTimeline(model, port, this, ::changed)
    // Bumped by changed(), so views can tell that something moved.
    var version = 0
        private set
    var period = "day"
        private set
    var day = ""
        private set
    /** The device's statistics for period and day: totals, days, activeDays, earliestDay. */
    var value: JSONObject? = null
        private set
    var rewards: LearningRewardFigures? = null
        private set
    var week: List<LearningWeekDay> = emptyList()
        private set
    var loading = false
        private set
    var notice = ""
        private set
    var notesOpen = false
        private set
    var trendMetric = 0
        private set
    var trendSelection = ""
        private set
    private var dataPage = "parentHistory"
    private var owner = ""
    // Every read takes a fresh revision; leaving, reset and newer reads drop older replies.
    private var revision = 0
    private val synchronizedMonths = mutableSetOf<String>()

    val today: String get() = model.learningDay()
    val page: String get() = if (dataMode) dataPage else model.parent.page
    val hasAccess: Boolean
        get() = if (dataMode) model.learningData.hasAccess else model.parent.hasAccess
    val active: Boolean
        get() = owner.isNotEmpty() && owner == model.rewardOwner && if (dataMode) {
            model.screen == "learningDataHistory" || model.screen in LearningData.roots
        } else {
            model.screen == "parent" && page in pages
        }
    val isLoading: Boolean get() = loading || timeline.loading || timeline.result.loading
    val statistics: JSONObject? get() = value?.takeIf { owner == model.rewardOwner }
    /** The first day of the period shown. */
    val bounds: String get() = parentPeriodStart(period, day) ?: day
    val canPrevious: Boolean
        get() = parentPeriodShift(period, day, -1) != null &&
            value?.optString("earliestDay").orEmpty().let { it.isEmpty() || it == "null" || it < bounds }
    val canNext: Boolean
        get() = parentPeriodShift(period, day, 1)?.let { it <= today } == true
    internal val trendDays: List<ParentTrendDay>
        get() = if (period == "day") emptyList() else statistics?.let(::parentTrendDays).orEmpty()

    fun allowed(): Boolean = if (dataMode) model.learningData.hasAccess else model.parent.allowed()

    fun changed() {
        version += 1
        if (dataMode) model.update() else model.parentChanged()
    }

    fun navigate(value: String) {
        if (dataMode) {
            dataPage = value
            if (model.screen != "learningDataHistory") model.parentNavigate("learningDataHistory")
        } else {
            model.parent.page = value
        }
    }

    private fun bind() {
        if (owner == model.rewardOwner) return
        reset()
        owner = model.rewardOwner
    }

    /** Opens the history root; show false loads it without moving there (the learning-data home). */
    fun open(show: Boolean = true) {
        if (!allowed()) return
        bind()
        if (day.isEmpty() || day > today) day = today
        if (show) navigate("parentHistory")
        timeline.root()
        refresh()
    }

    fun overview() {
        if (!allowed()) return
        bind()
        navigate("parentStatistics")
        read()
        changed()
    }

    fun refresh() {
        if (!allowed()) return
        bind()
        if (day.isEmpty()) day = today
        read(force = true)
        if (page in LearningParentTimeline.pages) timeline.refresh() else timeline.root(force = true)
    }

    fun resume() {
        if (!hasAccess) return
        bind()
        read()
        timeline.refresh(false)
    }

    fun leaving() {
        revision += 1
        loading = false
        timeline.cancel()
    }

    fun back(): Boolean {
        if (!hasAccess) return false
        if (page == "parentStatistics") {
            navigate("parentHistory")
            changed()
            return true
        }
        return timeline.back()
    }

    fun reset() {
        revision += 1
        owner = ""
        period = "day"
        day = ""
        value = null
        rewards = null
        week = emptyList()
        loading = false
        notice = ""
        notesOpen = false
        trendMetric = 0
        trendSelection = ""
        dataPage = "parentHistory"
        synchronizedMonths.clear()
        timeline.reset()
        version += 1
    }

    fun choose(value: String) {
        if (value == period || value !in listOf("day", "week", "month") || !allowed()) return
        period = value
        trendSelection = ""
        read()
    }

    fun step(delta: Int) {
        if (!allowed()) return
        val next = parentPeriodShift(period, day, delta) ?: return
        if (delta < 0 && !canPrevious || delta > 0 && next > today) return
        day = next
        trendSelection = ""
        read()
    }

    fun currentPeriod() {
        if (!allowed()) return
        day = today
        trendSelection = ""
        read()
    }

    fun toggleNotes() {
        notesOpen = !notesOpen
        changed()
    }

    fun trendMetric(index: Int) {
        if (index !in 0..1) return
        trendMetric = index
        changed()
    }

    fun trendSelect(value: String) {
        if (trendDays.none { it.day == value }) return
        trendSelection = value
        changed()
    }

    /** Opens the selected trend day as a day of its own. */
    fun trendOpen() {
        val selected = trendDays.firstOrNull { it.day == trendSelection } ?: return
        if (!selected.recorded || selected.day > today || !allowed()) return
        period = "day"
        day = selected.day
        trendSelection = ""
        read()
    }

    private fun cacheKey(readPeriod: String, readDay: String) = "parentStatistics:$readPeriod:$readDay"

    private fun decode(reply: JSONObject): JSONObject? =
        runCatching { if (reply.optBoolean("ok")) JSONObject(reply.optString("value")) else null }.getOrNull()

    /**
     * Shows the device's statistics at once, then the service's once they are saved. A failed
     * service read keeps what the device holds and says so in notice.
     */
    private fun read(force: Boolean = false) {
        if (today.isEmpty()) return
        if (day.isEmpty()) day = today
        val id = ++revision
        val scope = model.rewardScope
        val child = model.childID
        val readPeriod = period
        val readDay = parentPeriodStart(period, day) ?: day
        fun current() = id == revision && scope == model.rewardScope && hasAccess
        var served = false
        loading = true
        notice = ""
        changed()
        port.call("load", obj("scope" to scope, "key" to cacheKey(readPeriod, readDay))) { cached ->
            if (current() && !served) {
                rewards = decode(cached)?.optJSONObject("rewards")?.let { LearningRewardFigures.read(it) }
                changed()
            }
        }
        readLocal(scope, readPeriod, readDay, ::current)
        if (dataMode) readWeek(scope, ::current)
        model.parentHTTP(
            "learning-statistics?childID=${child.rewardQuery()}&period=$readPeriod&day=$readDay",
            null,
            { current() },
        ) { response ->
            if (!current()) return@parentHTTP
            val body = runCatching { JSONObject(response.optString("body")) }.getOrNull()
            val remote = body?.optJSONObject("statistics")
            if (response.optInt("status") !in 200..299 || remote == null) {
                loading = false
                notice = "暂时无法更新，已保存的记录仍可查看。"
                changed()
                return@parentHTTP
            }
            served = true
            rewards = LearningRewardFigures.read(body.optJSONObject("rewards"))
            port.call("activityStatisticsSave", obj(
                "scope" to scope, "value" to remote.toString(),
                "cacheKey" to cacheKey(readPeriod, readDay),
                "cacheValue" to obj("rewards" to body.optJSONObject("rewards")).toString(),
            )) { saved ->
                if (!current()) return@call
                if (!saved.optBoolean("ok")) notice = "本机学习记录暂时无法保存。"
                timeline.accept(remote)
                readLocal(scope, readPeriod, readDay, ::current) { loading = false }
                if (dataMode) readWeek(scope, ::current)
            }
        }
    }

    private fun readLocal(scope: String, readPeriod: String, readDay: String, current: () -> Boolean, done: () -> Unit = {}) {
        port.call("activityStatisticsRead", obj("scope" to scope, "period" to readPeriod, "day" to readDay)) { reply ->
            if (!current()) return@call
            decode(reply)?.let {
                // The device answers the period's figures under statistics, beside the summaries.
                value = it.optJSONObject("statistics")?.put("earliestDay", it.opt("earliestDay"))
                timeline.accept(it)
            }
            done()
            changed()
        }
    }

    /** The learning-data home's week bars: one entry a day from Monday, null where nothing is recorded. */
    private fun readWeek(scope: String, current: () -> Boolean) {
        val start = parentPeriodStart("week", today) ?: return
        port.call("activityStatisticsRead", obj("scope" to scope, "period" to "week", "day" to start)) { reply ->
            if (!current()) return@call
            val days = decode(reply)?.optJSONObject("statistics")?.objects("days").orEmpty().associateBy { it.optString("day") }
            week = (0..6).mapNotNull { offset -> ParentDay.parse(start)?.shift(offset)?.toString() }.map { value ->
                LearningWeekDay(value, days[value]?.takeIf { it.optBoolean("hasUsage") }?.optLong("learningMilliseconds"))
            }
            changed()
        }
    }

    /**
     * Brings one month of the service's statistics onto the device; done gets a notice on failure.
     * A month already brought over is skipped unless force is set or it is the current month.
     */
    fun synchronizeMonth(month: String, force: Boolean = false, done: (String?) -> Unit) {
        val scope = model.rewardScope
        val child = model.childID
        if (!force && month in synchronizedMonths && month.take(7) != today.take(7)) return done(null)
        model.parentHTTP("learning-statistics?childID=${child.rewardQuery()}&period=month&day=$month", null) { response ->
            val remote = runCatching { JSONObject(response.optString("body")) }.getOrNull()?.optJSONObject("statistics")
            if (response.optInt("status") !in 200..299 || remote == null) {
                done("暂时无法更新，已保存的记录仍可查看。")
                return@parentHTTP
            }
            port.call("activityStatisticsSave", obj("scope" to scope, "value" to remote.toString())) { saved ->
                if (!saved.optBoolean("ok")) return@call done("本机学习记录暂时无法保存。")
                if (scope == model.rewardScope) synchronizedMonths += month
                done(null)
            }
        }
    }

    companion object {
        val pages = setOf("parentHistory", "parentStatistics") + LearningParentTimeline.pages
    }
}
