package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.time.TimeSource

class LearningController(
    private val port: LearningHomeRefreshWork,
    private val parent: LearningParent,
    private val appConfiguration: LearningAppConfiguration,
    private val legalVersion: String,
) {
    private var syncingLearning = false; private var syncingAnswers = false; private var refreshing = false
    var homeReady = false
        private set
    var homeRefreshing = false
        private set
    var busy = false
        private set
    var profile = JSONObject()
        private set
    var screen = "loading"
        private set
    var message = ""
        private set(value) {
            field = value
            errorNotice = null
        }
    var phone = ""; var code = ""
    var loginSending = false
        private set
    var loginSubmitting = false
        private set
    var deletionMailExpanded = false
        private set
    var deletionMailNotice = ""
        private set
    var disconnecting = false
        private set
    var baseURL = ""
    internal var guardianPrivacyError = ""
        private set
    private var deletionMailGeneration = 0
    internal var pendingAccountDeletion: PendingAccountDeletion? = null
        private set
    private var legalDocumentGeneration = 0
    var legalPrompt = ""
        private set
    internal var errorNotice: LearningNotice? = null
        private set
    private var loginChallenge = ""; private var loginServer = ""; private var loginPhone = ""
    var loginVerificationError = ""
        private set
    var loginDelivery = ""
        private set
    private var automaticallySubmittedCode: String? = null
    private val clock = TimeSource.Monotonic.markNow()
    private val codeSentAt = mutableMapOf<String, Long>()
    private var token = ""
    private val renewalWaiters = mutableListOf<(JSONObject) -> Unit>()
    internal lateinit var family: String
    var childID = ""
        private set
    var catalog: List<JSONObject> = emptyList()
        private set
    var choices: List<JSONObject> = emptyList()
        private set
    var snapshot = JSONObject()
        private set
    private var choiceLesson = JSONObject()
    var course = JSONObject()
        private set
    var task = JSONObject()
        private set
    var wallet: Int? = null
        private set(value) {
            field = value
            walletVersion++
        }
    private var walletVersion = 0; private var homeCachedPoints: Int? = null
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private val courseResidency = CourseResidency()
    internal val aboutLegalDocument: LegalDocument?
        get() = if (parent.hasAccess && parent.page == "parentAbout") selectedAboutDocument else null
    internal val guardianPrivacyVisible: Boolean
        get() {
            val legal = profile.optJSONObject("legal") ?: return false
            return aboutLegalDocument == LegalDocument.Children && legal.optBoolean("guardianAccepted")
        }
    internal val requiresLegalConsent: Boolean
        get() {
            val legal = profile.optJSONObject("legal") ?: return false
            return !legal.optBoolean("basicAccepted") || !legal.optBoolean("guardianAccepted")
        }
    private var legalAccepted = false
    private var selectedAboutDocument: LegalDocument? = null
    private var sessionGeneration = 0

    private fun resetLegalPresentation() {
        legalPrompt = ""
        deletionMailExpanded = false
        deletionMailNotice = ""
        clearAboutLegalDocument()
        deletionMailGeneration++
        disconnecting = false
    }

    internal fun legalInput(): JSONObject {
        return obj("version" to legalVersion, "accepted" to true, "client" to "")
    }

    fun toggleLegalConsent() {
        if (busy) {
            return
        }
        legalAccepted = !legalAccepted
        update()
    }

    fun closeLegalPrompt() {
        legalPrompt = ""
        update()
    }

    fun requestBasicConsent() {
        if (busy) {
            return
        }
        legalPrompt = "basic"
        update()
    }

    internal fun clearAboutLegalDocument() {
        selectedAboutDocument = null
        guardianPrivacyError = ""
        if (legalPrompt == "withdraw") {
            legalPrompt = ""
        }
    }

    internal fun closeAboutLegalDocument() {
        if (aboutLegalDocument == null || busy) {
            return
        }
        clearAboutLegalDocument()
        update()
    }

    fun requestWithdrawal() {
        if (busy || !guardianPrivacyVisible) {
            return
        }
        guardianPrivacyError = ""
        legalPrompt = "withdraw"
        update()
    }

    fun showDeletionMail() {
        if (screen != "guardian") {
            return
        }
        deletionMailGeneration++
        deletionMailExpanded = !deletionMailExpanded
        deletionMailNotice = ""
        update()
    }

    fun copyDeletionMail() {
        if (screen != "guardian" || !deletionMailExpanded) {
            return
        }
        val context = getContext()
        val generation = ++deletionMailGeneration
        port.call("copyPrivacyRequest", obj("text" to privacyDeletionMailTemplate)) { result ->
            // Results of an earlier request or from another context are ignored.
            if (context != getContext() || screen != "guardian" || !deletionMailExpanded || generation != deletionMailGeneration) {
                return@call
            }
            deletionMailNotice = if (result.optBoolean("")) {
                "已复制。请粘贴到邮件，补充信息后自行发送。"
            } else {
                "未能复制，请按上方模板手动填写邮件。"
            }
            update()
        }
    }

    fun openLegalDocument(name: String) {
        val document = LegalDocument.entries.firstOrNull { it.path == name } ?: return
        dismissParentKeyboard()
        if (!parent.hasAccess || parent.page != "parentAbout") {
            val context = getContext()
            val generation = ++legalDocumentGeneration
            port.call(
                "openLegalDocument",
                obj(
                    "url" to "https://learning.example/legal/$legalVersion/$name",
                    "title" to document.title,
                ),
            ) { result ->
                if (context != getContext() || generation != legalDocumentGeneration) {
                    return@call
                }
                if (!result.optBoolean("")) {
                    message = "协议暂时无法打开，请联网后重试。"
                    update()
                }
            }
            return
        }
        if (aboutLegalDocument != null) {
            return
        }
        selectedAboutDocument = document
        update()
    }

    /** Opens the MIIT filing search page. */
    internal fun openAppFiling() {
        openParentWebsite("parentAbout", "https://beian.miit.gov.cn/", "暂时无法打开工信部备案查询，请稍后重试。")
    }

    /** 仅在 [LearningAppConfiguration.membershipWebsiteLink] 开启时打开官网。 */
    internal fun openMembershipWebsite() {
        if (appConfiguration.membershipWebsiteLink) {
            openParentWebsite("parentMembership", "https://learning.example", "暂时无法打开官网，请稍后重试。")
        }
    }

    internal fun openPurchaseOrders() {
        openParentWebsite("parentPurchaseDetail", "https://learning.example/orders", "暂时无法打开官网，请稍后重试。")
    }

    internal fun openAppleRefundPage() {
        openParentWebsite("parentPurchaseDetail", "https://reportaproblem.apple.com", "暂时无法打开 Apple 退款页面，请稍后重试。")
    }

    private fun openParentWebsite(page: String, url: String, failure: String) {
        if (!parent.hasAccess || parent.page != page) return
        val context = getContext()
        port.call("openCourseSource", obj("url" to url)) { result ->
            if (context != getContext() || !parent.hasAccess || parent.page != page || result.optBoolean("")) {
                return@call
            }
            message = failure
            update()
        }
    }

    fun confirmLegalPrompt() {
        val action = legalPrompt
        if (busy || action.isEmpty()) {
            return
        }
        legalPrompt = ""
        when (action) {
            "basic" -> {
                if (!begin()) {
                    return
                }
                authorized("legal/basic", legalInput()) { result ->
                    busy = false
                    if (result.optInt("status") in 200..299) {
                        profile = decoded(result)
                        saveSession { update() }
                    } else {
                        message = loginError(result)
                        update()
                    }
                }
            }
            "withdraw" -> if (guardianPrivacyVisible) changeGuardianConsent(withdrawing = true)
            "login", "send" -> {
                legalAccepted = true
                if (action == "login") {
                    login()
                } else {
                    sendLoginCode()
                }
            }
        }
        update()
    }

    fun confirmGuardianConsent() {
        changeGuardianConsent(withdrawing = false)
    }

    private fun changeGuardianConsent(withdrawing: Boolean) {
        if (busy || token.isEmpty()) {
            return
        }
        if (withdrawing) {
            val context = getContext()
            parent.onlineProof { result ->
                if (context != getContext() || !guardianPrivacyVisible || !parent.hasAccess) {
                    return@onlineProof
                }
                val authorization = result.optString("authorization")
                if (!result.has("authorization")) {
                    guardianPrivacyError = loginError(result)
                    update()
                    return@onlineProof
                }
                submitGuardianConsent(withdrawing = true, authorization = authorization)
            }
            return
        }
        val authorization = parent.legalAuthorization()
        if (authorization.isEmpty() && !parent.passwordUnset) {
            parent.verifyGuardian()
            return
        }
        if (profile.optJSONObject("legal")?.optBoolean("basicAccepted") == true) {
            submitGuardianConsent(withdrawing = false, authorization = authorization)
        } else {
            requestBasicConsent()
        }
    }

    private fun submitGuardianConsent(withdrawing: Boolean, authorization: String) {
        val input = legalInput().apply {
            put("isGuardian", true)
            put("authorization", authorization)
        }
        if (!begin()) {
            return
        }
        authorized(if (withdrawing) "legal/guardian/withdraw" else "legal/guardian", input) { result ->
            busy = false
            if (result.optInt("status") !in 200..299) {
                val failure = loginError(result)
                if (withdrawing) {
                    guardianPrivacyError = failure
                    update()
                } else {
                    fail(failure)
                }
                return@authorized
            }
            profile = decoded(result)
            sessionGeneration++
            syncingAnswers = false
            syncingLearning = false
            refreshing = false
            renewalWaiters.clear()
            local(
                "save",
                obj(
                    "scope" to "${getStorageOrigin()}|$family",
                    "key" to "profile",
                    "value" to profile.toString(),
                ),
            ) { _ ->
                saveSession {
                    if (withdrawing) {
                        clearAboutLegalDocument()
                        screen = "guardian"
                        stopSpeech()
                        update()
                    } else {
                        resetLegalPresentation()
                        activateInitialChild()
                    }
                }
            }
        }
    }

    fun loginChallengeID(): String = if (loginCodeReady()) loginChallenge else ""

    fun loginCodeReady(): Boolean
        = loginChallenge.isNotEmpty() && phone.trim() == loginPhone && baseURL.trim().trimEnd(*charArrayOf()) == loginServer

    fun editLoginPhone(value: String) {
        if (busy || screen != "login" || phone == value) return
        phone = value
        code = ""
        loginVerificationError = ""
        update()
    }

    fun editLoginCode(value: String) {
        if (busy || screen != "login") return
        val digits = value.filter { it in '0'..'9' }.take(6)
        val changed = digits != code
        code = digits
        if (changed) loginVerificationError = ""
        val fingerprint = "$loginChallenge|$digits"
        if (code.length == 6 && loginCodeReady() && automaticallySubmittedCode != fingerprint) {
            automaticallySubmittedCode = fingerprint
            login()
        } else if (changed) {
            update()
        }
    }

    private fun loginKey(): String = "${baseURL.trim().trimEnd(*charArrayOf())}|${phone.trim()}"

    fun resendSeconds(): Int {
        val sent = codeSentAt[loginKey()] ?: return 0
        val elapsed = clock.elapsedNow().inWholeMilliseconds
        return (((60_000L - (elapsed - sent) + 999) / 1000).coerceIn(0L, 60L)).toInt()
    }

    internal val homePointsBalance: Int?
        get() = wallet ?: homeCachedPoints

    internal val residentCourseBodyCount: Int
        get() = coursePackages.values.count { !isCourseDirectory(it) }
    internal val fixedChallengeLessonTitle: String
        get() = choiceLesson.optString("title")

    private fun trimCourseBodies() {
        courseResidency.trim(coursePackages, course.optString("").takeIf(String::isNotEmpty)?.let { "$it:${course.optInt("version")}" }.orEmpty())
    }

    private fun archiveSaved(archive: JSONObject) {
        objects(archive, "courseBodies").forEach { courseResidency.backed("${it.optString("")}:${it.optInt("version")}") }
        if (!isParentTrial) trimCourseBodies()
    }

    private fun activityKey(value: JSONObject): String =
        "${value.optString("courseID")}|${value.optInt("version")}|${value.optJSONObject("activityAssignment")?.optString("")}|${value.optString("vocabularyActivity")}"

    private fun savedTask(value: JSONObject): JSONObject =
        JSONObject(value.toString()).apply {
            put("challengeContinuation", "")
            put("activityTasks", arr<JSONObject?>(emptyList()))
        }

    fun isVocabularyActivity(): Boolean {
        return task.optString("kind") == "vocabulary" && task.optJSONObject("activityAssignment") != null
    }
}
