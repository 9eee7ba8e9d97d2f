/*
 * Holds the state behind the learning screens and decides how a requested task is opened.
 * enterTask maps a vocabulary request to its first unfinished task, may first read uncached tasks
 * from storage and then call itself again, opens buffered tasks locally, and otherwise posts an
 * enter request whose reply goes to receivedTask. navigationVersion and configurationEpoch are
 * read when an action starts and checked again when its callbacks run, so that results from an
 * outdated navigation are dropped. The derived properties read course, screen and journalRows, and
 * the lateinit fields must be assigned before any of these members run.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private var busy = false

    var cardIndex = 0
        private set

    /**
     * enterTask reads this before a cached read begins; if it has changed by the time the callback
     * runs, the task is not entered again.
     */
    private var configurationEpoch = 0

    var conflict = false
        private set

    private var draftEdits = 0

    internal var historyDaysScrollOffset = 0f

    var historyDetailsLoading = false
        private set

    private var historyQuestionReader: HistoryQuestionReader? = null

    internal var historyRangeOpen = false
        private set

    internal var historyResumeFailed = false
        private set

    internal var historyResumeLoading = false
        private set

    internal var historySelection: HistoryActivity? = null
        private set

    private var lessonPageReturn: LessonPageReturn? = null

    /**
     * Callbacks compare this against the value they captured earlier; a mismatch means a newer
     * navigation has started, and their results are ignored.
     */
    private var navigationVersion = 0

    private var notebookOpenMistakes: Set<String>? = null

    private var notebookPickerState: NotebookFilterPicker? = null

    var notebookSolidExpanded = false
        private set

    var pending = false
        private set

    var practiceIndex = 0
        private set

    var reviewFeedback: JSONObject? = null
        private set

    private var reviewQuestion: JSONObject? = null

    private var serverProgressReady = false

    var studyPracticeReadingsExpanded = false
        private set

    var studyReadingsExpanded = false
        private set

    var studySectionIndex = 0
        private set

    var studyTranscriptExpanded = false
        private set

    private var trialSession: LearningTrialSession? = null

    var wordsAlphabetical = false
        private set

    /**
     * These must be set before enterTask or most of the getters run, because reading a lateinit
     * property before it is assigned throws.
     */
    private lateinit var profile: JSONObject
    private lateinit var childID: String
    private lateinit var screen: String
    private lateinit var course: JSONObject
    private lateinit var task: JSONObject

    private var activityContinuation: String? = null

    var textAnswer = ""

    var selected: List<String> = emptyList()
        private set

    var practiceFeedback = ""
        private set

    private var freeQuestions: List<JSONObject> = emptyList()

    private var practiceReturn = ""

    var learningSyncMessage = ""
        private set

    var selectedLessonID = ""
        private set

    var selectedVocabularyActivity = ""
        private set

    var wordSearch = ""
        private set

    var wordFilter = ""
        private set

    var expandedWordID: String? = null
        private set

    var cardItems: List<JSONObject> = emptyList()
        private set

    var cardBritish = false
        private set

    private var cardPracticeOwner = ""

    var studyItem: JSONObject? = null
        private set

    var studyMaterial: JSONObject? = null
        private set

    internal val coursePicker = LearningCoursePicker()

    var historyPractice: JSONObject? = null
        private set

    internal var historyResume: JSONObject? = null
        private set

    var historyScope = ""
        private set
    var historyDay: String? = null
        private set
    var historyLesson: String? = null
        private set

    var notebookFilter = ""
        private set
    var notebookSearch = ""
        private set
    var notebookTime = ""
        private set
    var notebookType = ""
        private set
    var notebookLesson = ""
        private set

    var swipeMistakeID: String? = null
        private set

    var notebookOriginal: JSONObject? = null
        private set

    private var notebookPickerOwner: String? = null

    var notebookUndoID: String? = null
        private set

    private val learningFeed = LearningFeed()

    var historyLimit = 0
        private set

    var selectedHistoryDay: String? = null
        private set

    /**
     * historyDetailsCacheFailed is true whenever this set has any entries.
     */
    private val historyPendingCaches = mutableSetOf<String>()

    private var journalRows: List<JSONObject> = emptyList()

    private val knownTasks = mutableMapOf<String, JSONObject>()

    /**
     * enterTask refuses these IDs at the start and also re-checks them inside its cached-read
     * currency test.
     */
    private val retiredTasks = mutableSetOf<String>()

    /**
     * openSaved adds the IDs of every task it opens locally.
     */
    private var enteredTasks = mutableSetOf<String>()

    /**
     * Callers pass readCache as true. The recursive call after a cache read passes false, so each
     * entry reads the cache at most once.
     */
    private fun enterTask(requestedID: String, readCache: Boolean) {
        if (requestedID in retiredTasks) {
            fail("学习安排已变化，请返回课程选择新的活动。")
            return
        }
        val requested = knownTasks[requestedID]
        // A vocabulary activity opens at its unfinished task with the lowest sequence.
        val id = if (requested != null && requested.optString("kind") == "vocabulary" &&
            requested.optJSONObject("activityAssignment")?.optString("id").orEmpty().isNotEmpty()
        ) {
            // Example: if an activity has tasks with sequences 1 (complete), 2 and 3, the task
            // with sequence 2 opens. If every task is complete, or the group is empty, requestedID
            // is used.
            knownTasks.values
                .filter { value ->
                    activityKey(value) == activityKey(requested) &&
                        projection(value.optString("id")).optString("phase") != "complete"
                }
                .minByOrNull { value -> value.optInt("vocabularySequence") }
                ?.optString("id") ?: requestedID
        } else {
            requestedID
        }
        val version = navigationVersion
        val entry = knownTasks[id]
        // For vocabulary, every task in the same activity is considered. For other kinds only the
        // entry itself is, and an unknown ID gives an empty list.
        val tasks = if (entry != null && entry.optString("kind") == "vocabulary") {
            knownTasks.values.filter { value -> activityKey(value) == activityKey(entry) }
        } else {
            listOfNotNull(entry)
        }
        // The cache is read only when at least one task cannot be buffered. An empty task list
        // skips this step.
        if (readCache && tasks.isNotEmpty() && tasks.any { value -> !canBuffer(value) }) {
            val epoch = configurationEpoch
            val action = EntryAction(
                context, version, course.optString("id"), course.optInt("version"), learningGeneration(), screen
            ) {}
            // The cached result is applied only if the navigation, the configuration epoch and the
            // retirement state all match what they were when the read began.
            fun current(): Boolean = entryCurrent(action) && epoch == configurationEpoch && requestedID !in retiredTasks
            readCachedTasks(tasks, ::current) { values ->
                rememberTasks(values)
                enterTask(requestedID, false)
            }
            return
        }
        // Buffered tasks can be opened locally when every question is already cached.
        val saved = entry != null && !entry.optBoolean("isReset") &&
            profile.opt("challengeCodeRequired") == false &&
            tasks.all { value -> canBuffer(value) } &&
            (entry.optString("kind") != "vocabulary" ||
                entry.optJSONObject("activityAssignment")?.let { assignment ->
                    tasks.sumOf { value -> strings(value, "questionIDs").size } == assignment.optInt("questionCount")
                } == true)

        // This does nothing once navigationVersion has moved on. It clears the feedback and the
        // answer fields and bumps draftEdits before restoreDraft runs.
        fun openSaved() {
            if (version == navigationVersion) {
                enteredTasks.addAll(tasks.map { value -> value.optString("id") })
                showProjection(id, true)
                reviewFeedback = null
                reviewQuestion = null
                textAnswer = ""
                selected = emptyList()
                draftEdits++
                busy = false
                restoreDraft()
                update()
            }
        }

        // Saved vocabulary, review and speedrun tasks open without a network call. Saved tasks of
        // other kinds still make the request, and openSaved is handed to it.
        if (saved && entry?.optString("kind") in listOf("vocabulary", "review", "speedrun")) {
            openSaved()
            return
        }
        // The navigate flag is computed when the reply arrives, so a reply to an outdated
        // navigation is received but does not navigate.
        request(
            "tasks/$id/enter",
            obj(
                "capabilities" to arr(capabilities),
                "prefetchActivity" to true,
                "localGrading" to true,
                "bufferedReview" to true,
                "includeChallengePosition" to !isParentTrial,
                "challengeContinuation" to activityContinuation
            ),
            if (saved) ::openSaved else null,
            true
        ) { value ->
            receivedTask(value, navigate = version == navigationVersion)
        }
    }

    /**
     * False until server progress is marked ready, and always false for a task that is a reset.
     */
    val canUseServerProgress: Boolean
        get() = serverProgressReady && !task.optBoolean("isReset")

    /**
     * Uses the history reader's resident count when a reader exists, and otherwise the number of
     * free questions held.
     */
    internal val practiceResidentBodyCount: Int
        get() = historyQuestionReader?.residentBodyCount ?: freeQuestions.size

    /**
     * Counts only the journal rows that are marked as learning and are still in the pending state.
     */
    val learningPendingCount: Int
        get() = journalRows.count { entry ->
            entry.optBoolean("learning") && entry.optString("state") == "pending"
        }

    private val isStandaloneLesson: Boolean get() = lessonPageReturn != null
    /**
     * True for a standalone lesson. Otherwise it needs a trial session with the student
     * experience, a selected lesson and a course whose mode is not vocabulary.
     */
    internal val lessonOnlyHome: Boolean
        get() = isStandaloneLesson || (trialSession?.studentExperience == true && selectedLessonID.isNotEmpty() && course.optString("mode") != "vocabulary")
    /**
     * Also requires a trial draft and a current lesson with at least one question. A standalone
     * lesson never qualifies.
     */
    internal val draftLessonChallenge: Boolean
        get() = lessonOnlyHome && !isStandaloneLesson && trialSession?.draft != null &&
            !currentLesson()?.let { lesson -> objects(lesson, "questions") }.isNullOrEmpty()

    /**
     * All conditions must hold: the owner is set and matches the current card identity, practice
     * returns to cards, and the screen is one of the three practice screens.
     */
    internal val isCardPractice: Boolean
        get() = cardPracticeOwner.isNotEmpty() && cardPracticeOwner == cardIdentity() && practiceReturn == "cards" && screen in listOf("practice", "practiceComplete", "practiceQuestions")

    /**
     * Counts the resumable IDs that HistoryPracticeRound reads for the current course, version and
     * generation.
     */
    internal val historyResumeCount: Int get() = HistoryPracticeRound.readIDs(historyResume, course.optString("id"), course.optInt("version"), learningGeneration()).size
    internal val historyPracticeCount: Int get() = strings(historyPractice, "questionIDs").size
    /**
     * An unrecognised scope falls back to the recommended-review title. For the lesson scope, a
     * lesson ID that is not found gives an empty title.
     */
    internal val historyRangeTitle: String get() = when (historyScope) {
        "day" -> historyPracticeDayTitle(historyDay)
        "lesson" -> objects(course, "lessons").firstOrNull { lesson -> lesson.optString("id") == historyLesson }?.optString("title").orEmpty()
        "all" -> "全部已学"
        else -> "推荐复习"
    }
    /**
     * Defaults to the current scope. The wording for the all scope and the default scope changes
     * when the course mode is vocabulary.
     */
    internal fun historyRangeDescription(range: String = historyScope): String = when (range) {
        "day" -> "这一天学过的内容"
        "lesson" -> "这个课时学过的内容"
        "all" -> if (course.optString("mode") == "vocabulary") "学过的所有单词" else "学过的所有内容"
        else -> if (course.optString("mode") == "vocabulary") "优先到期的词和没记牢的词" else "优先到期和需要巩固的内容"
    }
    internal val notebookToday: String get() = learningDay()
    /**
     * On the notebook screen this is computed from the notebook entries. On any other screen it is
     * the stored set, or empty when none is stored.
     */
    val expandedMistakes: Set<String> get() = if (screen == "notebook") expandedNotebookMistakes(notebookEntries()) else notebookOpenMistakes.orEmpty()
    /**
     * Because navigationVersion is part of the key, any navigation, or any change of course or
     * generation, invalidates a picker that was opened earlier.
     */
    private fun notebookPickerContext(): String = context + "|" + learningKey() + "|" + navigationVersion

    // The picker only belongs to the notebook screen it was opened from.
    internal val notebookPicker: NotebookFilterPicker?
        get() {
            // Example: if a picker is opened and the user then navigates, navigationVersion
            // changes, the owner no longer matches, and this returns null even though the state is
            // still held.
            val picker = notebookPickerState
            return if (picker != null && screen == "notebook" && notebookPickerOwner == notebookPickerContext()) picker else null
        }
    private val notebookPickerOpen: Boolean get() = notebookPicker != null

    /**
     * The feed key combines course ID, version and learning generation, so each generation's
     * journal is tracked separately.
     */
    private fun learningKey(): String = learningFeed.key(course.optString("id"), course.optInt("version"), learningGeneration())

    /**
     * Nothing is loaded while the course has no ID.
     */
    private fun loadCourseLearning() {
        if (course.optString("id").isNotEmpty()) {
            learningFeed.load(scope, childID, course.optString("id"), course.optInt("version"), learningGeneration()) { journalRows }
        }
    }

    /**
     * True while the feed is still reading data for the current learning key.
     */
    internal val notebookLoading: Boolean get() = learningFeed.reading(learningKey())

    /**
     * Speech stops first unless the caller opts out. Guest families reload the local feed and the
     * history. All other users sync with the current journal rows.
     */
    fun refreshCourseLearning(stopPlayback: Boolean = true) {
        if (stopPlayback) {
            stopSpeech()
        }
        if (isGuestFamily) {
            loadCourseLearning()
            refreshHistoryRead()
            return
        }
        learningFeed.sync(scope, childID, course.optString("id"), course.optInt("version"), learningGeneration(), journalRows)
    }

    val historyDetailsCacheFailed: Boolean get() = historyPendingCaches.isNotEmpty()
}
