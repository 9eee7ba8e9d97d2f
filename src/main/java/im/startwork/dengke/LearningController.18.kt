/*
 * Drives account deletion and its cancellation, router binding from app links, parent-side
 * navigation and HTTP, and router center and local requests. Async work captures either
 * getContext() or a snapshot of session values before calling the port. When the reply arrives, it
 * is dropped if those values changed, so late replies cannot touch a newer session. Account
 * deletion needs begin() to succeed and the parent's online proof, and failure paths clear busy.
 * Router requests recheck their snapshot before sending, on reply and after a token refresh. A
 * router center 401 leads to one "me" refresh and at most one retry.
 */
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
    /**
     * Set by openAppLink and cleared only once followAppLink hands the binding to the parent flow,
     * so a deferred link can be followed later.
     */
    internal var wantsRouterBinding = false
        private set
    private var followingAppLink = false
    private var restoringHome = false
    /**
     * Snapshotted by routerHTTP and compared in routerHTTPCurrent, so router replies from an older
     * session are discarded.
     */
    private var sessionGeneration = 0

    /**
     * Runs only when idle, outside the trial, with a token, and on a confirmed accountDelete page
     * with parent access.
     */
    internal fun deleteAccount() {
        if (busy || parent.busy || isParentTrial || token.isEmpty()) return
        if (screen == "parent" && parent.page == "accountDelete" && parent.hasAccess && parent.deletionConfirmed) {
            dismissParentKeyboard()
            // Captured so that proof and delete replies arriving after a context change are
            // ignored.
            val context = getContext()
            if (begin()) {
                parent.onlineProof { proof ->
                    if (context != getContext()) return@onlineProof
                    val authorization = proof.optString("authorization")
                    // Page, access and confirmation are checked again because the parent may have
                    // left the page while the proof was pending.
                    if (proof.has("authorization") && parent.hasAccess && parent.page == "accountDelete" && parent.deletionConfirmed) {
                        authorized("account/delete", obj("authorization" to authorization, "confirmed" to true)) { result ->
                            if (context != getContext()) return@authorized
                            val reply = decoded(result)
                            val status = result.optInt("status")
                            // Success needs a 2xx status and a scheduled or deleted flag, so a 200
                            // carrying neither flag takes the error path.
                            if (status in 200..299 && (reply.optBoolean("scheduled") || reply.optBoolean("deleted"))) {
                                // Read before expireSession so that the message uses the due day
                                // as it was before the session expired.
                                val deletionDueDay = parent.deletionDueDay
                                expireSession()
                                setMessage(
                                    if (reply.optBoolean("scheduled")) {
                                        "已申请注销，" + deletionDueDay.ifEmpty { "7 天后" } + "完成。在这之前用这个手机号登录可以撤销。"
                                    } else {
                                        "账号已注销。"
                                    }
                                )
                            } else {
                                // On failure, busy is cleared so the parent can retry; a 401
                                // expires the session instead of showing an error.
                                busy = false
                                if (status == 401) {
                                    expireSession()
                                } else {
                                    parent.presentError(reply.optString("error").ifEmpty { "暂时无法注销账号，请联网后重试。" })
                                }
                            }
                            update()
                        }
                        return@onlineProof
                    }
                    // Reached when the proof lacks authorization or the page state changed; the
                    // proof's own error is shown, with a fallback text.
                    busy = false
                    parent.presentError(decoded(proof).optString("error").ifEmpty { "请重新验证家长身份后继续。" })
                    update()
                }
            }
        }
    }

    /**
     * Takes the current time from the port as a Shanghai day, falling back to learningDay(),
     * shifts it 7 days and labels it; it yields "" if the day cannot be parsed.
     */
    internal fun accountDeletionRequestDay(done: (String) -> Unit) {
        port.call("now", obj()) { reply ->
            val today = shanghaiDay(reply.optString("value")) ?: learningDay()
            val label = ParentDay.parse(today)?.shift(7)?.let { accountDeletionDayLabel(it) }
            done(label ?: "")
        }
    }

    fun cancelAccountDeletion() {
        val pending = pendingAccountDeletion
        // Cancelling only works from the login screen while a deletion is pending.
        if (pending == null || busy || screen != "login") return
        // Uses the authorization held in the pending login, not the current session token.
        val authorization = pending.login.optString("parentPasswordAuthorization")
        if (authorization.isEmpty()) {
            fail("请用手机号验证码重新登录后再撤销。")
            return
        }
        if (!begin()) return
        accountDeletionRequest(pending, "account/delete/cancel", obj("authorization" to authorization)) { response ->
            if (pendingAccountDeletion !== pending || screen != "login") return@accountDeletionRequest
            val status = response.optInt("status")
            val reply = decoded(response)
            val familyID = pending.login.optJSONObject("profile")?.optString("familyID")
            // Success needs a 2xx status, a familyID matching the pending login's profile and no
            // accountDeletion in the reply. The login is then adopted with the reply as its
            // profile.
            if (status in 200..299 && reply.optString("familyID") == familyID && reply.optJSONObject("accountDeletion") == null) {
                pendingAccountDeletion = null
                adoptLogin(copyJSON(pending.login).put("profile", reply))
            } else if (status == 401) {
                pendingAccountDeletion = null
                fail(reply.optString("error").ifEmpty { "请重新登录。" })
            } else {
                // Status 0 is treated as no network response.
                fail(if (status == 0) "网络暂不可用，请联网后重试。" else reply.optString("error").ifEmpty { "暂时无法撤销注销，请重试。" })
            }
        }
    }

    /**
     * Drops the pending deletion and its message right away, then sends a logout with the pending
     * token and ignores the result.
     */
    fun leaveAccountDeletion() {
        val pending = pendingAccountDeletion ?: return
        if (busy) return
        pendingAccountDeletion = null
        setMessage("")
        accountDeletionRequest(pending, "auth/logout", obj()) { }
        update()
    }

    /**
     * Posts to the pending login's server under /v1/ with that login's token, not to baseURL, and
     * traces every response.
     */
    private fun accountDeletionRequest(pending: PendingAccountDeletion, path: String, body: JSONObject, done: (JSONObject) -> Unit) {
        port.call("request", obj(
            "url" to pending.server + "/v1/" + path, "method" to "POST",
            "token" to pending.login.optString("token"), "body" to body.toString(),
            "rewardCapabilities" to ""
        )) { response ->
            syncTrace.network(path, response)
            done(response)
        }
    }

    fun openAccount(startsInLibrary: Boolean = false, startsInAddCourse: Boolean = false) {
        if (!isParentTrial) parent.enter(startsInLibrary, startsInAddCourse)
    }

    /**
     * Returns false only when the URL is not a router bind link, and true otherwise, even when no
     * binding is started.
     */
    fun openAppLink(url: String): Boolean {
        val binds = routerBindLink(url) ?: return false
        if (binds && !isParentTrial) {
            wantsRouterBinding = true
            followAppLink()
        }
        return true
    }

    private fun followAppLink() {
        // When any of these conditions blocks the link, wantsRouterBinding stays set so the link
        // can be followed on a later call.
        if (!wantsRouterBinding || followingAppLink || token.isEmpty()) return
        if (requiresLegalConsent || isParentTrial || restoringHome || parent.childMenu.menu != null) return
        // Guards against re-entering while the link is being followed.
        followingAppLink = true
        try {
            if (screen == "parent") {
                // On the parent screen, the request is cleared only if the parent accepted the
                // link.
                if (parent.followRouterBindingLink()) wantsRouterBinding = false
            } else if (screen == "courses" && !busy && !parent.busy) {
                wantsRouterBinding = false
                parent.enter(startsInRouterBinding = true)
            }
        } finally {
            followingAppLink = false
        }
    }

    fun applicationConfigurationChanged() {
        // The origin is empty whenever a router center base URL is configured; devices are told
        // only when the origin actually changes.
        val origin = if (routerCenterBaseURL.isEmpty()) routerOrigin else ""
        if (configuredRouterOrigin != origin) {
            configuredRouterOrigin = origin
            parentDevices.routerOriginChanged()
        }
        parentChanged()
    }

    internal fun parentChanged() {
        // Resyncs the parent library and device views, then redraws.
        parentLibrary.author.cancellation.sync(); parentLibrary.nameEditor.sync(); parentLibrary.syncChoiceMenu()
        parentDevices.binding.sync(); parentDevices.syncPresentation(); update()
    }

    internal fun dismissParentKeyboard() { port.call("dismissParentKeyboard", obj()) { } }

    internal fun parentUUID(done: (String) -> Unit) {
        val context = getContext(); port.call("uuid", obj()) { reply ->
            if (context != getContext()) return@call
            // A reply without ok gives an empty string, and the callback is skipped if the context
            // changed.
            done(if (reply.optBoolean("ok")) reply.optString("value") else "")
        }
    }

    internal fun parentNavigate(value: String) {
        // The rewards result is cleared only when moving from a rewards screen to a non-rewards
        // one: rewards to courses clears it, rewards to rewardConfirm keeps it.
        if (screen in listOf("rewards", "rewardConfirm") && value !in listOf("rewards", "rewardConfirm")) {
            rewards.clearResult()
        }
        clearEntryAction(); stopSpeech(); navigationVersion += 1; screen = value; setMessage(""); update()
    }

    /**
     * The method defaults to GET without a body and POST with one.
     */
    internal fun parentHTTP(path: String, body: JSONObject?, permitted: (() -> Boolean)? = null, onlineParentProof: Boolean = false, method: String = if (body == null) "GET" else "POST", done: (JSONObject) -> Unit) {
        // The online proof is requested only for requests with a body. A proof without
        // authorization goes to done unchanged. Otherwise authorization is added to a copy of the
        // body.
        if (onlineParentProof && body != null) {
            val controller = this
            parent.onlineProof { proof ->
                val authorization = proof.optString("authorization")
                if (!proof.has("authorization")) {
                    done(proof)
                    return@onlineProof
                }
                val payload = copyJSON(body).put("authorization", authorization)
                parentHTTPSend(controller, path, permitted, method, done, payload)
            }
            return
        }
        parentHTTPSend(this, path, permitted, method, done, body)
    }

    internal fun routerLocalIdentity(routerID: String, done: (JSONObject) -> Unit) {
        routerHTTP(true, "me", null, done, routerID)
    }

    private fun routerHTTP(local: Boolean, path: String, body: JSONObject?, done: (JSONObject) -> Unit, boundRouterID: String? = null) {
        // Blocked requests answer status 0 without calling the port.
        if (!parent.hasAccess || requiresLegalConsent || isParentTrial || !routerConfigured) { done(obj("status" to 0)); return }
        // These snapshots are what routerHTTPCurrent later compares against the live fields.
        val service = baseURL; val account = family; val generation = sessionGeneration; val parentGeneration = routerCenter.epoch
        // A setup device ID is used only for local requests that name no router.
        val boundDeviceID = if (!local || boundRouterID != null) null else routerCenter.localSetupDeviceID
        // Development means the whole local base is a loopback or emulator host, with an optional
        // port.
        val localBase = routerLocalBaseURL; val isDevelopment = Regex("""http://(?:127\.0\.0\.1|localhost|10\.0\.2\.2)(?::[0-9]+)?""").matches(localBase)
        val origin = if (!local) routerOrigin else if (boundDeviceID == null || isDevelopment) localBase else "http://ddt-${boundDeviceID.lowercase()}.local"
        val session = token
        routerHTTPSend(this, local, origin, path, body, body?.toString().orEmpty(), boundRouterID, boundDeviceID, service, account, generation, parentGeneration, localBase, isDevelopment, done, session, true)
    }

    companion object {
        private fun parentHTTPSend(controller: LearningController, path: String, permitted: (() -> Boolean)?, method: String, done: (JSONObject) -> Unit, body: JSONObject?) {
            controller.authorized(path, body, permitted = permitted, method = method) { reply ->
                if (reply.optInt("status") == 401 && path != "auth/phone") { controller.expireSession(); return@authorized }
                done(reply)
            }
        }

        private fun logoutReply(s: String, controller: LearningController, response: JSONObject) {
            // Ignored when the context captured as s is no longer current.
            if (s != controller.getContext()) return
            controller.expireSession()
            controller.setMessage(if (response.optBoolean("ok")) "已退出账号。" else "已退出账号。本机学员选择未能清除，学习记录仍保留。")
            controller.update()
        }

        /**
         * True only while the base URL, family, session generation, parent access and router epoch
         * all match the snapshot, together with the local base and device for local requests or
         * the router origin for center ones.
         */
        private fun routerHTTPCurrent(service: String, controller: LearningController, account: String, generation: Int, parentGeneration: Int, local: Boolean, localBase: String, boundDeviceID: String?, boundRouterID: String?, origin: String): Boolean =
            service == controller.baseURL && account == controller.family && generation == controller.sessionGeneration &&
                controller.parent.hasAccess && parentGeneration == controller.routerCenter.epoch &&
                if (local) localBase == controller.routerLocalBaseURL && (boundRouterID != null || boundDeviceID == controller.routerCenter.localSetupDeviceID)
                else origin == controller.routerOrigin

        private fun routerHTTPSend(controller: LearningController, local: Boolean, origin: String, path: String, body: JSONObject?, bodyText: String, boundRouterID: String?, boundDeviceID: String?, service: String, account: String, generation: Int, parentGeneration: Int, localBase: String, isDevelopment: Boolean, done: (JSONObject) -> Unit, session: String, mayRefresh: Boolean) {
            if (!routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin)) return
            // A local request for path "me" goes to origin + "/local/v1/me", sends no token, and
            // adds a fixture device ID only in development.
            controller.port.call(if (local) "routerLocalRequest" else "routerCenterRequest", obj(
                "url" to origin + "/" + (if (local) "local/v1" else "v1") + "/" + path,
                "method" to if (body == null) "GET" else "POST", "body" to bodyText,
                "token" to if (local) "" else session,
                "fixtureDeviceID" to if (!isDevelopment) null else boundRouterID ?: boundDeviceID
            )) { reply ->
                if (!routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin)) return@call
                // Local replies, non-401 replies and second attempts go straight to done.
                if (local || !mayRefresh || reply.optInt("status") != 401) { done(reply); return@call }
                controller.authorized("me", null, permitted = { routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin) }) { refreshReply ->
                    if (!routerHTTPCurrent(service, controller, account, generation, parentGeneration, local, localBase, boundDeviceID, boundRouterID, origin)) return@authorized
                    // A retry happens only if the refresh succeeded and the token actually
                    // changed; passing mayRefresh false limits it to one retry.
                    val refreshed = refreshReply.optInt("status") in 200..299 && controller.token != session
                    if (refreshed) routerHTTPSend(controller, local, origin, path, body, bodyText, boundRouterID, boundDeviceID, service, account, generation, parentGeneration, localBase, isDevelopment, done, controller.token, false)
                    else done(reply)
                }
            }
        }
    }
}
