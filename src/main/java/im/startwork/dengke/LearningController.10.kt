// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController {
    private lateinit var port: LearningHomeRefreshWork
    private lateinit var questionPreload: LearningQuestionPreload
    private var homeRead = 0
    private var homeReady = false
    private var homeRefreshing = false
    private lateinit var questionTransportFailures: MutableSet<String>
    private var reconnectRefreshPending = false
    private lateinit var rewards: LearningRewards
    private lateinit var appLock: LearningAppLock
    private lateinit var reports: LearningReports
    private lateinit var parentLibrary: LearningParentLibrary
    private lateinit var learningData: LearningData
    private lateinit var activityStatistics: LearningActivitySync
    private lateinit var slowAnswers: LearningChallengeSlowAnswers
    private lateinit var syncTrace: LearningSyncTrace
    private lateinit var courseDownloads: LearningCourseDownloads
    private lateinit var learningFeed: LearningFeed
    private lateinit var dayClock: LearningDayClock
    private lateinit var taskReturn: String
    private lateinit var supplementalLessonID: String
    private lateinit var practiceMenuReturn: String
    private var practiceRecommendedCount: Int? = null
    private var historyRangeOpen = false
    private lateinit var historyResume: JSONObject
    private var historyResumeLoading = false
    private var historyResumeFailed = false
    private lateinit var historyReader: LearningHistoryReader
    private lateinit var courseAuxReturns: MutableMap<String, String>
    private var historySelection: HistoryActivity? = null
    private lateinit var historyDetails: MutableMap<String, JSONObject>
    private lateinit var historyPendingCaches: MutableSet<String>
    private var historyDetailsLoading = false
    private var historyQuestionReader: HistoryQuestionReader? = null
    private lateinit var studyMaterial: JSONObject
    private var studyMaterialSource: JSONObject? = null
    private var studyTranscriptExpanded = false
    private var studyPracticeReadingsExpanded = false
    private lateinit var studyItem: JSONObject
    private var studySectionIndex = 0
    private var studyReadingsExpanded = false
    private lateinit var expandedDirectoryUnits: Set<String>
    private var readingUptime = false
    private lateinit var token: String
    private lateinit var childID: String
    private lateinit var screen: String
    private lateinit var catalog: List<JSONObject>
    private var cachedCatalogDistribution: String? = null
    private lateinit var choices: List<JSONObject>
    private lateinit var choiceLesson: JSONObject
    private var choiceInputCourse: JSONObject? = null
    private var busy = false
    private lateinit var snapshot: JSONObject
    private lateinit var course: JSONObject
    private lateinit var task: JSONObject
    private lateinit var activityTasks: List<JSONObject>
    private var pending = false
    private var cardIndex = 0
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var resultOriginal = JSONObject()
    private var resultOriginalReturn = "task"
    private var textAnswer = ""
    private lateinit var selected: List<String>
    private var cardItems: List<JSONObject> = emptyList()
    private lateinit var practiceKey: String
    private lateinit var narratedMaterials: Set<String>
    private lateinit var practiceResults: List<JSONObject>
    private lateinit var freeQuestions: List<JSONObject>
    private lateinit var practiceSources: List<JSONObject>
    private lateinit var selectedLessonID: String
    private var lessonPageReturn: LessonPageReturn? = null
    private lateinit var selectedVocabularyActivity: String
    private lateinit var journalRows: List<JSONObject>
    private lateinit var knownTasks: MutableMap<String, JSONObject>
    private lateinit var retiredTasks: MutableSet<String>
    private lateinit var enteredTasks: MutableSet<String>
    private lateinit var acknowledgedConflicts: MutableSet<String>
    private var draftEdits = 0
    private var notebookPickerState: NotebookFilterPicker? = null
    private lateinit var notebookPickerOwner: String
    private lateinit var notebookUndoID: String
    private var notebookOpenMistakes: Set<String>? = null
    private var syncingAnswers = false
    private lateinit var answerSyncMessage: String
    private var learningFailures = 0
    private lateinit var learningSyncMessage: String
    private var navigationVersion = 0
    private var configurationEpoch = 0
    private var foreground = false
    private var restoringHome = false
    private lateinit var presentedDay: String
}
