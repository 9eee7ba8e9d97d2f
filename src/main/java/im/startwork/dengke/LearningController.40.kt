// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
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
    private var swipeMistakeID = ""
}
