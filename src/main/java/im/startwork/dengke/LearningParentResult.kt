/*
 * Loads and holds the parent's view of one finished learning activity and the pages that show its
 * original questions and materials. `select` fixes the activity and the reward owner. `load` then
 * walks the requested task details one at a time: it takes the projected task, then the native
 * cache, then the parent HTTP endpoint, and writes each fetched detail back to the cache. A shared
 * `revision` counter tags every asynchronous step, so `reset`, `suspend` or a newer `load` makes
 * older callbacks return without effect. `viewOriginal` and `viewMaterial` fill `original` and
 * navigate. `closeOriginal` records which question should get focus back.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningParentResult(
    private val model: LearningController,
    private val port: NativePort,
    private val history: LearningParentHistory,
    private val changed: () -> Unit,
) {
    val ui = ResultUIState()
    /**
     * Increased by `reset`, `suspend` and every `load`. Callbacks compare the attempt they
     * captured with it through `current`, so only the newest run may change state.
     */
    private var revision = 0
    var loading = false
        private set
    var failed = false
        private set

    var selection: HistoryActivity? = null
        private set

    /**
     * Reward owner captured by `select`. Once `model.rewardOwner` differs, `isCurrent` turns false
     * and everything shown becomes empty.
     */
    private var owner = ""
    private var related: List<JSONObject> = emptyList()
    /**
     * Task details by id. They come from projected tasks, the native cache or HTTP, and are reused
     * across loads until `reset`.
     */
    private val details = mutableMapOf<String, JSONObject>()
    /**
     * Ids whose cache write was not acknowledged. A later `load` writes them again when their
     * detail is already usable.
     */
    private val pendingCaches = mutableSetOf<String>()
    /**
     * Ids fetched over HTTP. Their cached copy is marked recoverable.
     */
    private val serverBacked = mutableSetOf<String>()
    var day = ""
        private set

    var original = obj()
        private set
    val cacheFailed: Boolean get() = pendingCaches.isNotEmpty()
    /** Key of the question that gets focus back after the original page is closed. */
    private var originalReturn: String? = null
    val returningQuestion: String?
        get() = originalReturn.takeIf { history.page == "parentHistoryResult" && history.hasAccess && isCurrent }

    /**
     * One-shot: gives true and clears the target only for the matching question while
     * `returningQuestion` is exposed.
     */
    fun takeOriginalReturnFocus(question: String): Boolean {
        if (returningQuestion != question) return false
        originalReturn = null
        return true
    }

    /**
     * For example, selection id 7 with original key q3 gives "7|q3".
     */
    val identity: String get() = "${selection?.id}|${original.optString("key")}"

    /**
     * Tasks absent from the projection count as unchanged. One detail task whose projected copy
     * was reset, or whose course or version changed, makes the whole selection stale.
     */
    val isCurrent: Boolean
        get() {
            if (owner != model.rewardOwner || !activePage) return false
            val activity = selection ?: return false
            val currentTasks = model.projectedTasks().associateBy { it.optString("id") }
            val detailTasks = activity.tasks
            if (detailTasks.isEmpty()) return true
            return detailTasks.all { detail ->
                val task = currentTasks[detail.optString("id")] ?: return@all true
                !task.optBoolean("isReset") &&
                    task.optString("courseID") == detail.optString("courseID") &&
                    task.optInt("version") == detail.optInt("version")
            }
        }

    /**
     * A callback is honoured only if its attempt is still the latest, the selection is current and
     * access remains.
     */
    private fun current(id: Int) = id == revision && isCurrent && history.hasAccess
    private val activePage: Boolean
        get() = history.active && history.page in setOf("parentHistoryResult", "parentHistoryOriginal")

    /**
     * The increase of `revision` makes any load still in flight ignore its replies.
     */
    fun reset() {
        revision++
        owner = ""
        selection = null
        related = emptyList()
        details.clear()
        pendingCaches.clear()
        serverBacked.clear()
        original = obj()
        day = ""
        loading = false
        failed = false
        originalReturn = null
        ui.expandedGroups.clear()
        ui.collapsedCards.clear()
    }

    /**
     * Cancels the running load but keeps the loaded details, so the next `load` starts a fresh
     * chain from index 0.
     */
    fun suspend() {
        revision++
        loading = false
    }

    fun repaint() {
        changed()
    }

    /**
     * Resets first so details, failed caches and UI expansion from the previous activity never
     * carry over. `related` keeps headers of non-reset projected tasks for finding earlier
     * speedrun tasks.
     */
    fun select(activity: HistoryActivity, date: String) {
        reset()
        owner = model.rewardOwner
        selection = activity
        day = date
        related = model.projectedTasks()
            .filter { !it.optBoolean("isReset") }
            .map { item -> historyHeader(item) }
    }

    /**
     * A copy of the first task with the activity's points and maximum, with makeup and local
     * pending forced off. It is an empty object when nothing is selected.
     */
    fun task(): JSONObject =
        selection?.first?.let { JSONObject(it.toString()).apply {
            put("points", selection!!.points)
            put("maximum", selection!!.maximum)
            put("canMakeup", false)
            put("localPending", false)
        } } ?: obj()
    private val presented: List<JSONObject>
        get() = if (isCurrent) selection?.presentationTasks(details).orEmpty() else emptyList()
    internal fun presentation(): ResultPresentation = resultPresentation(presented)
    internal fun prior(): List<ResultEntry> =
        if (!isCurrent) emptyList() else selection?.first?.let { previousSpeedrunMistakes(it, details.values.toList()) } ?: emptyList()

    /**
     * Usable means valid and carrying the question details the result page needs.
     */
    private fun usable(head: JSONObject, task: JSONObject): Boolean =
        valid(head, task) && hasHistoryQuestionDetails(head, task)

    /**
     * The detail may be newer but never older than the header: header revision 3 rejects a task at
     * revision 2 and accepts 3 or 4.
     */
    private fun valid(head: JSONObject, task: JSONObject): Boolean =
        task.optString("id") == head.optString("id") &&
            task.optString("childID") == model.childID &&
            task.optString("courseID") == head.optString("courseID") &&
            task.optInt("version") == head.optInt("version") &&
            !task.optBoolean("isReset") &&
            task.optInt("revision") >= head.optInt("revision")

    /**
     * Nothing is requested before the first result is revealed unless the activity is immediate.
     * Duplicate ids keep the activity's own task.
     */
    private val requested: List<JSONObject>
        get() {
            val activity = selection ?: return emptyList()
            if (!activity.firstRevealed && !activity.immediate) return emptyList()
            return (activity.tasks + previousSpeedrunTasks(activity.first, related))
                .distinctBy { it.optString("id") }
        }

    /**
     * Checks only the activity's own tasks, not the earlier speedrun tasks that `missing` also
     * covers.
     */
    fun missingCurrent(): Boolean {
        val activity = selection ?: return false
        if (!activity.firstRevealed && !activity.immediate) return false
        return activity.tasks.any { detail ->
            !(details[detail.optString("id")]?.let { usable(detail, it) } ?: false)
        }
    }

    fun missing(): Boolean =
        requested.any { detail ->
            !(details[detail.optString("id")]?.let { usable(detail, it) } ?: false)
        }

    /**
     * Scope and projected tasks are captured once, so a whole run uses one snapshot even if the
     * model changes meanwhile.
     */
    fun load() {
        if (loading || !isCurrent || !history.allowed()) return
        val attempt = ++revision
        val scope = model.rewardScope
        val currentTasks = model.projectedTasks().associateBy { it.optString("id") }
        loading = true
        failed = false
        repaint()
        val pending = requested
        // Runs `continuation` on both success and failure, so one failed cache write never stops
        // the chain. It records the outcome in `pendingCaches` instead.
        fun persistCache(
            taskId: String,
            detail: JSONObject,
            continuation: () -> Unit,
        ) {
            // The cached copy leaves out the challenge continuation and the activity tasks.
            val offline = JSONObject(detail.toString()).apply {
                put("challengeContinuation", "")
                put("activityTasks", arr(emptyList()))
            }
            val item = obj(
                "id" to taskId,
                "value" to offline.toString(),
                "recoverable" to (taskId in serverBacked),
            )
            port.call("cacheTasks", obj("scope" to scope, "tasks" to arr(listOf(item)))) { ack ->
                if (!current(attempt)) return@call
                if (ack.optBoolean("ok")) pendingCaches -= taskId else pendingCaches += taskId
                continuation()
            }
        }
        // Recursive step over `pending`. Each path calls `read(index + 1)` exactly once, and only
        // past the end does loading finish.
        fun read(index: Int) {
            if (!current(attempt)) return
            val detail = pending.getOrNull(index)
            if (detail == null) {
                // Remember the reward suggestion of every loaded detail.
                val timeline = history.timeline
                details.values.forEach(timeline::rememberSuggestion)
                loading = false
                // A failure set earlier in the run is kept. Any requested detail still not usable
                // also marks the load failed.
                failed = failed || missing()
                repaint()
                return
            }
            val id = detail.optString("id")
            // Take the projected task when it is usable or nothing is stored for it yet.
            currentTasks[id]?.let { current ->
                if (valid(detail, current) && (usable(detail, current) || id !in details)) {
                    details[id] = JSONObject(current.toString())
                }
            }
            // A usable detail needs no fetch. Its cache is written again only if an earlier write
            // failed.
            details[id]?.takeIf { usable(detail, it) }?.let {
                if (id in pendingCaches) persistCache(id, it) { read(index + 1) } else read(index + 1)
                return
            }
            port.call("load", obj("scope" to scope, "key" to "task:$id")) { item ->
                if (!current(attempt)) return@call
                // An unparsable cached value becomes an empty object, which fails `usable` and
                // falls through to HTTP.
                val cached = runCatching { JSONObject(item.optString("value")) }.getOrElse { obj() }
                if (item.optBoolean("ok") && usable(detail, cached)) {
                    details[id] = cached
                    read(index + 1)
                    return@call
                }
                model.parentHTTP("tasks/$id", null) { response ->
                    if (!current(attempt)) return@parentHTTP
                    val task = runCatching { JSONObject(response.optString("body")) }.getOrElse { obj() }
                    // Only a 2xx response whose task matches the header is stored. Anything else
                    // marks failure and moves on.
                    if (response.optInt("status") in 200..299 && valid(detail, task)) {
                        // A makeup task from the server may lack first results. They are borrowed
                        // from the stored or cached copy that has them or is complete, and that
                        // copy's `results` are used when it has none published.
                        if (detail.optString("phase") == "makeup" && objects(task, "publishedFirstResults").isEmpty()) {
                            (listOfNotNull(details[id], cached.takeIf { valid(detail, it) }))
                                .firstOrNull { objects(it, "publishedFirstResults").isNotEmpty() || it.optString("phase") == "complete" }
                                ?.let { previous ->
                                    task.put("publishedFirstResults", arr(objects(previous, "publishedFirstResults").ifEmpty { objects(previous, "results") }))
                                }
                        }
                        details[id] = task
                        serverBacked += id
                        persistCache(id, task) {
                            // A valid server task without question details is still stored and
                            // cached, but the load is marked failed.
                            if (!usable(detail, task)) failed = true
                            read(index + 1)
                        }
                    } else {
                        failed = true
                        read(index + 1)
                    }
                }
            }
        }
        read(0)
    }

    fun viewOriginal(key: String) {
        if (history.page != "parentHistoryResult" || !isCurrent || !history.allowed()) return
        // Only entries that were not correct on the first try can be opened. Question and result
        // are copied so later changes to details do not alter the page.
        val entry = (presentation().entries + prior()).firstOrNull { it.key == key && !it.result.optBoolean("firstCorrect") } ?: return
        model.stopSpeech()
        // A new visit has no return target.
        originalReturn = null
        original = obj(
            "key" to key,
            "id" to entry.task.optString("id"),
            "version" to entry.task.optInt("version"),
            "courseID" to entry.task.optString("courseID"),
            "question" to JSONObject(entry.question.toString()),
            "result" to JSONObject(entry.result.toString()),
            "materials" to arr(objects(entry.task, "materials")),
        )
        history.navigate("parentHistoryOriginal")
        repaint()
    }

    /**
     * Clears any pending return focus, since a material page is not a question to return to.
     */
    fun viewMaterial(key: String, id: String) {
        if (history.page != "parentHistoryResult" || !isCurrent || !history.allowed()) return
        presentation().entries.firstOrNull { it.key == key }?.let { entry ->
            val source = entry.materialSource(id) ?: return
            model.stopSpeech()
            model.resetStudyTranscript()
            originalReturn = null
            original = source
            history.navigate("parentHistoryOriginal")
        }
    }

    /**
     * The return target is set only for a question page with a non-empty key. Navigation back is
     * left to the caller.
     */
    fun closeOriginal() {
        model.stopSpeech()
        val question = original.optString("key")
        originalReturn = question.takeIf { it.length > 0 && original.optJSONObject("question") != null }
        original = obj()
    }
}
