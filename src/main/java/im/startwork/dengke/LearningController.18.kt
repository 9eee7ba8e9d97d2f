// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// Part 18 of 42 of the LearningController class. This part covers account deletion, app links,
// parent-side requests and router request handling. The other members it uses are declared in the
// other parts.
class LearningController {
    /**
     * Bridge for platform calls such as now, uuid, request and router requests; each call takes a
     * name, a JSON object and a reply callback.
     */
    private val port: LearningHomeRefreshWork
    private val parent: LearningParent
    private val rewards: LearningRewards
    /**
     * Incremented on every parentNavigate, so each screen change gets a new number.
     */
    private var navigationVersion = 0
    private val routerCenter: LearningRouterCenter
    private val parentDevices: LearningParentDevices
    /**
     * Compared by identity (!==) in cancelAccountDeletion to ignore replies meant for a pending
     * deletion that has since been replaced or cleared.
     */
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private val parentLibrary: LearningParentLibrary
    private var busy = false
    private var baseURL: String
    private var token: String
    private val syncTrace: LearningSyncTrace
    private var family: String
    private var screen: String
    private var routerCenterBaseURL: String
    private var configuredRouterOrigin: String
    private var routerLocalBaseURL: String
    private var restoringHome = false
    /**
     * Snapshotted by routerHTTP and compared in routerHTTPCurrent, so router replies from an older
     * session are discarded.
     */
    private var sessionGeneration = 0
}
