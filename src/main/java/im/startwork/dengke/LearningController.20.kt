/*
 * Runs the learning app's phone login, child activation and home cache restore from one controller
 * that keeps all session and screen state in mutable fields. Login checks the inputs, posts the
 * code to auth/phone, and then either holds a pending account deletion or adopts the session,
 * saves it and activates a child. Child activation clears per-child state, may restore the cached
 * home archive first, and then reloads retired tasks, the journal and conflict acknowledgements
 * before it restores queued or buffered tasks. Asynchronous callbacks compare values captured
 * before the call with the current state and drop replies that have gone stale.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController(
    private val port: LearningHomeRefreshWork,
    private val parent: LearningParent,
    private val appLock: LearningAppLock,
    private val activityStatistics: LearningActivitySync,
    private val courseDownloads: LearningCourseDownloads,
    private val parentTrial: LearningParentTrial,
    private val courseResidency: CourseResidency
) {
    /**
     * login returns early while this is set, and callbacks in the login and restore paths clear it
     * once their flow ends.
     */
    private var busy = false
    private var cachedCatalogDistribution: String? = null
    /**
     * Each HomeRefreshWait records this, navigationVersion and the owner context, and
     * homeRefreshCurrent treats a wait as stale once any of them differs.
     */
    private var configurationEpoch = 0
    private var conflict = false
    private var homeCachedPoints: Int? = null
    /**
     * cancelHomeRefresh bumps this while a manual refresh is in flight, so the result of that read
     * can be told apart from a newer one.
     */
    private var homeRead = 0
    private var homeReady = false
    private var homeRefreshWait: HomeRefreshWait? = null
    private var homeRefreshing = false
    private var legalAccepted = false
    private var loginSubmitting = false
    private var manualHomeOwner: HomeRefreshWait? = null
    private var manualHomeRefresh = false
    private var navigationVersion = 0
    private var pending = false
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private var pendingRow: JSONObject? = null
    private var restoringHome = false
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null
    /**
     * Incremented each time a login is adopted.
     */
    private var sessionGeneration = 0
    private var baseURL = ""
    private var phone = ""
    private var code = ""
    private var legalPrompt = ""
    private var loginChallenge = ""
    private var loginServer = ""
    /**
     * login requires the trimmed phone to equal this and the trimmed base URL without trailing
     * slashes to equal loginServer, so a code is only sent for the phone and server its challenge
     * was issued for.
     */
    private var loginPhone = ""
    private var loginVerificationError = ""
    private var token = ""
    private var refreshToken = ""
    private var family = ""
    private var profile: JSONObject = obj()
    private var childID = ""
    private var screen = "login"
    private var catalog: List<JSONObject> = emptyList()
    private var snapshot: JSONObject = obj()
    private var course: JSONObject = obj()
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task: JSONObject = obj()
    private var activityTasks: List<JSONObject> = emptyList()
    private var activityContinuation = ""
    private var journalRows: List<JSONObject> = emptyList()
    /**
     * restoreBufferedTasks skips any task ID held here.
     */
    private val retiredTasks = mutableSetOf<String>()
    /**
     * Filled from the saved acknowledgement IDs, which are loaded only when the journal has a
     * conflict row.
     */
    private val acknowledgedConflicts = mutableSetOf<String>()
    private var foreground = false

    /**
     * Checks run in a fixed order and each failure goes through loginFailure: legal consent first,
     * which shows the prompt instead, then the phone and server match, then a challenge must
     * exist, then the trimmed code must be exactly six digits, so " 12345 " fails and "123456 "
     * passes.
     */
    fun login() {
        if (busy || screen != "login" || pendingAccountDeletion != null) return
        if (!legalAccepted) {
            dismissParentKeyboard()
            legalPrompt = "login"
            update()
            return
        }
        if (phone.trim() != loginPhone) {
            loginFailure("手机号已更换，请重新获取验证码。"); return
        }
        if (baseURL.trim().trimEnd('/') != loginServer) {
            loginFailure("服务地址已更换，请重新获取验证码。"); return
        }
        if (loginChallenge.isEmpty()) { loginFailure("请先获取验证码。"); return }
        if (!Regex("[0-9]{6}").matches(code.trim())) {
            loginFailure("请输入 6 位验证码。"); return
        }
        // These captured values let the response callback detect that the phone or challenge
        // changed while the request was out.
        val submittedPhone = phone.trim()
        val challenge = loginChallenge
        loginVerificationError = ""
        loginSubmitting = true
        dismissParentKeyboard()
        // A refused begin also drops the submitting flag, so the form is not left locked.
        if (!begin()) { loginSubmitting = false; return }
        authorized(
            "auth/phone",
            obj(
                "challengeID" to challenge,
                "code" to code.trim(),
                "rememberSession" to true,
                "legalConsent" to legalInput()
            )
        ) { response ->
            if (screen != "login" || phone.trim() != submittedPhone || challenge != loginChallenge) {
                // A reply for a different screen, phone or challenge is thrown away, and only the
                // busy and submitting flags are released.
                busy = false
                loginSubmitting = false
                update()
                return@authorized
            }
            // Any 2xx status counts as accepted, and every other status is reported with the
            // message from loginError.
            if (response.optInt("status") in 200..299) {
                val accepted = decoded(response)
                val profileValue = accepted.optJSONObject("profile")
                // A profile that carries an accountDeletion object holds the login instead of
                // adopting it.
                if (profileValue?.optJSONObject("accountDeletion") != null) {
                    holdAccountDeletion(accepted)
                } else {
                    adoptLogin(accepted)
                }
            } else loginFailure(loginError(response))
        }
    }

    /**
     * The tokens, profile and family come from the accepted payload, and a missing profile becomes
     * an empty object, so familyID reads as empty. The code, phone and challenge are cleared
     * before saveSession, so a failed save needs a fresh code, while a successful save goes on to
     * the initial child.
     */
    private fun adoptLogin(accepted: JSONObject) {
        sessionGeneration++
        token = accepted.optString("token")
        refreshToken = accepted.optString("refreshToken")
        profile = accepted.optJSONObject("profile") ?: obj()
        parent.loggedIn(accepted)
        family = profile.optString("familyID")
        code = ""
        phone = ""
        loginChallenge = ""
        saveSession(
            {
                loginFailure("安全保存登录未完成，请重新获取验证码登录。学习记录仍保留。")
            },
            {
                activateInitialChild()
            }
        )
    }

    /**
     * The server is captured and the code and challenge are cleared before the time request. The
     * reply always releases busy, but the hold is recorded only if the screen is still login, no
     * token has appeared and the base URL is unchanged.
     */
    private fun holdAccountDeletion(accepted: JSONObject) {
        val server = baseURL
        code = ""; loginChallenge = ""
        port.call("now", obj()) { now ->
            busy = false
            loginSubmitting = false
            if (screen != "login" || token.isNotEmpty() || baseURL != server) {
                update(); return@call
            }
            pendingAccountDeletion = PendingAccountDeletion(
                accepted,
                server,
                now.optString("value")
            )
            setMessage("")
            update()
        }
    }

    /**
     * Returns without change when the ID is not among the profile's children or begin refuses.
     * Without parentDone, the empty courses screen shows at once while the cache restores.
     */
    private fun activateChild(id: String, parentDone: (() -> Unit)? = null) {
        if (objects(profile, "children").none { it.optString("id") == id } || !begin()) return
        parentTrial.end()
        resetAnswers()
        childID = id
        task = obj()
        course = obj()
        setWallet(null)
        homeCachedPoints = null
        conflict = false
        pendingRow = null
        if (!isParentTrial) appLock.refresh()
        activityTasks = emptyList()
        activityContinuation = ""
        reviewFeedback = null
        reviewQuestion = null
        catalog = emptyList()
        snapshot = obj()
        homeReady = false
        coursePackages.clear()
        courseResidency.clear()
        restoringHome = parentDone == null
        // Without a caller continuation the empty home is shown while the cache restores.
        if (restoringHome) {
            screen = "courses"
            update()
        }
        // The first pending row that is neither buffered nor learning blocks the home. Its task is
        // loaded and either handed to parentDone or opened on the task screen with a retry prompt.
        fun restoreQueuedTasks() {
            val pendingQueueRow = journalRows.firstOrNull {
                it.optString("state") == "pending" &&
                    !it.optBoolean("buffered") &&
                    !it.optBoolean("learning")
            }
            pendingRow = pendingQueueRow
            pending = pendingQueueRow != null
            if (pendingQueueRow != null) {
                local(
                    "load",
                    obj("scope" to scope, "key" to "task:${pendingQueueRow.optString("taskID")}")
                ) { response ->
                    task = parseSaved(response)
                    restoringHome = false
                    busy = false
                    if (parentDone != null) parentDone()
                    else {
                        screen = "task"
                        setMessage("有一道已保存的答案等待确认，请先重试提交。")
                    }
                    update()
                }
                return
            }
            // For example, rows A pending, A conflict and B pending with learning set yield just
            // ["A"].
            val buffered = journalRows.filter {
                !it.optBoolean("learning") &&
                    it.optString("state") in listOf("pending", "conflict")
            }.map { it.optString("taskID") }.distinct()
            restoreBufferedTasks(buffered) {
                restoringHome = false
                if (parentDone != null) {
                    busy = false
                    parentDone()
                    update()
                } else fetchHome(silent = homeReady)
                // Queued answers, learning and challenge positions are flushed only after the
                // buffered tasks have been restored.
                flushAnswers()
                flushLearning()
                flushChallengePositions()
            }
        }
        // The order is saveSession, retired tasks, journal, and then acknowledgements only when a
        // conflict row exists; a failed acknowledgement load still continues to
        // restoreQueuedTasks.
        fun restoreQueues() {
            saveSession {
                local("load", obj("scope" to scope, "key" to "retiredTasks")) { savedRetired ->
                    applyRetirements(strings(parseSaved(savedRetired), "ids"))
                    local("journal", obj("scope" to scope)) { journal ->
                        journalRows = objects(journal, "items")
                        if (journalRows.none { it.optString("state") == "conflict" }) {
                            restoreQueuedTasks()
                            return@local
                        }
                        local(
                            "load",
                            obj("scope" to scope, "key" to "conflictAcknowledgements"),
                            onFailure = ::restoreQueuedTasks
                        ) { acknowledgements ->
                            acknowledgedConflicts.addAll(
                                strings(parseSaved(acknowledgements), "ids")
                            )
                            restoreQueuedTasks()
                        }
                    }
                }
            }
        }
        // While the home is restoring, the cached archive is applied before the queues are
        // reloaded.
        if (restoringHome) {
            restoreHomeCache(done = ::restoreQueues)
            return
        }
        restoreQueues()
    }

    /**
     * Works through the IDs one at a time by recursion and keeps a stored task only when its
     * childID and id match the current child and the requested ID.
     */
    private fun restoreBufferedTasks(ids: List<String>, done: () -> Unit) {
        val taskID = ids.firstOrNull()
        if (taskID == null) {
            done()
            return
        }
        if (taskID in retiredTasks) {
            restoreBufferedTasks(ids.drop(1), done)
            return
        }
        local("load", obj("scope" to scope, "key" to "task:$taskID")) { payload ->
            val stored = parseSaved(payload)
            if (stored.optString("childID") == childID && stored.optString("id") == taskID) {
                rememberTasks(listOf(stored))
            }
            restoreBufferedTasks(ids.drop(1), done)
        }
    }

    /**
     * An empty value parses as {}, and any parse failure yields an empty object rather than
     * throwing.
     */
    private fun parseSaved(response: JSONObject): JSONObject {
        return try {
            JSONObject(response.optString("value").ifEmpty { "{}" })
        } catch (e: Throwable) {
            obj()
        }
    }

    /**
     * A reply that arrives after the context changed or when isCurrent is false returns at once
     * without calling done. The cache is used only when the home is not ready and the archive has
     * a snapshot for the current child with courses, tasks and catalog arrays.
     */
    private fun restoreHomeCache(
        isCurrent: () -> Boolean = { true },
        releaseBusy: Boolean = false,
        done: () -> Unit = {}
    ) {
        val ownerContext = context
        port.call("load", obj("scope" to scope, "key" to "home")) { payload ->
            if (ownerContext != context || !isCurrent()) return@call
            val archive = if (payload.optBoolean("ok")) parseSaved(payload) else obj()
            val cachedSnapshot = archive.optJSONObject("snapshot")
            if (
                !homeReady &&
                cachedSnapshot != null &&
                cachedSnapshot.optString("childID") == childID &&
                cachedSnapshot.optJSONArray("courses") != null &&
                cachedSnapshot.optJSONArray("tasks") != null &&
                archive.optJSONArray("catalog") != null
            ) {
                acceptSnapshot(cachedSnapshot, false)
                rememberTasks(objects(snapshot, "tasks"))
                catalog = objects(archive, "catalog")
                homeReady = true
                cachedCatalogDistribution = archive.opt("catalogDistribution") as? String
                // Packages are keyed "id:version", so id c1 at version 3 is stored as "c1:3".
                // Catalog entries look up their enrolledVersion under the same format.
                for (record in objects(archive, "packages")) coursePackages["${record.optString("id")}:${record.optInt("version")}"] = record
                // The wallet is kept only if its text parses as a Long from 0 to 2147483647, so
                // "2147483648" or "-1" leaves it null.
                homeCachedPoints = archive.opt("wallet")?.toString()?.toLongOrNull()
                    ?.takeIf { it in 0L until 2_147_483_648L }?.toInt()
                val enrolledPackages = catalog.mapNotNull { course ->
                    coursePackages["${course.optString("id")}:${course.optInt("enrolledVersion")}"]
                }
                for (coursePackage in enrolledPackages) courseDownloads.refresh(coursePackage)
                // If any cached package is not a course directory outside a parent trial, the
                // archive is rewritten. That callback releases busy and calls done itself, and the
                // return skips the outer done.
                if (!objects(archive, "packages").all(::isCourseDirectory) && !isParentTrial) {
                    val migratedArchive = homeArchive()
                    port.call("saveConfiguration", obj("scope" to scope, "value" to migratedArchive.toString())) { saved ->
                        if (ownerContext != context || !isCurrent()) return@call
                        if (saved.optBoolean("ok")) archiveSaved(migratedArchive)
                        else setMessage("课程原缓存已保留，本机整理暂未完成，请稍后重试。")
                        if (releaseBusy) busy = false
                        update()
                        done()
                    }
                    return@call
                }
                if (releaseBusy) busy = false
                update()
            }
            done()
        }
    }

    /**
     * The checkpoint is taken before the flush, and nothing runs during a parent trial, a home
     * restore or while legal consent is required.
     */
    internal fun syncStatistics() {
        if (!isParentTrial && !restoringHome && !requiresLegalConsent) {
            activityStatistics.checkpoint()
            activityStatistics.flush()
        }
    }

    private fun homeRefreshCurrent(wait: HomeRefreshWait): Boolean =
        foreground && !isParentTrial && screen == "courses" && token.isNotEmpty() &&
            wait.owner == context && wait.navigation == navigationVersion &&
            wait.configuration == configurationEpoch

    /**
     * Clearing both waits makes homeRefreshCurrent irrelevant to any later reply, and the manual
     * flags reset whether or not a read was in flight.
     */
    internal fun cancelHomeRefresh() {
        homeRefreshWait = null
        manualHomeOwner = null
        if (manualHomeRefresh) {
            // Invalidate the manual read still in flight.
            homeRead += 1
            homeRefreshing = false
        }
        manualHomeRefresh = false
    }

}
