package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.time.TimeSource

class LearningController(
    nativePort: NativePort,
    parentTime: () -> Long = { 0L },
    private val changed: () -> Unit,
) {
    private val port: LearningHomeRefreshWork
    private val parent: LearningParent
    private val clock = TimeSource.Monotonic.markNow()
    private var routerCenterBaseURL = ""
    private var baseURL = routerCenterBaseURL
    private var legalAccepted = false
    private var legalPrompt = ""
    internal var phone = ""
        private set
    internal var code = ""
        private set
    private var challengeCode = ""
    internal var loginChallenge = ""
    internal var loginServer = ""
    internal var loginPhone = ""
    internal var loginVerificationError = ""
        private set
    internal var loginDelivery = ""
    internal var loginSending = false
    private var loginSubmitting = false
    private val codeSentAt = mutableMapOf<String, Long>()
    private var pendingAccountDeletion: PendingAccountDeletion? = null
    private var entryChallenge = ""
    private var entryAction: EntryAction? = null
    private var closeGuest: (() -> Unit)? = null
    private var trialSession: LearningTrialSession? = null
    internal var screen = "opening"
        private set
    internal var token = ""
    private var refreshToken = ""
    internal var busy = false
        private set
    private var refreshing = false
    private val renewalWaiters = mutableListOf<(JSONObject) -> Unit>()
    private var sessionGeneration = 0
    internal var profile = obj()
        private set
    internal var family = ""
        private set
    internal var childID = ""
        private set
    internal var catalog = emptyList<JSONObject>()
        private set
    private var cachedCatalogDistribution = ""
    internal var course = obj()
        private set
    internal val coursePackages = mutableMapOf<String, JSONObject>()
    internal val courseResidency: CourseResidency
    internal var task = obj()
        private set
    private var homeReady = false
    private var syncingAnswers = false
    private var syncingLearning = false

    internal fun parentInstallPart(
        courseID: String,
        version: Int,
        part: JSONObject,
        current: () -> Boolean,
        progress: (Long) -> Unit,
        done: (JSONObject) -> Unit,
    ) {
        val path = "courses/$courseID/install/${part.optString("sha256")}?version=$version&local=1"
        val media = obj(
            "mediaKind" to "install",
            "scope" to "${getScope()}|$courseID|$version",
            "part" to part,
        )
        val total = part.optLong("byteLength")
        var received = 0L
        // Requests the part again while the server reports further partial progress.
        fun download() {
            if (!current()) return
            authorized(path, null, media, current) { result ->
                if (!current()) return@authorized
                if (result.optBoolean("") && result.opt("complete") == false) {
                    val bytes = result.optLong("receivedBytes")
                    if (bytes > received && bytes < total) {
                        received = bytes
                        progress(bytes)
                        download()
                        return@authorized
                    }
                    done(obj("" to false))
                    return@authorized
                }
                done(result)
            }
        }
        download()
    }

    internal fun applyParentState(value: JSONObject) {
        profile.put("parentPassword", value)
        port.call("save", obj(
            "scope" to "${getStorageOrigin()}|$family",
            "key" to "profile",
            "value" to profile.toString(),
        )) { }
    }

    internal val parentPasscodeOwner: String
        get() = family.takeIf { it.isNotEmpty() }?.let { "${getStorageOrigin()}|$it" } ?: ""

    internal fun applyParentProfile(value: JSONObject) {
        if (value.optString("familyID") != family) return
        profile = value
        saveSession { update() }
    }

    internal fun acceptParentLibrary(entries: List<JSONObject>, sync: JSONObject, done: () -> Unit) {
        if (sync.optString("childID") != childID || !parent.hasAccess) {
            done()
            return
        }
        catalog = entries.filter { it.optInt("enrolledVersion") > 0 }
        cachedCatalogDistribution = getCatalogDistribution()
        acceptSnapshot(sync)
        rememberTasks(objects(sync, "tasks"))
        homeReady = true
        if (isGuestFamily()) {
            done()
            return
        }
        saveHome { done() }
    }

    internal fun cachedInstallationCourse(id: String, version: Int): JSONObject? =
        course.takeIf { it.optString("") == id && it.optInt("version") == version }
            ?: coursePackages["$id:$version"]

    internal fun taskHasInstallationHint(): Boolean {
        val courseID = task.optString("courseID")
        return objects(task, "materials").any { it.optJSONObject("asset") != null } ||
            objects(task, "studyItems").any { it.optJSONObject("media") != null } ||
            (coursePackages.values + course).any {
                it.optString("") == courseID && courseInstallAssets(it)?.isEmpty() != true
            }
    }

    internal fun rememberInstallationCourse(value: JSONObject) {
        val key = "${value.optString("")}:${value.optInt("version")}"
        coursePackages[key] = value
        courseResidency.backed(key)
        saveHome()
    }

    internal fun cacheParentCourse(value: JSONObject) {
        val key = "${value.optString("")}:${value.optInt("version")}"
        coursePackages[key] = value
        local("save", obj(
            "scope" to getScope(),
            "key" to "course:$key",
            "value" to value.toString(),
        )) {
            courseResidency.backed(key)
            saveHome()
        }
    }

    internal fun activateManagedChild(id: String, done: () -> Unit) {
        activateChild(id) {
            done()
            fetchHome(true)
        }
    }

    internal fun acceptParentLogin(value: JSONObject) {
        if (value.optJSONObject("profile")?.optString("familyID") != family) return
        sessionGeneration++
        refreshing = false
        renewalWaiters.clear()
        syncingAnswers = false
        syncingLearning = false
        token = value.optString("token")
        refreshToken = value.optString("refreshToken")
        profile = value.optJSONObject("profile") ?: profile
        saveSession { update() }
    }

    internal fun activateParentChild(id: String) {
        activateChild(id)
    }

internal fun setEntryChallenge(value: String) { entryChallenge = value }
internal fun entryCodeReady(): Boolean = entryChallenge.isNotEmpty()
internal fun entryChallengeID(): String = entryChallenge
internal fun finishEntryVerification() {
        val action = entryAction
        clearEntryAction()
        challengeCode = ""
        entryChallenge = ""
        if (screen != "verify") return
        if (action != null && entryCurrent(action)) {
            screen = action.returnScreen; busy = true; message = ""; update(); action.resume()
        } else {
            busy = false; screen = if (course.optString("").isEmpty()) "courses"
                else "course"
            message = "学习安排已变化，请重新选择挑战。"; update()
        }
    }

    private fun begin(): Boolean { val trialSession = trialSession
        if (trialSession != null && !trialSession.allowed()) { fail("请先验证家长身份。"); return false }
        if (busy) return false; busy = true; message = ""; update(); return true }

    internal var guestController: LearningController? = null
        private set
    internal var guestUsage: GuestFamilyUsage? = null
        private set
    internal var guestReportOrigin: String? = null
        private set
internal fun isGuestFamily(): Boolean = closeGuest != null
internal fun leaveGuest() { closeGuest?.invoke() }

    internal fun needsGuestLogin(): Boolean {
        if (!isGuestFamily()) return false
        fail("登录后就可以在自己的家庭使用这项功能。")
        return true
    }

    internal fun openGuestFamily() {
        if (screen != "login" || token.isNotEmpty() || busy || !begin()) return
        dismissParentKeyboard()
        port.call("guestFamily", obj()) { reply ->
            val seed = parseSaved(reply)
            if (screen != "login" || token.isNotEmpty()) {
                busy = false
                return@call
            }
            if (objects(seed, "packages").isEmpty()) {
                loginFailure("暂时无法打开体验家庭。")
                return@call
            }
            // The guest family's day is taken from the device time.
            port.call("now", obj()) { time ->
                busy = false
                if (screen == "login" && token.isEmpty()) showGuestFamily(seed, time.optString("value"))
            }
        }
    }

    private fun showGuestFamily(seed: JSONObject, instant: String) {
        val snapshot = seed.optJSONObject("snapshot") ?: obj()
        val sampleChildID = snapshot.optString("childID")
        val currentDay = shanghaiDay(instant)
        if (currentDay != null) snapshot.put("serverTime", instant)
        val serverTime = currentDay ?: shanghaiDay(snapshot.optString("serverTime"))
        val guestCourses = objects(seed, "catalog").filter { it.optInt("enrolledVersion") > 0 }
        val historyTasks = objects(snapshot, "tasks")
        if (serverTime != null) {
            val scores = guestCourses.map { option ->
                val courseID = option.optString("")
                val index = CourseHistoryIndex(sampleChildID, courseID, 0, historyTasks, emptyList())
                (index.day(serverTime).score ?: obj("points" to 0)).apply {
                    put("courseID", courseID); put("childID", sampleChildID)
                    put("day", serverTime)
                }
            }
            snapshot.put("dailyScores", arr(scores))
        }
        val reportOrigin = baseURL.trimEnd(*charArrayOf())
        val usablePort = GuestFamilyPort(seed, port, reportOrigin)
        val guest = LearningController(usablePort, changed = changed)
        guest.guestUsage = usablePort.usage
        guest.guestReportOrigin = reportOrigin
        guest.setBaseURL("https://guest-family.invalid")
        guest.routerCenterBaseURL = "https://guest-router.invalid"
        guest.closeGuest = { guest.stopSpeech(); guestController = null; update() }
        guest.profile = seed.optJSONObject("profile") ?: obj()
        guest.family = guest.profile.optString("familyID")
        guest.childID = sampleChildID
        guest.catalog = guestCourses
        guest.cachedCatalogDistribution = guest.getCatalogDistribution()
        objects(seed, "packages").forEach {
            guest.coursePackages["${it.optString("")}:${it.optInt("version")}"] = it }
        guest.acceptSnapshot(snapshot, true)
        guest.rememberTasks(historyTasks)
        guest.setWallet(seed.optJSONObject("rewards")?.optInt("availablePoints"))
        guest.homeReady = true
        guest.screen = "courses"
        guestController = guest
        update()
        usablePort.refreshUsage()
    }

fun sendLoginCode() {
        if (busy || screen != "login" || pendingAccountDeletion != null) return
        if (!legalAccepted) { dismissParentKeyboard()
            legalPrompt = "send"; update(); return }
        if (resendSeconds() > 0) { loginFailure(""); return }
        if (phone.isBlank()) { loginFailure("请输入家长手机号。"); return }
        val server = baseURL.trim().trimEnd(*charArrayOf())
        if (!validBaseURL(server)) { loginFailure("请输入 HTTPS 服务地址；本地调试仅支持回环地址。"); return }
        setBaseURL(server)
        val learnerPhone = phone.trim()
        val loginBase = baseURL
        loginVerificationError = ""; loginSending = true
        dismissParentKeyboard()
        if (!begin()) { loginSending = false; return }
        authorized("auth/codes", obj(
            "purpose" to "login", "phone" to learnerPhone,
            "legalConsent" to legalInput(),
        )) sent@{ response ->
            if (screen != "login" || phone.trim() != learnerPhone) {
                busy = false; loginSending = false; update(); return@sent
            }
            val status = response.optInt("status")
            if (status !in 200..299) { loginFailure(loginError(response)); return@sent }
            val body = decoded(response)
            loginChallenge = body.optString("challengeID")
            loginServer = loginBase; loginPhone = learnerPhone; busy = false; loginSending = false
            code = ""
            codeSentAt["$loginBase|$learnerPhone"] = clock.elapsedNow().inWholeMilliseconds
            loginDelivery = body.optString("delivery"); message = ""; update()
        }
    }

    private fun loginError(response: JSONObject): String {
        if (response.optInt("status") == 0) return "网络暂不可用，请联网后重试。"
        val value = decoded(response).optString("error")
        return value.ifEmpty { "" }
    }

    private fun loginFailure(text: String) {
        busy = false; loginSending = false; loginSubmitting = false; if (screen == "opening")
            fail(text) else { message = ""; loginVerificationError = text; update() }
    } }
