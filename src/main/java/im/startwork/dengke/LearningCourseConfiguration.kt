/*
 * Keeps a parent's unsaved edits to one course's configuration pages (arrangement, scoring,
 * review, speedrun and answer input) and turns them into server requests that wait behind a
 * confirmation prompt. Opening a page loads its saved values from the course state into working
 * JSON objects and text number fields, then stores a baseline snapshot built by draft(); a page is
 * dirty when a fresh draft no longer matches that baseline. sync() reloads pages with no local
 * edits when their server section changes and leaves edited pages alone. save() or
 * confirmRestoreDefaults() only builds a SavePrompt; confirmSave() submits it through the library,
 * and didSave() reloads the baseline. Each visible change bumps version and calls
 * model.parentChanged() so the UI redraws.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Drafts belong to one course at a time: selectedID records which one, and reset() wipes every
 * draft, baseline and prompt whenever the library's selected course differs from it.
 */
internal class LearningCourseConfiguration(
    private val model: LearningController,
    private val library: LearningParentLibrary
) {
    /**
     * Holds both the request and the context at the moment of prompting (owner, page, course,
     * paging revision), so currentConfirmation() can refuse it if any of them moved on. A
     * non-empty defaultChanges marks a restore-defaults prompt, whose path and body are empty.
     * followingReview is a second body that is posted to review-settings inside the first save's
     * callback.
     */
    class SavePrompt(
        val owner: String,
        val page: String,
        val course: String,
        val revision: Int,
        val path: String,
        val body: String,
        val message: String,
        val title: String = "保存这些修改？",
        val button: String = "保存",
        val actionLabel: String = "确认保存课程设置",
        val cancelLabel: String = "取消保存课程设置",
        val defaultChanges: List<DefaultChange> = emptyList(),
        val followingReview: String? = null
    )

    /**
     * One restore step; endpoint is appended to "courses/<course>/", and withdraws adds the extra
     * warning line to the prompt message.
     */
    data class DefaultChange(
        val endpoint: String,
        val body: String,
        val explanation: String,
        val withdraws: Boolean = false
    )

    /**
     * Only these pages can be opened by open(), and on them usesSaveBar is true; the inline course
     * page "parentCourse" is handled separately through inline.
     */
    val pages = listOf(
        "parentArrangement",
        "parentScoring",
        "parentReviewSettings",
        "parentSpeedrunSettings",
        "parentInputSettings"
    )
    /**
     * Skill keys paired with their display labels; scoring drafts hold one entry per key, and
     * shownSkills keeps only the keys the course uses, in this order.
     */
    val skills = listOf(
        "meaning" to "认词",
        "spelling" to "拼写、听写",
        "reading" to "阅读",
        "listening" to "听力",
        "general" to "其他题目"
    )
    /**
     * Working copies are always rebuilt from a parsed copy of the state or baseline text, so
     * editing them never changes the objects they were loaded from.
     */
    var arrangement: JSONObject = obj(); private set
    var scoring: JSONObject = obj(); private set
    var review: JSONObject = obj(); private set
    var speedrun: JSONObject = obj(); private set
    var rules: List<JSONObject> = emptyList(); private set
    /**
     * Raw text of numeric fields keyed by "new", "words", "lessonQuestions", "threshold", "limit",
     * "dailyTotal" and "review"; kept as strings so half-typed input survives, and checked only by
     * valid() when saving.
     */
    private val numbers = mutableMapOf<String, String>()
    /**
     * Empty after reset(); editable stays false until open() or the inline branch of sync() sets
     * it to the library's selected course.
     */
    private var selectedID = ""
    /**
     * Per-page snapshot taken right after loadSaved(); a page without an entry was never opened,
     * so dirty(page) is false for it and sync() skips it.
     */
    private val baselines = mutableMapOf<String, JSONObject>()
    /**
     * Serialized server section of each page as last loaded; sync() compares it with
     * remoteSource() to notice server-side changes.
     */
    private val remoteSources = mutableMapOf<String, String>()
    /**
     * Target for back() from a non-arrangement editor page; the value "parentArrangement" also
     * means "not entered from the course or advanced page", which is what inlineEditor tests.
     */
    private var editorReturn = "parentArrangement"
    private val expandedRules = mutableMapOf<String, Boolean>()
    /**
     * Pending review question count chosen on the inline course page; null means no change from
     * the saved count.
     */
    private var reviewCountDraft: Int? = null
    /**
     * Incremented by every addLesson() and every cancel, so a preview reply carrying an older
     * attempt number is ignored.
     */
    private var extraLessonAttempt = 0
    /**
     * True while the preview request is outstanding; it counts as confirming, which blocks every
     * edit through editable.
     */
    private var extraLessonPreviewing = false
    val numberEditor = LearningConfigurationNumberEditor(model, library, this)

    var saved = false; private set

    var confirmation: SavePrompt? = null; private set

    /**
     * A shown prompt or a pending preview freezes the drafts, so the prompt always matches what
     * will be sent.
     */
    private val confirming: Boolean
        get() = confirmation != null || extraLessonPreviewing

    val rulesExpanded: Boolean
        get() = expandedRules[model.parent.page] == true

    val inline: Boolean
        get() = model.parent.page == "parentCourse"

    /**
     * True when an editor page was entered from the course or advanced page, because open() only
     * records a non-arrangement return target in that case.
     */
    val inlineEditor: Boolean
        get() = editorReturn != "parentArrangement" && model.parent.page in pages

    val usesSaveBar: Boolean
        get() = inline || model.parent.page in pages

    val arrangementDirty: Boolean
        get() = dirty("parentArrangement")

    /**
     * The course page combines the arrangement draft with the review count draft; pages outside
     * the save bar are never dirty.
     */
    val dirty: Boolean
        get() = when {
            inline -> arrangementDirty || reviewCountDirty()
            !usesSaveBar -> false
            else -> dirty(model.parent.page)
        }

    /**
     * Compares serialized text. Example: baseline lessonQuestions "50" and typed " 50" both
     * normalize to "50", so the page is not dirty.
     */
    private fun dirty(page: String): Boolean =
        baselines[page]?.let { it.toString() != draft(page).toString() } == true

    /**
     * Builds the comparable snapshot for a page; objects are copied by round-tripping through text
     * so later edits do not leak into a stored baseline. Rules are sorted by profile because
     * inputChoice() removes and re-appends a rule, which would otherwise look like a change. The
     * review branch uses 0 for an unset delay.
     */
    private fun draft(page: String): JSONObject = when (page) {
        "parentScoring" -> obj("scores" to JSONObject(scoring.toString()))
        "parentArrangement" -> if (vocabulary) obj(
            "new" to normalizedNumber("new"),
            "words" to normalizedNumber("words")
        ) else obj(
            "arrangement" to JSONObject(arrangement.toString()),
            "lessonQuestions" to normalizedNumber("lessonQuestions")
        )
        "parentSpeedrunSettings" -> obj(
            "speedrun" to JSONObject(speedrun.toString()),
            "threshold" to normalizedNumber("threshold"),
            "limit" to normalizedNumber("limit"),
            "dailyTotal" to number("dailyTotal")
        )
        "parentInputSettings" -> obj("rules" to arr(rules.sortedBy { it.optString("profile") }))
        else -> obj(
            "review" to normalizedNumber("review"),
            "delayDays" to review.optInt("delayDays", 0)
        )
    }

    /**
     * Example: " 007" becomes "7"; text that is not an integer is kept as typed, so invalid input
     * still makes the page dirty and fails validation.
     */
    private fun normalizedNumber(key: String): String =
        number(key).trim().toLongOrNull()?.toString() ?: number(key)

    /**
     * Only redraws; unlike changed() it leaves saved as it is, since expanding rules is not an
     * edit.
     */
    fun toggleRules() {
        expandedRules[model.parent.page] = !rulesExpanded
        version++
        model.parentChanged()
    }

    /**
     * Puts the working values back to the page's baseline; on the inline course page it also drops
     * the pending review count. Baseline objects are copied again so later edits cannot alter the
     * baseline.
     */
    fun discard() {
        if (!editable || !usesSaveBar) return
        val page = if (inline) "parentArrangement" else model.parent.page
        // A page that was never opened has nothing to return to.
        val baseline = baselines[page] ?: return
        when (page) {
            "parentScoring" -> scoring = JSONObject(baseline.optJSONObject("scores")!!.toString())
            "parentInputSettings" -> rules = objects(baseline, "rules").map { JSONObject(it.toString()) }
            "parentArrangement" -> {
                if (inline) reviewCountDraft = null
                if (vocabulary) {
                    numbers["new"] = baseline.optString("new")
                    numbers["words"] = baseline.optString("words")
                } else {
                    arrangement = JSONObject(baseline.optJSONObject("arrangement")!!.toString())
                    numbers["lessonQuestions"] = baseline.optString("lessonQuestions")
                }
            }
            "parentSpeedrunSettings" -> {
                speedrun = JSONObject(baseline.optJSONObject("speedrun")!!.toString())
                numbers["threshold"] = baseline.optString("threshold")
                numbers["limit"] = baseline.optString("limit")
                numbers["dailyTotal"] = baseline.optString("dailyTotal")
            }
            else -> {
                numbers["review"] = baseline.optString("review")
                val delay = baseline.optInt("delayDays", 0)
                // A baseline delay of 0 stands for "course default", which the working object
                // stores as null.
                review.put("delayDays", if (delay > 0) delay else null)
            }
        }
        changed()
    }

    /**
     * Falls back to an empty object while course detail is missing, so the getters below return
     * empty lists rather than failing.
     */
    val content: JSONObject
        get() = library.detail ?: obj()

    val vocabulary: Boolean
        get() = content.optString("mode") == "vocabulary"

    val units: List<JSONObject>
        get() = objects(content, "units")

    /**
     * Lessons in unit order, following each unit's lessonIDs; ids with no matching lesson are
     * dropped.
     */
    val lessons: List<JSONObject>
        get() = units.flatMap { strings(it, "lessonIDs") }
            .mapNotNull { id -> objects(content, "lessons").firstOrNull { it.optString("id") == id } }

    private val state: JSONObject
        get() = model.courseState(library.selectedID)

    /**
     * The course state must belong to the same course as the loaded detail; otherwise drafts would
     * mix two courses.
     */
    val ready: Boolean
        get() = library.detail != null && state.optString("courseID") == library.selectedID

    /**
     * Every edit method checks this first: it needs matching course state, drafts owned by this
     * course, a save-bar page, change permission, no prompt or preview, and a closed number
     * editor.
     */
    val editable: Boolean
        get() = ready && selectedID == library.selectedID && usesSaveBar &&
            library.canChange && !confirming && !numberEditor.visible

    /**
     * suspend() runs first so no prompt, editor or preview outlives the drafts it was built from.
     */
    fun reset() {
        suspend()
        remoteSources.clear()
        baselines.clear()
        expandedRules.clear()
        selectedID = ""
        numbers.clear()
        arrangement = obj()
        scoring = obj()
        review = obj()
        speedrun = obj()
        rules = emptyList()
        reviewCountDraft = null
        editorReturn = "parentArrangement"
        saved = false
    }

    /**
     * Any edit clears saved so a "saved" message cannot sit beside new unsaved changes.
     */
    private fun changed() {
        version++
        saved = false
        model.parentChanged()
    }

    var version = 0
        private set

    /**
     * Quietly ignores unknown pages and opening while the number editor is shown, access is
     * denied, the library is busy or state is not ready.
     */
    fun open(page: String) {
        if (page !in pages || numberEditor.visible || !model.parent.allowed() ||
            library.busy || !ready) return
        // Switching courses throws away every draft before the new course takes ownership.
        if (selectedID != library.selectedID) {
            reset()
            selectedID = library.selectedID
        }
        // The arrangement page reuses the current draft unless it is entered from the course page
        // with a clean arrangement. Example: a start lesson changed inline carries over to the
        // full page unsaved.
        val enteringArrangement =
            page == "parentArrangement" &&
                (model.parent.page != "parentCourse" || arrangementDirty)
        if (!enteringArrangement) loadSaved(page)
        if (!enteringArrangement) {
            baselines[page] = draft(page)
            expandedRules.remove(page)
        }
        // Once inside an editor reached from the course or advanced page, hopping between editors
        // keeps the original return target.
        if (!inlineEditor) {
            editorReturn = when {
                page == "parentArrangement" -> "parentArrangement"
                inline -> "parentCourse"
                model.parent.page == "parentCourseAdvanced" -> "parentCourseAdvanced"
                else -> "parentArrangement"
            }
        }
        saved = false
        model.parent.page = page
        model.parentChanged()
    }

    /**
     * Returns the serialized server section each page is loaded from, or an empty string when it
     * is missing.
     */
    private fun remoteSource(page: String): String = when (page) {
        "parentScoring" -> state.optJSONObject("scoringPolicy")
        "parentReviewSettings" -> state.optJSONObject("learningSettings")
            ?.optJSONObject("independentReview")
        "parentSpeedrunSettings" -> state.optJSONObject("speedrunStatus")
            ?.optJSONObject("settings")
        "parentArrangement" -> state.optJSONObject("learningSettings")
        else -> state.optJSONObject("inputSettings")
    }?.toString().orEmpty()

    /**
     * Fills the working values of one page from the server state and records that state's text for
     * sync().
     */
    private fun loadSaved(page: String) {
        when (page) {
            "parentScoring" -> {
                val policy = state.optJSONObject("scoringPolicy") ?: obj()
                // Each skill takes its own skillPoints value, else defaultPoints, else 2. Example:
                // {defaultPoints: 4, skillPoints: {meaning: 6}} gives meaning 6 and every other
                // skill 4.
                scoring = obj(*skills.map {
                    it.first to (policy.optJSONObject("skillPoints")
                        ?.optInt(it.first, policy.optInt("defaultPoints", 2))
                        ?: policy.optInt("defaultPoints", 2))
                }.toTypedArray())
            }
            "parentSpeedrunSettings" -> {
                val settingsSource = state.optJSONObject("speedrunStatus")
                    ?.optJSONObject("settings") ?: obj()
                speedrun = JSONObject(settingsSource.toString())
                // Without scoringMode, the halfPoints flag picks "half", otherwise "perQuestion".
                if (!speedrun.has("scoringMode"))
                    speedrun.put(
                        "scoringMode",
                        if (speedrun.optBoolean("halfPoints")) "half" else "perQuestion"
                    )
                numbers["threshold"] = speedrun.optInt("threshold", 10).toString()
                numbers["limit"] = speedrun.optInt("questionLimit", 30).toString()
                // A JSON null daily total becomes empty text, which an empty field shows.
                numbers["dailyTotal"] = speedrun.opt("dailyTotalPoints")
                    ?.takeIf { it.toString() != "null" }?.toString().orEmpty()
            }
            "parentInputSettings" -> {
                rules = state.optJSONObject("inputSettings")?.let { objects(it, "rules") }
                    .orEmpty().map { JSONObject(it.toString()) }
            }
            "parentReviewSettings" -> {
                val savedReview = state.optJSONObject("learningSettings")
                    ?.optJSONObject("independentReview") ?: obj("questionCount" to 10)
                review = JSONObject(savedReview.toString())
                numbers["review"] = review.optInt("questionCount", 10).toString()
            }
            "parentArrangement" -> {
                val settings = state.optJSONObject("learningSettings") ?: obj()
                arrangement = JSONObject(settings.toString())
                // Fills in the first lesson as start and locking on, so the draft is complete even
                // for a course with no saved arrangement.
                if (!arrangement.has("startLessonID"))
                    arrangement.put("startLessonID", lessons.firstOrNull()?.optString("id"))
                if (!arrangement.has("lockFollowingLessons"))
                    arrangement.put("lockFollowingLessons", true)
                // Defaults: 5 new words, 20 review words and a 50-question lesson limit when none
                // is saved.
                numbers["new"] = arrangement.opt("recommendedNewWords")?.toString() ?: "5"
                numbers["words"] = arrangement.opt("dailyReviewWords")?.toString() ?: "20"
                numbers["lessonQuestions"] = (ParentCoursePlan.lessonQuestionLimit(arrangement) ?: 50)
                    .toString()
            }
        }
        // Recorded after loading so sync() treats this server state as already applied.
        remoteSources[page] = remoteSource(page)
    }

    fun sync() {
        // Drops a prompt that no longer fits the current context before anything else.
        confirmation?.let { if (!currentConfirmation(it)) confirmation = null }
        numberEditor.sync()
        // No reloading while a prompt or preview is open or the library has work in flight, so the
        // prompted request still matches the drafts.
        if (!ready || !model.parent.hasAccess || confirming ||
            library.busy || library.pending != null) return
        if (inline && selectedID != library.selectedID) {
            reset()
            selectedID = library.selectedID
        }
        if (selectedID != library.selectedID) return
        // The inline course page has no open() call, so its arrangement baseline is created here
        // on first sync.
        if (inline && !baselines.containsKey("parentArrangement")) {
            loadSaved("parentArrangement")
            baselines["parentArrangement"] = draft("parentArrangement")
        }
        baselines.keys.toList().forEach { page ->
            val source = remoteSource(page)
            // Skips pages whose server section is unchanged and pages with local edits, so a
            // server change never overwrites what the parent is typing.
            if (source == remoteSources[page] || draft(page).toString() != baselines[page]
                    ?.toString()
            ) return@forEach
            val previous = draft(page).toString()
            loadSaved(page)
            baselines[page] = draft(page)
            // Redraws only when the reload actually changed the draft.
            if (previous != draft(page).toString()) version++
        }
    }

    /**
     * Closes everything modal without touching drafts, so it is safe to call before a reset or on
     * leaving.
     */
    fun suspend() {
        numberEditor.reset()
        confirmation = null
        cancelExtraLessonPreview()
    }

    private fun cancelExtraLessonPreview() {
        // The bump invalidates the reply of any preview still in flight.
        extraLessonAttempt++
        extraLessonPreviewing = false
    }

    fun navigationChanged(page: String) {
        // Leaving the page cancels a pending preview; re-announcing the same page does not.
        if (page != model.parent.page) cancelExtraLessonPreview()
    }

    /**
     * Accepts the prompt only if it is the very object currently shown (identity, not equality)
     * and the owner, page, course, paging revision, access and permission are unchanged.
     */
    fun currentConfirmation(request: SavePrompt): Boolean {
        if (confirmation !== request || !model.parent.hasAccess ||
            request.owner != model.rewardOwner ||
            request.page != model.parent.page || request.course != library.selectedID ||
            request.revision != model.parent.rootPagingRevision ||
            !ready || !library.canChange) return false
        // 恢复默认按当前内容生成，提交时必须仍与用户看到的那一套一致
        if (request.defaultChanges.isNotEmpty()) {
            // Restore prompts must still match recomputed defaults by endpoint and body;
            // explanations are ignored.
            return request.defaultChanges.map { it.endpoint to it.body } ==
                defaultChanges().map { it.endpoint to it.body }
        }
        // Also requires the drafts to still belong to the prompted course.
        return selectedID == request.course
    }

    fun cancelSave(request: SavePrompt) {
        // A prompt that was already replaced or cleared is ignored.
        if (confirmation !== request) return
        confirmation = null
        version++
        model.parentChanged()
    }

    fun confirmSave(request: SavePrompt) {
        // Clears the prompt before sending, so a second tap cannot submit the same request twice.
        if (!currentConfirmation(request) || !model.parent.allowed()) return
        confirmation = null
        version++
        if (request.defaultChanges.isNotEmpty()) {
            restoreDefaults(request, 0)
        } else if (request.followingReview != null) {
            // In the callback the context is checked again, the arrangement baseline is refreshed,
            // and then the review count is posted as a separate request.
            library.saveConfiguration(request.path, JSONObject(request.body), "保存学习安排") {
                if (model.parent.page != request.page ||
                    model.parent.rootPagingRevision != request.revision ||
                    library.selectedID != request.course || model.rewardOwner != request.owner ||
                    !model.parent.hasAccess) return@saveConfiguration
                didSave(request.path, request.page)
                library.saveConfiguration(
                    "courses/${request.course}/review-settings",
                    JSONObject(request.followingReview),
                    "保存复习题量"
                )
            }
        } else {
            library.saveConfiguration(
                request.path, JSONObject(request.body),
                when {
                    // The extra-lesson prompt shares this path but uses its own label.
                    request.path.endsWith("/extra-lesson") -> "今天再学一课"
                    else -> "保存课程设置"
                }
            ) { didSave(request.path, request.page) }
        }
        model.parentChanged()
    }

    /**
     * Restoring defaults is offered only on the course page with nothing unsaved, since it
     * replaces settings from the server state.
     */
    val canRestoreDefaults: Boolean
        get() = ready && library.canChange && !confirming && inline && !dirty

    fun confirmRestoreDefaults() {
        // Example: two changes, one of which withdraws, produce a four-line message: two
        // explanations, the fixed "lesson stays" line, and the withdrawal notice.
        if (!canRestoreDefaults || !model.parent.allowed()) return
        val changes = defaultChanges()
        if (changes.isEmpty()) return
        val explanations = changes.map { it.explanation } + "学到哪一课不变。"
        val withdrawalNotice =
            if (changes.any { it.withdraws }) "孩子在其他设备上还没上传的作答也会作废。" else null
        val message = (explanations + listOfNotNull(withdrawalNotice)).joinToString("\n")
        confirmation = SavePrompt(
            model.rewardOwner, model.parent.page, library.selectedID,
            model.parent.rootPagingRevision, "", "", message, "恢复推荐设置？",
            "恢复", "确认恢复推荐设置", "取消恢复推荐设置", changes
        )
        version++
        model.parentChanged()
    }

    /**
     * Submits one change and passes a callback that submits the next, re-checking the context on
     * every step. Example: three changes send index 0 with a callback for 1, 1 with a callback for
     * 2, and 2 with null.
     */
    private fun restoreDefaults(request: SavePrompt, index: Int) {
        if (!canRestoreDefaults || request.owner != model.rewardOwner ||
            request.course != library.selectedID ||
            request.revision != model.parent.rootPagingRevision || !model.parent.allowed()) return
        val change = request.defaultChanges[index]
        // Changes that apply to today need the saved answers confirmed first; failing that, the
        // chain stops with a notice.
        if (JSONObject(change.body).optBoolean("applyToday") && !model.prepareParentConfiguration()) {
            library.configurationNotice("请先联网确认已保存的答案，再恢复推荐设置。")
            return
        }
        // 逐项恢复：上一项完成后再提交下一项
        val next = if (index + 1 < request.defaultChanges.size) {
            ({ restoreDefaults(request, index + 1) })
        } else null
        library.restoreConfiguration(
            "courses/${request.course}/${change.endpoint}", JSONObject(change.body), next
        )
    }

    /**
     * Built from the server state and today's score, not from drafts, which is why
     * currentConfirmation() can recompute it.
     */
    private fun defaultChanges(): List<DefaultChange> = ParentCoursePlan.defaultChanges(
        vocabulary, state, model.childID, usedSkills, today()
    )

    /**
     * Reads the saved policy, so point estimates do not follow unsaved scoring edits.
     */
    val savedPoints: Map<String, Int>
        get() = ParentCoursePlan.points(state.optJSONObject("scoringPolicy"))

    // 这门课实际用到的计分项
    val usedSkills: List<String>
        get() = ParentCoursePlan.skills(library.detail)

    /**
     * Keeps the fixed order and labels of skills, limited to the keys the course uses.
     */
    val shownSkills: List<Pair<String, String>>
        get() {
            val used = usedSkills
            return skills.filter { it.first in used }
        }

    private fun today(): JSONObject = model.dailyScore(library.selectedID) ?: obj()

    val supportsLessonQuestionLimit: Boolean
        get() = ParentCoursePlan.lessonQuestionLimit(state.optJSONObject("learningSettings")) != null

    // 家长改过起始课时按草稿里的起始课，否则按孩子当前正在学的那一课；找不到就取第一课
    internal val arrangementLesson: JSONObject?
        get() {
            // An unknown or empty id falls back to the first lesson, and that is null only when
            // the course has no lessons.
            val progress = state.optJSONObject("learningSettings")?.optJSONObject("lessonProgress")
            val source = if (startChanged) arrangement.optString("startLessonID")
                else progress?.optString("currentLessonID").orEmpty().ifEmpty {
                    arrangement.optString("startLessonID")
                }
            return lessons.firstOrNull { it.optString("id") == source } ?: lessons.firstOrNull()
        }

    val reviewCapacity: Int
        get() = ParentCoursePlan.reviewCapacity(content)

    /**
     * Null when the server state has no independent review section, which switches off every
     * review-count control; a section without a count gives 10.
     */
    private fun savedReviewCount(): Int? =
        state.optJSONObject("learningSettings")?.optJSONObject("independentReview")
            ?.optInt("questionCount", 10)

    val supportsReviewCount: Boolean
        get() = savedReviewCount() != null

    val displayedReviewQuestions: Int
        get() {
            // Order is draft, then saved, then 10, capped at capacity. Example: saved 30 with
            // capacity 12 shows 12.
            val base = reviewCountDraft ?: savedReviewCount() ?: 10
            return base.coerceAtMost(reviewCapacity)
        }

    private fun reviewCountDirty(): Boolean =
        reviewCountDraft?.let { it != savedReviewCount() } == true

    /**
     * Only the inline course page keeps a review-count draft; choosing the saved value clears the
     * draft so the page is not dirty.
     */
    fun chooseReviewQuestions(value: Int) {
        if (!editable || inline && !supportsReviewCount) return
        val capacity = reviewCapacity
        if (!inline || value !in 1..capacity) return
        reviewCountDraft = if (value == savedReviewCount()) null else value
        changed()
    }

    /**
     * Example: a 72-question lesson gives 50; no lesson gives 0, which leaves no valid choice.
     */
    val lessonQuestionMaximum: Int
        get() = minOf(arrangementLesson?.let { objects(it, "questions").size } ?: 0, 50)

    /**
     * Only a lesson of 2 to 50 questions gets the "whole lesson" label.
     */
    private fun wholeLesson(): Int? =
        arrangementLesson?.let { objects(it, "questions").size }?.takeIf { it in 2..50 }

    fun challengePoints(count: Int): Int =
        ParentCoursePlan.estimatedPoints(count, ParentCoursePlan.challengeSkills(arrangementLesson), savedPoints)

    /**
     * Estimated points for today: the challenge at the shown question count plus the review
     * questions, using the saved points.
     */
    val workloadPoints: Int
        get() = challengePoints(displayedLessonQuestions) +
            ParentCoursePlan.estimatedPoints(workloadReviewQuestions, ParentCoursePlan.reviewSkills(content), savedPoints)

    val workloadReviewQuestions: Int
        get() = if (supportsReviewCount) displayedReviewQuestions else 0

    // 题数等于整课题量时前面标「全部」
    fun lessonPresetLabel(count: Int): String {
        // Example: a 20-question lesson, count 20 and 40 estimated points give "全部 20 题 · 约 40 分".
        val prefix = wholeLesson()?.takeIf { count == it }?.let { "全部 " }.orEmpty()
        val points = challengePoints(count)
        return if (points > 0) "$prefix$count 题 · 约 $points 分" else "$prefix$count 题"
    }

    /**
     * True when only the limit changed and today's challenge has already started, so the new count
     * waits for a new challenge.
     */
    val challengeTakesEffectLater: Boolean
        get() = arrangementDirty && lessonLimitChanged() && !startChanged && todayChallengeStarted()

    // 今天是否已有进行中或当天的挑战任务（不含布置的任务、复习、速通和词汇）
    private fun todayChallengeStarted(): Boolean = model.courseTasks(library.selectedID)
        .any { task ->
            task.optJSONObject("parentAssignment") == null &&
                task.optString("kind") !in listOf("review", "speedrun", "vocabulary") &&
                (task.optString("day") == model.learningDay() || task.optString("phase") != "complete")
        }

    /**
     * Non-numeric text falls back to 50, and the result is capped by the lesson. Example: a stored
     * 50 on a 30-question lesson shows 30.
     */
    val displayedLessonQuestions: Int
        get() = (number("lessonQuestions").toIntOrNull() ?: 50).coerceAtMost(lessonQuestionMaximum)

    /**
     * Example: value 25 and maximum 35 give [10, 20, 25, 30, 35]; presets above the maximum are
     * dropped.
     */
    fun quantityPresets(value: Int, maximum: Int): List<Int> =
        listOf(10, 20, 30, 40, 50, maximum, value)
            .filter { it in 1..maximum }.distinct().sorted()

    /**
     * Picking the maximum stores "50", which the cap turns back into the whole lesson. Example: on
     * a 30-question lesson choosing 30 stores "50" and still shows 30.
     */
    fun chooseLessonQuestions(value: Int) {
        if (editable && supportsLessonQuestionLimit && value in 1..lessonQuestionMaximum &&
            value != displayedLessonQuestions
        ) confirmNumber(
            "lessonQuestions",
            if (value >= lessonQuestionMaximum) "50" else value.toString()
        )
    }

    /**
     * Compares the draft start lesson with the one in the arrangement baseline.
     */
    val startChanged: Boolean
        get() = arrangement.optString("startLessonID") !=
            baselines["parentArrangement"]?.optJSONObject("arrangement")?.optString("startLessonID")

    /**
     * Replaces the whole scoring object, so every skill moves to the same tier at once.
     */
    private fun setScoreTier(tier: Int) {
        val points = obj()
        for ((skill, value) in ParentCoursePlan.uniformPoints(tier)) points.put(skill, value)
        scoring = points
        changed()
    }

    fun chooseTier(points: Int) {
        // Applies only when at least one shown skill is not already at that tier, so reselecting
        // the current tier does not make the page dirty.
        if (editable && model.parent.page == "parentScoring" &&
            points in ParentCoursePlan.pointTiers && model.parent.allowed() &&
            shownSkills.any { scoring.optInt(it.first, 2) != points }
        ) setScoreTier(points)
    }

    fun resetScores() {
        // Tier 2 is the same value that loadSaved() and score() fall back to.
        if (editable && model.parent.page == "parentScoring") setScoreTier(2)
    }

    val savedMessage: String
        get() = when (model.parent.page) {
            "parentScoring" -> "已保存，今天的相关活动已按新分值更新"
            "parentSpeedrunSettings" -> "已保存，今天的速通已按新设置更新"
            "parentInputSettings" -> "已保存，之后作答会使用新的答题方式"
            "parentReviewSettings" -> "已保存首次复习间隔"
            else -> "已保存学习安排"
        }

    /**
     * Progress from another learning day is treated as missing.
     */
    private fun todayLessonProgress(): JSONObject? =
        state.optJSONObject("learningSettings")?.optJSONObject("lessonProgress")
            ?.takeIf { it.optString("day") == model.learningDay() }

    /**
     * Extra lessons apply to challenge courses only, and only when today's progress allows one.
     */
    val canAddLesson: Boolean
        get() = editable && (inline || model.parent.page == "parentArrangement") &&
            !vocabulary && todayLessonProgress()?.optBoolean("canAddLesson") == true

    val extraLessonHint: String
        get() {
            // Checks run in order: no progress today, no next lesson, current lesson unfinished,
            // then the next lesson's title if it can be found.
            val progress = todayLessonProgress() ?: return "同步学习进度后，这里会显示是否可以加课。"
            val nextID = (progress.opt("nextLessonID") as? String).orEmpty()
            if (nextID.isEmpty()) return "这门课的挑战已全部完成。"
            if (!progress.optBoolean("canAddLesson")) return "当前课的挑战首轮还没答完。"
            val nextTitle = objects(content, "lessons").firstOrNull { it.optString("id") == nextID }
                ?.optString("title").orEmpty()
            return if (nextTitle.isEmpty()) "今天可以提前开放下一课。" else "今天可加学「$nextTitle」。"
        }

    /**
     * Requests a preview of the next lesson and turns a successful reply into a confirmation
     * prompt. Course, owner, page and revision are captured so both the request guard and the
     * reply can detect that the parent moved on.
     */
    fun addLesson() {
        if (!canAddLesson || !model.parent.allowed() || !model.prepareParentConfiguration()) return
        val course = selectedID; val owner = model.rewardOwner
        val page = model.parent.page; val revision = model.parent.rootPagingRevision
        val attempt = ++extraLessonAttempt
        extraLessonPreviewing = true; version++; model.parentChanged()
        model.parentHTTP(
            "courses/$course/extra-lesson/preview",
            obj("childID" to model.childID), {
                attempt == extraLessonAttempt && owner == model.rewardOwner &&
                    page == model.parent.page && revision == model.parent.rootPagingRevision &&
                    course == library.selectedID && model.parent.hasAccess
            }, true
        ) {
            // A reply from an older attempt is dropped and must not clear the newer attempt's
            // previewing flag.
            if (attempt != extraLessonAttempt) return@parentHTTP
            // The flag is cleared before the context check so a reply that arrives after
            // navigation cannot leave edits blocked.
            extraLessonPreviewing = false; version++
            if (owner != model.rewardOwner || page != model.parent.page ||
                revision != model.parent.rootPagingRevision || course != library.selectedID ||
                !model.parent.hasAccess) return@parentHTTP
            // An unparseable body becomes an empty object, whose missing previewID leads to the
            // notice below.
            val preview = try { JSONObject(it.optString("body")) } catch (_: Throwable) { obj() }
            val previewID = preview.optString("previewID")
            if (it.optInt("status") !in 200..299 || previewID.isEmpty()) {
                library.configurationNotice("学习进度可能已变化，请刷新后重试。")
                return@parentHTTP
            }
            // The operationID is derived from previewID, so repeated submissions of one preview
            // carry the same id.
            confirmation = SavePrompt(
                owner, page, course, revision, "courses/$course/extra-lesson",
                obj(
                    "childID" to model.childID, "previewID" to previewID,
                    "operationID" to "extra-lesson-$previewID"
                ).toString(),
                "将开放${preview.optString("title")}，教材、练习和挑战一起切换。已有成绩保留，只增加这一课。",
                "今天再学一课？", "增加这一课", "确认增加一课", "取消增加一课"
            )
            model.parentChanged()
        }
    }

    /**
     * Rejects ids that are not lessons of this course.
     */
    fun chooseLesson(id: String) {
        if (!editable || lessons.none { it.optString("id") == id }) return
        arrangement.put("startLessonID", id)
        changed()
    }

    fun number(key: String): String = numbers[key].orEmpty()
    /**
     * Per-keystroke update: stores the text and clears saved, but does not bump version or call
     * parentChanged().
     */
    fun editNumber(key: String, value: String) { if (editable) { numbers[key] = value; saved = false; model.parentLibraryInputChanged() } }
    fun confirmNumber(key: String, value: String) { if (editable) { numbers[key] = value; changed() } }
    /**
     * Does nothing while the field is not an integer. Example: 10 with delta -5 and minimum 1
     * gives 5; 3 with delta -5 is clamped to 1.
     */
    fun step(key: String, delta: Int, minimum: Long, maximum: Long = 9007199254740991L) {
        if (!editable) return
        val current = number(key).toLongOrNull() ?: return
        numbers[key] = (current + delta).coerceIn(minimum, maximum).toString()
        changed()
    }

    // 只在课程用到的计分项上加减
    fun score(skill: String, delta: Int) {
        if (!editable || shownSkills.none { it.first == skill }) return
        // Missing scores count as 2, and the result stays within 2 to 100.
        val points = (scoring.optInt(skill, 2) + delta).coerceIn(2, 100)
        // 只用着一个计分项时按统一分档设置
        if (shownSkills.size == 1) {
            setScoreTier(points)
            return
        }
        // Each skill is changed separately only when several are shown.
        scoring.put(skill, points)
        changed()
    }

    // null 表示按课程默认间隔
    fun delay(days: Int?) {
        // Null clears the delay to the course default; other values must be 1 to 30.
        if (editable && (days == null || days in 1..30)) { review.put("delayDays", days); changed() }
    }

    fun scope(all: Boolean) {
        if (editable && vocabulary) {
            speedrun.put("wordScope", if (all) "all" else "available")
            // Scope "all" always includes today; changed() runs for both scopes because it sits
            // outside the if.
            if (all) speedrun.put("includeToday", true); changed()
        }
    }
    /**
     * Including today is fixed on while the scope is "all", so the toggle is ignored then.
     */
    fun toggleToday() { if (editable && speedrun.optString("wordScope") != "all") { speedrun.put("includeToday", !speedrun.optBoolean("includeToday")); changed() } }
    /**
     * Only the three scoring modes that canSave() and payload() handle are accepted.
     */
    fun mode(value: String) { if (editable && value in listOf("perQuestion", "half", "dailyTotal")) { speedrun.put("scoringMode", value); changed() } }

    // 课程里文字题声明的作答方式；题目没有声明时用课程级的声明
    private fun courseInputDeclarations(): List<JSONObject> {
        val top = content.optJSONObject("answerInput")
        // Scans practice and challenge questions of every lesson, keeping text questions without
        // an interaction and leaving out numeric math questions in non-math courses; questions
        // with no declaration of their own or at course level are dropped.
        return objects(content, "lessons").flatMap { objects(it, "questions") + objects(it, "practiceQuestions") }
            .filter { it.optString("type") == "text" && !it.has("interaction") && !(it.optJSONObject("math")?.optString("kind") == "number" && content.optString("subject") != "math") }
            .mapNotNull { it.optJSONObject("answerInput") ?: top }
    }

    /**
     * The first declaration for a profile wins, and the course-level declaration comes last as a
     * fallback. Only handwriting and keyboard modes become defaults.
     */
    fun defaultInputModes(): Map<String, String> = buildMap {
        (courseInputDeclarations() + listOfNotNull(content.optJSONObject("answerInput")))
            .forEach { input ->
                val mode = input.optString("preferredMode"); val profile = input.optString("profile")
                if (mode in listOf("handwriting", "keyboard") && profile !in keys) put(profile, mode)
            }
    }

    fun profiles(): List<String> {
        val declared = courseInputDeclarations().map { it.optString("profile") }
        // A profile is listed if the course declares it, the course is vocabulary (englishWord
        // only), or a draft or saved rule names it, so a saved rule stays editable after the
        // course stops declaring it.
        return listOf("englishWord", "englishText", "chineseText", "math").filter { profile ->
            (profile in declared || (vocabulary && profile == "englishWord") ||
                rules.any { it.optString("profile") == profile } ||
                (state.optJSONObject("inputSettings")?.let { objects(it, "rules") }.orEmpty()
                    .any { it.optString("profile") == profile }))
        }
    }

    fun input(profile: String, keyboard: Boolean) {
        // Keyboard adds a rule; otherwise the profile's rule is removed.
        inputChoice(profile, if (keyboard) "keyboard" else null)
    }

    fun inputChoice(profile: String, mode: String?, required: Boolean = false) {
        // Handwriting cannot be chosen on a device without ink input.
        if (!editable || profile !in profiles() || mode == "handwriting" &&
            !InkDevice.available) return
        // Removes the profile's current rule and appends the new one; a null mode leaves no rule
        // for it.
        rules = rules.filterNot { it.optString("profile") == profile } + listOfNotNull(
            mode?.let {
                obj("profile" to profile, "mode" to it,
                    "enforcement" to if (required) "required" else "preferred")
            }
        ); changed()
    }

    fun choose(kind: String, anchor: Frame? = null) {
        // Builds the option list for one picker and hands it to the library; unknown kinds and
        // unsupported pickers do nothing.
        if (!editable || !model.parent.allowed()) return
        val options: List<Pair<String, String>>; val current: String
        val title: String
        when (kind) {
            "lesson" -> {
                options = lessons.mapIndexed { index, lesson -> lesson.optString("id") to "第 ${index + 1} 课 · ${lesson.optString("title")}" }
                current = arrangementLesson?.optString("id").orEmpty(); title = "从哪一课开始"
            }
            "delay" -> {
                // 首项按课程默认天数
                options = listOf("0" to "按课程默认（${content.optJSONObject("reviewPolicy")?.optInt("delayDays", 1) ?: 1} 天后）") + (1..30).map { it.toString() to "$it 天后" }
                current = review.optInt("delayDays", 0).toString()
                title = "学完多久后第一次复习"
            }
            "reviewQuestions" -> {
                if (!supportsReviewCount) return
                options = quantityPresets(displayedReviewQuestions, reviewCapacity)
                    .map { it.toString() to "$it 题" } + ("custom" to "自定题数")
                current = displayedReviewQuestions.toString(); title = "到期复习题数"
            }
            "lessonQuestions" -> {
                if (!supportsLessonQuestionLimit) return
                options = quantityPresets(displayedLessonQuestions, lessonQuestionMaximum)
                    .map { it.toString() to lessonPresetLabel(it) } + ("custom" to "自定题数")
                current = displayedLessonQuestions.toString(); title = "每课挑战题数"
            }
            else -> return
        }
        // The picker's result comes back through selectChoice().
        library.chooseConfiguration(kind, title, options, current, anchor)
    }

    fun selectChoice(kind: String, value: String) {
        if (!editable || !model.parent.allowed()) return
        when {
            kind == "reviewQuestions" && value == "custom" -> numberEditor.open("reviewQuestions")
            kind == "reviewQuestions" -> chooseReviewQuestions(value.toIntOrNull() ?: return)
            kind == "lesson" -> chooseLesson(value)
            kind == "delay" -> {
                // Values outside 0 to 30 are ignored, and 0 clears the delay to the course
                // default.
                val days = value.toIntOrNull()?.takeIf { it in 0..30 } ?: return
                delay(if (days > 0) days else null)
            }
            kind == "lessonQuestions" && value == "custom" -> numberEditor.open("lessonQuestions")
            kind == "lessonQuestions" -> chooseLessonQuestions(value.toIntOrNull() ?: return)
        }
    }

    /**
     * The trimmed text must be an integer within the inclusive range; empty text fails.
     */
    private fun valid(key: String, minimum: Long, maximum: Long = 9007199254740991L): Boolean =
        number(key).trim().toLongOrNull()?.let { it in minimum..maximum } == true

    /**
     * The baseline stores the normalized text, so the draft is normalized before comparing.
     */
    private fun lessonLimitChanged(): Boolean =
        normalizedNumber("lessonQuestions") != baselines["parentArrangement"]?.optString("lessonQuestions")

    /**
     * Vocabulary courses need at least 0 new and 1 review word; other courses need a real start
     * lesson and, only if the limit changed, a supported limit of 1 to 50.
     */
    private fun arrangementValid(): Boolean = if (vocabulary) {
        valid("new", 0) && valid("words", 1)
    } else {
        val start = arrangement.optString("startLessonID")
        lessons.any { it.optString("id") == start } && (
            !lessonLimitChanged() || supportsLessonQuestionLimit &&
                valid("lessonQuestions", 1, 50))
    }

    /**
     * Clean pages cannot be saved. Then each page has its own rule; for example scoring needs
     * every skill even and within 2 to 100, so 5 fails.
     */
    fun canSave(): Boolean { if (!editable || usesSaveBar && !dirty) return false
        return when (model.parent.page) {
            "parentScoring" -> skills.all { scoring.optInt(it.first) in 2..100 && scoring.optInt(it.first) % 2 == 0 }
            "parentReviewSettings" -> supportsReviewCount && valid("review", 1, 50)
            "parentSpeedrunSettings" -> valid("threshold", 0, 1000) && valid("limit", 1, 100) && (speedrun.optString("scoringMode") != "dailyTotal" || valid("dailyTotal", 1, 10000))
            "parentInputSettings" -> rules.none { it.optString("mode") == "handwriting" && it.optString("enforcement") == "required" && (!InkDevice.available || !InkDevice.ready(InkLanguage.of(it.optString("profile")))) }
            "parentCourse" -> (!arrangementDirty || arrangementValid()) && (!reviewCountDirty() || supportsReviewCount)
            "parentArrangement" -> arrangementValid()
            else -> false
        } }

    /**
     * Returns the request path and body for a page, always including childID; the endpoint name
     * picks the branch and also drives the applyToday rule below.
     */
    private fun payload(page: String): Pair<String, JSONObject> { val value = obj("childID" to model.childID); val endpoint = when (page) {
        "parentScoring" -> { value.put("policy", obj("mode" to "perQuestion", "skillPoints" to scoring)); "scoring" }
        "parentReviewSettings" -> {
            // 题量没改时发送已保存的题量
            value.put("settings", obj(
                "questionCount" to (if (normalizedNumber("review") == baselines[page]?.optString("review")) savedReviewCount() ?: normalizedNumber("review").toInt()
                    else normalizedNumber("review").toInt()),
                "delayDays" to review.opt("delayDays")
            ))
            "review-settings" }
        "parentSpeedrunSettings" -> {
            // Text fields were validated by canSave() before this runs, so they are converted
            // straight to integers.
            val settings = JSONObject(speedrun.toString()); settings.put("threshold", number("threshold").trim().toInt())
            settings.put("questionLimit", number("limit").trim().toInt())
            if (settings.optString("scoringMode") == "dailyTotal") settings.put("dailyTotalPoints", number("dailyTotal").trim().toInt())
            value.put("settings", settings); "speedrun-settings"
        }
        "parentArrangement" -> { if (vocabulary) { value.put("recommendedNewWords", number("new").trim().toLong()); value.put("dailyReviewWords", number("words").trim().toLong()) } else { value.put("startLessonID", arrangement.optString("startLessonID")); value.put("lockFollowingLessons", arrangement.optBoolean("lockFollowingLessons", true)); if (lessonLimitChanged()) value.put("lessonQuestionLimit", normalizedNumber("lessonQuestions").toInt()) }; "settings" }
        else -> { value.put("settings", obj("rules" to arr(rules))); "input-settings" }
    }
        // 输入方式不影响今天；学习安排只有改了起始课（或词汇课）才应用到今天
        if (endpoint != "input-settings" && (endpoint != "settings" || vocabulary || startChanged)) {
            // Review settings apply to today only when the count changed; speedrun and scoring
            // always apply; arrangement only for vocabulary or a new start lesson.
            if (endpoint == "review-settings") {
                // 题量改了才应用到今天
                if (normalizedNumber("review") != baselines[page]?.optString("review")) value.put("applyToday", true)
            } else value.put("applyToday", true)
        }
        // The path uses selectedID, the course that owns the drafts.
        return "courses/$selectedID/$endpoint" to value }

    /**
     * Prepares a save prompt for the current page, or for the arrangement when on the course page.
     */
    fun save() { if (!canSave() || !model.parent.allowed()) return
        val page = model.parent.page; val owner = model.rewardOwner
        val targetCourse = selectedID
        // Example: on the course page with a changed start lesson, savedPage is
        // "parentArrangement" and the snapshot is prepared.
        val savedPage = if (inline) "parentArrangement" else page
        // 只改每课题数时不需要先确认已保存的答案
        val prepareSnapshot = savedPage != "parentArrangement" || vocabulary || startChanged || reviewCountDirty()
        // Saves that touch today need saved answers confirmed first; otherwise a notice is shown
        // and nothing is prompted.
        if (prepareSnapshot && !model.prepareParentConfiguration()) {
            library.configurationNotice("请先联网确认已保存的答案，再保存课程设置。"); return
        }
        // 课程页里改了复习题量时，复习设置单独保存
        val reviewChange = if (inline && reviewCountDirty()) obj(
            "childID" to model.childID,
            "settings" to obj("questionCount" to reviewCountDraft),
            "applyToday" to true
        ) else null
        // Outside the course page the arrangement is always sent; inline it is sent only when
        // edited.
        val includesArrangement = !inline || arrangementDirty
        // Inline with only the review count changed, the review body becomes the main request.
        val (endpoint, value) = if (!includesArrangement && reviewChange != null) {
            "courses/$targetCourse/review-settings" to reviewChange
        } else {
            payload(savedPage)
        }
        // Vocabulary or start-lesson saves restart today's course work, which decides the warnings
        // below.
        val restartsCourse = includesArrangement && (vocabulary || startChanged)
        // Example: inline with a new start lesson and a changed review count gives the restart
        // line and the device warning; the separate review line is left out because the restart
        // already covers it.
        val message = if (savedPage != "parentArrangement") when (page) {
            "parentScoring" -> "保存后，今天的挑战、复习和速通积分将按新分值重新计算，包含跨天继续的活动。题目和已作答内容保留，无需重做。积分余额同步调整，已消费的超额积分从后续所得中抵扣。"
            "parentSpeedrunSettings" -> speedrunConsequence(value.optJSONObject("settings") ?: obj())
            "parentInputSettings" -> "保存后，本课程支持的文字题会按新的答题方式作答，已经作答的题目不受影响。"
            "parentReviewSettings" -> "新间隔用于之后的学习和新任务。已有复习日期及已开始的任务保留。"
            else -> error("No save message for $page")
        } else listOfNotNull(
            if (restartsCourse) ParentCoursePlan.withdrawal("今天这门课", ParentCoursePlan.todayPoints(today())) +
                "按新安排重新开始，包括今天做完的和跨天继续的活动。"
            else if (includesArrangement) "新开始的每课挑战按新题数安排，已开始的挑战可以接着做。" else null,
            if (reviewChange != null && !restartsCourse)
                ParentCoursePlan.withdrawal("今天复习", ParentCoursePlan.todayPoints(today(), "review")) +
                    "按新题数重新安排。"
            else null,
            if (!restartsCourse && reviewChange == null) null else "孩子在其他设备上还没上传的作答也会作废。"
        ).joinToString("\n")
        // The keyboard is dismissed so the prompt is not hidden behind it.
        model.dismissParentKeyboard()
        // The prompt carries the captured course and owner, and the review body rides along only
        // when the arrangement is saved too.
        confirmation = SavePrompt(
            owner, page, targetCourse, model.parent.rootPagingRevision, endpoint, value.toString(), message,
            if (page == "parentReviewSettings") "保存复习设置？" else "保存这些修改？",
            // 学习安排和复习题量一起改时，复习设置在学习安排保存后再提交
            followingReview = reviewChange?.toString()?.takeIf { includesArrangement }
        )
        version++
        model.parentChanged()
    }

    /**
     * Compares threshold, limit, including today and scope with their defaults; when all are equal
     * only scoring changes, so today's speedrun is rescored rather than rebuilt.
     */
    private fun speedrunConsequence(current: JSONObject): String {
        val saved = state.optJSONObject("speedrunStatus")?.optJSONObject("settings")
        // 题量、范围都没变时只重新计分，不重新出题
        val rules = (saved?.optInt("threshold", 10) ?: 10) == current.optInt("threshold", 10) &&
            (saved?.optInt("questionLimit", 30) ?: 30) == current.optInt("questionLimit", 30) &&
            (saved?.optBoolean("includeToday") ?: false) == current.optBoolean("includeToday") &&
            speedrunConsequenceScope(current) == speedrunConsequenceScope(saved)
        return if (rules) "保留题目和原答案，按新的计分方式重新计算今天速通的积分。已消费的超额积分将在后续所得中抵扣。"
        else ParentCoursePlan.withdrawal("今天速通", ParentCoursePlan.todayPoints(today(), "speedrun")) +
            "按新设置重新安排。已消费的超额积分将在后续所得中抵扣。\n孩子在其他设备上还没上传的作答也会作废。"
    }

    /**
     * A missing or empty scope counts as "available", the same as the non-"all" choice in scope().
     */
    private fun speedrunConsequenceScope(saved: JSONObject?) =
        saved?.optString("wordScope").orEmpty().ifEmpty { "available" }

    /**
     * Ignored if the parent has left the page the save came from. Example: "courses/7/settings"
     * ends with "/settings" and reloads the arrangement, while "courses/7/review-settings" ends
     * with "-settings" and only clears the review draft.
     */
    fun didSave(path: String, route: String) { if (model.parent.page != route) return
        when {
            inline -> {
                if (path.endsWith("/review-settings")) reviewCountDraft = null
                if (path.endsWith("/settings")) {
                    loadSaved("parentArrangement")
                    baselines["parentArrangement"] = draft("parentArrangement")
                }
            }
            // Editor pages reload their saved values and baseline, and any earlier notice is
            // cleared.
            usesSaveBar -> {
                loadSaved(route)
                baselines[route] = draft(route)
                library.configurationNotice("")
            }
        }
        saved = true
    }

    /**
     * Order matters: an open prompt is cancelled first, then the number editor is closed, and only
     * then does the page change.
     */
    fun back(): Boolean { confirmation?.let { cancelSave(it); return true }
        if (numberEditor.visible) { numberEditor.close(numberEditor.identity); return true }
        // False means the caller must handle back itself.
        if (model.parent.page !in pages) return false
        saved = false
        // The arrangement page always goes back to the course page; other editors return to where
        // they were entered from.
        model.parent.page = if (model.parent.page == "parentArrangement") "parentCourse" else editorReturn
        return true
    }
}
