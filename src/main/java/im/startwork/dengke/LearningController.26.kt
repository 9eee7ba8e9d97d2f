// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private var busy = false
    private var knownTaskRevision = 0
    private var lessonPageReturn: LessonPageReturn? = null
    /**
     * Incremented on every course open. Async callbacks compare a captured copy against it to
     * detect that a newer navigation has replaced them.
     */
    private var navigationVersion = 0
    private var snapshotVersion = 0
    private var trialSession: LearningTrialSession? = null
    private var uptimeRequest = 0
    private val courseDownloads: LearningCourseDownloads
    private var taskReturn = "courses"
    private var supplementalLessonID = ""
    private var childID = ""
    private var screen = "courses"
    private var catalog: List<JSONObject> = emptyList()
    private var choices: List<JSONObject> = emptyList()
    private var choiceLesson: JSONObject = obj()
    private var snapshot: JSONObject = obj()
    private var course: JSONObject = obj()
    /**
     * Keyed as "id:version", for example "c1:3". acceptCourse writes every accepted package here,
     * and rememberLessonChoices looks up older versions by the same key.
     */
    private val coursePackages: MutableMap<String, JSONObject>
    private val courseResidency = CourseResidency()
    private var activityTasks: List<JSONObject> = emptyList()
    private var activityContinuation = ""
    private var selectedLessonID = ""
    private var selectedVocabularyActivity = "new"
    private var foreground = true
}
