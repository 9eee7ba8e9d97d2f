/*
 * Drives the history-practice and mistake-notebook screens of the learning controller.
 * historyPracticeMenu switches to the history screen, builds a practice pack and loads any saved
 * round in the background. startHistoryPractice then starts that round, either fresh or resumed.
 * allNotebookEntries merges stored mistakes with matching journal answers. notebookRange,
 * notebookEntries and notebookPracticeEntries narrow that list in layers. Filter pickers carry a
 * numbered identity, so closes and picks from an outdated picker are ignored, and every notebook
 * change goes through notebookChanged.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file shows part 40 of 42 of the LearningController class. It covers the history practice
// menu and start, the notebook list with its filters, range, lessons and types, and the notebook
// picker and expansion state. Members declared in other parts and used here:
//   val capabilities: List<String> (companion)
//   internal val browsingSupplemental: Boolean
//   fun setMessage(value: String)
//   internal val notebookToday: String
//   val expandedMistakes: Set<String>
//   fun notebookPickerContext(): String
//   internal val notebookPicker: NotebookFilterPicker?
//   val notebookPickerOpen: Boolean
//   fun learningKey(): String
//   fun loadCourseLearning()
//   val scope: String
//   fun update()
//   fun local(action: String, body: JSONObject, onStart = ..., isCurrent: () -> Boolean, onFailure: () -> Unit, onSuccess: (JSONObject) -> Unit)
//   fun parseSaved(response: JSONObject): JSONObject
//   internal fun requireCourseInstallation(): Boolean
//   fun courseState(): JSONObject
//   fun learningGeneration(): Int
//   fun practiceIndex(): LocalPracticeIndex
//   fun localPracticePack(range: String, day: String, lesson: String): JSONObject
//   fun startPractice(questions: List<JSONObject>, materials: List<JSONObject>, identity: String, lessonIDs = ..., origin: String, restart: Boolean, review = ..., onStarted = ...)
//   fun historyPracticeIdentity(): String
//   fun historyPracticeKey(): String
//   fun syncNotebookAudio()
//   fun stopSpeech()
class LearningController {
    companion object {
        fun getCapabilities(): List<String> = capabilities
    }

    private var busy: Boolean
    private var foreground: Boolean
    private var screen = "courseList"
    private var course: JSONObject
    private val learningFeed: LearningFeed
    private var journalRows: List<JSONObject>
    private var practiceIndex: Int
    /**
     * Raised each time the history menu opens; the async load compares it with the value it
     * captured and drops stale responses.
     */
    private var navigationVersion = 0
    /**
     * Records the screen the notebook returns to. It defaults to course until notebook() stores
     * the screen it was opened from.
     */
    private val courseAuxReturns = mutableMapOf("notebook" to "course")

    /**
     * Pack from localPracticePack; its questionIDs feed a fresh history start.
     */
    private var historyPractice = obj()
    private var historyScope = "date"
    private var historyDay = ""
    private var historyLesson = ""
    private var historyRangeOpen = false
    /**
     * The saved round accepted for resuming, or an empty object when none qualifies.
     */
    private var historyResume = obj()
    private var historyResumeLoading = false
    private var historyResumeFailed = false
    private var notebookFilter = "全部"
    private var notebookSearch = ""
    /**
     * Counter that hands each new picker its identity.
     */
    private var notebookPickerRequest: Int
    private var notebookPickerState: NotebookFilterPicker?
    private var notebookPickerOwner: String
    private var notebookTime = "all"
    private var notebookType = "all"
    private var notebookLesson = "all"
    private var notebookSolidExpanded = false
    /**
     * Null means the user has not toggled any entry yet, so expandedNotebookMistakes falls back to
     * its default.
     */
    private var notebookOpenMistakes: Set<String>? = null
    private var swipeMistakeID = ""

    /**
     * Resets the range picker and stores scope, day and lesson before the pack is built. The
     * loading flag is set before the first update so the start action stays blocked until the load
     * settles.
     */
    fun historyPracticeMenu(scope: String, day: String, lessonID: String) {
        if (busy || browsingSupplemental || !requireCourseInstallation()) return
        stopSpeech()
        historyRangeOpen = false
        historyScope = scope
        historyDay = day
        historyLesson = lessonID
        val navigation = ++navigationVersion
        screen = "historyPractice"
        historyPractice = localPracticePack(scope, day, lessonID)
        historyResume = obj()
        historyResumeLoading = true
        historyResumeFailed = false
        update()
        // isCurrent discards the response if another menu opened since, the screen changed, or the
        // app left the foreground.
        local("load", obj("scope" to this.scope, "key" to historyPracticeKey()), isCurrent = {
            navigationVersion == navigation && screen == "historyPractice" && foreground
        }, onFailure = {
            historyResumeLoading = false
            historyResumeFailed = true
            update()
        }) { response ->
            val saved = parseSaved(response)
            // Rebuilds the saved question IDs against the current course id, version and learning
            // generation.
            val ids = HistoryPracticeRound.readIDs(saved, course.optString("id"),
                course.optInt("version"), learningGeneration())
            val fixed = practiceIndex().fixedQuestions(ids)
            val session = HistoryPracticeRound(course.optString("id"), course.optInt("version"),
                learningGeneration(), ids)
            val version = obj("version" to course.optInt("version"))
            // A saved round is offered only if it is not complete, all its IDs resolve to fixed
            // questions, and it matches a session built with one version object per ID. For
            // example, 3 IDs give 3 copies of the version object. Otherwise resume is cleared.
            historyResume = if (!saved.optBoolean("complete") && fixed != null && session.matches(
                    saved, fixed, List(ids.size) { version }
                )
            ) saved else obj()
            historyResumeLoading = false
            update()
        }
    }
    /**
     * Refuses while the range picker is open, the resume load is pending or failed, or the
     * controller is busy. A resume replays historyResume's IDs; otherwise the pack's questionIDs
     * start a restart.
     */
    fun startHistoryPractice(resume: Boolean = false) {
        if (screen != "historyPractice" || historyRangeOpen || historyResumeLoading || historyResumeFailed || busy) return
        val ids = if (resume) HistoryPracticeRound.readIDs(historyResume, course.optString("id"),
            course.optInt("version"), learningGeneration()) else strings(historyPractice, "questionIDs")
        // A null from fixedQuestions ends the call without starting anything.
        val fixed = practiceIndex().fixedQuestions(ids) ?: return
        startPractice(
            fixed, objects(course, "materials"), historyPracticeIdentity(),
            origin = "historyPractice", restart = !resume
        )
    }
    /**
     * The return screen is kept only when the notebook opens from one of these four screens. The
     * notebook is then reopened with every filter, search, picker, expansion and swipe state
     * reset.
     */
    fun notebook() {
        if (busy) return
        courseAuxReturns["notebook"] = if (screen in listOf(
                "courseOverview", "contentLearning", "lessonLearning", "practiceMenu"
            )
        ) screen else "course"
        stopSpeech()
        notebookPickerRequest++
        notebookPickerState = null
        notebookPickerOwner = ""
        notebookFilter = "全部"
        notebookSearch = ""
        notebookTime = "all"
        notebookType = "all"
        notebookLesson = "all"
        notebookSolidExpanded = false
        notebookOpenMistakes = null
        swipeMistakeID = ""
        setMessage("")
        screen = "notebook"
        loadCourseLearning()
        update()
    }
    /**
     * Mistakes come from learningFeed when it has a checkpoint for this key and returns a list.
     * Otherwise they come from the course state's mistakePractice. Answers keep only learning
     * journal rows submitted for this course id and the current learning generation.
     */
    fun allNotebookEntries(): List<JSONObject> {
        val checkpoint = learningFeed.checkpoint(learningKey())
        val mistakes = (if (checkpoint != null) learningFeed.mistakes(learningKey()) else null)
            ?: objects(courseState(), "mistakePractice")
        val answers = journalRows
            .filter { it.optBoolean("learning") }
            .filter {
                val submission = submission(it)
                submission.optString("courseID") == course.optString("id") &&
                    submission.optInt("learningGeneration") == learningGeneration()
            }
            .map { entry ->
                if (entry.optJSONObject("question") != null ||
                    submission(entry).optString("kind") != "practice"
                ) return@map entry
                val source = submission(entry)
                val mistake = mistakes.firstOrNull {
                    it.optString("id") == source.optString("mistakeSourceID") &&
                        it.optInt("version") == source.optInt("version")
                } ?: return@map entry
                // The row is copied through its string form, so the journal row itself never gains
                // the mistake's question, materials and lesson fields.
                JSONObject(entry.toString()).apply {
                    put("question", mistake.optJSONObject("question"))
                    put("materials", arr(objects(mistake, "materials")))
                    put("lessonID", mistake.optString("lessonID"))
                    put("lessonTitle", mistake.optString("lessonTitle"))
                }
            }
        // The covered set from learningFeed is handed to projectNotebook along with mistakes and
        // answers.
        val mastered = learningFeed.covered(learningKey())
        return projectNotebook(mistakes, answers, mastered)
    }
    /**
     * An entry must pass the time window on its lastWrongDay and the type filter, which matches
     * either the type title or the raw type. It must also pass the lesson filter and a trimmed,
     * case-insensitive search over prompt and lesson title.
     */
    fun notebookRange(): List<JSONObject> = allNotebookEntries().filter {
        val question = it.optJSONObject("question") ?: obj()
        notebookTimeIncludes(it.optString("lastWrongDay"), notebookToday, notebookTime) &&
            (notebookType == "all" || questionTypeTitle(question) == notebookType ||
                question.optString("type") == notebookType) &&
            (notebookLesson == "all" || it.optString("lessonID") == notebookLesson) &&
            (notebookSearch.isBlank() || "${question.optString("prompt")} ${
                it.optString("lessonTitle")}".contains(notebookSearch.trim(), true))
    }
    /**
     * The 全部 value lets every status through; any other value must equal the entry's notebook
     * status.
     */
    fun notebookEntries(): List<JSONObject> = notebookRange().filter {
        notebookFilter == "全部" || it.optJSONObject("notebook")?.optString("status") == notebookFilter
    }
    /**
     * Solid entries are left out of practice unless the status filter is solid itself.
     */
    fun notebookPracticeEntries(): List<JSONObject> = notebookEntries().filter {
        notebookFilter == "solid" || it.optJSONObject("notebook")?.optString("status") != "solid"
    }
    /**
     * Keeps the first entry for each non-empty lessonID, in order of first appearance.
     */
    fun notebookLessons(): List<JSONObject> =
        allNotebookEntries().filter { it.optString("lessonID").isNotEmpty() }
            .distinctBy { it.optString("lessonID") }
    /**
     * One question per type title, ordered by the fixed list. Titles not in the list get 99, so
     * they sort after all nine and keep their relative order.
     */
    fun notebookTypes(): List<JSONObject> =
        allNotebookEntries().mapNotNull { it.optJSONObject("question") }
            .distinctBy { questionTypeTitle(it) }.sortedBy {
                listOf("单选题", "多选题", "判断题", "填空题", "简答题", "名词解释题",
                    "英译汉题", "计算题", "材料题").indexOf(questionTypeTitle(it))
                    .let { index -> if (index == -1) 99 else index }
            }

    /**
     * Once notebookOpenMistakes is set, even an empty set overrides the first-entry default.
     */
    internal fun expandedNotebookMistakes(entries: List<JSONObject>): Set<String> =
        // Until the user toggles an entry, the first entry's question starts expanded.
        notebookOpenMistakes
            ?: entries.firstOrNull()?.optJSONObject("question")?.let {
                setOf(notebookKey(it))
            }.orEmpty()

    /**
     * Shared side effects of every notebook change: speech stops, any swiped row closes and
     * notebook audio resyncs. The update runs only when notify is set.
     */
    private fun notebookChanged(notify: Boolean) {
        stopSpeech()
        swipeMistakeID = ""
        syncNotebookAudio()
        if (notify) update()
    }

    fun filterNotebook(value: String, notify: Boolean = true) {
        // Choosing the active status again toggles back to 全部.
        notebookFilter = if (notebookFilter == value) "全部" else value
        notebookChanged(notify)
    }

    fun searchNotebook(value: String, notify: Boolean = true) {
        notebookSearch = value
        notebookChanged(notify)
    }

    /**
     * Each parameter defaults to its current value, so a caller can change one dimension and keep
     * the other two.
     */
    fun setNotebookRange(
        time: String = notebookTime,
        type: String = notebookType,
        lesson: String = notebookLesson,
        notify: Boolean = true
    ) {
        notebookTime = time
        notebookType = type
        notebookLesson = lesson
        notebookChanged(notify)
    }

    /**
     * Any dimension other than time or type reads the lesson value.
     */
    internal fun notebookPickerValue(dimension: String): String = when (dimension) {
        "time" -> notebookTime
        "type" -> notebookType
        else -> notebookLesson
    }

    /**
     * Type options use the title as both value and label. Lesson options are sorted by id and fall
     * back to the id when the title is empty. An unknown dimension yields no options.
     */
    internal fun notebookPickerOptions(dimension: String): List<Pair<String, String>> = when (dimension) {
        "time" -> listOf(
            "all" to "全部时间", "today" to "今天",
            "week" to "近 7 天", "month" to "近 30 天"
        )
        "type" -> listOf("all" to "全部题型") +
            notebookTypes().map { questionTypeTitle(it).let { title -> title to title } }
        "lesson" -> listOf("all" to "全部课时") +
            notebookLessons().sortedBy { it.optString("lessonID") }.map {
                it.optString("lessonID") to it.optString("lessonTitle")
                    .ifEmpty { it.optString("lessonID") }
            }
        else -> emptyList()
    }

    /**
     * Shows the label of the current value. When that value is not among the options, the first
     * option's label is used, and an empty string when there are none.
     */
    internal fun notebookPickerLabel(dimension: String): String {
        val options = notebookPickerOptions(dimension)
        return options.firstOrNull { it.first == notebookPickerValue(dimension) }?.second
            ?: options.firstOrNull()?.second.orEmpty()
    }

    /**
     * Opens only on the foreground notebook screen, when not busy and no picker is open. The owner
     * context is recorded and a fresh identity is taken from the counter.
     */
    fun chooseNotebookFilter(dimension: String) {
        if (busy || !foreground || screen != "notebook" || notebookPickerOpen) return
        val options = notebookPickerOptions(dimension)
        if (options.isEmpty()) return
        stopSpeech()
        swipeMistakeID = ""
        notebookPickerOwner = notebookPickerContext()
        notebookPickerState = NotebookFilterPicker(
            ++notebookPickerRequest, dimension,
            when (dimension) {
                "time" -> "最近一次答错在什么时候"
                "type" -> "选择题型"
                else -> "选择课时"
            },
            options, notebookPickerValue(dimension)
        )
        update()
    }

    /**
     * A close whose identity does not match the active picker is ignored, so a late close from an
     * older picker leaves the current one open.
     */
    internal fun closeNotebookFilter(identity: Int) {
        val active = notebookPicker
        if (active?.identity == identity) {
            syncNotebookAudio()
            notebookPickerState = null
            notebookPickerOwner = ""
            update()
        }
    }

    /**
     * The pick must come from the active picker, with a value among its options, while the
     * controller is foreground and idle. The picker is cleared before the value is applied.
     */
    internal fun pickNotebookFilter(identity: Int, value: String) {
        val active = notebookPicker ?: return
        if (active.identity != identity || busy || !foreground ||
            active.options.none { it.first == value }
        ) return
        syncNotebookAudio()
        notebookPickerState = null
        notebookPickerOwner = ""
        // The range is applied with notify false, so no update call is made here.
        when (active.dimension) {
            "time" -> setNotebookRange(time = value, notify = false)
            "type" -> setNotebookRange(type = value, notify = false)
            "lesson" -> setNotebookRange(lesson = value, notify = false)
        }
    }

    /**
     * Opens the picker on the time dimension.
     */
    fun notebookFilters() = chooseNotebookFilter("time")

    fun toggleSolid(notify: Boolean = true) {
        notebookSolidExpanded = !notebookSolidExpanded
        notebookChanged(notify)
    }

    /**
     * Flips the value's membership in expandedMistakes and stores the result, which switches off
     * the first-entry default from then on.
     */
    fun expandMistake(value: String, notify: Boolean = true) {
        notebookOpenMistakes = expandedMistakes.let {
            if (it.contains(value)) it - value else it + value
        }
        notebookChanged(notify)
    }
}
