/*
 * Holds one child's learning session: credentials, the profile, the catalog, the current course
 * and task, answer drafts and the current screen. It turns the current screen into usage activity
 * reports. It also runs a parent trial mode, in which a trial session stands in for a live login,
 * and the snapshot, catalog and course packages come from in-memory copies. Media requests for
 * trial and draft courses are checked against the course's install assets and scope before they go
 * to the port or to authorized uploads. Draft video uploads repeat step by step, re-checking
 * access and owner on every round.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.jvm.internal.Ref

internal class LearningController {
    private var token = ""
    private var family = ""
    private var profile = obj()
    private var childID = ""
    private var catalog = emptyList<JSONObject>()
    private var snapshot = obj()

    private var course = obj()
    /**
     * Keyed as "id:version", so id "a" at version 2 is stored under "a:2". Only
     * initializeParentTrial fills it, and every value is a deep copy.
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = obj()
    private var textAnswer = ""
    private var selected = emptyList<String>()
    private var activityTasks = emptyList<JSONObject>()
    private val activityStatistics = LearningActivitySync()
    internal val syncTrace = LearningSyncTrace()
    internal val syncDiagnostics = LearningSyncDiagnostics()
    /**
     * A non-null session is what makes isParentTrial true. That flag switches off usage reporting
     * and activity records.
     */
    internal var trialSession: LearningTrialSession? = null ; private set
    /**
     * A null count, a zero count and any other count each give a different practice subtitle. Only
     * zero marks review as unavailable.
     */
    var practiceRecommendedCount: Int? = null ; private set
    private var homeReady = false
    private var restoringHome = false
    /**
     * Goes up on every screen change made by the trial navigation methods below.
     */
    private var navigationVersion = 0
    private var busy = false
    private var supplementalLessonID = ""
    internal val browsingSupplemental get() = supplementalLessonID.isNotEmpty()

    private var resultOriginal: JSONObject? = null
    private var notebookOriginal: JSONObject? = null
    private var studyMaterialSource: JSONObject? = null
    private var readingControls = LearningReadingControls(this)
    private var reviewQuestion: JSONObject? = null
    private var reviewFeedback: JSONObject? = null
    /**
     * Goes up whenever a new trial question replaces the answer state.
     */
    private var draftEdits = 0
    private var foreground = false
    private var screen = "opening"

    /**
     * Does nothing in parent trial. Otherwise the report counts as visible only with token, family
     * and child set, while not restoring home, in the foreground, and off the login, account and
     * child-switch screens.
     */
    private fun updateUsage() {
        updateSlowTiming()
        if (!isParentTrial) {
            val ready = token.isNotEmpty() && family.isNotEmpty() && childID.isNotEmpty()
            val visible = ready && !restoringHome && foreground && screen !in setOf("opening", "parent", "childSwitch", "login", "guardian", "account")
            val parentOriginal = if (screen == "learningDataHistory") parentResultOriginal() else null
            // On the task screen, a phase of first or makeup counts, and so does a review kind
            // that already has feedback, because && binds tighter than ||. Even then it counts
            // only while a current question exists.
            var activity = when (screen) {
                "studyItem", "resultOriginal", "cards", "notebookOriginal", "studyMaterial" -> "study"
                "practice", "practiceQuestions" -> "practice"
                "task" -> if (task.optString("phase") in listOf("first", "makeup") || task.optString("kind") == "review" && reviewFeedback != null) {
                    if (currentQuestion() == null) "" else answerActivityName(task)
                } else ""
                "learningDataHistory" -> if (parentOriginal == null) "" else "study"
                else -> ""
            }
            // Chooses the JSON whose courseID is preferred over the current course for the open
            // original or material.
            val usageContainer = when (screen) {
                "resultOriginal" -> resultOriginal
                "notebookOriginal" -> notebookOriginal
                "studyMaterial" -> studyMaterialSource
                else -> parentOriginal
            }
            // An empty courseID in the container becomes null through ifEmpty, so the current
            // course id is used. With no activity the course ID stays empty.
            val courseID = if (activity.isEmpty()) ""
            else (usageContainer?.optString("courseID")?.ifEmpty { null } ?: course.optString("id"))
            // The context is passed as empty whenever credentials or child are missing.
            activityStatistics.transition(if (ready) getContext() else "", getScope(), childID, visible, courseID, activity, learningGeneration(courseID))
        }
    }

    private fun activityRecord(question: JSONObject, scoring: JSONObject? = null): JSONObject? {
        if (isParentTrial) return null
        // When scoring is given, its courseID is used even if empty. The current course id applies
        // only when scoring is null.
        val courseID = scoring?.optString("courseID") ?: course.optString("id")
        val activity = scoring?.let { answerActivityName(it) }
        // The activity defaults to "practice", and taskID is added only when scoring is present.
        return obj("childID" to childID, "courseID" to courseID, "questionID" to question.optString("id"), "activity" to (activity ?: "practice")).apply { if (scoring != null) put("taskID", scoring.optString("id")) }
    }

    internal fun getPracticeReviewUnavailable() = practiceRecommendedCount == 0
    internal fun getPracticeReviewSubtitle() = when (practiceRecommendedCount) { null -> "可选练习范围"; 0 -> "当前暂无可复习的内容"; else -> "推荐 $practiceRecommendedCount 题 · 可选练习范围" }
    val isParentTrial
        get() = trialSession != null

    /**
     * The trial session is set before the snapshot is accepted, and that snapshot is not live. The
     * catalog, snapshot and packages are deep copied, so later edits by the caller do not reach
     * this state.
     */
    internal fun initializeParentTrial(session: LearningTrialSession, entries: List<JSONObject>, initial: JSONObject, packages: List<JSONObject>) {
        readingControls.load(); setBaseURL("https://parent-trial.invalid"); trialSession = session; family = "parent-trial"; childID = session.childID
        profile = obj("familyID" to family, "children" to arr(listOf(obj("id" to childID, "name" to "家长试练"))), "challengeCodeRequired" to false)
        this.catalog = entries.map { copyJSON(it) }; acceptSnapshot(copyJSON(initial), live = false); homeReady = true; wallet = 0; screen = "courses"
        for (item in packages) coursePackages["${item.optString("id")}:${item.optInt("version")}"] = copyJSON(item)
        rememberTasks(snapshot.objects("tasks"))
    }

    /**
     * Returns a copy, so callers cannot change the stored package.
     */
    internal fun parentTrialPackage(id: String, version: Int): JSONObject? = coursePackages["$id:$version"]?.let(::copyJSON)

    internal fun readLocalCoursePackage(id: String, version: Int, done: (JSONObject) -> Unit) {
        val cached = parentTrialPackage(id, version)
        // A cached package that is not a course directory is answered at once as ok with its JSON
        // text. Anything else is loaded through the port.
        if (cached != null && !isCourseDirectory(cached)) return done(obj("ok" to true, "value" to cached.toString()))
        // The load response is dropped if the context changed while it was in flight.
        val context = getContext(); port.call("load", obj("scope" to getScope(), "key" to "course:$id:$version")) { if (context == getContext()) done(it) }
    }

    internal fun showParentTrialQuestion(value: JSONObject) {
        // Clears the speech, feedback, message and answer state, and stores the question together
        // with its activity tasks.
        if (!isParentTrial) return; stopSpeech(); navigationVersion++; rememberTasks(value.objects("activityTasks") + value)
        task = value; activityTasks = value.objects("activityTasks"); screen = "task"; reviewQuestion = null; reviewFeedback = null; message = ""; textAnswer = ""; selected = emptyList(); draftEdits++
        val result = trialResult()
        // A recorded first answer fills the text and options. Without a trial result, the saved
        // draft is restored instead.
        result?.optJSONObject("firstAnswer")?.let { textAnswer = it.optString("text"); selected = it.strings("optionIDs") }
        if (result == null) restoreDraft(); update()
    }

    internal fun trialResult(): JSONObject? = currentQuestion()?.let { trialSession?.result(task.optString("id"), it.optString("id")) }

    internal fun showTrialQuestions() {
        // Ignored outside trial, off the task screen, or while busy.
        if (!isParentTrial || screen != "task" || busy) return
        stopSpeech(); dismissParentKeyboard(); navigationVersion++; screen = "trialQuestions"; update()
    }

    internal fun parentTrialImage(input: JSONObject, done: (JSONObject) -> Unit) {
        if (!parent.hasAccess) return done(obj("ok" to false))
        // url and token are always removed from the copy before it is forwarded.
        val request = copyJSON(input).apply { put("url", null); put("token", null) }; val path = request.optString("path")
        val assetPath = Regex("courses/([^/]+)/assets/([a-f0-9]{64})\\?version=([0-9]+)").matchEntire(path)
        // A non-empty path must fully match a course asset path with a 64-hex hash and a numeric
        // version. Otherwise the request fails.
        if (path.isNotEmpty() && assetPath == null) return done(obj("ok" to false)); val parts = input.optString("scope").split('|')
        // The scope becomes this controller's scope plus the caller's last two segments, so
        // "x|c1|3" becomes "<scope>|c1|3". An empty path goes to the audio or image prepare call.
        request.put("scope", "${getScope()}|${parts.takeLast(2).joinToString("|")}"); if (path.isEmpty()) return port.call(if (request.optString("mediaKind") == "audio") "audioPrepare" else "imagePrepare", request, done)
        authorized(path, null, request) { done(it) }
    }

    internal fun parentDraftImage(course: JSONObject, input: JSONObject, done: (JSONObject) -> Unit) {
        if (!parent.hasAccess) return done(obj("ok" to false))
        // The asset must match the input on sha256, byteLength and mimeType.
        val path = input.optString("path"); val asset = courseInstallAssets(course)?.firstOrNull { it.optString("sha256") == input.optString("sha256") && it.optInt("byteLength") == input.optInt("byteLength") && it.optString("mimeType") == input.optString("mimeType") }
        val request = copyJSON(input).apply { put("url", null); put("token", null); put("scope", "${getScope()}|${course.optString("id")}|${course.optInt("version")}") }
        if (path.isEmpty()) return port.call(if (request.optString("mediaKind") == "audio") "audioPrepare" else "imagePrepare", request, done)
        // The path must equal exactly the course asset path built from id, hash and version.
        if (asset == null || path != "courses/${course.optString("id")}/assets/${asset.optString("sha256")}?version=${course.optInt("version")}") return done(obj("ok" to false))
        authorized("course-upload-assets/${asset.optString("sha256")}", null, request) { done(it) }
    }

    internal fun parentDraftVideo(course: JSONObject, input: JSONObject, current: () -> Boolean, done: (JSONObject) -> Unit) {
        val asset = input.optJSONObject("asset")
        // Only mp4 install assets that match the input asset's hash and byte length qualify.
        val local = courseInstallAssets(course)?.firstOrNull { asset != null && it.optString("mimeType") == "video/mp4" && it.optString("sha256") == asset.optString("sha256") && it.optLong("byteLength") == asset.optLong("byteLength") && it.optString("mimeType") == asset.optString("mimeType") }
        val scope = "${getScope()}|${course.optString("id")}|${course.optInt("version")}"; val owner = getRewardOwner()
        if (local == null || input.optString("scope") != scope || !parentDraftVideoAllowed(current, owner)) return done(obj("ok" to false, "status" to 403))
        val request = obj("scope" to scope, "asset" to copyJSON(local), "mediaKind" to "draftVideo")
        // Progress starts at -1, so the first step may report any positive count.
        val progress = Ref.LongRef(); progress.element = -1L; parentDraftVideoNext(done, local, request, current, owner, progress)
    }

    private fun parentDraftVideoAllowed(current: () -> Boolean, owner: String) = current() && parent.hasAccess && owner == getRewardOwner()

    /**
     * Access and owner are checked before each request, during it and after each response. A
     * change of owner or a loss of access ends the upload with status 403.
     */
    private fun parentDraftVideoNext(done: (JSONObject) -> Unit, asset: JSONObject, request: JSONObject, current: () -> Boolean, owner: String, progress: Ref.LongRef) {
        if (!parentDraftVideoAllowed(current, owner)) return done(obj("ok" to false, "status" to 403))
        authorized("course-upload-assets/${asset.optString("sha256")}", null, request, { parentDraftVideoAllowed(current, owner) }) { response ->
            if (!parentDraftVideoAllowed(current, owner)) return@authorized done(obj("ok" to false, "status" to 403))
            // Each upload step has to report more received bytes than the previous one.
            val received = response.optLong("receivedBytes", -1); if (!response.optBoolean("ok") || received !in 1..asset.optLong("byteLength") || received <= progress.element) return@authorized done(obj("ok" to false, "status" to response.optInt("status")))
            progress.element = received
            // With byteLength 100, a report of 40 asks for the next step. A report of 100 with
            // complete finishes. A report of 100 without complete fails.
            if (response.optBoolean("complete") && received == asset.optLong("byteLength")) done(response) else if (received < asset.optLong("byteLength")) parentDraftVideoNext(done, asset, request, current, owner, progress) else done(obj("ok" to false))
        }
    }

    /**
     * Only has an effect when the trial session carries a draft.
     */
    internal fun initializeDraft(course: JSONObject) { if (trialSession?.draft != null) { this.course = copyJSON(course); screen = "draftExperience"; update() } }

    /**
     * Each helper receives this controller and works through its internal members.
     */
    private val port = LearningHomeRefreshWork(this)
    private val parent = LearningParent(this)
    internal val parentMembership = LearningMembership(this)
    internal val parentPointTopUp = LearningMembership(this, topUp = true)
    internal val parentStorage = LearningStorage(this)
    internal val courseDownloads = LearningCourseDownloads(this)
    internal val taskInstallation = LearningTaskInstallation(this)
    internal val parentTrial = LearningParentTrial(this)
    internal val challengeMenu = LearningChallengeMenu(this)
}
