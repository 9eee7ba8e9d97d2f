/*
 * Builds report date ranges from presets and checks whether fetched report JSON has anything to
 * show. reportPeriod returns null if today fails to parse, a date shift fails, or the built period
 * fails valid(today).
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun reportPeriod(preset: PeriodPreset, today: String): ReportPeriod? {
    val current = ParentDay.parse(today) ?: return null
    val weekStart = parentPeriodStart("week", today).orEmpty()
    return when (preset) {
        PeriodPreset.THIS_WEEK -> ReportPeriod(weekStart, today)
        PeriodPreset.LAST_WEEK -> {
            val start = parentPeriodShift("week", weekStart, -1).orEmpty()
            // Last week ends on the day before this week's start.
            ReportPeriod(start, ParentDay.parse(weekStart)?.shift(-1)?.toString().orEmpty())
        }
        PeriodPreset.THIS_MONTH -> ReportPeriod(current.copy(date = 1).toString(), today)
        PeriodPreset.LAST_MONTH -> {
            // Stepping back one day from this month's first gives last month's final day, and
            // setting that day to 1 gives last month's start.
            val end = current.copy(date = 1).shift(-1) ?: return null
            ReportPeriod(end.copy(date = 1).toString(), end.toString())
        }
        PeriodPreset.CUSTOM -> {
            // CUSTOM defaults to seven days, from six days back through today.
            val start = current.shift(-6) ?: return null
            ReportPeriod(start.toString(), today)
        }
    }?.takeIf { it.valid(today) }
}

fun periodReportHasData(report: JSONObject): Boolean =
    if (report.optString("focus") == "points") {
        val points = report.optJSONObject("points")
        (points?.optInt("earned") ?: 0) > 0 || (points?.optJSONArray("redeemed")?.length() ?: 0) > 0
    } else {
        (report.optJSONObject("totals")?.optInt("activeDays") ?: 0) > 0 ||
            (report.optJSONObject("rewards")?.optInt("earned") ?: 0) > 0
    }

// The same, in the extension form that callers use.
@JvmName("periodReportHasDataOf")
fun JSONObject.periodReportHasData(): Boolean = periodReportHasData(this)

/**
 * Holds the state of one report sheet, opened from the reward ledger or the learning-data home
 * screen. It loads a period report, copies or shares a link to it, and revokes existing links.
 * Each async step takes a fresh `request` id, and its callback only acts while that id is still
 * the latest. Every state change ends with `changed()`.
 */
internal class LearningPeriodReports(
    private val model: LearningController,
    private val port: NativePort,
) {
    /**
     * The sheet belongs to the owner and screen captured in `open`. If either changes, or the
     * parent trial is active, every state below reads as not shown.
     */
    private val sameSheet: Boolean get() = owner.isNotEmpty() && owner == model.rewardOwner && origin == model.screen && !model.isParentTrial
    /**
     * On the learning-data home screen the sheet also needs `learningData.ownsSession`. The reward
     * ledger needs nothing more.
     */
    val presented: Boolean get() = sameSheet && (origin == "rewardLedger" || (origin == "learningDataHome" && model.learningData.ownsSession))
    /**
     * Most actions check this. On learning-data home it also needs `atRoot`, so the sheet can be
     * presented but hidden.
     */
    val visible: Boolean get() = presented && (origin == "rewardLedger" || model.learningData.atRoot)
    val points: Boolean get() = origin == "rewardLedger"
    /**
     * `reset` bumps this, and `refreshActiveLinks` captures it, so a link-count reply from an
     * earlier opening is dropped.
     */
    var identity = 0; private set
    /**
     * Stays empty until the native "now" call answers. Preset and section changes are refused
     * until then.
     */
    var today = ""; private set
    var preset = PeriodPreset.THIS_WEEK; private set
    var range: ReportPeriod? = null; private set
    /**
     * Keeps the last custom range, so switching back to CUSTOM restores it instead of recomputing
     * it.
     */
    private var customRange: ReportPeriod? = null
    var includeRewards = true; private set
    var includeCourses = true; private set
    private var includeName = false
    val shownName: String? get() = if (includeName) model.reports.currentChildName else null
    var activeLinks = 0; private set
    var confirmingRevoke = false; private set
    var revoking = false; private set
    private var linkListRequest = 0
    var report: JSONObject? = null; private set
    var loading = false; private set
    var copying = false; private set
    var copied = false; private set
    /**
     * Compared with `model.rewardClock` in `tick`, and set to that clock plus 3000 on a successful
     * copy.
     */
    private var copiedUntil = 0L
    var message = ""; private set
    var choosingStart: Boolean? = null; private set
    var calendarMonth: ParentDay? = null; private set
    /**
     * One counter shared by open, load, revoke and copy. Starting any of them makes the callbacks
     * of the others stale.
     */
    private var request = 0
    private var owner = ""
    private var origin = ""
    // Share links already created in this sheet, keyed by the options they were made with.
    private val links = linkedMapOf<ShareOptions, String>()

    private fun changed() = model.parentChanged()

    /**
     * Refuses to open while already visible, with no child, or from any screen other than the two
     * supported ones.
     */
    fun open(initial: PeriodPreset) {
        if (visible || model.isParentTrial) return
        if (model.childID.isEmpty()) return
        if (model.screen != "rewardLedger" && !(model.screen == "learningDataHome" && model.learningData.atRoot)) return
        model.reports.bindPeriod()
        reset()
        // Set after `reset` because `reset` clears them. Until they are set, `sameSheet` is false
        // and `load` would return at once.
        owner = model.rewardOwner; origin = model.screen; preset = initial
        loading = true
        val id = ++request
        changed()
        // Falls back to `model.learningDay()` when the native value can't be read as a day. `load`
        // then takes its own newer request id.
        port.call("now", obj()) { json ->
            if (!current(id)) return@call
            today = shanghaiDay(json.optString("value")) ?: model.learningDay()
            customRange = reportPeriod(PeriodPreset.CUSTOM, today)
            range = reportPeriod(initial, today)
            load()
            refreshActiveLinks()
        }
    }

    /**
     * Bumping `identity` and `request` makes every pending callback from this sheet a no-op.
     */
    fun reset() {
        identity++; request++; owner = ""; origin = ""; today = ""; range = null; customRange = null
        includeRewards = true; includeCourses = true; includeName = false
        activeLinks = 0; confirmingRevoke = false; revoking = false
        report = null; loading = false; copying = false; copied = false; copiedUntil = 0L
        choosingStart = null; calendarMonth = null; message = ""; links.clear()
    }

    /**
     * Returns true when the sheet handles the back press. Each press unwinds one layer: a running
     * revoke swallows it, then the confirm prompt, then the calendar, and finally the sheet
     * closes.
     */
    fun back(): Boolean {
        if (!visible) return false
        if (revoking) return true
        if (confirmingRevoke) cancelRevoke()
        else if (choosingStart != null) closeCalendar()
        else { reset(); model.reports.clearPeriodImage(); changed() }
        return true
    }

    /**
     * For example, a copy at clock 10000 keeps `copied` true until the clock reaches 13000.
     */
    fun tick() {
        if (!copied || model.rewardClock < copiedUntil) return
        copied = false
        changed()
    }

    fun setPreset(value: PeriodPreset) {
        // Picking the current preset again is a no-op, so no reload happens.
        if (!visible || copying || revoking || model.reports.sharingWorking || today.isEmpty() || preset == value) return
        preset = value
        range = if (value == PeriodPreset.CUSTOM) customRange else reportPeriod(value, today)
        load()
    }
    fun toggleRewards() { if (!visible || copying || revoking || model.reports.sharingWorking || today.isEmpty()) return; includeRewards = !includeRewards; load() }
    fun toggleCourses() { if (!visible || copying || revoking || model.reports.sharingWorking || today.isEmpty()) return; includeCourses = !includeCourses; load() }
    /**
     * Does not reload. The name only affects the share options and the link title. It is allowed
     * only once a loaded report has data.
     */
    fun toggleName() {
        if (!visible || loading || copying || revoking || model.reports.sharingWorking) return
        val current = report ?: return
        if (!periodReportHasData(current)) return
        // With no name on file, it asks for one instead. `includeEditedName` turns the flag on
        // once a name exists.
        if (!includeName && model.reports.currentChildName == null) { model.parent.enterForReportName(); return }
        includeName = !includeName
        copied = false
        changed()
    }
    fun includeEditedName() {
        if (!visible || model.reports.currentChildName == null) return
        includeName = true
        copied = false
        changed()
    }

    /**
     * Uses its own counter, so refreshing the count never cancels a report load or copy that holds
     * `request`.
     */
    private fun refreshActiveLinks() {
        val sheet = identity; val id = ++linkListRequest
        model.parentHTTP("learning-period-reports/shares?childID=${model.childID.rewardQuery()}", null, { currentSheet(sheet, id) }) { response ->
            if (!currentSheet(sheet, id) || revoking) return@parentHTTP
            val status = response.optInt("status")
            // A negative count is clamped to 0.
            if (status in 200..299) { activeLinks = reportBody(response).optInt("active").coerceAtLeast(0); changed() }
        }
    }
    private fun currentSheet(sheet: Int, id: Int) = visible && sheet == identity && id == linkListRequest
    fun askRevoke() { if (visible && activeLinks > 0 && !loading && !copying && !revoking && !model.reports.sharingWorking) { confirmingRevoke = true; changed() } }
    fun cancelRevoke() { if (!confirmingRevoke || revoking) return; confirmingRevoke = false; changed() }
    /**
     * Clears cached links, since the revoke makes them unusable. Taking a `request` id also
     * cancels any load or copy in flight.
     */
    fun revokeLinks() {
        if (!visible || !confirmingRevoke || revoking) return
        val id = ++request
        revoking = true; copied = false; links.clear(); changed()
        model.parentHTTP("learning-period-reports/revoke-shares", obj("childID" to model.childID), { current(id) }) { response ->
            if (!current(id)) return@parentHTTP
            revoking = false; confirmingRevoke = false
            val status = response.optInt("status")
            if (status in 200..299) { activeLinks = 0; message = "已停用分享链接。" }
            else message = "暂时无法停用分享链接，请联网后重试。"
            // Runs after success and failure alike, so the count matches the server either way.
            refreshActiveLinks()
            changed()
        }
    }
    /**
     * Only CUSTOM ranges can be edited. The calendar opens on the first day of the month of the
     * boundary being edited.
     */
    fun showCalendar(start: Boolean) { if (!visible || copying || model.reports.sharingWorking) return; if (preset != PeriodPreset.CUSTOM) return; val current = range ?: return; calendarMonth = ParentDay.parse(if (start) current.from else current.until)?.copy(date = 1); choosingStart = start; changed() }
    fun closeCalendar() { choosingStart = null; calendarMonth = null; changed() }
    fun shiftCalendar(delta: Int) {
        val month = calendarMonth ?: return
        if (!visible || choosingStart == null || delta !in listOf(-1, 1)) return
        val shifted = parentPeriodShift("month", month.toString(), delta) ?: return
        // A month that compares after `today` as text is refused.
        if (shifted > today) return
        calendarMonth = ParentDay.parse(shifted)
        changed()
    }
    fun chooseDate(day: ParentDay) {
        // With start S, the end is clamped into S..min(S+30 days, today). An end 40 days after S
        // becomes S+30, and an end before S becomes S. Picking an end E keeps the start unless it
        // lies more than 30 days before E.
        val starting = choosingStart ?: return
        val current = range ?: return
        val text = day.toString()
        if (!visible || revoking || text > today) return
        // A custom range spans at most 30 days past its start and never goes beyond today.
        val next = if (starting) {
            // The bounds are ordered because `text <= today` was checked above. If the shift gives
            // null, `today` is the cap.
            ReportPeriod(text, current.until.coerceIn(text, minOf(day.shift(30)?.toString() ?: today, today)))
        } else {
            if (text < current.from) return
            ReportPeriod(maxOf(current.from, day.shift(-30)?.toString() ?: current.from), text)
        }
        // A range that still fails `valid(today)` leaves the calendar open with nothing changed.
        if (!next.valid(today)) return
        customRange = next
        range = next
        choosingStart = null
        calendarMonth = null
        load()
    }

    /**
     * Captures the period and section flags before any async work, so the request uses the options
     * current at the time of the call.
     */
    fun load() {
        if (!visible) return
        val period = range
        val wantsRewards = includeRewards
        val wantsCourses = includeCourses
        val id = ++request
        report = null; message = ""; copied = false
        // Only a range valid against `today` starts a request. A null or invalid range shows the
        // date-range message instead.
        loading = period?.valid(today) == true
        if (loading && period != null) {
            model.reports.clearPeriodImage()
            changed()
            val encodedChildID = model.childID.rewardQuery()
            // Ranges ending today wait for the activity statistics to be up to date first.
            if (period.until == today && !model.isGuestFamily()) {
                model.activityStatistics.beforeReport { read(id, encodedChildID, period, wantsRewards, wantsCourses) }
            } else {
                read(id, encodedChildID, period, wantsRewards, wantsCourses)
            }
        }
        else { message = "请选择有效的日期范围。"; changed() }
    }

    private fun read(id: Int, encodedChildID: String, period: ReportPeriod, wantsRewards: Boolean, wantsCourses: Boolean) {
        // Checked again because `beforeReport` may call back after a newer request has started.
        if (!current(id)) return
        model.parentHTTP("learning-period-reports?childID=$encodedChildID&from=${period.from}&until=${period.until}&rewards=${if (wantsRewards) 1 else 0}&courses=${if (wantsCourses) 1 else 0}${if (points) "&focus=points" else ""}", null, { current(id) }) { response ->
            if (!current(id)) return@parentHTTP
            loading = false
            val body = reportBody(response)
            // A report is kept only if status is 2xx, formatVersion is 1, it echoes the asked
            // range, it has totals and days, and its sections match the request.
            val accepted = response.optInt("status") in 200..299
                && body.optInt("formatVersion") == 1
                && body.optString("from") == period.from
                && body.optString("until") == period.until
                && body.optJSONObject("totals") != null
                && body.optJSONArray("days") != null
                && body.acceptsShareOptions(wantsRewards, wantsCourses)
            report = if (accepted) body else null
            if (report == null) message = "暂时无法读取，请联网后重试。"
            changed()
        }
    }

    /**
     * Serves as the key for the link cache, so a change to range, sections or name presence yields
     * a new link.
     */
    private data class ShareOptions(val range: ReportPeriod, val rewards: Boolean, val courses: Boolean, val name: String?)

    fun copyLink(share: Boolean = false, scene: String? = null) {
        val current = report ?: return
        val sourcePeriod = range ?: return
        if (!visible || loading || copying || model.reports.sharingWorking || !periodReportHasData(current)) return
        val options = ShareOptions(sourcePeriod, includeRewards, includeCourses, shownName)
        val id = ++request
        copying = true; copied = false; message = ""
        changed()
        /**
         * A guest origin gets a page URL built locally, with no server call or caching.
         */
        model.guestReportOrigin?.let { origin ->
            deliver(id, options, share, scene, origin + "/v1/guest-reports/period/page?from=${options.range.from}&until=${options.range.until}&focus=${if (points) "points" else "learning"}&courses=${if (options.courses) 1 else 0}&rewards=${if (options.rewards) 1 else 0}&name=${if (options.name == null) 0 else 1}")
            return
        }
        /**
         * Options seen before reuse their stored link without a request.
         */
        links[options]?.let { deliver(id, options, share, scene, it); return }
        val encodedChildID = model.childID
        val settings = arrayOf("childID" to encodedChildID, "from" to options.range.from, "until" to options.range.until,
            "rewards" to options.rewards, "courses" to options.courses, "showName" to (options.name != null), "focus" to if (points) "points" else "learning")
        model.parentHTTP("learning-period-reports/share", obj(*settings), { current(id) }) { response ->
            if (!current(id)) return@parentHTTP
            val body = reportBody(response); val path = body.optString("path"); val stored = body.optJSONObject("report")
            // Requires exactly 201, a path of "w/" plus eight URL-safe characters, and a stored
            // report whose range, sections and name presence match the options.
            if (response.optInt("status") != 201 || !path.matches(Regex("w/[A-Za-z0-9_-]{8}"))
                || stored?.optString("from") != options.range.from || stored?.optString("until") != options.range.until
                || stored?.acceptsShareOptions(options.rewards, options.courses) != true
                || stored.optString("childName").isNotEmpty() != (options.name != null)) {
                copying = false; message = "暂时无法创建分享链接，请联网后重试。"; changed(); return@parentHTTP
            }
            // Trailing slashes are trimmed so the joined URL has a single slash.
            val value = model.baseURL.trimEnd('/') + "/" + path
            links[options] = value
            refreshActiveLinks()
            deliver(id, options, share, scene, value)
        }
    }

    private fun deliver(id: Int, options: ShareOptions, share: Boolean, scene: String?, url: String) {
        if (!current(id)) return
        // CUSTOM has no period word, so its title is just the report kind. With a name, the name
        // is put in front of the period and kind.
        val periodName = if (preset == PeriodPreset.CUSTOM) "" else preset.title
        val reportName = if (points) "积分报告" else "学习报告"
        val named = options.name?.let { "${it}的$periodName$reportName" } ?: "$periodName$reportName"
        val payload = obj("url" to url, "title" to "$named · 兑兑题")
        scene?.let { payload.put("scene", it) }
        // Sharing goes through the system share sheet, and anything else through the native copy
        // call. Both report back to `finished`.
        if (share) model.reports.systemShare("shareReportLink", payload) { finished(id, share, it) }
        else port.call("copyReportLink", payload) { finished(id, share, it) }
    }

    private fun finished(id: Int, share: Boolean, payload: JSONObject) {
        // Checks `sameSheet` instead of `visible` for shares, so a share that ends while the sheet
        // is hidden still clears `copying`.
        if (request != id || !sameSheet || (!share && !visible)) return
        // Only a successful copy sets `copied`. A share never does.
        copying = false; copied = !share && payload.optBoolean("ok")
        if (copied) copiedUntil = model.rewardClock + 3_000
        if (payload.optBoolean("ok").not()) message = if (share) "暂时无法分享链接，请稍后重试。" else "暂时无法复制链接，请稍后重试。"
        changed()
    }

    // Checks that a returned report matches the focus and sections that were asked for.
    private fun JSONObject.acceptsShareOptions(rewards: Boolean, courses: Boolean): Boolean =
        if (points) optString("focus") == "points" && optJSONObject("points") != null
        else {
            // An absent focus counts as learning. Rewards must be missing when not asked for, and
            // courses must be present exactly when asked for.
            val focus = optString("focus")
            (focus.isEmpty() || focus == "learning") && (rewards || optJSONObject("rewards") == null) && (if (courses) optJSONArray("courses") != null else optJSONArray("courses") == null)
        }
    private fun current(id: Int) = visible && request == id
    /**
     * The report is a JSON string inside the response body. If it can't be parsed, an empty object
     * is used, which fails every acceptance check.
     */
    private fun reportBody(response: JSONObject) = runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
}
