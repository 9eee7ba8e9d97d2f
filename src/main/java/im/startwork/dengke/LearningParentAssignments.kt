/*
 * Turns a course's parent-assigned tasks into display groups and summary entries.
 * assignedLearningGroups filters task JSON and groups it by assignment id.
 * assignedLearningProgress builds a progress line. parentAssignmentEntry turns one group into a
 * challenge entry whose state, label and details depend on whether any task is still open and
 * whether every completed score is known.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// 只保留该课程下未重置的家长布置任务并按布置分组；整组已完成且与当天无关的不再展示。
internal fun assignedLearningGroups(tasks: List<JSONObject>, courseID: String, day: String): List<List<JSONObject>> =
    tasks.filter {
        it.optString("courseID") == courseID &&
            !it.optBoolean("isReset") &&
            it.optJSONObject("parentAssignment") != null
    }.groupBy { it.optJSONObject("parentAssignment")!!.optString("id") }
        .values
        .map { group -> group.sortedBy { it.optJSONObject("parentAssignment")!!.optInt("number") } }
        .filter { group ->
            group.any {
                // A group is kept if any task is unfinished, or was assigned or first completed on
                // the given day. A fully complete group with neither date matching is dropped.
                it.optString("phase") != "complete" ||
                    it.optString("day") == day ||
                    shanghaiDay(it.optString("firstCompletedAt")) == day
            }
        }
        // 按布置日期 day 逆序；day 相同按 id 逆序。
        .sortedWith(compareByDescending<List<JSONObject>> { it.first().optString("day") }
            .thenByDescending { it.first().optJSONObject("parentAssignment")!!.optString("id") })

// 有总词数时按词统计进度，否则按题数统计。
internal fun assignedLearningProgress(assignment: JSONObject, completed: List<JSONObject>): String {
    val words = assignment.optInt("totalWordCount")
    if (words > 0) {
        val doneWords = completed.sumOf { it.optJSONObject("parentAssignment")?.optInt("wordCount") ?: 0 }
        // The done count is capped at the total, so 12 completed words against a total of 10 shows
        // 10.
        return "共 ${words} 个词，已完成 ${doneWords.coerceAtMost(words)} 个"
    }
    val total = assignment.optInt("totalQuestionCount")
    val done = completed.sumOf { it.strings("questionIDs").size }
    return "共 ${total} 题，已完成 ${done.coerceAtMost(total)} 题"
}

// 总词数大于 0 时按词计量，否则按题计量。
internal fun parentAssignmentEntry(group: List<JSONObject>, assignment: JSONObject): CourseChallengeEntry {
    // This is the first unfinished task in sorted order; null means every task in the group is
    // complete.
    val opened = group.firstOrNull { it.optString("phase") != "complete" }
    val completed = group.filter { it.optString("phase") == "complete" }
    val title = assignment.optString("title").ifEmpty { "家长布置的练习" }
    val inWords = assignment.optInt("totalWordCount") > 0
    val unit = if (inWords) " 个词" else " 题"
    val totalAward = group.sumOf { it.optInt("maximum") }
    val points = completed.map { it.revealedHistoryPoints() }
    // The score stays unknown if any completed task is still pending locally or has no revealed
    // points, and an unknown score gives the pending state.
    val score = if (completed.any { it.optBoolean("localPending") } || points.any { it == null }) {
        null
    } else {
        points.sumOf { it ?: 0 }
    }
    fun amount(tasks: List<JSONObject>): Int = tasks.sumOf { task ->
        if (inWords) {
            task.optJSONObject("parentAssignment")?.optInt("wordCount") ?: 0
        } else {
            task.strings("questionIDs").size
        }
    }
    val details = buildList {
        // The completed amount is shown only while work is still open and something has been done;
        // a fully complete group shows just the total.
        if (opened != null && (completed.isNotEmpty() || opened.optInt("submittedCount") > 0))
            add(ChallengeEntryDetail("已完成 ", amount(completed), unit))
        add(ChallengeEntryDetail("共 ", amount(group), unit))
        if (score != null && completed.isNotEmpty()) add(ChallengeEntryDetail("得 ", score, " 分", "score"))
        if (totalAward > 0) add(ChallengeEntryDetail("满分 ", totalAward, " 分", "reward"))
    }

    if (opened == null) {
        // Perfect needs a known score and every completed task correct in its first round.
        val allCorrect = completed.isNotEmpty() && score != null && completed.all {
            it.firstRoundAllCorrect()
        }
        return CourseChallengeEntry(
            title = title,
            note = "",
            status = when {
                score == null -> "pending"
                allCorrect -> "perfect"
                else -> "complete"
            },
            results = true,
            details = details,
            badge = when {
                score == null -> "成绩确认中"
                allCorrect -> "全对"
                else -> null
            },
        )
    }

    val startedWork = completed.isNotEmpty() || opened.optInt("submittedCount") > 0
    return CourseChallengeEntry(
        title = title,
        note = "",
        status = if (startedWork) "active" else "ready",
        prominent = true,
        details = details,
        badge = if (startedWork) "进行中" else "待开始",
    )
}

/*
 * Runs the parent's flow for assigning practice on the selected course, plus the flow for
 * withdrawing an assignment that is still outstanding. The editor has three steps: 0 picks a range
 * or items, 1 picks a quantity, and 2 shows a server preview. Confirming gets an operation ID,
 * saves the request locally as pending, and only then sends it. The local record is cleared after
 * a final answer. Async replies carry the epoch (one opening) and surface (one visit) they started
 * under. A reply whose opening has ended is dropped, and one whose visit has ended only clears
 * busy. Each state change ends in changed() or parentLibraryInputChanged so the UI redraws.
 */
class LearningParentAssignments(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val port: NativePort,
) {
    /**
     * Bumped by changed() and reset(), so observers can compare it to notice any change.
     */
    var version = 0
        private set
    /**
     * Incremented by open() and reset(). Callbacks capture it, and current(Int) drops replies from
     * an earlier opening or from before a reset.
     */
    private var epoch = 0
    /**
     * Incremented by open, reset, suspend and again. Callbacks capture it as visit and skip
     * applying results once it moves, for example after the user left the page.
     */
    private var surface = 0
    /**
     * The rewardOwner captured by open(). visible and current(Int) require it to still match the
     * model.
     */
    private var owner = ""
    private var courseID = ""
    /**
     * The page that open() was called from; back() returns there when it leaves the editor.
     */
    private var returnPage = "parentCourse"
    /**
     * The request waiting to be submitted, either restored from local storage by open() or built
     * by confirm(). While it is non-null, editing is blocked and retry() resends it.
     */
    var pending: JSONObject? = null
        private set
    var busy = false
        private set
    var submitting = false
        private set
    /**
     * True only after the local load in open() succeeds. editable and retry() require it, so a
     * stored draft can't be overwritten before it is known.
     */
    private var restored = false
    /**
     * The withdraw confirmation being shown. cancelWithdrawal and confirmWithdrawal compare it by
     * identity, so a stale notice does nothing.
     */
    var withdrawal: LearningNotice? = null
        private set
    /**
     * The assignment ID whose cancel request is in flight, empty when none. askWithdraw refuses
     * while it is set.
     */
    var withdrawing = ""
        private set
    var withdrawalMessage = ""
        private set
    /**
     * The course detail taken at open() and replaced only by a successful refresh(). Every word,
     * lesson, question and unit list below is derived from it.
     */
    var content = obj()
        private set
    var adding = false
        private set
    var step = 0
        private set
    var mode = "extraNew"
        private set
    var range = "mistakes"
        private set
    var skill = "spelling"
        private set
    var mistakeSkill = "original"
        private set
    var days = 0
        private set
    var recentDays = 7
        private set
    /**
     * count, quantity and customQuantity stay as typed text; positive() checks them in canNext
     * before they are parsed by request().
     */
    var count = "10"
        private set
    var allRemaining = false
        private set
    var quantity = "20"
        private set
    var customQuantity = "20"
        private set
    var query = ""
        private set
    /**
     * IDs of manually chosen words in vocabulary mode, or questions otherwise. toggle and
     * selectAll add only IDs found in content, and refresh() intersects them with the new content.
     */
    var selected = emptySet<String>()
        private set
    var selectedLessons = emptySet<String>()
        private set
    var selectedUnits = emptySet<String>()
        private set
    var expanded = emptySet<String>()
        private set
    var preview: JSONObject? = null
        private set
    /**
     * The request body that produced the current preview, with its previewID added. Every option
     * change clears it together with preview, so confirm() always submits exactly what was
     * previewed.
     */
    private var confirmed: JSONObject? = null
    var notice = ""
        private set
    var completion: Completion? = null
        private set
    /**
     * The assignment that askWithdraw prepared; confirmWithdrawal reads it when the notice is
     * accepted.
     */
    private var withdrawalID = ""

    val vocabulary get() = content.optString("mode") == "vocabulary"
    val title get() = if (adding) "加学" else "布置练习"
    val rangeTitle
        get() = when (range) {
            "lessons" -> "指定课时／单元"
            "recent" -> if (vocabulary) "最近学过的词" else "最近学过的题"
            "mistakes" -> if (vocabulary) "容易错的词" else "容易错的题"
            else -> if (vocabulary) "自己选词" else "自己选题"
        }
    val timeField
        get() = when (range) {
            "mistakes" -> "days"
            "recent" -> "recentDays"
            else -> ""
        }
    /**
     * The "0" (all time) option is offered only for mistakes, matching choose(), which accepts 0
     * for days but not for recentDays.
     */
    val timeOptions
        get() = listOf("0" to "全部时间", "1" to "今天", "7" to "近 7 天", "30" to "近 30 天")
            .filter { it.first != "0" || range == "mistakes" }
    /**
     * The time value shown is days for mistakes and recentDays otherwise; request() sends the same
     * pick.
     */
    val selectedTime get() = if (range == "mistakes") days.toString() else recentDays.toString()
    val canChooseTime get() = editable && !adding && step == 0 && timeField.isNotEmpty()
    val methodTitle
        get() = if (range == "mistakes") {
            when (mistakeSkill) {
                "meaning" -> "只练认词错题"
                "spelling" -> "只练拼写错题"
                else -> "按原来出错的题型"
            }
        } else if (skill == "meaning") "认词：看英文选中文" else "拼写：看中文写英文"
    val unit get() = if (vocabulary) "个词" else "题"
    val words get() = objects(content, "studyItems")
    /**
     * Matches query case-insensitively against title or content; an empty query keeps every word.
     */
    val filteredWords
        get() = words.filter {
            query.isEmpty() ||
                it.optString("title").contains(query, true) ||
                it.optString("content").contains(query, true)
        }
    /**
     * In vocabulary mode, lessons with no sourceStudyItemIDs are hidden, and toggle and request
     * only accept visible lessons.
     */
    val lessons get() = objects(content, "lessons").filterNot { vocabulary && strings(it, "sourceStudyItemIDs").isEmpty() }
    /**
     * Gathers both question lists of every lesson and keeps the first entry per id, so a question
     * listed in two lessons appears once.
     */
    val questions
        get() = objects(content, "lessons")
            .flatMap { objects(it, "questions") + objects(it, "practiceQuestions") }
            .distinctBy { it.optString("id") }

    /**
     * A token for one opening, visit and course. open, reset, suspend and again all change it, so
     * current(String) rejects a token taken before any of those.
     */
    val identity get() = "$owner|$epoch|$surface|$courseID"
    fun current(id: String) = id == identity && visible
    /**
     * True only while the parent editor page is shown with access, and for the same owner and
     * course that open() captured.
     */
    val visible get() = model.screen == "parent" && model.parent.page == "parentAssignment" && model.parent.hasAccess && owner == model.rewardOwner && courseID == library.selectedID
    val editable get() = visible && restored && !busy && pending == null && !saved
    val saved get() = completion != null
    val stepsBack get() = !saved && pending == null && step > 0
    val canEditCount get() = editable && adding && step == 1 && !allRemaining
    /**
     * Gates each step. Step 0 in practice needs a manual selection, or a lesson or unit for range
     * "lessons". Step 1 needs allRemaining or a positive count when adding; otherwise manual
     * always passes, and custom needs a positive customQuantity. Step 2 needs a preview with
     * questionCount above 0 and a confirmed body.
     */
    val canNext
        get() = editable && !library.configuration.numberEditor.visible && when (step) {
            0 -> adding || when (range) {
                "manual" -> selected.isNotEmpty()
                "lessons" -> !(selectedLessons.isEmpty() && selectedUnits.isEmpty())
                else -> true
            }
            1 -> if (adding) {
                allRemaining || count.positive()
            } else {
                range == "manual" || quantity != "custom" || customQuantity.positive()
            }
            else -> (preview?.optInt("questionCount", 0) ?: 0) > 0 && confirmed != null
        }

    /**
     * Each call bumps version and asks the model to redraw the parent screen.
     */
    private fun changed() {
        version++
        model.parentChanged()
    }

    /**
     * Checks the captured epoch and that the reward owner hasn't switched since the call started.
     */
    private fun current(id: Int) = epoch == id && owner == model.rewardOwner

    /**
     * Accepts integers from 1 up to but not including the bound. For example, "10" passes, while
     * "0", "-3", "1.5" and "" fail.
     */
    private fun String.positive() = toLongOrNull()?.let { it in 1L..<9007199254740992L } == true

    /**
     * Ends the session and invalidates pending callbacks. Option fields such as step and range are
     * left alone; open() resets them. This path bumps version without notifying the model.
     */
    fun reset() {
        epoch++
        surface++
        owner = ""
        courseID = ""
        pending = null
        busy = false
        submitting = false
        restored = false
        withdrawal = null
        withdrawing = ""
        withdrawalMessage = ""
        preview = null
        confirmed = null
        completion = null
        content = obj()
        notice = ""
        version++
    }

    /**
     * Leaving the editor ends the visit. Any preview is dropped, so step 2 falls back to 1, where
     * the preview can be requested again.
     */
    fun suspend() {
        surface++
        preview = null
        confirmed = null
        if (step > 1) step = 1
    }

    fun navigationChanged(page: String) {
        // Suspends when navigating away from the editor while the model still shows it.
        if (page != "parentAssignment" && model.parent.page == "parentAssignment") suspend()
        // Keeps the withdraw notice and message only when staying on the course page.
        if (!(page == "parentCourse" && model.parent.page == "parentCourse")) {
            withdrawal = null
            withdrawalMessage = ""
        }
    }

    /**
     * Opens the editor for the selected course. Adding is allowed only for vocabulary courses
     * whose detail matches the selection. Options are reset and busy stays true until the stored
     * draft has been read.
     */
    fun open(add: Boolean) {
        if (!model.parent.allowed() || !library.canChange) return
        val detail = library.detail
        if (detail == null || detail.optString("id") != library.selectedID || add && detail.optString("mode") != "vocabulary") return
        epoch++
        surface++
        owner = model.rewardOwner
        courseID = library.selectedID
        returnPage = model.parent.page
        // Lists for the editor are taken from this content, not re-read from the library.
        content = copyJSON(detail)
        adding = add
        step = 0
        mode = "extraNew"
        range = "mistakes"
        skill = "spelling"
        mistakeSkill = "original"
        days = 0
        recentDays = 7
        count = "10"
        allRemaining = false
        quantity = "20"
        customQuantity = "20"
        query = ""
        selected = emptySet()
        selectedLessons = emptySet()
        selectedUnits = emptySet()
        expanded = emptySet()
        preview = null
        confirmed = null
        completion = null
        pending = null
        notice = ""
        restored = false
        busy = true
        submitting = false
        model.parent.page = "parentAssignment"
        val id = epoch
        // Reads the draft that retry() saved under this course's key; an empty value is treated as
        // no draft.
        local("load", obj(), id) {
            busy = false
            val value = try { JSONObject(it.optString("value").ifEmpty { "{}" }) } catch (_: Throwable) { null }
            val draft = value?.optJSONObject("request")
            // Rejects a reply that failed or can't be parsed, or a draft for another child, one
            // without operationID, or one carrying authorization. restored then stays false,
            // blocking edits and retry until the editor is reopened.
            if (!it.optBoolean("ok") || value == null || draft != null && !(
                    draft.optString("childID") == model.childID &&
                        draft.optString("operationID").isNotEmpty() &&
                        !draft.has("authorization")
                    )
            ) {
                notice = "未能读取上次安排，请重新进入核对。"
                return@local changed()
            }
            // A missing draft still counts as restored, leaving pending null.
            pending = draft
            restored = true
            changed()
        }
    }

    /**
     * Scopes storage per reward scope and course. The reply is dropped if the epoch or owner
     * changed before it arrived.
     */
    private fun local(method: String, data: JSONObject, id: Int = epoch, done: (JSONObject) -> Unit) {
        data.put("scope", model.rewardScope)
        data.put("key", "parentAssignment:$courseID")
        port.call(method, data) { if (current(id)) done(it) }
    }

    /**
     * Only the listed values are accepted; anything else changes nothing but still clears the
     * preview.
     */
    fun choose(key: String, value: String) {
        if (!editable) return
        when (key) {
            "mode" -> if (value == "extraNew" || value == "extraReview") mode = value
            "range" -> if (value == "mistakes" || value == "recent" || value == "lessons" || value == "manual") range = value
            "skill" -> if (value == "meaning" || value == "spelling") skill = value
            "mistakeSkill" -> if (value == "original" || value == "meaning" || value == "spelling") mistakeSkill = value
            "days" -> value.toIntOrNull()?.takeIf { it == 0 || it == 1 || it == 7 || it == 30 }?.let { days = it }
            "recentDays" -> value.toIntOrNull()?.takeIf { it == 1 || it == 7 || it == 30 }?.let { recentDays = it }
            "quantity" -> if (value in listOf("10", "20", "50", "all", "custom")) quantity = value
            "all" -> allRemaining = value == "true"
        }
        // Any choice invalidates the preview, so step 2 can't submit outdated options.
        preview = null; confirmed = null; notice = ""; changed()
    }

    /**
     * Text is stored as typed and validated later. Notification goes through
     * parentLibraryInputChanged rather than changed(), so version is not bumped here.
     */
    fun edit(key: String, text: String) {
        if (!editable) return
        when (key) {
            "query" -> query = text
            "count" -> count = text
            "quantity" -> customQuantity = text
        }
        preview = null; confirmed = null; model.parentLibraryInputChanged()
    }

    /**
     * The value must already lie in the same range that positive() accepts.
     */
    fun confirmCount(value: Long) {
        if (canEditCount && !library.configuration.numberEditor.visible && value in 1L..<9007199254740992L) {
            count = value.toString()
            preview = null
            confirmed = null
            changed()
        }
    }

    fun toggle(key: String, id: String) {
        if (!editable) return
        when (key) {
            "item" -> if ((if (vocabulary) words else questions).any { it.optString("id") == id }) selected = selected.toggle(id)
            "lesson" -> if (lessons.any { it.optString("id") == id }) selectedLessons = selectedLessons.toggle(id)
            "unit" -> if (objects(content, "units").any { it.optString("id") == id }) selectedUnits = selectedUnits.toggle(id)
            "expand" -> expanded = expanded.toggle(id)
        }
        // Expanding a row is view state only, so it keeps the preview.
        if (key != "expand") { preview = null; confirmed = null }
        if (key == "item" && vocabulary && range == "manual") model.parentLibraryInputChanged() else changed()
    }

    /**
     * Flips membership. For example, {a,b} toggled with b gives {a}, and toggled with c gives
     * {a,b,c}.
     */
    private fun Set<String>.toggle(value: String) = toMutableSet().apply { if (!add(value)) remove(value) }.toSet()

    fun selectAll(ids: List<String>, clear: Boolean = false) {
        if (!editable) return
        val valid = (if (vocabulary) words else questions).map { it.optString("id") }.toSet()
        // Clearing removes the given IDs even if they are invalid; adding keeps only IDs present
        // in content.
        selected = if (clear) selected - ids.toSet() else selected + ids.filter(valid::contains)
        preview = null; confirmed = null
        if (vocabulary && range == "manual") model.parentLibraryInputChanged() else changed()
    }

    /**
     * Builds the body for both the preview and the submit request. IDs follow content order, not
     * the order they were selected in.
     */
    internal fun request(): JSONObject {
        val studyItemIDs = if (vocabulary) words.filter { it.optString("id") in selected }.map { it.optString("id") } else emptyList()
        val questionIDs = if (!vocabulary) questions.filter { it.optString("id") in selected }.map { it.optString("id") } else emptyList()
        val value = obj(
            "childID" to model.childID,
            "mode" to (if (adding) mode else "practice"),
            "wordIDs" to arr(studyItemIDs),
            "questionIDs" to arr(questionIDs),
            "skills" to arr(listOf(skill)),
            "portionSize" to 10,
        )
        if (adding) {
            // An unparseable count becomes null here, but canNext already requires a positive
            // count unless allRemaining is set.
            value.put("count", if (allRemaining) MAXIMUM_COUNT else count.toLongOrNull())
            return value
        }
        if (range == "manual") return value
        val lessonIDs = lessons.filter { it.optString("id") in selectedLessons }.map { it.optString("id") }
        val unitIDs = objects(content, "units").filter { it.optString("id") in selectedUnits }.map { it.optString("id") }
        // For example, range recent with recentDays 7, quantity custom and customQuantity "35"
        // gives source recent, days 7 and limit 35; quantity "all" gives limit null.
        val selection = obj(
            "source" to range,
            "days" to (if (range == "recent") recentDays else days),
            "limit" to (if (quantity == "all") null else (if (quantity == "custom") customQuantity else quantity).toLongOrNull()),
            "lessonIDs" to arr(lessonIDs),
            "unitIDs" to arr(unitIDs),
        )
        if (range == "mistakes" && mistakeSkill != "original") selection.put("skill", mistakeSkill)
        value.put("selection", selection)
        return value
    }

    fun next() {
        if (!canNext) return
        // Moving from step 0 to 1 is local only; no request is sent.
        if (step == 0) { step++; model.dismissParentKeyboard(); changed(); return }
        if (step != 1 || !model.parent.allowed()) return
        // If the model can't prepare its configuration, a notice asks for a connection and no
        // preview is requested.
        if (!model.prepareParentConfiguration()) {
            notice = "请先联网确认本机已保存的学习记录，再预览这次安排。"
            changed()
            return
        }
        val body = request()
        val id = epoch
        val visit = surface
        busy = true
        notice = ""
        model.dismissParentKeyboard()
        changed()
        model.parent.assignmentRequest(courseID, true, body) { result ->
            if (!current(id)) return@assignmentRequest
            busy = false
            // Once the visit has ended, only busy is cleared and the reply is ignored.
            if (visit != surface || !visible) return@assignmentRequest changed()
            val value = decode(result)
            val status = result.optInt("status")
            // The preview is accepted only if it is for this child and course and has a previewID
            // and questionCount.
            if (status in 200..<300 && value.optString("childID") == model.childID && value.optString("courseID") == courseID && value.optString("previewID").isNotEmpty() && value.has("questionCount")) {
                preview = value
                // The previewID is added to a new body object so confirm() submits the request
                // that was previewed.
                val draft = copyJSON(body)
                draft.put("previewID", value.optString("previewID"))
                confirmed = draft
                step = 2
            } else {
                notice = value.optString("error").ifEmpty { "暂时未能预览，请联网后重试。" }
                // When practice content changed on the server, the course is reloaded; refresh()
                // does its own changed().
                if (!adding && value.optString("code") == "assignment_changed") return@assignmentRequest refresh(id, visit)
            }
            changed()
        }
    }

    private fun currentVisit(id: Int, visit: Int) = current(id) && visit == surface && visible

    /**
     * Reloads the course package and accepts it only for the same id, a version not older than the
     * current one, and not a course directory. Selections are pruned to the new IDs and the editor
     * returns to step 0.
     */
    private fun refresh(id: Int, visit: Int) {
        busy = true
        changed()
        model.parentHTTP("courses/$courseID/package?childID=${model.childID}", null, permitted = { currentVisit(id, visit) }) { result ->
            if (!current(id)) return@parentHTTP
            busy = false
            if (currentVisit(id, visit)) {
                val value = decode(result)
                val status = result.optInt("status")
                if (status in 200..<300 && value.optString("id") == courseID && value.optInt("version") >= content.optInt("version") && !value.isCourseDirectory) {
                    content = value
                    selected = selected.intersect(if (vocabulary) words.map { it.optString("id") }.toSet() else questions.map { it.optString("id") }.toSet())
                    selectedLessons = selectedLessons.intersect(lessons.map { it.optString("id") }.toSet())
                    selectedUnits = selectedUnits.intersect(objects(content, "units").map { it.optString("id") }.toSet())
                    expanded = emptySet()
                    step = 0
                } else notice = "暂时无法读取最新课程，请联网后重试。"
            }
            changed()
        }
    }

    /**
     * Requests an ID from the port and accepts only 16–80 letters, digits or hyphens. The ID
     * becomes the draft's operationID before the draft is stored as pending and sent.
     */
    fun confirm() {
        if (!canNext || step != 2 || !model.parent.allowed()) return
        val draft = confirmed?.let { copyJSON(it) } ?: return
        val id = epoch
        val visit = surface
        busy = true
        changed()
        port.call("uuid", obj()) {
            if (!current(id)) return@call
            busy = false
            if (visit != surface || !visible) return@call changed()
            val value = it.optString("value")
            if (!it.optBoolean("ok") || !Regex("[a-zA-Z0-9-]{16,80}").matches(value)) {
                notice = "未能准备安排编号，请重试。"
                return@call changed()
            }
            draft.put("operationID", value)
            pending = draft
            retry()
        }
    }

    /**
     * Saves the pending request locally before sending it, so an interrupted submit can be
     * restored by open() and resent with the same operationID.
     */
    fun retry() {
        if (!visible || busy || !restored || pending == null || !model.parent.allowed()) return
        val body = copyJSON(pending!!)
        val id = epoch
        val visit = surface
        busy = true
        submitting = true
        notice = ""
        model.dismissParentKeyboard()
        changed()
        local("save", obj("value" to obj("request" to body).toString()), id) { reply ->
            if (!reply.optBoolean("ok")) {
                submitting = false
                busy = false
                notice = "原安排尚未可靠保存，请确认原请求。"
                return@local changed()
            }
            if (visit != surface || !visible) {
                submitting = false
                busy = false
                return@local changed()
            }
            model.parent.assignmentRequest(courseID, false, body) { result ->
                if (!current(id) || pending?.toString() != body.toString()) return@assignmentRequest
                val value = decode(result)
                val status = result.optInt("status")
                val age = value.optJSONArray("tasks") != null && value.optJSONArray("taskIDs") != null
                val success = status in 200..<300 && value.optString("childID") == model.childID && value.optString("courseID") == courseID && age
                // A 400 status or one of these codes is treated as final. Any other failure keeps
                // pending, so retry() resends the same body.
                val definitive = status == 400 || value.optString("code") in listOf("assignment_changed", "assignment_empty", "membership_required")

                // Clears the locally saved request, then reports the outcome.
                fun finish() {
                    // Storing an empty object means the next open() finds no draft.
                    local("save", obj("value" to obj().toString()), id) { cleared ->
                        submitting = false; busy = false
                        // pending is kept while the clear is unconfirmed, so the same request can
                        // be checked or resent.
                        if (!cleared.optBoolean("ok")) { notice = "结果已返回，本机确认尚未保存，请确认原安排。"; return@local changed() }
                        pending = null; preview = null; confirmed = null
                        if (success && visit == surface && visible) {
                            val parentAssignment = objects(value, "tasks").firstOrNull()?.optJSONObject("parentAssignment")
                            val total = if (vocabulary) "totalWordCount" else "totalQuestionCount"
                            // The adding flag is true for any mode other than practice. The count
                            // comes from the first task's total and is null when it is missing or
                            // 0.
                            completion = Completion(body.optString("mode") != "practice", parentAssignment?.optInt(total)?.takeIf { it > 0 })
                        } else if (definitive && visit == surface && visible) {
                            step = 1
                            notice = value.optString("error").ifEmpty { "安排内容已变化，请重新预览。" }
                            // Practice content that changed triggers a reload instead of a plain
                            // redraw.
                            if (body.optString("mode") == "practice" && value.optString("code") == "assignment_changed") return@local refresh(id, visit)
                        }
                        changed()
                    }
                }

                // On success, the model must report the result saved before the local draft is
                // cleared; otherwise pending is kept.
                if (success) model.acceptParentAssignment(value) { saved ->
                    if (!current(id)) return@acceptParentAssignment
                    if (saved) {
                        finish()
                    } else {
                        submitting = false; busy = false
                        notice = "安排已返回，学习入口尚未可靠保存，请确认原安排。"
                        changed()
                    }
                } else if (definitive) {
                    finish()
                } else {
                    // A transient failure keeps pending and shows the server error, which may be
                    // empty.
                    submitting = false; busy = false; notice = value.optString("error"); changed()
                }
            }
        }
    }

    /**
     * Keeps only the groups that still have a task not in the complete phase.
     */
    fun outstanding(course: String) = assignedLearningGroups(model.projectedTasks(), course, model.learningDay())
        .filter { group -> group.any { it.optString("phase") != "complete" } }

    /**
     * Prepares the withdraw notice. The group is found by its first task's parentAssignment id.
     * Completed work is counted separately from remaining work: for example, complete tasks with 3
     * questionIDs and open tasks with 5 give 3 kept and 5 removed.
     */
    fun askWithdraw(id: String) {
        val current = library.selectedID
        if (!withdrawAllowed(current) || withdrawing.isNotEmpty()) return
        val group = outstanding(current).firstOrNull { it.first().optJSONObject("parentAssignment")?.optString("id") == id } ?: return
        val assignment = group.first().optJSONObject("parentAssignment") ?: return
        val unit = if (assignment.optInt("totalWordCount") > 0) "个词" else "题"
        // Assignments measured in words sum each task's wordCount, while others count questionIDs.
        fun count(tasks: List<JSONObject>) = tasks.sumOf { if (unit == "题") strings(it, "questionIDs").size else it.optJSONObject("parentAssignment")?.optInt("wordCount") ?: 0 }
        val completedWork = count(group.filter { it.optString("phase") == "complete" })
        val remainingWork = count(group.filter { it.optString("phase") != "complete" })
        val name = objects(model.profile, "children").firstOrNull { it.optString("id") == model.childID }?.optString("name").orEmpty().ifEmpty { "学员" }
        val completed = if (completedWork > 0) "已完成的 $completedWork${unit}保留成绩和积分。" else ""
        withdrawalMessage = ""
        withdrawal = LearningNotice(
            "还没做完的 $remainingWork${unit}会从${name}的课程里拿走。$completed",
            "撤回「${assignment.optString("title")}」？",
            "撤回",
            "取消",
            true,
        )
        withdrawalID = id
        changed()
    }

    /**
     * Withdrawing is allowed only on the course page, for the selected course, with no gate and
     * with changes permitted.
     */
    private fun withdrawAllowed(course: String) = course.isNotEmpty() && course == library.selectedID && model.screen == "parent" && model.parent.hasAccess && model.parent.gate.isEmpty() && model.parent.page == "parentCourse" && library.canChange

    fun cancelWithdrawal(expected: LearningNotice) { if (withdrawal === expected) { withdrawal = null; changed() } }

    /**
     * Captures the course, assignment, child and owner at confirm time, so later checks compare
     * against them rather than current values.
     */
    fun confirmWithdrawal(expected: LearningNotice) {
        if (withdrawal !== expected) return
        withdrawal = null
        val course = library.selectedID
        val assignment = withdrawalID
        val child = model.childID
        val accessOwner = model.rewardOwner
        fun current() = accessOwner == model.rewardOwner && withdrawAllowed(course)
        if (!current()) return changed()
        if (!model.prepareCourseUpdate(course)) {
            withdrawalMessage = "请先联网确认本机已保存的答案，再撤回。"
            return changed()
        }
        withdrawing = assignment
        changed()
        model.parentHTTP(
            "courses/$course/parent-assignments/cancel",
            obj("childID" to child, "assignmentID" to assignment),
            permitted = { current() },
        ) { result ->
            if (accessOwner != model.rewardOwner || withdrawing != assignment) return@parentHTTP
            val value = decode(result)
            val status = result.optInt("status")
            // The cancel is accepted only if it echoes the child, course and assignment and
            // includes rebuiltTaskIDs for the model to apply.
            if (status in 200..<300 && value.optString("childID") == child && value.optString("courseID") == course && value.optString("assignmentID") == assignment && value.optJSONArray("rebuiltTaskIDs") != null) {
                model.acceptAssignmentWithdrawal(strings(value, "rebuiltTaskIDs")) { saved ->
                    withdrawing = ""
                    if (current()) withdrawalMessage = if (saved) "" else "撤回已确认，本机记录暂未保存，请重新载入课程。"
                    changed()
                }
            } else {
                withdrawing = ""
                if (current()) withdrawalMessage = value.optString("error").ifEmpty { "暂时未能确认撤回，请联网后重试。" }
                changed()
            }
        }
    }

    /**
     * Starts another round after a completion, keeping the options and the completion's adding
     * flag, and begins a new visit.
     */
    fun again() {
        if (!visible || !saved || busy) return
        adding = completion?.adding ?: adding
        completion = null
        preview = null
        confirmed = null
        step = 0
        surface++
        changed()
    }

    /**
     * Returns true when the editor handled back. A busy editor swallows it; otherwise the editor
     * steps back or leaves to returnPage.
     */
    fun back(): Boolean {
        if (model.parent.page != "parentAssignment") return false
        if (busy) return true
        model.dismissParentKeyboard()
        if (stepsBack) {
            step--
            preview = null
            confirmed = null
            changed()
        } else {
            suspend()
            model.parent.page = returnPage
        }
        return true
    }

    /**
     * Parses the reply's body string; a body that can't be parsed gives an empty object, so every
     * field check after it fails.
     */
    private fun decode(value: JSONObject) = try { JSONObject(value.optString("body")) } catch (_: Throwable) { obj() }

    data class Completion(val adding: Boolean, val count: Int?)

    companion object {
        /**
         * One less than the exclusive bound that positive() uses, so it is the largest count
         * accepted there.
         */
        const val MAXIMUM_COUNT = 9007199254740991L
    }
}
