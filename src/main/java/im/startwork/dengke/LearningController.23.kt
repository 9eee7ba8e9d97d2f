// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Saves course and configuration changes from the parent side, prepares home course packages,
// and answers home course title, download and capability queries.
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val courseDownloads: LearningCourseDownloads,
    private val courseResidency: CourseResidency,
) {
    private var arrangementRefreshPending = false
    private var busy = false
    private var cachedCatalogDistribution: String? = null
    private var configurationEpoch = 0
    private var homeReady = false
    private var lastDailyAttempt: Long? = null
    private var pending = false
    private var snapshotVersion = 0
    private var syncingAnswers = false
    private var profile = JSONObject()
    private var childID = ""
    private var screen = ""
    private var catalog = emptyList<JSONObject>()
    private var snapshot = JSONObject()
    private var course = JSONObject()
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = JSONObject()
}
