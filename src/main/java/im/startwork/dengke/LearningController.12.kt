// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private val parent = LearningParent()
    private val parentLibrary = LearningParentLibrary()
    private val parentHistory = LearningParentHistory()
    private val questionPreload = LearningQuestionPreload()
    private val taskInstallation = LearningTaskInstallation()
    private val challengeMenu = LearningChallengeMenu()
    private var baseURL = ""
    private var token = ""
    private var family = ""
    private var profile = JSONObject()
    private var childID = ""
    private var screen = ""
    private var catalog = emptyList<JSONObject>()
    private var snapshot = JSONObject()
    private var course = JSONObject()
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = JSONObject()
    private var resultOriginal = JSONObject()
    private var cardItems = emptyList<JSONObject>()
    private var cardIndex = 0
    private var studyItem = JSONObject()
    private var studySectionIndex = 0
    private var studyMaterial = JSONObject()
    private var studyMaterialSource: JSONObject? = null
    private var notebookOriginal = JSONObject()
    private var foreground = false
    /**
     * Tasks seen so far, keyed by string; warmQuestionContent reads them to list each course's
     * non-reset question ids.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    private val retiredTasks = mutableSetOf<String>()
    /**
     * Counter per "$scope|$id" key; invalidateCourseFiles raises it by one, so the first
     * invalidation stores 1.
     */
    private val courseFileEpochs = mutableMapOf<String, Int>()
    private val imageMedia = LearningImageMedia()
    private val courseCovers = LearningCourseCovers()
    private var busy = false
    /**
     * Raised when retirements arrive, which makes the isUnchanged check of any warm started before
     * that fail.
     */
    private var configurationEpoch = 0
    private var dailyReadRunning = false
    private var homeReady = false
    private var homeRefreshing = false
    private var networkUnavailable = false
    private var questionHint: OpenQuestionHint? = null
    private var readingUptime = false
    private var restoringHome = false
    private var sessionGeneration = 0
    private var trialSession: LearningTrialSession? = null
}
