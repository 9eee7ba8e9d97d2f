// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private var busy = false

    private var draftEdits = 0

    private var lessonPageReturn: LessonPageReturn? = null

    /**
     * Callbacks compare this against the value they captured earlier; a mismatch means a newer
     * navigation has started, and their results are ignored.
     */
    private var navigationVersion = 0

    private var notebookOpenMistakes: Set<String>? = null

    private var reviewQuestion: JSONObject? = null

    private var trialSession: LearningTrialSession? = null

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
}
