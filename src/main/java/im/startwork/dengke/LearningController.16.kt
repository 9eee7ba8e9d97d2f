/*
 * Sends the controller's native and network requests through the port and turns their results into
 * callbacks or user-facing errors. Every network call goes through transport; authorized wraps it
 * with a consent gate, permission checks, stale-reply checks and a token renewal that only one
 * request at a time can start. requestWithQuestionContent adds a negotiation step before
 * authorized: it lists question content that is already cached, then rebuilds the full reply from
 * cached and validated entries. Replies are compared against values captured at send time:
 * context, configurationEpoch, navigationVersion and courseFileEpochs. Failures that reach fail
 * set message and may raise errorNotice before update redraws.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This part of the LearningController class holds the error notice handling, the local and
// transport request helpers, the authorized request path with its token renewal, and the
// question-content request path. The members below are declared in other parts of the class
// and are used here:
//   fun isParentTrial(): Boolean
//   internal val requiresLegalConsent: Boolean
//   private var message: String
//   private val scope: String
//   private val context: String
//   internal fun update()
//   private fun saveSession(onFailure: () -> Unit, done: () -> Unit)
typealias LocalResponse = (JSONObject) -> Unit

/**
 * All native work goes through port; enableMetrics is only forwarded to syncTrace.
 */
internal class LearningController(
    port: LearningHomeRefreshWork,
    enableMetrics: Boolean = false
) {
    private var busy = false
    /**
     * Captured when a request is sent; if it has changed by the time the reply arrives, sync, task
     * and reward replies become status 0, and question-content replies are dropped.
     */
    private var configurationEpoch = 0
    private var course = JSONObject()
    private var errorNotice: LearningNotice? = null
    private var family = ""
    private var homeRefreshing = false
    /**
     * Looked up by the task id in a "tasks/<id>/enter" or "tasks/<id>/makeup" path to find the
     * courseID of that task.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    private var navigationVersion = 0
    private val questionContentCache = LearningQuestionContentCache()
    /**
     * Courses whose question content could not be validated or hydrated; nothing here removes an
     * entry, so later requests for that course take the plain authorized route.
     */
    private val questionTransportFailures = mutableSetOf<String>()
    /**
     * True while one auth/refresh call is in flight; only finishRenewal sets it back to false.
     */
    private var refreshing = false
    private var restoringHome = false
    private val port: LearningHomeRefreshWork
    private val syncTrace = LearningSyncTrace(enableMetrics)
    private var baseURL = ""
    private var token = ""
    private var refreshToken = ""
    /**
     * Callbacks from requests that received a 401; each is called once with the renewal result,
     * then the list is emptied.
     */
    private val renewalWaiters = mutableListOf<LocalResponse>()
    private var profile = JSONObject()
    private var screen = "opening"
    /**
     * Keyed by the part of an upload scope before its last '|', and a missing key counts as 0; an
     * upload reply is turned into status 0 if this value moved while the upload ran.
     */
    private val courseFileEpochs = mutableMapOf<String, Int>()

    init {
        this.port = port
    }

    /**
     * Ends a home restore by returning to the opening screen, clears busy, and stops the home
     * refresh on the courses screen. message is always set, but a notice is only raised off the
     * opening screen, so the opening screen shows the error through message alone.
     */
    private fun fail(text: String) {
        if (restoringHome) {
            restoringHome = false
            screen = "opening"
        }
        busy = false
        if (screen == "courses") {
            homeRefreshing = false
        }
        message = text
        if (screen != "opening") {
            errorNotice = LearningNotice(text)
        }
        update()
    }
    /**
     * Compares identity, so dismissing an older notice after a newer failure leaves the newer
     * message in place.
     */
    internal fun acknowledgeError(expected: LearningNotice) {
        if (errorNotice !== expected) {
            return
        }
        message = ""
        update()
    }
    fun notice(text: String) {
        fail(text)
    }

    /**
     * isCurrent is checked before the call and again when the reply arrives. onPersisted runs on
     * any ok reply, even a stale one, because the port has already done the work. done runs only
     * if context is unchanged and the request is still current. A failed reply goes to onFailure,
     * or to fail with a fixed save-failure message when onFailure is absent.
     */
    private fun local(
        method: String,
        input: JSONObject,
        onPersisted: (() -> Unit)? = null,
        isCurrent: (() -> Boolean)? = null,
        onFailure: (() -> Unit)? = null,
        done: LocalResponse
    ) {
        val requestIsCurrent = isCurrent
        if (requestIsCurrent != null && !requestIsCurrent()) {
            return
        }
        val persisted = onPersisted
        val requestContext = context
        port.call(method, input) { response: JSONObject ->
            if (response.optBoolean("ok")) {
                persisted?.invoke()
            }
            val completedContext = requestContext
            if (completedContext != context || requestIsCurrent != null && !requestIsCurrent()) {
                return@call
            }
            if (response.optBoolean("ok")) {
                done(response)
            } else if (onFailure != null) {
                onFailure()
            } else {
                fail("本机保存未完成，请重试。原答案不会改写。")
            }
        }
    }

    /**
     * Media input takes a separate route: it is sent under a kind-specific port method and skips
     * syncTrace. Everything else becomes one "request" call carrying the url, method, token and
     * body text, which is an empty string when body is null.
     */
    private fun transport(
        path: String,
        body: JSONObject?,
        image: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST",
        done: LocalResponse
    ) {
        val mediaInput = image
        if (mediaInput != null) {
            // Rebuilt from its text, so adding url and token never changes the caller's object.
            val input = JSONObject(mediaInput.toString())
            input.put("url", "$baseURL/v1/$path")
            input.put("token", token)
            // An empty or unknown mediaKind falls back to imagePrepare.
            var method = when (input.optString("mediaKind")) {
                "draftVideo" -> "draftVideoPart"
                "audio" -> "audioPrepare"
                "install" -> "courseInstallPart"
                else -> "imagePrepare"
            }
            port.call(method, input, done)
            return
        }
        val bodyText = body?.toString() ?: ""
        // Only paths that start with "rewards" advertise these capabilities; every other path
        // sends an empty string.
        val rewardCapabilities = if (path.startsWith("rewards")) {
            "switchCode@2,appTime@1,netTime@1,hook@1,hookDevices@1"
        } else ""
        val input = obj(
            *arrayOf<Pair<String, Any>>(
                "url" to "$baseURL/v1/$path",
                "method" to method,
                "token" to token,
                "body" to bodyText,
                "rewardCapabilities" to rewardCapabilities
            )
        )
        // Each network reply is recorded in syncTrace before done sees it.
        port.call(
            "request",
            input,
            { response: JSONObject ->
                syncTrace.network(path, response)
                done(response)
            }
        )
    }

    /**
     * The reply carries its payload as a JSON string under "body". Text that does not parse gives
     * an empty object, so callers read the opt defaults instead of failing.
     */
    private fun decoded(response: JSONObject): JSONObject =
        try {
            JSONObject(response.optString("body"))
        } catch (_: Throwable) {
            obj()
        }

    /**
     * Checks run in a fixed order: the consent gate, permission, sending, then on reply a context
     * check, permission, upload epoch, and a 401 retry or renewal. A context change drops the
     * reply without calling done.
     */
    private fun authorized(
        path: String,
        body: JSONObject?,
        image: JSONObject? = null,
        permitted: (() -> Boolean)? = null,
        method: String = if (body == null) "GET" else "POST",
        done: LocalResponse
    ) {
        // While consent is pending, only me, auth/, legal/ and parent-password paths reach the
        // network; any other path gets a local 403 with the guardian_consent_required code.
        if (requiresLegalConsent && path != "me" && !path.startsWith("auth/") &&
            !path.startsWith("legal/") && !path.startsWith("parent-password")
        ) {
            done(
                obj(
                    "status" to 403,
                    "body" to obj(
                        "code" to "guardian_consent_required",
                        "error" to "请由家长确认儿童信息保护规则后启用学习。"
                    ).toString()
                )
            )
            return
        }
        if (permitted != null && !permitted()) {
            done(obj("ok" to false, "status" to 403))
            return
        }
        val requestContext = context
        val fileScope = image?.optString("scope")
        // For a scope such as "c1|cover", the key is "c1". A scope without '|' is used whole.
        val fileCourseId = fileScope?.substringBeforeLast('|')
        val fileEpoch = if (fileCourseId != null) courseFileEpochs[fileCourseId] ?: 0 else null
        val sentToken = token
        val epoch = configurationEpoch
        // Only sync, sync?…, tasks/… and rewards?… replies are checked against the epoch; a bare
        // "rewards" path passes through.
        val completeResponse: LocalResponse = completion@{ response ->
            if ((
                    path == "sync" ||
                        path.startsWith("sync?") ||
                        path.startsWith("tasks/") ||
                        path.startsWith("rewards?")
                    ) &&
                epoch != configurationEpoch
            ) {
                done(obj("status" to 0))
                return@completion
            }
            done(response)
        }
        transport(path, body, image, method) { response ->
            if (requestContext != context) return@transport
            if (permitted != null && !permitted()) {
                completeResponse(obj("ok" to false, "status" to 403))
                return@transport
            }
            fun filesCurrent(): Boolean =
                fileCourseId == null ||
                    (
                        (courseFileEpochs[fileCourseId] ?: 0)
                            .let { it == fileEpoch }
                        )
            if (!filesCurrent()) {
                completeResponse(obj("ok" to false, "status" to 0))
                return@transport
            }
            // Replies pass through unchanged when they are not a 401, when there is no refresh
            // token, or when the path is itself an auth endpoint, which keeps refresh from calling
            // itself.
            if ((response.optInt("status") != 401) ||
                refreshToken.isEmpty() ||
                listOf("auth/phone", "auth/codes", "auth/refresh").contains(path)
            ) {
                completeResponse(response)
                return@transport
            }
            // The token changed after this request was sent, so it is retried once with the
            // current token and no new refresh is started.
            if (sentToken != token) {
                transport(path, body, image, method) { repeated ->
                    if (requestContext == context) completeResponse(repeated)
                }
                return@transport
            }

            // The list is copied before it is cleared, so a waiter added while the loop runs is
            // kept for the next renewal rather than wiped or called now.
            fun finishRenewal(renewal: JSONObject) {
                refreshing = false
                val waiters = renewalWaiters.toList()
                renewalWaiters.clear()
                for (waiter in waiters) waiter(renewal)
            }
            // Requests that hit 401 wait here until the single token refresh finishes.
            renewalWaiters += waiter@{ renewal: JSONObject ->
                if (requestContext == context) {
                    // Time has passed while waiting, so permission and upload epochs are checked
                    // again. A 2xx renewal resends with the new token; any other result is handed
                    // on as it is, such as 401 after a family mismatch or status 0 after a failed
                    // session save.
                    if (permitted != null && !permitted()) {
                        completeResponse(obj("ok" to false, "status" to 403))
                        return@waiter
                    }
                    if (!filesCurrent()) {
                        completeResponse(obj("ok" to false, "status" to 0))
                        return@waiter
                    }
                    val renewalStatus = renewal.optInt("status")
                    if (renewalStatus in 200..299) {
                        transport(path, body, image, method) { repeated ->
                            if (requestContext == context) completeResponse(repeated)
                        }
                    } else {
                        completeResponse(renewal)
                    }
                }
            }
            // Only the first 401 starts a refresh; later ones just join renewalWaiters.
            if (refreshing) return@transport
            refreshing = true
            transport(
                "auth/refresh",
                obj("refreshToken" to refreshToken)
            ) refresh@{ renewal ->
                if (requestContext != context) return@refresh
                val status = renewal.optInt("status")
                if (status !in 200..299) {
                    finishRenewal(renewal)
                    return@refresh
                }
                val renewalBody = decoded(renewal)
                val returnedProfile = renewalBody.optJSONObject("profile")
                // The refreshed profile must belong to the current family. A missing profile gives
                // null, which never equals family, so it also ends as a 401 and the tokens stay
                // unchanged.
                if (returnedProfile?.optString("familyID") != family) {
                    finishRenewal(obj("status" to 401))
                    return@refresh
                }
                // The new tokens take effect before saving, so retries use them. Waiters get
                // status 0 if saving fails, or the 2xx renewal if it succeeds.
                token = renewalBody.optString("token")
                refreshToken = renewalBody.optString("refreshToken")
                profile = renewalBody.optJSONObject("profile") ?: profile
                saveSession({ finishRenewal(obj("status" to 0)) }) {
                    finishRenewal(renewal)
                }
            }
        }
    }

    /**
     * Negotiates cached question content only for local-grading requests on "tasks/<id>/enter",
     * "tasks/<id>/makeup" or the four task-list paths. Every other request goes straight to
     * authorized.
     */
    private fun requestWithQuestionContent(
        path: String,
        body: JSONObject?,
        permitted: () -> Boolean,
        done: LocalResponse
    ) {
        val resourceParts = path.split("/")
        val isQuestionTask = resourceParts.size == 3 &&
            resourceParts[0] == "tasks" &&
            listOf("enter", "makeup").contains(resourceParts[2])
        // With no courseID in the body, "tasks/t7/enter" uses the courseID of knownTasks["t7"],
        // then course's id, so a known task in course "math" resolves to "math".
        val requestedCourse = body?.optString("courseID").orEmpty()
        val courseId = requestedCourse.ifEmpty {
            if (isQuestionTask) {
                knownTasks[resourceParts[1]]?.optString("courseID")
                    .orEmpty()
                    .ifEmpty { course.optString("id") }
            } else {
                ""
            }
        }
        if (isParentTrial() || body == null || !body.optBoolean("localGrading") ||
            courseId.isEmpty() ||
            questionTransportFailures.contains(courseId) ||
            (!isQuestionTask &&
                !listOf(
                    "tasks",
                    "vocabulary-tasks",
                    "speedrun-tasks",
                    "review-tasks"
                ).contains(path))
        ) {
            authorized(path, body, done = done)
            return
        }

        // All three snapshots and permitted() must still hold at every async step; a stale step
        // returns without calling done.
        fun current(
            requestContext: String,
            requestEpoch: Int,
            requestNavigation: Int
        ): Boolean =
            requestContext == context &&
                requestEpoch == configurationEpoch &&
                requestNavigation == navigationVersion &&
                permitted()
        val requestContext = context
        val requestScope = scope
        val requestEpoch = configurationEpoch
        val requestNavigation = navigationVersion
        val cache = questionContentCache
        // An empty or missing lease falls back to a plain authorized request with the original
        // body.
        cache.lease(requestScope, courseId) cached@{ cachedEntries ->
            if (!current(requestContext, requestEpoch, requestNavigation)) {
                return@cached
            }
            if (cachedEntries.isNullOrEmpty()) {
                authorized(path, body, done = done)
                return@cached
            }
            val outgoing = copyJSON(body)
            outgoing.put("questionContentTransport", "questionContent@1")
            // The cached IDs are sorted, so the same cache always produces the same list.
            outgoing.put(
                "cachedQuestionContentIDs",
                arr(cachedEntries.keys.sorted())
            )
            authorized(path, outgoing, done = { response ->
                if (!current(requestContext, requestEpoch, requestNavigation)) {
                    return@authorized
                }
                val responseBody = decoded(response)
                val statusCode = response.optInt("status")
                if (statusCode !in 200..299 ||
                    responseBody.optString("questionContentTransport") !=
                    "questionContent@1"
                ) {
                    done(response)
                    return@authorized
                }
                val entries = objects(
                    responseBody,
                    "questionContentEntries"
                )
                cache.validate(requestScope, courseId, entries) { validated ->
                    if (!current(requestContext, requestEpoch, requestNavigation)) {
                        return@validate
                    }
                    // Cached entries are merged with the validated ones, and on a shared ID the
                    // validated entry wins.
                    val hydrated = validated?.let {
                        hydrateQuestionContent(
                            responseBody,
                            cachedEntries + it
                        )
                    }
                    // A failed validation or hydration marks the course in
                    // questionTransportFailures and returns a local 502, so the next request for
                    // that course skips negotiation.
                    if (hydrated == null) {
                        questionTransportFailures += courseId
                        done(
                            obj(
                                "status" to 502,
                                "body" to obj(
                                    "error" to
                                        "暂时无法核对挑战内容，请返回课程后重试。"
                                ).toString()
                            )
                        )
                        return@validate
                    }
                    // The copy keeps the status and the other reply fields; only the body text is
                    // replaced with the hydrated content.
                    val hydratedResponse = copyJSON(response)
                    hydratedResponse.put("body", hydrated.toString())
                    done(hydratedResponse)
                }
            })
        }
    }
}
