/*
 * Drives the learning home screen: it loads the enrolled course catalog and a learning snapshot
 * for the current child, folds them into controller state, writes a home archive through local
 * storage and then reads the rewards balance. Each home read records a generation, context,
 * navigation version, configuration epoch and snapshot version, and drops or releases itself once
 * any of them moves. The snapshot reader asks for the newer sync format first and falls back to a
 * legacy query on 404/405 or for parent trials. A silent refresh waits in a HomeRefreshWait until
 * no other work is running. Two gate methods flush buffered work and report whether pending
 * journal rows still block parent configuration or a course update.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * coursePackages and knownTasks are mutable maps passed in by the caller. coursePackages goes into
 * every home archive, and knownTasks links a task id to its course in prepareCourseUpdate.
 */
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val rewards: LearningRewards,
    private val reports: LearningReports,
    private val homeHistory: LearningHomeHistory,
    private val coursePackages: MutableMap<String, JSONObject>,
    private val knownTasks: MutableMap<String, JSONObject>
) {
    private var token = ""
    private var family = ""
    private var profile = JSONObject()
    /**
     * Every request path includes childID, and a sync response is rejected unless its childID
     * matches the value captured when the request started.
     */
    private var childID = ""

    /**
     * The code uses three values here. Silent refresh only runs on "courses",
     * refreshCourseOverview only on "course", and fetchHome switches to "courses" unless it keeps
     * the current navigation.
     */
    private var screen = "home"
    private var catalog: List<JSONObject> = emptyList()
    private var snapshot: JSONObject? = null
    private var journalRows: List<JSONObject> = emptyList()
    private var busy = false
    private var homeReady = false
    private var restoringHome = false
    private var foreground = true
    private var pending = false
    private var syncingAnswers = false
    private var syncingLearning = false

    private var dailyReadRunning = false
    private var refreshing = false
    private var homeRefreshing = false
    private var manualHomeRefresh = false
    private var loginSubmitting = false
    /**
     * A generation counter that fetchHome increments for each read. A read whose number is no
     * longer the latest fails current().
     */
    private var homeRead = 0
    /**
     * fetchHome re-captures this after its own cache restore and acceptSnapshot, so only a change
     * made by other code invalidates an ongoing read.
     */
    private var snapshotVersion = 0
    private var cachedCatalogDistribution: String? = null
    private var navigationVersion = 0
    private var configurationEpoch = 0
    private var homeRefreshWait: HomeRefreshWait? = null
    private var manualHomeOwner: HomeRefreshWait? = null

    /**
     * Returns true while the wait must keep polling. It returns false when there is no wait, when
     * the wait became stale and was cancelled, or when the fetch has just started.
     */
    internal fun advanceHomeRefreshWait(): Boolean {
        val waiting = homeRefreshWait ?: return false
        if (!homeRefreshCurrent(waiting)) {
            cancelHomeRefresh()
            update()
            return false
        }
        // Any foreground, sync, daily-read, refresh or port work in flight keeps the wait parked
        // rather than starting a competing read.
        if (
            busy ||
            syncingAnswers ||
            syncingLearning ||
            dailyReadRunning ||
            refreshing ||
            port.active
        ) {
            return true
        }
        // The wait is cleared before fetchHome so that a re-entrant call finds nothing to advance
        // and cannot start a second read.
        homeRefreshWait = null
        setMessage("")
        fetchHome(retainNavigation = false, silently = true)
        return false
    }

    /**
     * A non-silent call cancels any parked wait and fetches at once if begin() allows it. A silent
     * call only queues a wait, and only under the conditions checked below.
     */
    fun refresh(silently: Boolean = false) {
        homeHistory.refresh(true)
        if (restoringHome) return
        if (!silently) {
            cancelHomeRefresh()
            syncStatistics()
            if (begin()) fetchHome()
            return
        }
        if (
            isParentTrial() ||
            !foreground ||
            screen != "courses" ||
            token.isEmpty() ||
            manualHomeRefresh
        ) {
            return
        }
        // This stays set while the queued refresh is owned, so repeated silent calls stop at the
        // guard above instead of stacking waits.
        manualHomeRefresh = true
        val waiting = HomeRefreshWait(getContext(), navigationVersion, configurationEpoch)
        homeRefreshWait = waiting
        manualHomeOwner = waiting
        homeRefreshing = true
        syncStatistics()
        update()
        // Tries the wait immediately; if nothing is busy the fetch starts in this same call.
        advanceHomeRefreshWait()
    }

    private fun readLearningSnapshot(
        current: () -> Boolean = { true },
        done: (JSONObject, JSONObject?) -> Unit
    ) {
        // The child id is captured now so a child switch during the request is caught by the
        // childID check in readLearningSnapshotDeliver.
        val requestedChildID = childID
        if (isParentTrial()) {
            readLearningSnapshotLegacy(requestedChildID, current, done)
            return
        }
        val requestBody = obj(
            "format" to "localFirstSnapshot@1",
            "childID" to requestedChildID,
            "taskStates" to true
        )
        authorized("sync", requestBody, current = current) { response ->
            if (current() && response.optInt("status") in listOf(404, 405)) {
                readLearningSnapshotLegacy(requestedChildID, current, done)
            } else {
                readLearningSnapshotDeliver(
                    requestedChildID,
                    done,
                    "localFirstSnapshot@1",
                    response,
                    true
                )
            }
        }
    }

    /**
     * Calls done(response, null) for any response that is not usable. Otherwise it calls
     * done(response, sync), with task states merged into tasks when requested.
     */
    private fun readLearningSnapshotDeliver(
        requestedChildID: String,
        done: (JSONObject, JSONObject?) -> Unit,
        requestedFormat: String,
        response: JSONObject,
        mergeTaskStates: Boolean = false
    ) {
        val sync = decoded(response)
        val succeeded = response.optInt("status") in 200..299
        // For example, status 200 with a different childID, with courses or tasks missing, or with
        // an unparseable serverTime still yields a null sync.
        if (
            !succeeded ||
            sync.optString("childID") != requestedChildID ||
            sync.optJSONArray("courses") == null ||
            sync.optJSONArray("tasks") == null ||
            shanghaiDay(sync.optString("serverTime")) == null
        ) {
            done(response, null)
            return
        }
        if (mergeTaskStates) {
            val mergedSync = if (sync.optString("format") == requestedFormat) sync else null
            if (
                mergedSync?.optJSONArray("taskStates") == null ||
                    mergedSync.optJSONArray("courseIDs") == null
            ) {
                done(response, null)
                return
            }
            val requestedCourseIDs = strings(mergedSync, "courseIDs")
            val responseCourseIDs = objects(mergedSync, "courses").map { it.optString("courseID") }
            // The comparison is ordered: requested ["a","b"] against returned courses ["b","a"] is
            // rejected.
            if (requestedCourseIDs != responseCourseIDs) {
                done(response, null)
                return
            }
            // Task states and tasks are merged by id; a full task replaces its state entry.
            val byID = objects(mergedSync, "taskStates")
                .associateBy { it.optString("id") }.toMutableMap()
            // Example: taskStates [t1, t2] and tasks [t1 full] give tasks [t1 full, t2]. A
            // replaced id keeps its position in the map, and task ids not found in taskStates are
            // appended at the end.
            objects(mergedSync, "tasks").forEach { task -> byID[task.optString("id")] = task }
            mergedSync.put("tasks", arr(byID.values))
            // mergedSync is the same object as sync, so the sync passed to done carries the merged
            // tasks.
            mergedSync.put("taskStates", null)
        }
        done(response, sync)
    }

    /**
     * Sends the child id as a query with no request body and never merges task states.
     */
    private fun readLearningSnapshotLegacy(
        requestedChildID: String,
        current: () -> Boolean,
        done: (JSONObject, JSONObject?) -> Unit
    ) {
        authorized("sync?childID=$requestedChildID", null, current = current) { response ->
            readLearningSnapshotDeliver(
                requestedChildID,
                done,
                "localFirstSnapshot@1",
                response
            )
        }
    }

    /**
     * A status of 0 is treated as no network; otherwise the server's error text is used, or a
     * generic load-failure message if it is empty.
     */
    private fun snapshotError(response: JSONObject): String = when {
        response.optString("failure") == "response_too_large" ->
            "服务返回的数据过大，请稍后重试。"
        response.optInt("status") == 0 ->
            "网络暂不可用，已保存的学习内容仍保留。可联网后重试。"
        else -> decoded(response).optString("error").ifEmpty { "课程加载失败，请稍后重试。" }
    }

    /**
     * Runs only on the course screen and only if begin() succeeds. busy is cleared only after the
     * archive is saved and the rewards reply arrives, and a 401 expires the session instead.
     */
    fun refreshCourseOverview() {
        syncStatistics()
        if (screen != "course" || !begin()) return
        readLearningSnapshot { response, sync ->
            if (response.optInt("status") == 401) {
                expireSession()
                return@readLearningSnapshot
            }
            if (sync == null) {
                fail(snapshotError(response))
                return@readLearningSnapshot
            }
            acceptSnapshot(sync)
            rememberTasks(objects(sync, "tasks"))
            homeReady = true
            saveHome {
                request("rewards?childID=$childID") { award ->
                    setWallet(award.optInt("availablePoints"))
                    busy = false
                    refreshCourseLearning()
                    update()
                }
            }
        }
    }

    /**
     * Runs in this order: optional cache restore, catalog, snapshot, package preparation, archive
     * save, rewards, content warm-up, then a second save.
     */
    private fun fetchHome(retainNavigation: Boolean = false, silently: Boolean = false) {
        val generation = ++homeRead
        val requestedContext = getContext()
        val requestedNavigation = navigationVersion
        val requestedEpoch = configurationEpoch
        var requestedSnapshotVersion = snapshotVersion
        homeRefreshing = true
        if (!retainNavigation) {
            screen = "courses"
            loginSubmitting = false
            // busy is set only when no home content is loaded yet, so a home that is already shown
            // stays usable while it refreshes.
            busy = !homeReady
            update()
        }

        // Whether this read still owns the home screen; a read that lost it releases the refresh state.
        fun current(): Boolean {
            if (generation == homeRead && requestedContext == getContext()) {
                if (
                    requestedNavigation == navigationVersion &&
                    requestedEpoch == configurationEpoch &&
                    requestedSnapshotVersion == snapshotVersion
                ) {
                    return true
                }
                homeRefreshing = false
                // A read invalidated only by an epoch or snapshot change clears busy. That happens
                // only if the user is still on the same navigation and on the courses screen.
                if (requestedNavigation == navigationVersion && screen == "courses") {
                    busy = false
                    update()
                }
            }
            return false
        }

        // A silent read fails without showing a message; it only clears busy.
        fun failHomeRefresh(message: String) {
            homeRefreshing = false
            if (silently) {
                busy = false
                update()
                return
            }
            fail(message)
        }

        // current() is checked both before sending and when the reply arrives, so a reply for a
        // superseded read does nothing.
        fun readHome(path: String, deliver: (JSONObject) -> Unit) {
            if (!current()) return
            authorized(path, null) { response ->
                if (!current()) return@authorized
                val status = response.optInt("status")
                if (status in 200..299) {
                    deliver(decoded(response))
                } else if (status == 401) {
                    homeRefreshing = false
                    expireSession()
                } else {
                    failHomeRefresh(snapshotError(response))
                }
            }
        }

        // Only silent reads pass a failure handler to package preparation and saving.
        val onFailure: (() -> Unit)? = if (silently) {
            { failHomeRefresh("") }
        } else {
            null
        }
        if (!retainNavigation) reports.home()
        if (!homeReady) {
            restoreHomeCache(::current, !retainNavigation) {
                // Re-captured after the restore so that installing the cached snapshot does not
                // count as an outside change.
                requestedSnapshotVersion = snapshotVersion
            }
        }
        readHome("courses?childID=$childID") { catalogResponse ->
            if (catalogResponse.optJSONArray("courses") == null) {
                failHomeRefresh("课程加载失败，请稍后重试。")
                return@readHome
            }
            // Courses whose enrolledVersion is 0 or missing are left out of the catalog.
            val enrolledCatalog = objects(catalogResponse, "courses").filter {
                it.optInt("enrolledVersion") > 0
            }
            readLearningSnapshot(::current) { snapshotResponse, sync ->
                if (!current()) return@readLearningSnapshot
                if (snapshotResponse.optInt("status") == 401) {
                    homeRefreshing = false
                    expireSession()
                    return@readLearningSnapshot
                }
                if (sync == null) {
                    failHomeRefresh(snapshotError(snapshotResponse))
                    return@readLearningSnapshot
                }
                // The catalog is replaced only after the snapshot succeeds, so a failed read
                // leaves the previous catalog in place.
                catalog = enrolledCatalog
                cachedCatalogDistribution = getCatalogDistribution()
                acceptSnapshot(sync)
                requestedSnapshotVersion = snapshotVersion
                rememberTasks(objects(sync, "tasks"))
                homeReady = true
                if (!retainNavigation) busy = false
                update()
                prepareHomePackages(catalog, ::current, onFailure) {
                    saveHome(::current, onFailure) {
                        readHome("rewards?childID=$childID") { wallet ->
                            wallet.opt("availablePoints")?.toString()?.toLongOrNull()
                                ?.let(::rewardBalance)
                            homeRefreshing = false
                            busy = false
                            update()
                            warmQuestionContent()
                            // The second save rebuilds the archive after the rewards step, using
                            // whatever getHomePointsBalance returns at that point.
                            saveHome(::current, onFailure)
                        }
                    }
                }
            }
        }
    }

    private fun homeArchive(sync: JSONObject? = snapshot): JSONObject =
        courseHomeArchive(
            sync,
            catalog,
            coursePackages.values,
            getHomePointsBalance(),
            cachedCatalogDistribution
        )

    private fun homeValue(sync: JSONObject? = snapshot): String =
        homeArchive(sync).toString()

    private fun saveHome(
        isCurrent: (() -> Boolean)? = null,
        onFailure: (() -> Unit)? = null,
        done: () -> Unit = {}
    ) {
        // The archive is built once, so archiveSaved gets exactly the value that was written.
        val home = homeArchive()
        local(
            "saveConfiguration",
            obj("scope" to getScope(), "value" to home.toString()),
            isCurrent = isCurrent,
            onFailure = onFailure
        ) {
            archiveSaved(home)
            done()
        }
    }

    /**
     * Returns true only if, after flushing, nothing is pending, the buffer is empty and no
     * learning journal row is still pending.
     */
    internal fun prepareParentConfiguration(): Boolean {
        flushAnswers()
        flushLearning()
        return !pending && getBufferedPendingCount() == 0 &&
            journalRows.none { it.optBoolean("learning") && it.optString("state") == "pending" }
    }

    /**
     * Returns false if the controller is busy or pending. It also returns false if any pending or
     * conflicting journal row touches the course through its learning task id, a known task's
     * course or its payload's courseID.
     */
    internal fun prepareCourseUpdate(courseID: String): Boolean {
        flushAnswers()
        flushLearning()
        return !busy && !pending &&
            journalRows.none { task ->
                task.optString("state") in listOf("pending", "conflict") &&
                    (
                        task.optString("taskID") == "learning:" + courseID ||
                            knownTasks[task.optString("taskID")]
                                ?.optString("courseID") == courseID ||
                            // A payload that cannot be read is treated as touching the course.
                            runCatching {
                                JSONObject(task.optString("payload")).optString("courseID") == courseID
                            }.getOrDefault(true)
                        )
            }
    }

    internal fun hideDeletedCourseInOtherChildren(
        courseID: String,
        done: (Boolean) -> Unit
    ) {
        val originContext = getContext()
        // The origin key joins the storage origin and family, and only children other than the
        // current one are visited.
        val origin = "${getStorageOrigin()}|$family|"
        hideDeletedCourseInOtherChildrenNext(
            originContext,
            origin,
            done,
            courseID,
            objects(profile, "children")
                .filter { it.optString("id") != childID }
        )
    }

}
