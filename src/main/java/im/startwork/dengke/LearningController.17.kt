/*
 * Runs the signed-in learner session. It restores saved credentials, picks the active learner,
 * sends learning requests and signs out. restoreSession reads the stored credential through the
 * port, then loads the cached profile or fetches "me", and hands off to activateInitialChild.
 * Every reply from request is routed by status: success goes to the caller, 401 goes to
 * expireSession (which wipes all in-memory session fields and deletes the stored credential), and
 * other failures go to fail or to optional handlers. Asynchronous callbacks capture `context` when
 * they start and compare it on return, so replies that arrive after a context change are dropped.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** Coordinates the signed-in session, learner selection and learning requests. */
class LearningController(
    private val port: LearningHomeRefreshWork,
    private val parent: LearningParent,
    private var readingControls: LearningReadingControls,
    private val firstRunGuide: LearningFirstRunGuide,
    private val appLock: LearningAppLock,
    private val membershipPrompt: ChallengeMembershipPrompt,
    private val courseResidency: CourseResidency
) {
    /**
     * Name of the current screen; the shown code uses "opening", "login", "guardian", "courses"
     * and "course", and restoreSession runs only from "login" or "opening".
     */
    private var screen = "opening"
    private var accountRestored = false
    private var homeReady = false
    private var refreshing = false
    private var disconnecting = false
    private var loginSubmitting = false
    private var legalAccepted = false
    private var navigationVersion = 0
    private var restoringHome = false
    /**
     * Incremented each time a saved credential is restored and each time the session expires.
     */
    private var sessionGeneration = 0
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var refreshToken = ""
    /**
     * Cleared together with resetting `refreshing` when the session expires.
     */
    private val renewalWaiters = mutableListOf<((JSONObject) -> Unit)>()
    private var profile = JSONObject()
    private var catalog = listOf<JSONObject>()
    private var snapshot = JSONObject()
    private var activityTasks = listOf<JSONObject>()
    private var activityContinuation = ""

    private var homeCachedPoints: Int? = null

    private var family = ""
    private var childID = ""
    private var course = JSONObject()
    private var task = JSONObject()
    private var pending = false
    private var pendingRow: JSONObject? = null
    private var conflict = false
    private var selected = emptyList<String>()
    private var textAnswer = ""
    private var reviewFeedback: JSONObject? = null
    private var reviewQuestion: JSONObject? = null

    /**
     * Set to "course" when a task request starts from the "course" or "courses" screen.
     */
    private var taskReturn: String? = null
    /**
     * Readable from outside but written only here; restoreSession and logout do nothing while it
     * is true.
     */
    var busy = false
        private set
    private var token = ""

    private fun request(
        path: String,
        body: JSONObject? = null,
        offline: (() -> Unit)? = null,
        challengeEntry: Boolean = false,
        revisionConflict: (() -> Unit)? = null,
        isCurrent: (() -> Boolean)? = null,
        done: (JSONObject) -> Unit
    ) {
        // Copying through a string round-trip means later edits to the caller's body cannot change
        // what is sent, including a send that is delayed until challenge verification.
        val payload = body?.let { JSONObject(it.toString()) }
        // send needs the action to hand to waitForEntry, but the action's resend closure needs
        // send, so it is declared first and assigned before send can run.
        lateinit var action: EntryAction

        fun send() {
            // The currency check runs before sending, is passed down to the transport, and runs
            // again on the reply, so a request that became stale at any point is silently dropped.
            if (isCurrent != null && !isCurrent()) return
            requestWithQuestionContent(path, payload, { !(isCurrent != null && !isCurrent()) }) { response ->
                if (isCurrent != null && !isCurrent()) return@requestWithQuestionContent
                // Order matters: a 401 always expires the session, and an oversized response is
                // reported before the offline handler can see it. A status 0 goes to `offline`
                // only when that handler was given.
                val status = response.optInt("status")
                val result = decoded(response)
                if (status in 200..299) {
                    done(result)
                } else if (status == 401) {
                    expireSession()
                } else if (response.optString("failure") == "response_too_large") {
                    fail("服务返回的数据过大，请稍后重试。")
                } else if (status == 0 && offline != null) {
                    offline()
                } else if (challengeEntry && result.optString("code") == "challenge_verification_required") {
                    waitForEntry(action)
                } else {
                    // A challenge-entry reply whose action no longer matches the current state is
                    // dropped before any message is shown.
                    if (challengeEntry && !entryCurrent(action)) return@requestWithQuestionContent
                    if (challengeEntry && result.optString("code") == "membership_required") {
                        busy = false
                        membershipPrompt.show()
                    } else if (status == 409 && result.optString("code") == "revision_conflict" && revisionConflict != null) {
                        revisionConflict()
                    } else {
                        // A status 0 without an offline handler gets the network message. Other
                        // failures show the server's "error" text, or a generic one when that is
                        // empty.
                        fail(
                            if (status == 0) "网络暂不可用，已保存的学习内容仍保留。可联网后重试。"
                            else result.optString("error").ifEmpty { "服务暂不可用，请重试。" }
                        )
                    }
                }
            }
        }

        // Captures the navigation version, course id and version, learning generation and screen
        // at call time, together with a closure that resends this request.
        action = EntryAction(
            context, navigationVersion, course.optString("id"), course.optInt("version"), learningGeneration(), screen
        ) { send() }
        // A challenge entry without a continuation is verified with the server before it is sent.
        if (challengeEntry && profile.optBoolean("challengeCodeRequired") &&
            payload?.optString("challengeContinuation").isNullOrEmpty()
        ) {
            // Pre-check result: required and not verified parks the action. Anything else sends,
            // for example required=true with verified=true, or required=false.
            authorized("challenge-access", null) { response ->
                if (!entryCurrent(action)) return@authorized
                val result = decoded(response)
                if (response.optInt("status") == 401) {
                    expireSession()
                } else if (response.optInt("status") in 200..299) {
                    if (result.optBoolean("required") && !result.optBoolean("verified")) {
                        waitForEntry(action)
                    } else {
                        send()
                    }
                } else {
                    fail(
                        if (response.optInt("status") == 0) "网络暂不可用，请联网后验证挑战。"
                        else result.optString("error").ifEmpty { "暂时无法验证挑战，请重试。" }
                    )
                }
            }
            return
        }
        send()
    }

    /**
     * Only requests with a body count as challenge entries, so body-less task reads skip the
     * challenge check.
     */
    private fun taskRequest(path: String, body: JSONObject? = null, onSaved: ((JSONObject) -> Unit)? = null) {
        if (listOf("course", "courses").contains(screen)) {
            taskReturn = "course"
        }
        // Snapshot of the navigation version; receivedTask is told `current = false` if the user
        // navigated away before the reply arrived.
        val navigationVersion = this.navigationVersion
        request(path, body, challengeEntry = body != null) { value ->
            receivedTask(
                value,
                after = if (onSaved != null) {
                    { onSaved(value) }
                } else null,
                current = navigationVersion == this.navigationVersion
            )
        }
    }

    /**
     * Writes happen in a fixed order: profile under the family scope, then the selected learner,
     * then the credential. The first failure calls onFailure and stops the chain.
     */
    private fun saveSession(
        onFailure: () -> Unit = { fail("安全保存登录未完成，请重试。学习记录仍保留。") },
        done: () -> Unit
    ) {
        val requestContext = context
        // The credential string is built now, so token or learner changes made while the earlier
        // saves run are not included.
        val credential = obj(
            "token" to token, "refreshToken" to refreshToken, "familyID" to family, "childID" to childID
        ).toString()
        port.call(
            "save",
            obj("scope" to "$storageOrigin|$family", "key" to "profile", "value" to profile.toString())
        ) { cached ->
            fun saveCredential() {
                port.call("sessionSave", obj("key" to storageOrigin, "value" to credential)) { response ->
                    if (requestContext != context) return@call
                    if (!response.optBoolean("ok")) onFailure() else done()
                }
            }

            if (requestContext != context) return@call
            if (!cached.optBoolean("ok")) {
                onFailure()
                return@call
            }
            // The selection is saved only when childID is one of the profile's children; with an
            // empty or unknown childID it goes straight to the credential.
            if (objects(profile, "children").any { it.optString("id") == childID }) {
                port.call(
                    "save",
                    obj(
                        "scope" to "$storageOrigin|selection",
                        "key" to "selectedChild",
                        "value" to obj("familyID" to family, "id" to childID).toString()
                    )
                ) { selected ->
                    if (requestContext != context) return@call
                    if (!selected.optBoolean("ok")) onFailure() else saveCredential()
                }
                return@call
            }
            saveCredential()
        }
    }

    private fun activateInitialChild(preferred: String = "") {
        // While legal consent is outstanding, no learner is chosen; the flow stops on the guardian
        // screen.
        if (requiresLegalConsent) {
            busy = false
            loginSubmitting = false
            screen = "guardian"
            update()
            return
        }
        val requestContext = context

        // Enters the given learner if still listed, otherwise the first one.
        fun enter(candidate: String) {
            if (requestContext != context) return
            val children = objects(profile, "children")
            // Example: candidate "c2" with children [c1, c3] gives "c1". No children gives "",
            // which leaves the courses screen with an error.
            val id = candidate.takeIf { children.any { child -> child.optString("id") == candidate } }
                ?: children.firstOrNull()?.optString("id")
                ?: ""
            busy = false
            loginSubmitting = false
            if (id.isEmpty()) {
                screen = "courses"
                homeReady = false
                fail("当前账号没有可用的学员档案，请联系家长。")
                return
            }
            activateChild(id)
        }

        // A preferred id found in the profile wins outright; otherwise the saved selection is
        // loaded from storage.
        if (objects(profile, "children").any { it.optString("id") == preferred }) {
            enter(preferred)
            return
        }
        port.call("load", obj("scope" to "$storageOrigin|selection", "key" to "selectedChild")) { response ->
            if (requestContext != context) return@call
            if (!response.optBoolean("ok")) {
                loginFailure("暂时无法读取当前学员，请重试登录。学习记录仍保留。")
                return@call
            }
            val saved = parseSaved(response)
            // The saved learner is honoured only if it was saved for the current family; otherwise
            // enter("") falls back to the first child.
            enter(if (saved.optString("familyID") == family) saved.optString("id") else "")
        }
    }

    fun restoreSession() {
        if (!busy && listOf("login", "opening").contains(screen)) {
            screen = "opening"
            dismissParentKeyboard()
            // When begin() returns false, nothing is loaded and the screen stays "opening".
            if (begin()) {
                readingControls.load()
                firstRunGuide.load()
                val requestContext = context
                port.call("sessionLoad", obj("key" to storageOrigin)) { response ->
                    if (requestContext != context) return@call
                    if (!response.optBoolean("ok")) {
                        fail("暂时无法读取安全登录信息，请解锁设备后重试。")
                        return@call
                    }
                    // Set once storage was read successfully, even if it held no credential.
                    accountRestored = true
                    val saved = parseSaved(response)
                    // Without both a token and a family id, there is no session to resume and the
                    // login screen is shown.
                    if (saved.optString("token").isEmpty() || saved.optString("familyID").isEmpty()) {
                        screen = "login"
                        busy = false
                        update()
                        return@call
                    }
                    sessionGeneration++
                    token = saved.optString("token")
                    refreshToken = saved.optString("refreshToken")
                    family = saved.optString("familyID")
                    firstRunGuide.signedIn()
                    local("load", obj("scope" to "$storageOrigin|$family", "key" to "profile")) { cached ->
                        fun enter() = activateInitialChild(saved.optString("childID"))

                        profile = parseSaved(cached)
                        // A cached profile is trusted only for the same family; otherwise the
                        // profile is fetched with "me", whose 401 expires the session.
                        if (profile.optString("familyID") == family) {
                            enter()
                        } else {
                            request("me") {
                                profile = it
                                enter()
                            }
                        }
                    }
                }
            }
        }
    }

    /** Drops the signed-in state; saved learning records stay on the device. */
    private fun expireSession() {
        // The storage key is read before any state is reset, and the stored credential is deleted
        // under that key at the end.
        val origin = storageOrigin
        parent.discardLocalPasscode()
        sessionGeneration++
        token = ""
        refreshToken = ""
        refreshing = false
        renewalWaiters.clear()
        parent.reset()
        legalAccepted = false
        resetLegalPresentation()
        resetAnswers()
        appLock.refresh(true)
        busy = false
        restoringHome = false
        screen = "login"
        profile = obj()
        family = ""
        childID = ""
        catalog = emptyList()
        snapshot = obj()
        course = obj()
        task = obj()
        wallet = null
        homeCachedPoints = null
        homeReady = false
        coursePackages.clear()
        courseResidency.clear()
        pending = false
        pendingRow = null
        conflict = false
        selected = emptyList()
        textAnswer = ""
        activityTasks = emptyList()
        activityContinuation = ""
        reviewFeedback = null
        reviewQuestion = null
        // The delete's result is ignored; the in-memory session is already cleared whatever it
        // returns.
        port.call("sessionDelete", obj("key" to origin)) {}
        message = "请重新登录，已保存的学习记录和原答案仍保留。"
        update()
    }

    fun logout() {
        if (!busy && !parent.busy) {
            // Without a token there is nothing to sign out, so nothing changes.
            if (token.isEmpty()) return
            parent.cancelGuardianVerification()
            // Set before begin() and cleared again if begin() refuses to start.
            disconnecting = true
            if (!begin()) {
                disconnecting = false
                return
            }
            authorized("auth/logout", obj()) { result ->
                val status = result.optInt("status")
                // A 401 is treated like success, because the server session is gone either way.
                // The saved learner selection is overwritten with an empty object before state is
                // wiped.
                if (status in 200..299 || status == 401) {
                    val requestContext = context
                    port.call(
                        "save",
                        obj("scope" to "$storageOrigin|selection", "key" to "selectedChild", "value" to "{}")
                    ) {
                        if (requestContext == context) {
                            disconnecting = false
                            expireSession()
                        }
                    }
                    return@authorized
                }
                // Any other status keeps the session, clears the busy flags and shows the error
                // from loginError.
                disconnecting = false
                busy = false
                fail(loginError(result))
            }
        }
    }
}
