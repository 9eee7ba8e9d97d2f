/*
 * Acts as a NativePort for a guest family session: device calls such as speech, report images,
 * link sharing and clock reads are forwarded to the wrapped native port, while data calls are
 * answered from a seed JSON object. Course packages, snapshot tasks and one history index per
 * course are built once at construction. Saved values stay in an in-memory map keyed by scope and
 * key. Usage statistics come from a GuestFamilyUsage that refreshUsage can replace with a server
 * copy and that a "now" call rebinds to the current Shanghai day. Any method not listed gets a 403
 * reply with a sign-in message.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/// 客人家庭模式的端口：部分调用转发给原生端，其余用种子数据应答。
class GuestFamilyPort (
    private val seed: JSONObject,
    private val native: NativePort,
    private val reportOrigin: String
): NativePort {
    /**
     * Packages are indexed by their id field; if two packages share an id, the later one wins, as
     * associateBy keeps the last entry.
     */
    private val packages = seed.objects("packages").associateBy { it.optString("") }
    /**
     * A missing snapshot becomes an empty object, so childID, tasks and daily scores come out
     * empty instead of failing.
     */
    private val snapshot = seed.optJSONObject("snapshot") ?: obj()
    private val childID = snapshot.optString("childID")
    private val tasks = snapshot.objects("tasks").associateBy { it.optString("") }
    /**
     * Each package key gets one index built from all snapshot tasks and daily scores. A course
     * with no package has no index, so historyPage and historyDay return empty results for it.
     */
    private val history = packages.mapValues { (courseID, _) ->
        CourseHistoryIndex(childID, courseID, 0, tasks.values.toList(), snapshot.objects("dailyScores"))
    }
    /// 客人模式下保存的值只留在内存中。
    private val memory = LinkedHashMap<String, String>()
    /**
     * If the snapshot server time gives no Shanghai day, the day stays empty until a "now" call
     * supplies one.
     */
    private var usageDay = shanghaiDay(snapshot.optString("serverTime")).orEmpty()
    val usage = GuestFamilyUsage(
        seed.optJSONObject("usage") ?: obj(),
        usageDay
    )

    /**
     * The GET is sent without waiting and applied whenever the reply arrives. A non-2xx status or
     * an unparseable body leaves the current usage unchanged.
     */
    fun refreshUsage() {
        val headers = obj(
            "url" to("${reportOrigin}/v1/guest-reports/usage"),
            "method" to "GET"
        )
        native.call("request", headers) { response ->
            val status = response.optInt("status")
            if (status !in 200..299) return@call
            val body = runCatching { JSONObject(response.optString("body")) }.getOrNull()
            // usageDay is read when the reply arrives, so a day set by an earlier "now" reply is
            // used.
            if (body != null) usage.replace(body, usageDay)
        }
    }

    /**
     * Each branch either hands done to another call or calls it directly. Only the else branch
     * sets denied, and the denial reply goes out after the when.
     */
    override fun call(method: String, data: JSONObject, done: (JSONObject) -> Unit) {
        val key = data.optString("key")
        val scopedKey = data.optString("scope") + "/" + key
        var denied = false
        when (method) {
            "uptime" -> native.call(method, data, done)
            "stopSpeech" -> native.call(method, data, done)
            "speak" -> native.call(method, data, done)
            "prepareReportImage" -> native.call(method, data, done)
            "saveReportImage" -> native.call(method, data, done)
            "shareReportImage" -> native.call(method, data, done)
            "discardReportImage" -> native.call(method, data, done)
            "discardReportSnapshot" -> native.call(method, data, done)
            "copyReportLink" -> native.call(method, data, done)
            "shareReportLink" -> native.call(method, data, done)
            "journal" -> done(obj("" to true, "items" to arr(emptyList())))
            "pending" -> done(obj("" to true, "items" to arr(emptyList())))
            "routerCenterRequest" -> {
                // Only a GET to the one fixed controllers URL returns the seed's controller list.
                // Every other router request gets 403 with the denial body.
                val requestedUrl = data.optString("url")
                val isControllerRead = data.optString("method") == "GET"
                    && requestedUrl == "https://guest-router.invalid/v1/controllers"
                done(obj("status" to if (isControllerRead) 200 else 403,
                    "body" to (if (isControllerRead) obj("controllers" to seed.optJSONArray("controllers")) else getDenied()).toString()))
            }
            "historyIndexStatus" -> done(obj("" to true, "value" to "1"))
            "historyDayPage" -> done(historyPage(data))
            "historyDayTasks" -> done(historyDay(data))
            "activityStatisticsSave" -> done(obj("" to true))
            "activityStatisticsRead" -> done(saved(
                usage.period(data.optString("period"), data.optString("day"))))
            "activityDayPage" -> done(saved(usage.page(data.optString("before"), data.optString("courseID"))))
            "activityTotals" -> done(saved(usage.courseTotals(data.optString("courseID"))))
            "now" -> {
                // When the native clock value parses to a Shanghai day, usageDay and the usage
                // binding both move to it. The native response is then passed through unchanged.
                native.call("now", data) { response ->
                    shanghaiDay(response.optString("value"))?.let { day ->
                        usageDay = day
                        usage.bind(day)
                    }
                    done(response)
                }
            }
            "request" -> request(data, done)
            "save" -> {
                // Saved values go only to memory, so they are lost when this port is discarded.
                memory[scopedKey] = data.optString("value")
                done(obj("" to true))
            }
            "load" -> {
                // A value saved this session takes precedence; otherwise the value is rebuilt from
                // the seed by bundledValue.
                done(obj("" to true, "value" to (memory[scopedKey] ?: bundledValue(key))))
            }
            "normalize" -> native.call(method, data, done)
            else -> denied = true
        }
        if (denied) done(obj("" to false, "status" to 403, "body" to getDenied().toString()))
    }

    /**
     * The success flag is true only when a value exists. The value is sent as a JSON string, or as
     * null.
     */
    private fun saved(value: JSONObject?): JSONObject =
        obj("" to (value != null), "value" to value?.toString())

    /**
     * Requests go one of three ways: usage reads are answered locally, the three report routes are
     * proxied to the report origin with a seed fallback, and everything else goes through
     * response.
     */
    private fun request(data: JSONObject, done: (JSONObject) -> Unit) {
        val parts = data.optString("url").substringAfter("").split('?', limit = 2)
        val route = parts.first()
        val readable = data.optString("method") == "GET"
            && route in setOf("learning-statistics", "answer-activity/days")
        if (readable) {
            val query = parts.getOrElse(1) { "" }.split(*charArrayOf()).associate {
                it.substringBefore('=') to it.substringAfter('=', "")
            }
            val value = if (route == "learning-statistics") {
                usage.period(query["period"].orEmpty(), query["day"].orEmpty())
            } else usage.page(query["before"].orEmpty(), query["courseID"].orEmpty())
            // A null from usage means the arguments were not accepted, so the reply is 400 with a
            // null body.
            done(obj("status" to if (value != null) 200 else 400, "body" to value?.toString()))
            return
        }

        val reportKind = when (route) {
            "learning-reports" -> "daily"
            "learning-period-reports" -> "period"
            "learning-reports/history" -> "history"
            else -> null
        }
        if (reportKind != null && data.optString("method") == "GET") {
            // Only whitelisted parameter names are forwarded to the report server; all other
            // parameters are dropped.
            val query = parts.getOrElse(1) { "" }.split(*charArrayOf())
                .filter { it.substringBefore('=') in
                    setOf("day", "before", "from", "until", "courses", "rewards", "focus") }.joinToString("&")
            val request = obj("method" to "GET", "url" to "${reportOrigin}/v1/guest-reports/$reportKind?$query")
            native.call("request", request) { response ->
                // 服务端报告不可用时，改用种子数据里的报告。
                val fallbackHistory = if (reportKind == "history" && query.isEmpty()) {
                    seed.optJSONObject("reports")
                } else null
                val fallbackDaily = seed.optJSONObject("report")
                    ?.takeIf { reportKind == "daily" && query == "day=${it.optString("day")}" }
                val status = response.optInt("status")
                // A 2xx server reply always passes through. A failed reply also passes through
                // when no fallback applies; otherwise it is replaced by a synthetic 200 carrying
                // the seed report.
                if (status in 200..299 || (fallbackHistory == null && fallbackDaily == null)) {
                    done(response)
                } else {
                    done(obj("status" to 200, "body" to (fallbackHistory ?: fallbackDaily).toString()))
                }
            }
            return
        }

        done(response(data))
    }

    /**
     * A "task:" key returns that task's JSON. A "learning:" key returns a generated cache only
     * when it exactly matches the package's current version with generation 0. For example, if the
     * package version is 3, only "learning:<course>:3:0" matches, and a key with version 2 returns
     * an empty string.
     */
    private fun bundledValue(key: String): String {
        if (key.startsWith("task:")) return tasks[key.substringAfter(':')]?.toString().orEmpty()
        if (!key.startsWith("learning:")) return ""
        val courseID = key.split(*charArrayOf()).getOrNull(1).orEmpty()
        val lesson = packages[courseID] ?: return ""
        val version = lesson.optInt("version")
        if (key != "learning:$courseID:$version:0") return ""
        // The cache holds one entry per snapshot task whose courseID matches, and each entry wraps
        // the task as kind "task".
        val entries = tasks.values.filter { it.optString("courseID") == courseID }.map { task ->
            obj(
                "key" to("task:${task.optString("")}"),
                "json" to obj("kind" to "task", "task" to task).toString()
            )
        }
        return obj(
            "childID" to childID,
            "courseID" to courseID,
            "version" to version,
            "generation" to 0,
            "revision" to 1,
            "entries" to arr(entries)
        ).toString()
    }

    /**
     * Builds one page of daily history for a course by asking for one day more than it shows.
     */
    private fun historyPage(data: JSONObject): JSONObject {
        val selected = history[data.optString("courseID")]
        val fetched = selected?.page(data.optString("today"), data.optString("before"), 31)
            ?: emptyList()
        // The 31st day only signals that more days exist. With 31 days fetched, 30 are shown and
        // nextBefore is the 30th day; with 12 fetched, all 12 are shown and nextBefore is empty.
        val visible = fetched.take(30)
        val days = visible.map { obj("day" to it.day, "score" to it.score) }
        return obj(
            "" to true,
            "value" to obj(
                "ready" to true,
                "days" to arr(days),
                "nextBefore" to if (fetched.size > visible.size) visible.lastOrNull()?.day.orEmpty() else ""
            ).toString()
        )
    }

    /**
     * Tasks are flattened across all of the day's activities. An unknown course or day still
     * reports ready, with a null score and no tasks.
     */
    private fun historyDay(data: JSONObject): JSONObject {
        val day = history[data.optString("courseID")]?.day(data.optString("day"))
        val tasks = day?.activities.orEmpty().flatMap { it.tasks }
        return obj(
            "" to true,
            "value" to obj("ready" to true, "score" to day?.score, "tasks" to arr(tasks)).toString()
        )
    }

    private fun getDenied() = obj("error" to "登录后就可以在自己的家庭使用这项功能。")

    /**
     * Non-GET requests always get 403. Fixed routes are answered from seed sections or fixed empty
     * bodies, and course routes return the package or a preview built from it.
     */
    private fun response(data: JSONObject): JSONObject {
        val url = data.optString("url")
        val route = url.substringAfter("").substringBefore('?')
        val segments = route.split('/')
        val course = segments.getOrNull(1)?.let(packages::get)
        val allowed = data.optString("method") == "GET"
        val body = when {
            !allowed -> null
            route == "" -> seed.optJSONObject("profile")
            route == "commerce/membership" -> obj("required" to false, "children" to arr(emptyList()))
            route == "app-configuration" -> obj("schemaVersion" to 1, "revision" to 0, "values" to obj())
            route == "learning-period-reports/shares" -> obj("active" to 0)
            route == "course-uploads" -> obj("uploads" to arr(emptyList()))
            route == "courses" -> obj("courses" to seed.optJSONArray("catalog"))
            route == "imports" -> obj("drafts" to arr(emptyList()))
            route == "sync" -> seed.optJSONObject("snapshot")
            route == "rewards" -> seed.optJSONObject("rewards")
            // A route like courses/<id>/package or courses/<id>/trial returns the whole seed
            // package, or 403 when the id is unknown.
            segments.first() == "courses" && segments.last() in setOf("package", "trial") -> course
            segments.first() == "courses" && segments.last() == "preview" && course != null -> {
                // Unit lessonIDs with no matching lesson are dropped by mapNotNull. questionCount
                // is the size of each lesson's questions array.
                val lessons = course.objects("lessons").associateBy { it.optString("") }
                obj(
                    "source" to course.optString("source"),
                    "units" to arr(course.objects("units").map { unit ->
                        obj(
                            "" to unit.optString(""),
                            "title" to unit.optString("title"),
                            "lessons" to arr(unit.strings("lessonIDs").mapNotNull(lessons::get).map { lesson ->
                                obj(
                                    "" to lesson.optString(""),
                                    "title" to lesson.optString("title"),
                                    "questionCount" to lesson.objects("questions").size
                                )
                            })
                        )
                    })
                )
            }
            route.startsWith("tasks/") && allowed -> tasks[segments.last()]
            else -> null
        }
        // Any null body, including a missing seed section, becomes 403 with the denial message.
        return obj("status" to if (body == null) 403 else 200, "body" to (body ?: getDenied()).toString())
    }
}
