// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Part of the LearningController class. It covers the home summary, the course and vocabulary
// challenge entries, and the handling of vocabulary results. Members declared in other parts
// that this code uses:
//   fun projectedTasks(): List<JSONObject>
//   fun activityKey(value: JSONObject): String
//   internal val lessonOnlyHome: Boolean
//   fun entryCurrent(action: EntryAction): Boolean
//   internal val hasCurrentDailySnapshot: Boolean
//   fun showProjection(id: String, navigate: Boolean)
//   val context: String
//   fun update()
//   fun fail(text: String)
//   internal fun parentNavigate(value: String)
//   fun begin(): Boolean
//   internal fun requireCourseInstallation(): Boolean
//   fun unsupportedCourse(): List<String>
//   fun courseState(id: String): JSONObject          (id has a default)
//   fun dailyScore(id: String): JSONObject
//   fun reviewState(id: String): JSONObject
//   fun speedrunState(id: String): JSONObject
//   fun learningDay(): String
//   fun learningGeneration(id: String): Int          (id has a default)
//   fun currentLesson(): JSONObject?
//   fun createChallenge(choice: JSONObject)
//   fun openCourseMakeup(id: String, fromMenu: Boolean)
//   fun startVocabulary(activity: String, after: String)
//   fun resumeTask(id: String)
//   fun startMakeup(target: JSONObject, makeupTasks: List<JSONObject>, continuation: String)
//   fun withVocabularyResultsRead(tasks: List<JSONObject>, read: MutableList<JSONObject>, action: EntryAction, state: VocabularyEntryState, taskID: String, done: (List<JSONObject>) -> Unit, index: Int)
//   class EntryAction(context: String, navigationVersion: Int, courseID: String, version: Int, generation: Int, returnScreen: String, done: () -> Unit)
class LearningController {
    /**
     * While true, every entry point in this part returns without doing anything.
     */
    private var busy = false
    private var choiceInputCourse: JSONObject? = null
    private var navigationVersion = 0
    private var pendingRow: JSONObject? = null
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    private var trialSession: LearningTrialSession? = null
    private val courseEntryPreview = LearningLessonEntryPreview()
    /**
     * Set to "choices" or "course" just before a challenge or results view is opened from that
     * screen.
     */
    private var taskReturn = "home"
    private var supplementalLessonID = ""
    private var screen = "home"
    private var catalog = listOf<JSONObject>()
    private var choiceLesson: JSONObject? = null
    private var snapshot = JSONObject()
    private var course = JSONObject()
    /**
     * Keyed by course id, a colon and the enrolled version, for example "c1:3"; homeSummary falls
     * back to it when another course is loaded.
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = JSONObject()
    private var selectedLessonID = ""
    /**
     * Task objects by id; withVocabularyResults prefers these over the task objects in an entry
     * state.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    /**
     * Task ids; a results read that includes any of them is treated as stale.
     */
    private val retiredTasks = mutableSetOf<String>()
}
