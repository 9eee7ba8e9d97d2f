// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

internal class LearningController {
    private var token = ""
    private var family = ""
    private var profile = obj()
    private var childID = ""
    private var catalog = emptyList<JSONObject>()
    private var snapshot = obj()

    private var course = obj()
    /**
     * Keyed as "id:version", so id "a" at version 2 is stored under "a:2". Only
     * initializeParentTrial fills it, and every value is a deep copy.
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = obj()
    private var textAnswer = ""
    private var selected = emptyList<String>()
    private var activityTasks = emptyList<JSONObject>()
    private val activityStatistics = LearningActivitySync()
    internal val syncTrace = LearningSyncTrace()
    internal val syncDiagnostics = LearningSyncDiagnostics()
    private var homeReady = false
    /**
     * Goes up on every screen change made by the trial navigation methods below.
     */
    private var navigationVersion = 0
    private var busy = false
    private var supplementalLessonID = ""

    private var resultOriginal: JSONObject? = null
    private var notebookOriginal: JSONObject? = null
    private var readingControls = LearningReadingControls(this)
    private var reviewFeedback: JSONObject? = null
    private var foreground = false
    private var screen = "opening"

    /**
     * Each helper receives this controller and works through its internal members.
     */
    private val port = LearningHomeRefreshWork(this)
    private val parent = LearningParent(this)
    internal val parentMembership = LearningMembership(this)
    internal val parentPointTopUp = LearningMembership(this, topUp = true)
    internal val parentStorage = LearningStorage(this)
    internal val courseDownloads = LearningCourseDownloads(this)
    internal val taskInstallation = LearningTaskInstallation(this)
    internal val parentTrial = LearningParentTrial(this)
    internal val challengeMenu = LearningChallengeMenu(this)
}
