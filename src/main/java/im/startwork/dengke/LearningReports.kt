/*
 * Turns learning report data into display text and filtered lists. Durations flow from seconds to
 * milliseconds to rounded minutes to hour and minute parts, timestamps are shifted into UTC+8
 * wall-clock time, and days become absolute or relative labels. The list helpers keep ready
 * reports with parseable days, take the highest revision per day and sort newest first.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToInt

private const val LEGACY_REPORT_BENEFIT =
    "会员日报还会结合答题过程，分析哪些内容需要巩固，并给出复习建议。"

internal fun reportChildName(value: String): String? {
    val name = value.trim()
    return name.ifEmpty { null }?.takeUnless { it in setOf("孩子", "学员") }
}

// The same, in the extension form that callers use.
@JvmName("reportChildNameOf")
internal fun String.reportChildName(): String? = reportChildName(this)

/** Rounds a positive duration to the nearest minute, but never below one minute. */
internal fun learningMinutes(milliseconds: Long): Long =
    if (milliseconds > 0L) maxOf(1L, (milliseconds + 30_000L) / 60_000L) else 0L

/**
 * Under an hour this gives a single minutes part. Otherwise it gives hours, plus minutes only when
 * they are nonzero, so 125 gives 2 and 5 but 120 gives just 2. Negative input counts as zero.
 */
internal fun minuteParts(minutes: Long): List<Pair<String, String>> {
    val total = minutes.coerceAtLeast(0L)
    if (total < 60L) return listOf(total.toString() to "分钟")
    val parts = mutableListOf("${total / 60L}" to "小时")
    (total % 60L).takeIf { it > 0L }?.let { parts.add("$it" to "分") }
    return parts
}

internal fun minutesText(minutes: Long): String =
    minuteParts(minutes).joinToString(" ") { "${it.first} ${it.second}" }

/** Formats a learning duration as rounded hours and minutes. */
internal fun learningDuration(milliseconds: Long): String =
    minutesText(learningMinutes(milliseconds))

/**
 * Widens to Long before multiplying, so large second counts cannot overflow Int; 90 seconds rounds
 * to 2 minutes.
 */
internal fun reportDuration(seconds: Int): String =
    learningDuration(seconds.toLong() * 1000L)

internal fun periodDurationParts(seconds: Long): List<Pair<String, String>> =
    minuteParts(learningMinutes(seconds * 1000L))

internal fun reportPercent(value: Double): String {
    val tenths = (value * 10).roundToInt()
    // Works in rounded tenths, and abs keeps the decimal digit unsigned: 12.34 gives 123 tenths
    // and 12.3%, while -12.34 gives -12.3%.
    return "${tenths / 10}.${abs(tenths % 10)}%"
}

internal fun reportDayLabel(day: String): String =
    ParentDay.parse(day)?.let { "${it.month} 月 ${it.date} 日" } ?: day

internal fun reportRelativeDayLabel(day: String, today: String): String {
    val requested = ParentDay.parse(day) ?: return day
    val current = ParentDay.parse(today) ?: return day
    // The age is the first backward shift of 0 to 6 days that lands on the requested day. Older or
    // future days get the absolute label, with the year added only when it differs from today's
    // year.
    val age = (0..6).firstOrNull { current.shift(-it) == requested } ?: return (
        if (requested.year == current.year) "" else "${requested.year} 年 "
        ) + reportDayLabel(day)
    return when (age) {
        0 -> "今天"
        1 -> "昨天"
        2 -> "前天"
        else -> "$age 天前"
    }
}

/**
 * Returns the input unchanged when shanghaiDay returns null for it or when it lacks an ISO time
 * ending in Z or a ±hh:mm offset.
 */
internal fun reportTime(at: String, seconds: Boolean = false): String {
    if (shanghaiDay(at) == null) return at
    val match = Regex(
        "T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})$"
    ).find(at) ?: return at
    val offset = match.groupValues[4].takeIf { it != "Z" }?.let {
        (it.substring(1, 3).toInt() * 60 + it.substring(4).toInt()) * if (it[0] == '-') -1 else 1
    } ?: 0
    // Subtracts the offset to reach UTC, adds 480 minutes for UTC+8, and applies a double modulo
    // so negative values wrap into 0..1439: 23:30Z gives 1410+480=1890, which wraps to 450, shown
    // as 07:30.
    val minute = ((match.groupValues[1].toInt() * 60 + match.groupValues[2].toInt() - offset + 480) %
        1_440 + 1_440) % 1_440
    return "${(minute / 60).toString().padStart(2, '0')}:${
        (minute % 60).toString().padStart(2, '0')
    }${if (seconds) ":${match.groupValues[3]}" else ""}"
}

internal fun reportCoverage(report: JSONObject): String {
    val coverage = report.optJSONObject("coverage") ?: return report.optString("day")
    val from = reportTime(coverage.optString("from"))
    val until = reportTime(coverage.optString("until"))
    // A range ending at midnight is shown as 24:00 rather than 00:00.
    return if (Regex("\\d{2}:\\d{2}").matches(from) && Regex("\\d{2}:\\d{2}").matches(until)) {
        "统计范围 $from—${if (until == "00:00") "24:00" else until} · 北京时间"
    } else report.optString("day")
}

internal fun reportRecent(items: List<JSONObject>, today: String): List<JSONObject> {
    val current = ParentDay.parse(today) ?: return emptyList()
    // The window is the ten days before today, with today excluded, and day strings are compared
    // lexically.
    val lower = current.shift(-10)?.toString() ?: return emptyList()
    return items
        .filter {
            it.optString("state") == "ready" &&
                ParentDay.parse(it.optString("day")) != null &&
                it.optString("day") >= lower && it.optString("day") < today
        }
        .groupBy { it.optString("day") }
        .values
        .map { day -> day.maxBy { it.optInt("revision") } }
        .sortedByDescending { it.optString("day") }
}

internal fun reportListing(items: List<JSONObject>, today: String): List<JSONObject> =
    items.filter {
        it.optString("state") == "ready" &&
            ParentDay.parse(it.optString("day")) != null &&
            it.optString("day") <= today
    }
        .groupBy { it.optString("day") }
        .values
        .map { day -> day.maxBy { it.optInt("revision") } }
        .sortedByDescending { it.optString("day") }

/**
 * Assumes items are sorted newest first, and yields the top day only when nothing has been seen
 * yet or that day is later; otherwise it yields empty text.
 */
internal fun reportNewDay(items: List<JSONObject>, seen: String): String =
    items.firstOrNull()?.optString("day")
        ?.takeIf { seen.isEmpty() || it > seen }.orEmpty()

/**
 * Prefers the first adjacent pair of wrong answers, so [true, false, false] gives [1, 2]. Without
 * such a pair it falls back to the first two indices, or fewer when the list is shorter.
 */
internal fun reportAttemptIndices(attempts: List<JSONObject>): List<Int> {
    for (index in 1 until attempts.size) {
        if (!attempts[index - 1].optBoolean("correct") && !attempts[index].optBoolean("correct")) {
            return listOf(index - 1, index)
        }
    }
    return attempts.indices.take(2)
}

internal fun reportSummaryText(headline: String): String {
    if (!headline.startsWith(LEGACY_REPORT_PREFIX)) return headline
    return headline
        .removePrefix(LEGACY_REPORT_PREFIX)
        .removeSuffix(LEGACY_REPORT_BENEFIT)
}

/**
 * Only basic-source reports qualify: either flagged directly, or facts-v1 reports whose headline
 * still ends with the legacy benefit sentence.
 */
internal fun showsReportMembershipNotice(report: JSONObject): Boolean {
    val source = report.optJSONObject("source") ?: return false
    if (source.optString("kind") != "basic") return false
    return source.optBoolean("membershipNotice") ||
        (source.optString("version") == "facts-v1" &&
            report.optString("headline").endsWith(LEGACY_REPORT_BENEFIT))
}

/**
 * Null unless the nested report is format 1, belongs to the requested day, has a positive revision
 * and has every required section present.
 */
internal fun supportedReport(value: JSONObject?, day: String): JSONObject? {
    val report = value?.optJSONObject("report") ?: return null
    return report.takeIf {
        it.optInt("formatVersion") == 1 && it.optString("day") == day &&
            it.optInt("revision") > 0 && it.optJSONObject("metrics") != null &&
            it.optJSONObject("coverage") != null && it.optJSONObject("source") != null &&
            it.optJSONArray("abilities") != null && it.optJSONArray("insights") != null &&
            it.optJSONArray("actions") != null && it.optJSONArray("timeline") != null
    }
}

// The same, in the extension form that callers use.
@JvmName("supportedReportOf")
internal fun JSONObject?.supportedReport(day: String): JSONObject? = supportedReport(this, day)

private const val LEGACY_REPORT_PREFIX = "简版日报 · "

/*
 * Holds the parent-side state for daily learning reports: one day's report, the history listing, a
 * recent-reports fallback, an overview of the latest report, and the share flow that renders,
 * saves or shares a long image or copies a link. Each load captures the owner, the generation and
 * a per-flow request counter before calling out through port or model.parentHTTP. Callbacks drop
 * their result unless those values still match, so reset and invalidate cancel in-flight work
 * without aborting it. Reads usually hand over a memory or stored copy first and the network
 * answer last, and the network answer is saved back under the family scope. Navigation goes
 * through model.parentNavigate, with a stack of frames deciding where back() returns, while tick()
 * drives polling and the copied-link timeout.
 */
/**
 * The now clock defaults to model.rewardClock and is read in the same unit as the 8_000, 30_000
 * and 3_000 offsets added to it for polls and the copy notice.
 */
class LearningReports(
    private val model: LearningController,
    private val port: NativePort,
    private val now: () -> Long = { model.rewardClock },
) {
    // The reward owner this state was built for; empty after reset and adopted by bind.
    private var owner = ""
    // Resolved by currentDay from the port's clock, falling back to model.learningDay() when that
    // yields nothing.
    var today = ""; private set
    // The day the report screen shows; it differs from today only when fixed or before currentDay
    // has answered.
    var day = ""; private set
    // The last accepted response for day; report extracts the readable report from it.
    var envelope: JSONObject? = null; private set
    // State string of today's envelope, shown on the courses screen by home().
    var homeState = ""; private set
    var loading = false; private set
    var notice = ""; private set
    // seenBaseline is the stored "reportListSeen" day, read once per listing entry and used by
    // latestNewDay. seenSaved is the newest day confirmed written back, so a save is sent only
    // when the listing moves past it.
    private var baselineLoaded = false; private var seenBaseline = ""; private var seenSaved = ""
    // The merged history listing built by reportListing; the first item is treated as the latest
    // report.
    var items: List<JSONObject> = emptyList(); private set
    // Cursor for the next older history page; empty means no further pages.
    var next = ""; private set
    var historyLoaded = false; private set
    var historyLoading = false; private set
    var historyNotice = ""; private set
    // fetchSerial numbers every readDetail and readPage call and feeds detailFetches and
    // pageFetches. Only reset bumps generation, which valid() compares to fence every flow at
    // once.
    private var historyRequest = 0; private var detailRequest = 0; private var recentRequest = 0; private var homeRequest = 0; private var fetchSerial = 0; private var generation = 0
    // The overview key is the day and revision of the latest listed report.
    private var overviewKey = ""; private var overviewRequest = 0
    var overviewReport: JSONObject? = null; private set
    var overviewLoading = false; private set
    var overviewNotice = ""; private set
    var recent: List<JSONObject> = emptyList(); private set
    var recentNotice = ""; private set
    var recentLoading = false; private set
    // True when the report shows a day chosen through showDay. It blocks showHistory, the recent
    // fallback and the roll to a new today on foregrounding.
    var fixed = false; private set
    // Stack pushed by showHistory and showDay and popped by back().
    private val frames = ArrayList<Frame>()
    // Scroll offsets are kept only in memory and cleared on reset.
    private val scrollOffsets = mutableMapOf<String, Float>()
    // Keys of expanded sections; cleared whenever the shown day changes.
    var expanded: Set<String> = emptySet(); private set
    // The period report and preset the current image job renders. While it is set,
    // imageSurfaceCurrent follows the period view instead of the share screen.
    var periodImage: Pair<JSONObject, PeriodPreset>? = null; private set
    // Whether a finished period capture is shared or saved, and the scene passed along with it.
    private var sharePeriodImage = false; private var sharePeriodScene: String? = null
    internal val period = LearningPeriodReports(model, port)
    var shareNotice = ""
        // Every non-empty notice is mirrored into a fresh LearningNotice alert object, and an
        // empty one removes the alert. acknowledgeShareNotice relies on that object's identity.
        private set(value) { field = value; shareAlert = if (value.isEmpty()) null else LearningNotice(value, "学习报告", "好") }
    var shareBusy = false; private set
    var linkCopied = false; private set
    // copyNoticeUntil is the deadline for linkCopied, or Long.MAX_VALUE when none is pending.
    // shareURL caches the server link together with the name choice it was made for
    // (shareURLName). sharedReport is the copy taken when the share screen opened.
    private var copyNoticeUntil = Long.MAX_VALUE; private var shareRequest = 0; private var shareURL = ""; private var shareURLName: String? = null; private var sharedReport: JSONObject? = null
    internal var shareAlert: LearningNotice? = null; private set
    // Whether the shared image and link carry the child's name; openShare always starts it at
    // false.
    private var includeDailyName = false
    var imageWorking = false; private set
    // Handle of the prepared native image. It is discarded through the port whenever closeImage
    // runs or a stale one arrives.
    var imageID = ""; private set
    var imageSource = ""; private set
    // Height divided by width of the prepared image; 1f when there is none.
    var imageRatio = 1f; private set
    // Token for the current image job. closeImage bumps it, so captures begun for an older job
    // fail imageCurrent.
    var imageRequest = 0; private set
    // Set by beginImageCapture so that each job is captured at most once.
    private var imageCapturing = false
    // openingSystemShare stays true while the system share sheet is opening, so the background it
    // causes does not reset the period view. pollAt is the next refresh deadline, Long.MAX_VALUE
    // when idle.
    private var foreground = true; private var openingSystemShare = false; private var pollAt = Long.MAX_VALUE
    // Detail envelopes by day that held a supported report; filled from stored copies and the
    // network.
    private val details = mutableMapOf<String, JSONObject>()
    // Reward figures for past days, filled by readRewardFigures; today's figures come live from
    // model.rewards.
    private val dailyRewards = mutableMapOf<String, LearningRewardFigures>()
    var imageRewards: LearningRewardFigures? = null; private set
    // History pages keyed by cursor, where the empty cursor is the first page.
    private val pages = mutableMapOf<String, JSONObject>()
    // Latest fetchSerial issued per day and per cursor, so only the newest read of a key may
    // deliver.
    private val detailFetches = mutableMapOf<String, Int>()
    private val pageFetches = mutableMapOf<String, Int>()
    // Null while the envelope is null or holds no supported report for day.
    val report get() = envelope.supportedReport(day)
    // Reward figures are shown only to the bound owner and never to a guest family or parent
    // trial. Today reads the live figures, other days the dailyRewards cache.
    val rewardFigures: LearningRewardFigures?
        get() = if (owner == model.rewardOwner && !model.isGuestFamily() && !model.isParentTrial) {
            if (day == today) model.rewards.todayFigures(day) else dailyRewards[day]
        } else null
    // Empty until the seen baseline has been read for this listing entry.
    val latestNewDay get() = if (baselineLoaded) reportNewDay(items, seenBaseline) else ""
    // Finds the child record matching model.childID in the profile's "children" array and passes
    // its name, or an empty string when none matches, through reportChildName.
    val currentChildName: String?
        get() = model.profile.objects("children").firstOrNull { it.optString("id") == model.childID }?.optString("name").orEmpty().reportChildName()
    val guestExample get() = model.isGuestFamily()
    // Non-null only while the name toggle is on. copyLink snapshots it as the name for the whole
    // request.
    val dailyName
        get() = if (includeDailyName) currentChildName else null

    val imageReport get() = sharedReport
    // Most share actions refuse while a share call or image job is running.
    val sharingWorking get() = shareBusy || imageWorking

    // The identity check keeps a late acknowledgement of an older alert from clearing a newer
    // notice.
    internal fun acknowledgeShareNotice(expected: LearningNotice) {
        if (shareAlert !== expected) return
        shareNotice = ""
        changed()
    }

    private fun changed() = model.parentChanged()
    // Owner and generation fence late responses; a parent trial never applies them.
    private fun valid(captured: String, epoch: Int) = captured == model.rewardOwner && owner == captured && generation == epoch && !model.isParentTrial
    // A change of reward owner wipes all state before adopting the new owner; with the same owner
    // this does nothing.
    private fun bind() { if (owner != model.rewardOwner) { reset(); owner = model.rewardOwner } }
    fun bindPeriod() { bind(); shareNotice = "" }
    // Bumping generation and every request counter makes all pending callbacks fail their checks.
    // The period reports are reset and any native image is discarded as well.
    fun reset() {
        period.reset()
        clearPeriodImage(); closeImage(); clearCopyNotice(); openingSystemShare = false; generation++; shareRequest++; shareBusy = false; shareNotice = ""; shareURL = ""; sharedReport = null
        detailRequest++; historyRequest++; recentRequest++; homeRequest++; overviewRequest++; overviewKey = ""; overviewReport = null; overviewNotice = ""; overviewLoading = false
        owner = ""; today = ""; day = ""; envelope = null; homeState = ""
        loading = false; notice = ""; baselineLoaded = false; seenBaseline = ""; seenSaved = ""; items = emptyList()
        next = ""; historyLoaded = false; historyLoading = false; historyNotice = ""
        recent = emptyList()
        recentLoading = false; recentNotice = ""; frames.clear(); scrollOffsets.clear()
        details.clear(); pages.clear(); detailFetches.clear(); pageFetches.clear(); pollAt = Long.MAX_VALUE; expanded = emptySet()
        dailyRewards.clear(); imageRewards = null
    }

    fun scrollOffset(key: String): Float = scrollOffsets[key] ?: 0f

    // Negative offsets, such as overscroll, are stored as 0.
    fun rememberScroll(key: String, offset: Float) { scrollOffsets[key] = offset.coerceAtLeast(0f) }

    fun toggle(key: String) {
        if (model.screen != "report") return
        // With expanded {a}, toggling a gives {} and toggling b gives {a, b}.
        expanded = if (key in expanded) expanded - key else expanded + key
        changed()
    }

    // Asks the port for the time and maps it to a day with shanghaiDay. done runs only if the
    // owner and generation are unchanged when the answer arrives.
    private fun currentDay(done: () -> Unit) {
        val owner = owner; val generation = generation
        port.call("now", obj()) { now ->
            if (!valid(owner, generation)) return@call
            today = now.optString("value").shanghaiDay().orEmpty().ifEmpty { model.learningDay() }
            done()
        }
    }

    // accept can run up to three times: synchronously from memory and then from the stored copy
    // (both flagged true), and finally from the network (false). A non-2xx status or an envelope
    // for another day or an unknown state calls failed instead. An envelope without a supported
    // report still reaches accept but is neither cached nor saved.
    private fun readDetail(requested: String, accept: (JSONObject, Boolean) -> Unit, failed: () -> Unit) {
        val owner = owner; val generation = generation; val family = model.rewardScope; val child = model.childID
        // A late load cannot overwrite an explicit refresh or a newer date jump.
        val request = ++fetchSerial; detailFetches[requested] = request
        // Once the network has answered, a slower saved copy is ignored.
        var settled = false
        // A memory hit is delivered before this function returns, ahead of either callback.
        details[requested]?.let { accept(it, true) }
        port.call("load", obj("scope" to family, "key" to "report:$requested")) { saved ->
            if (!valid(owner, generation) || settled || detailFetches[requested] != request) return@call
            // The stored value is a JSON string of {childID, value}. A parse failure or a record
            // for another child yields nothing.
            val stored = runCatching { JSONObject(saved.optString("value")) }.getOrNull()
            if (stored?.optString("childID") != child) return@call
            // A stored copy must pass the same day, state and supported-report checks as a network
            // answer.
            val snapshot = stored?.optJSONObject("value")?.takeIf { it.envelopeOK(requested) && it.supportedReport(requested) != null }
            snapshot?.let { details[requested] = it; accept(it, true) }
        }
        model.parentHTTP("learning-reports?childID=${rewardQuery(child)}&day=$requested", null) { response ->
            if (!valid(owner, generation) || detailFetches[requested] != request) return@parentHTTP
            settled = true
            // An unreadable body becomes an empty object, which fails envelopeOK and ends in
            // failed().
            val body = runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
            val status = response.optInt("status")
            if (status !in 200..299 || !body.envelopeOK(requested)) return@parentHTTP failed()
            val ordinaryReport = body.supportedReport(requested)
            if (ordinaryReport != null) {
                details[requested] = body
                port.call("save", obj("scope" to family, "key" to "report:$requested", "value" to obj("childID" to child, "value" to body).toString())) {}
            }
            accept(body, false)
        }
    }

    // Same three-stage read as readDetail, for history pages keyed by cursor; the stored key uses
    // "first" for the empty cursor. Every network page that passes validation is cached and saved.
    private fun readPage(before: String, accept: (JSONObject, Boolean) -> Unit, failed: () -> Unit) {
        val owner = owner; val generation = generation; val family = model.rewardScope; val child = model.childID
        val request = ++fetchSerial; pageFetches[before] = request
        var settled = false
        pages[before]?.let { accept(it, true) }
        port.call("load", obj("scope" to family, "key" to "reportHistory:${before.ifEmpty { "first" }}")) { saved ->
            if (!valid(owner, generation) || settled || pageFetches[before] != request) return@call
            val stored = runCatching { JSONObject(saved.optString("value")) }.getOrNull()
            if (stored?.optString("childID") != child) return@call
            val page = stored?.optJSONObject("value")?.takeIf { it.readPageOkay(before) }
            page?.let { pages[before] = it; accept(it, true) }
        }
        model.parentHTTP("learning-reports/history?childID=${rewardQuery(child)}" + (if (before.isNotEmpty()) "&before=$before" else ""), null) { response ->
            if (!valid(owner, generation) || pageFetches[before] != request) return@parentHTTP
            settled = true
            val body = runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
            val status = response.optInt("status")
            if (status !in 200..299 || !body.readPageOkay(before)) return@parentHTTP failed()
            pages[before] = body
            port.call("save", obj("scope" to family, "key" to "reportHistory:${before.ifEmpty { "first" }}", "value" to obj("childID" to child, "value" to body).toString())) {}
            accept(body, false)
        }
    }

    // The envelope must echo the requested day and carry one of the four known states.
    private fun JSONObject.envelopeOK(expectedDay: String) = optString("day") == expectedDay && optString("state") in listOf("none", "generating", "failed", "ready")
    // Every item day must parse and lie strictly before the cursor. nextBefore must be empty, or
    // parse and also lie strictly before the cursor, which keeps paging moving toward older days.
    private fun JSONObject.readPageOkay(before: String) = optJSONArray("items") != null && objects("items").all { ParentDay.parse(it.optString("day")) != null && (before.isEmpty() || it.optString("day") < before) } && (optString("nextBefore").isEmpty() || ParentDay.parse(optString("nextBefore")) != null && (before.isEmpty() || optString("nextBefore") < before))

    // Only the newest home request writes homeState, and only if today has not moved since the
    // read began; failures are ignored.
    fun home() {
        if (model.isParentTrial || model.childID.isEmpty()) return
        bind()
        val request = ++homeRequest
        currentDay {
            val today = today
            readDetail(today, { value, _ ->
                if (request == homeRequest && this.today == today) { homeState = value.optString("state"); changed() }
            }) {}
        }
    }
    fun open() {
        // A transient adult trial must never navigate into the report.
        if (model.isParentTrial || model.busy || model.screen != "courses") return
        // day is set provisionally so the screen has a value at once; currentDay corrects it and
        // starts refresh.
        bind(); frames.clear(); fixed = false; day = today.ifEmpty { model.learningDay() }; envelope = null; notice = ""; expanded = emptySet()
        model.parentNavigate("report")
        val request = ++detailRequest
        currentDay {
            // A newer open or leaving the report screen drops this continuation.
            if (request != detailRequest || model.screen != "report") return@currentDay
            day = today
            refresh()
        }
    }
    // Clearing baselineLoaded forces loadHistory to reread the seen marker, so latestNewDay is
    // measured against the stored value.
    fun openDataOverview() {
        if (!model.learningData.hasAccess) return
        bind(); invalidate(); baselineLoaded = false; frames.clear(); fixed = false
        model.parentNavigate("learningDataHome")
        val request = ++historyRequest
        currentDay {
            if (request != historyRequest || model.screen != "learningDataHome") return@currentDay
            loadHistory(false)
        }
    }

    // Runs after each listing update and fetches the latest item's detail once per day:revision
    // key. A held report survives only if it is for the same day with at least the listed
    // revision. Cached answers update the report but keep loading on; only the network answer or
    // failure ends it.
    private fun overviewDetail() {
        if (model.screen !in LearningData.roots || !model.learningData.hasAccess) return
        val latest = items.firstOrNull() ?: run { overviewReport = null; return }
        val day = latest.optString("day")
        val revision = latest.optInt("revision")
        val key = "$day:$revision"
        if (overviewKey == key) return
        overviewKey = key
        val request = ++overviewRequest
        // If the listing says revision 3, a held revision 2 is dropped while a held 3 or 4 is
        // kept.
        overviewReport = overviewReport?.takeIf { it.optString("day") == day && it.optInt("revision") >= revision }
        overviewLoading = true; overviewNotice = ""; changed()
        readDetail(day, { value, cached ->
            if (request != overviewRequest || model.screen !in LearningData.roots || !model.learningData.hasAccess || items.firstOrNull()?.optString("day") != day) return@readDetail
            val fresh = value.supportedReport(day)?.takeIf { it.optInt("revision") >= revision }
            fresh?.let { overviewReport = it }
            if (!cached) {
                overviewLoading = false
                if (fresh == null) overviewNotice = "最新报告正文暂未读取，可下拉重试。"
            }
            changed()
        }) {
            if (request != overviewRequest || model.screen !in LearningData.roots || !model.learningData.hasAccess || items.firstOrNull()?.optString("day") != day) return@readDetail
            overviewLoading = false
            overviewNotice = if (overviewReport != null) "暂时无法更新，正在显示已保存的报告。" else "暂时无法读取报告正文，可下拉重试。"
            // Clearing the key lets the next listing update retry the fetch.
            overviewKey = ""
            changed()
        }
    }

    fun openDataList() {
        if (!model.learningData.hasAccess) return
        bind(); invalidate(); baselineLoaded = false; frames.clear(); fixed = false
        model.parentNavigate("reportHistory")
        val request = ++historyRequest
        currentDay {
            if (request != historyRequest || model.screen != "reportHistory") return@currentDay
            loadHistory(false)
        }
    }
    fun suspendDataList() { invalidate() }
    // Only an unfixed report can open the history; the pushed frame brings back() to that report.
    fun showHistory() { if (model.screen == "report" && !fixed) { frames += Frame("report", day, fixed); invalidate(); baselineLoaded = false; model.parentNavigate("reportHistory"); loadHistory(false) } }
    // Accepts only a parseable day that does not sort after today. The current screen is pushed as
    // a frame and fixed is set so the chosen day is not rolled forward.
    fun showDay(value: String) {
        if (model.screen !in listOf("report", "reportHistory", "learningDataHome", "learningDataTimeline") || ParentDay.parse(value) == null || value > today) return
        frames += Frame(model.screen, day, fixed)
        // The learning data history is told it is being left so it can resume when back() returns
        // there.
        if (model.screen in LearningData.roots) model.learningData.history.leaving()
        invalidate(); day = value; fixed = true; envelope = null; expanded = emptySet()
        model.parentNavigate("report"); refresh()
    }
    // Needs a supported report on the report screen, no parent trial and sharing enabled in the
    // app configuration. The report is copied through a JSON string round trip so later envelope
    // changes leave the shared image unchanged, and reward figures are snapshotted with it.
    fun openShare() {
        val report = report ?: return
        if (model.screen != "report" || model.isParentTrial || !model.appConfiguration.reportSharingEnabled) return
        clearCopyNotice()
        sharedReport = JSONObject(report.toString()); imageRewards = rewardFigures; shareURL = ""; shareNotice = ""; shareBusy = false; shareRequest++
        includeDailyName = false; model.parentNavigate("reportShare"); makeImage()
    }
    val dailyNameToggleEnabled get() = foreground && model.screen == "reportShare" && !sharingWorking
    fun toggleDailyName() {
        if (!dailyNameToggleEnabled) return
        // Without a known name the parent is sent to name entry instead; takeChildNameAfterEdit
        // turns the name on afterwards.
        if (!includeDailyName && currentChildName == null) { model.parent.enterForReportName(); return }
        setDailyName(!includeDailyName)
    }
    // A name change drops the cached link and renders a new image.
    private fun setDailyName(value: Boolean) { includeDailyName = value; shareURL = ""; clearCopyNotice(); makeImage() }
    fun takeChildNameAfterEdit() {
        if (currentChildName == null) return
        if (model.screen == "reportShare") setDailyName(true)
        else if (period.visible) period.includeEditedName()
    }
    // Bumping imageRequest marks every pending capture and prepare callback as stale before the
    // native image is discarded.
    private fun closeImage() {
        imageRequest++; imageWorking = false; imageCapturing = false; sharePeriodImage = false; sharePeriodScene = null
        if (imageID.isNotEmpty()) port.call("discardReportImage", obj("id" to imageID)) {}
        imageID = ""; imageSource = ""; imageRatio = 1f
    }

    fun clearPeriodImage() {
        if (periodImage == null) return
        closeImage(); periodImage = null; shareBusy = false; shareNotice = ""
    }

    // Refuses unless a period report with data is visible and idle. The capture result later
    // reaches imageCaptured, which saves or shares at once because periodImage is set.
    fun savePeriodImage(share: Boolean = false, scene: String? = null) {
        val report = period.report
        if (report == null || !period.visible || period.copying || period.loading || sharingWorking) return
        if (!report.periodReportHasData()) return
        bind(); closeImage(); periodImage = report to period.preset
        sharePeriodImage = share; sharePeriodScene = scene
        imageWorking = true; shareNotice = ""; changed()
    }

    // Starts a fresh image job on the share screen; the result comes back through
    // beginImageCapture and imageCaptured with the new imageRequest.
    fun makeImage() {
        if (model.screen != "reportShare" || sharingWorking || sharedReport == null || model.isParentTrial) return
        closeImage(); imageWorking = true; shareNotice = ""; changed()
    }
    // Renders again only when the figures for the shared day have changed and no share or system
    // share is in progress.
    fun refreshImageRewards() {
        if (!foreground || model.screen != "reportShare" || owner != model.rewardOwner || sharedReport?.optString("day") != day || shareBusy || openingSystemShare) return
        val figures = rewardFigures
        if (imageRewards == figures) return
        imageRewards = figures
        closeImage(); makeImage()
    }
    // Compares the caller's token with imageRequest, so captures for a closed or replaced job are
    // rejected.
    fun imageCurrent(request: Int) = request == imageRequest && imageWorking && imageSurfaceCurrent && owner == model.rewardOwner && !model.isParentTrial
    // With a period image, the period view must still be visible and show that exact report
    // object; without one, the share screen must be open.
    private val imageSurfaceCurrent get() = periodImage?.let { period.visible && period.report === it.first } ?: (model.screen == "reportShare")
    // Returns true at most once per job and marks the capture as started.
    fun beginImageCapture(request: Int) = (imageCurrent(request) && !imageCapturing).also { if (it) imageCapturing = true }
    fun imageFailed(request: Int) { if (!imageCurrent(request)) return; imageWorking = false; shareNotice = "长图制作失败，请稍后重试；也可以复制链接。"; changed() }
    fun imageCaptured(request: Int, source: String, width: Float, height: Float) {
        if (!imageCurrent(request)) {
            if (source.isNotEmpty()) port.call("discardReportSnapshot", obj("source" to source)) {}
            return
        }
        if (source.isEmpty() || reportImagePlan(width, height, 1f) == null) {
            if (source.isNotEmpty()) port.call("discardReportSnapshot", obj("source" to source)) {}
            return imageFailed(request)
        }
        port.call("prepareReportImage", obj("source" to source, "width" to width, "height" to height)) { prepared ->
            val id = prepared.optString("id")
            if (!imageCurrent(request)) { if (id.isNotEmpty()) port.call("discardReportImage", obj("id" to id)) {}; return@call }
            if (prepared.optBoolean("ok") && id.isNotEmpty() && prepared.optString("source").startsWith("file://") && prepared.optInt("width") > 0 && prepared.optInt("height") > 0) {
                imageID = id; imageSource = prepared.optString("source"); imageRatio = prepared.optInt("height").toFloat() / prepared.optInt("width"); imageWorking = false
                if (periodImage != null) saveImage(sharePeriodImage, sharePeriodScene) else changed()
            } else {
                if (id.isNotEmpty()) port.call("discardReportImage", obj("id" to id)) {}
                imageFailed(request)
            }
        }
    }
    fun saveImage(share: Boolean = false, scene: String? = null) {
        if (!imageSurfaceCurrent || sharingWorking || imageID.isEmpty() || model.isParentTrial) return
        val request = imageRequest; val id = imageID; val capturedParent = owner; val authority = generation
        shareBusy = true; shareNotice = ""; changed()
        // Period images are named by their "until" field, daily ones by the shared report's day.
        val day = periodImage?.first?.optString("until") ?: sharedReport?.optString("day").orEmpty()
        val method = if (share) "shareReportImage" else "saveReportImage"
        val payload = obj("id" to id, "day" to day).also { if (scene != null) it.put("scene", scene) }
        // Results are ignored once the owner, generation, image token, image id or surface has
        // changed.
        fun finish(result: JSONObject) {
            if (!valid(capturedParent, authority) || imageRequest != request || imageID != id || !imageSurfaceCurrent) return
            shareBusy = false
            if (periodImage != null) clearPeriodImage()
            // A cancelled or successful share shows nothing, a failed share shows a retry notice,
            // and a save shows the permission, success or failure notice.
            shareNotice = when {
                result.optBoolean("cancelled") || (share && result.optBoolean("ok")) -> ""
                share -> "暂时无法分享图片，请稍后重试。"
                result.optBoolean("denied") -> "请在系统设置中允许兑兑题添加照片，再回来保存图片。"
                result.optBoolean("ok") -> "完整报告长图已保存到照片。"
                else -> "图片未能保存，请稍后重试。"
            }
            changed()
        }
        if (share) systemShare(method, payload, ::finish) else port.call(method, payload, ::finish)
    }
    // openingSystemShare is cleared here only on failure; after a successful open it stays set
    // until foregrounded, so the background caused by the share sheet keeps the period view.
    internal fun systemShare(method: String, input: JSONObject, done: (JSONObject) -> Unit) {
        openingSystemShare = true
        port.call(method, input) { result -> if (!result.optBoolean("ok")) openingSystemShare = false; done(result) }
    }
    // Snapshots the name choice when called. current() also requires the latest shareRequest, the
    // share screen and the foreground, so leaving the screen silences every later callback.
    fun copyLink(share: Boolean = false, scene: String? = null) {
        val report = sharedReport ?: return
        if (model.screen != "reportShare" || !foreground || sharingWorking || model.isParentTrial) return
        val captured = owner; val authority = generation; val request = ++shareRequest; val scopeSnapshot = dailyName; shareBusy = true; shareNotice = ""; clearCopyNotice(); changed()
        fun current() = valid(captured, authority) && request == shareRequest && model.screen == "reportShare" && foreground
        fun deliver(url: String) {
            if (!current()) return
            // The title uses the name snapshot when the name is shown, otherwise the report day.
            val subject = "${scopeSnapshot ?: report.optString("day")}的学习报告 · 兑兑题"
            val payload = obj("url" to url, "title" to subject).also { if (scene != null) it.put("scene", scene) }
            if (share) systemShare("shareReportLink", payload) { result ->
                if (!current()) return@systemShare
                shareBusy = false
                if (!result.optBoolean("ok")) shareNotice = "暂时无法分享链接，请稍后重试。"
                changed()
            } else port.call("copyReportLink", payload) { result ->
                if (!current()) return@call
                shareBusy = false
                if (!result.optBoolean("ok")) shareNotice = "暂时无法复制链接，请稍后重试。"
                else { linkCopied = true; copyNoticeUntil = now() + 3_000 }
                changed()
            }
        }
        // Guests get a locally built link instead of a server-side share.
        model.guestReportOrigin?.let { deliver("$it/v1/guest-reports/daily/page?day=${report.optString("day")}&name=${if (scopeSnapshot == null) 0 else 1}"); return }
        // A cached link is reused only if it was created for the same name choice.
        if (shareURL.isNotEmpty() && shareURLName == scopeSnapshot) return deliver(shareURL)
        val input = obj("childID" to model.childID, "day" to report.optString("day"), "revision" to report.optInt("revision"), "showName" to (scopeSnapshot != null))
        model.parentHTTP("learning-reports/share", input, { current() }) { response ->
            if (!current()) return@parentHTTP
            val body = runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
            val path = body.optString("path")
            val status = response.optInt("status")
            // The path must be exactly "r/" followed by eight letters, digits, "_" or "-";
            // anything else counts as failure.
            if (status !in 200..299 || !Regex("r/[A-Za-z0-9_-]{8}").matches(path)) {
                shareBusy = false; shareNotice = "暂时无法创建分享链接，请联网后重试。若报告已更新，请重新打开报告。"; changed(); return@parentHTTP
            }
            // Trailing slashes of the base are trimmed, so a base "X/" and the path "r/abcdEFGH"
            // give "X/r/abcdEFGH".
            shareURL = "${model.baseURL.trimEnd('/')}/$path"; shareURLName = scopeSnapshot; deliver(shareURL)
        }
    }
    // Cancels the detail, history, recent and overview flows and stops polling. Caches, items,
    // generation and the share flow are left as they are.
    private fun invalidate() {
        overviewRequest++; overviewKey = ""; overviewLoading = false
        detailRequest++; historyRequest++; recentRequest++; loading = false; historyLoading = false; recentLoading = false; pollAt = Long.MAX_VALUE
    }
    // On the share screen, drops the image and link state and returns to the report. On report or
    // history screens, pops a frame, or goes to courses when the stack is empty. Returns false on
    // screens it does not handle.
    fun back(): Boolean {
        if (model.screen == "reportShare") {
            closeImage(); clearCopyNotice(); shareNotice = ""; shareRequest++; shareBusy = false; shareURL = ""; sharedReport = null
            model.parentNavigate("report"); return true
        }
        // The history list also returns through the saved frames.
        if (model.screen !in listOf("report", "reportHistory")) return false
        invalidate(); val frame = frames.removeLastOrNull() ?: return model.parentNavigate("courses").let { true }
        day = frame.day; fixed = frame.fixed; model.parentNavigate(frame.screen)
        // The cached envelope for the restored day is shown at once while refresh fetches a newer
        // one.
        if (frame.screen == "report") { envelope = details[day]; expanded = emptySet(); refresh() }
        else if (frame.screen == "reportHistory" || frame.screen in LearningData.roots) { loadHistory(false); if (frame.screen in LearningData.roots) model.learningData.history.resume() }
        return true
    }

    // Today's reward figures refresh through model.rewards; past days use readRewardFigures except
    // for guests. When an unfixed report has no readable report, loadRecent fills the fallback
    // list.
    fun refresh() {
        if (model.screen != "report" || ParentDay.parse(day) == null || model.isParentTrial) return
        bind()
        val capturedDay = day
        val request = ++detailRequest
        loading = true; notice = ""; pollAt = Long.MAX_VALUE
        changed()
        if (capturedDay == today) model.rewards.refreshTodayFigures() else if (!model.isGuestFamily()) readRewardFigures(capturedDay, request)
        readDetail(capturedDay, { value, transient ->
            // A late report may mutate only the route and date selected now.
            if (request != detailRequest || model.screen != "report" || capturedDay != day) return@readDetail
            // Transient copies only fill an empty envelope, so a late stored copy never replaces a
            // network answer already shown. The network answer ends loading and schedules the next
            // poll.
            if (!transient || envelope == null) envelope = value
            if (!transient) { loading = false; notice = ""; schedulePoll(value) }; changed()
            if (!fixed && report == null && !recentLoading) loadRecent()
        }) {
            if (request != detailRequest || model.screen != "report" || capturedDay != day) return@readDetail
            loading = false; notice = if (report == null) "暂时无法读取报告，请检查网络后重试。" else "暂时无法更新，正在显示已保存的报告。"
            changed()
            if (!fixed && report == null) loadRecent()
        }
    }

    // The statistics must describe a day period starting on the requested date. Identical figures
    // change nothing, and a null result removes the cached entry.
    private fun readRewardFigures(date: String, request: Int) {
        val owner = owner
        val generation = generation
        model.parentHTTP("learning-statistics?childID=${rewardQuery(model.childID)}&period=day&day=$date", null) { response ->
            if (!valid(owner, generation) || request != detailRequest || date != day || model.screen !in listOf("report", "reportShare")) return@parentHTTP
            if (response.optInt("status") !in 200..299) return@parentHTTP
            val body = runCatching { JSONObject(response.optString("body")) }.getOrNull() ?: return@parentHTTP
            val chart = body.optJSONObject("statistics") ?: return@parentHTTP
            if (chart.optString("period") != "day" || chart.optString("start") != date) return@parentHTTP
            val figures = LearningRewardFigures.read(body.optJSONObject("rewards"))
            if (figures == dailyRewards[date]) return@parentHTTP
            if (figures == null) dailyRewards.remove(date) else dailyRewards[date] = figures
            refreshImageRewards()
            changed()
        }
    }

    private fun schedulePoll(value: JSONObject) {
        val scheduledToday = day == today && value.optJSONObject("generation")?.optBoolean("enabled") == true
        // Generating reports are polled every 8 s; missing, failed or partial
        // reports for today every 30 s.
        val demand = scheduledToday && (value.optString("state") in listOf("none", "failed") || report?.optJSONObject("completion")?.optBoolean("partial") == true)
        // A generating report is polled on any day. A failed or missing report is polled only for
        // today with generation enabled, so the same report for a past day is never polled.
        pollAt = when {
            value.optString("state") == "generating" -> now() + 8_000
            demand -> now() + 30_000
            else -> Long.MAX_VALUE
        }
    }
    // The copied state is cleared on timeout, backgrounding, leaving the share screen or an owner
    // change. A due poll refreshes only in the foreground on the report screen when no load is
    // running.
    fun tick() {
        period.tick()
        if (linkCopied && (!foreground || model.screen != "reportShare" || owner != model.rewardOwner || now() >= copyNoticeUntil)) {
            clearCopyNotice(); changed()
        }
        if (foreground && model.screen == "report" && !loading && now() >= pollAt) refresh()
    }

    // Cancels the period image, link requests and all load flows. The period view is reset unless
    // the system share sheet is what sent the app to the background.
    fun backgrounded() { foreground = false; if (!openingSystemShare) period.reset(); clearPeriodImage(); shareRequest++; shareBusy = false; clearCopyNotice(); invalidate(); changed() }
    // On the handled screens, rebinds and resolves today again, then reloads: home on courses, the
    // report (rolled to the new today unless fixed) on report, otherwise the history.
    fun foregrounded() { foreground = true; openingSystemShare = false; if (model.screen !in listOf("courses", "report", "reportHistory", "learningDataHome", "learningDataTimeline")) return; bind(); currentDay {
        if (model.screen == "courses") home()
        else if (model.screen == "report") { if (!fixed && day != today) { day = today; envelope = null }; refresh() }
        else loadHistory(false)
    } }

    // more pages from next and stops when it is empty. The first call per entry reads the seen
    // baseline, whose failure ends the load. Cached pages are applied first, following empty pages
    // through next, and then one network read always starts again from the original cursor.
    fun loadHistory(more: Boolean) {
        if (model.screen !in setOf("reportHistory") + LearningData.roots || historyLoading || model.isParentTrial || !foreground) return
        bind()
        val before = if (more) next else ""
        if (more && before.isEmpty()) return
        val request = ++historyRequest
        // Clearing overviewKey makes overviewDetail fetch again after this load.
        val capturedParent = owner; val authority = generation; val captured = model.screen; overviewKey = ""
        val family = model.rewardScope; val child = model.childID
        historyLoading = true; historyNotice = ""; changed()
        fun current() = valid(capturedParent, authority) && request == historyRequest && model.screen == captured && foreground
        fun fail() {
            if (!current()) return
            historyLoading = false
            historyNotice = if (items.isEmpty()) "暂时无法读取报告" else "暂时无法更新，正在显示已保存的报告。"
            changed()
        }
        // A first page is merged with held items older than its last day, so a refresh keeps rows
        // already paged in. In that case next is left alone so the cursor is not moved back.
        fun apply(page: JSONObject, cursor: String) {
            val pageItems = page.objects("items")
            val lastDay = pageItems.lastOrNull()?.optString("day").orEmpty()
            // With held days A, B, C and D and a fresh first page holding A and B, C and D are
            // kept.
            val cached = if (cursor.isEmpty()) items.filter { it.optString("day") < lastDay } else items
            val hadCached = cursor.isEmpty() && cached.isNotEmpty()
            items = reportListing(cached + pageItems, today)
            if (!hadCached) next = page.optString("nextBefore")
            historyLoaded = true
            // The newest listed day is saved as the seen marker once it passes seenSaved.
            // seenBaseline stays as it was so latestNewDay still counts from the entry baseline.
            items.firstOrNull()?.optString("day").orEmpty().takeIf { it > seenSaved }?.let { latest ->
                port.call("save", obj("scope" to family, "key" to "reportListSeen", "value" to latest)) { saved ->
                    if (current() && saved.optBoolean("ok") && latest > seenSaved) seenSaved = latest
                }
            }
            changed(); overviewDetail()
        }
        fun remote(cursor: String) {
            if (!current()) return
            model.parentHTTP("learning-reports/history?childID=${rewardQuery(child)}" + (if (cursor.isNotEmpty()) "&before=$cursor" else ""), null) { response ->
                if (!current()) return@parentHTTP
                val body = runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
                val status = response.optInt("status")
                if (status !in 200..299 || !body.historyPageOK(cursor)) return@parentHTTP fail()
                pages[cursor] = body
                port.call("save", obj("scope" to family, "key" to "reportHistory:${cursor.ifEmpty { "first" }}", "value" to obj("childID" to child, "value" to body).toString())) {}
                apply(body, cursor)
                // An empty listing follows the next cursor until items appear.
                if (items.isEmpty() && next.isNotEmpty() && (cursor.isEmpty() || next < cursor)) remote(next)
                else { historyLoading = false; changed() }
            }
        }
        fun cached(cursor: String) {
            if (!current()) return
            fun accept(page: JSONObject?) {
                if (!current()) return
                if (page != null && page.historyPageOK(cursor)) {
                    pages[cursor] = page; apply(page, cursor)
                    if (items.isEmpty() && next.isNotEmpty() && (cursor.isEmpty() || next < cursor)) return cached(next)
                }
                remote(before)
            }
            pages[cursor]?.let { return accept(it) }
            port.call("load", obj("scope" to family, "key" to "reportHistory:${cursor.ifEmpty { "first" }}")) { saved ->
                accept(runCatching { JSONObject(saved.optString("value")) }.getOrNull()?.takeIf { it.optString("childID") == child }?.optJSONObject("value"))
            }
        }
        // The seen baseline is read only once per listing entry.
        if (baselineLoaded) return cached(before)
        port.call("load", obj("scope" to family, "key" to "reportListSeen")) { saved ->
            if (!current()) return@call
            if (!saved.optBoolean("ok")) return@call fail()
            val value = saved.optString("value")
            // A stored value that is not a valid day becomes an empty baseline.
            seenBaseline = value.takeIf { ParentDay.parse(it) != null }.orEmpty(); seenSaved = seenBaseline
            baselineLoaded = true
            changed()
            cached(before)
        }
    }
    private fun JSONObject.historyPageOK(before: String) = optJSONArray("items") != null && objects("items").all { ParentDay.parse(it.optString("day")) != null && (before.isEmpty() || it.optString("day") < before) } && (optString("nextBefore").isEmpty() || ParentDay.parse(optString("nextBefore")) != null && (before.isEmpty() || optString("nextBefore") < before))
    // Runs only for an unfixed report without a readable report. It walks history pages from the
    // first page toward older ones, collecting items through reportRecent. Transient pages update
    // the list but do not continue the walk, and a failure keeps what was gathered.
    fun loadRecent() {
        if (model.screen != "report" || fixed || report != null || recentLoading) return
        // The floor is ten days before the shown day; a day that does not parse starts nothing.
        val request = ++recentRequest; val capturedDay = day; val floor = ParentDay.parse(day)?.shift(-10)?.toString() ?: return
        recentLoading = true; recentNotice = ""; changed()
        fun load(before: String, current: List<JSONObject>) {
            readPage(before, { page, transient ->
                if (request != recentRequest || model.screen != "report" || day != capturedDay || fixed || report != null) return@readPage
                val gathered = current + page.objects("items")
                recent = reportRecent(gathered, capturedDay)
                changed()
                if (transient) return@readPage
                val newBefore = page.optString("nextBefore")
                // Paging continues only while the next cursor is after the floor and strictly
                // before the previous cursor.
                if (newBefore.isNotEmpty() && newBefore > floor && (before.isEmpty() || newBefore < before)) load(newBefore, gathered)
                else { recentLoading = false; changed() }
            }) {
                if (request != recentRequest || model.screen != "report" || day != capturedDay) return@readPage
                recentLoading = false; recentNotice = if (recent.isEmpty()) "暂时无法读取往期报告" else "暂时无法更新，已保留读取到的报告"; changed()
            }
        }
        load("", emptyList())
    }
    private fun clearCopyNotice() { linkCopied = false; copyNoticeUntil = Long.MAX_VALUE }
    // One navigation step: the screen, the day it showed and whether that day was fixed.
    private data class Frame(val screen: String, val day: String, val fixed: Boolean)
}
