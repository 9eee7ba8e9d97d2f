/*
 * Runs a parent trial of learning courses entirely inside this process. The session implements
 * NativePort and builds its LearningController with itself as the port, so the controller's native
 * calls and HTTP-shaped requests land in call and request. Those methods answer storage and
 * journal methods from in-memory maps, forward a short list of native methods, and serve course,
 * sync and task paths from the catalog, the packages and rounds loaded through preview. Init
 * builds a reset copy of the original state before calling initializeParentTrial. A lifecycle
 * counter, raised on each backgrounding, plus the closed and suspended flags turn late async
 * replies into errors, and close empties every cache.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * The preview callback loads rounds or choices for a request, image prepares both image and audio
 * media, access is rechecked on every allowed() call, and installation owns course downloads for
 * the install paths.
 */
internal class LearningTrialSession(
    original: JSONObject,
    private val catalog: List<JSONObject>,
    packages: List<JSONObject>,
    private val native: NativePort,
    installation: TrialCourseInstallation,
    private val preview: (JSONObject, (JSONObject) -> Unit) -> Unit,
    private val image: (JSONObject, (JSONObject) -> Unit) -> Unit,
    private val exit: () -> Unit,
    private val access: () -> Boolean,
    realMediaScope: String,
    videoNamespace: String,
    simulation: JSONObject? = null,
    resolveSimulationVideo: ((JSONObject, () -> Boolean, (JSONObject) -> Unit) -> Unit)? = null,
    readingControls: LearningReadingControls? = null,
    onBack: (() -> Boolean)? = null,
    captureCancellation: (() -> String)? = null,
    val catalogTrial: Boolean = false,
    var studentExperience: Boolean = false,
    onStateChange: () -> Unit,
) : NativePort {
    // A draft or catalog trial carries its simulation; the parent's back press and operation
    // identity reach the trial's controller through these.
    val draft: JSONObject? = simulation
    val draftParentBack = onBack
    val parentOperationIdentity = captureCancellation
    /**
     * Pairs each catalog summary with the package whose key matches and whose version equals the
     * summary's enrolledVersion, dropping summaries with no such package. The result is keyed by
     * course, and a later duplicate key overwrites an earlier one.
     */
    private val packageMap = catalog.mapNotNull { summary ->
        packages.firstOrNull { item ->
            item.optString("") == summary.optString("") &&
                item.optInt("version") == summary.optInt("enrolledVersion")
        }
    }.associateBy { it.optString("") }
    /**
     * Keyed as "<course>:<version>", for example a version 3 package becomes "<course>:3". Values
     * pass through copyJSON, and the map stays mutable because a successful install response adds
     * or replaces entries.
     */
    private val installationPackages = packages.associateBy {
        "${it.optString("")}:${it.optInt("version")}"
    }.mapValues { (_, value) -> copyJSON(value) }.toMutableMap()
    /**
     * Holds one fingerprint per stored package, which is null when the package's install assets
     * are not valid. installationCourse compares against these values before it hands a stored
     * package out.
     */
    private val installationFingerprints = installationPackages
        .mapValues { (_, value) -> trialInstallationFingerprint(value) }
        .toMutableMap()
    /**
     * Fixed at construction as the package keys plus "<courseID>:<version>" of every non-reset
     * original task. permitsInstallation checks against it, and later install responses do not
     * extend it.
     */
    private val installationVersions = installationPackages.keys +
        objects(original, "tasks").filterNot { it.optBoolean("isReset") }.map {
            "${it.optString("courseID")}:${it.optInt("version")}"
        }
    private val installation = installation
    /**
     * The real child's id, kept so preview rounds can be rejected when they belong to another
     * child.
     */
    private val originalChild = original.optString("childID")
    /**
     * The trial day, taken from the server time of the original state and empty when shanghaiDay
     * yields null. Scores, fresh tasks and the expansion filter all compare against it.
     */
    private val day = shanghaiDay(original.optString("serverTime")).orEmpty()
    /**
     * Every trial task and the reset state carry this fixed child id in place of the real one.
     */
    val childID = "parent-trial"
    /**
     * Bumped by backgrounded(). Async callbacks capture it first and refuse to answer when it has
     * changed meanwhile.
     */
    private var lifecycle = 0
    private var closed = false
    private var suspended = false

    /**
     * Receives ::allowed so video replies follow the same gate as the rest of the session.
     */
    private val video = LearningTrialVideo(
        native,
        packages,
        realMediaScope,
        videoNamespace,
        ::allowed,
        resolveSimulationVideo,
    )

    /**
     * Takes the place of native key-value storage: load, save, saveLearning, stage cursors and
     * "task:<id>" settle values all live only here.
     */
    private val memory = mutableMapOf<String, String>()
    /**
     * Staged journal entries in insertion order. pending and journal return them, and settle
     * removes one.
     */
    private val journal = linkedMapOf<String, JSONObject>()
    /**
     * Loaded rounds by task id in load order. Scores, snapshots and activity grouping are all
     * computed from this map.
     */
    private val rounds = linkedMapOf<String, LearningTrialRound>()
    private val choices = mutableMapOf<String, JSONObject>()
    /**
     * Maps a request key to the task ids its preview returned, so a repeated request reuses the
     * loaded rounds instead of calling preview again.
     */
    private val requests = mutableMapOf<String, List<String>>()
    /**
     * Reset copies of preview rounds, used to open a new speedrun attempt after a failed one.
     */
    private val templates = mutableMapOf<String, JSONObject>()
    /**
     * Image and audio materials that audioPrepare and imagePrepare may match. mediaPaths holds the
     * asset paths a prepare request may name, and audioSources holds the sources that audioPlay
     * accepts.
     */
    private val media = mutableListOf<JSONObject>()
    private val mediaPaths = mutableSetOf<String>()
    private val audioSources = mutableSetOf<String>()

    var draftItems: List<JSONObject> = emptyList()
    var draftLesson: JSONObject? = null
    var draftResources: List<JSONObject> = emptyList()
    var draftResourceReturn = "draftExperience"
    var draftHelpExpanded = false
    var draftDescriptionExpanded = false
    // Draft actions started on a lesson return to it, others to the draft overview.
    val draftReturn get() = if (draftLesson != null) "draftLesson" else "draftExperience"
    var referenceQuestion: JSONObject? = null
    var referenceLesson: JSONObject? = null
    var selectedQuestionID = ""
        private set
    /**
     * Builds the trial's starting state from the original: fake child, zero points, one zero daily
     * score per catalog course, and cleared position and task-state fields. The task list and
     * course fields are filled in later by init.
     */
    private val initial: JSONObject = run {
        val source = copyJSON(original)
        source.put("childID", childID)
        source.put("todayPoints", 0)
        source.put("dailyScores", arr(catalog.map {
            obj("courseID" to it.optString(""), "day" to day, "points" to 0)
        }))
        listOf("positions", "taskStates", "taskHashes").forEach { source.put(it, null) }
        source
    }
    /**
     * Counts only the points of this course's rounds that revealed() accepts. For example, with
     * rounds worth 10 and 5 of which only the first is revealed, points is 10.
     */
    private fun simulatedScore(courseID: String) = obj(
        "courseID" to courseID,
        "day" to day,
        "points" to rounds.values
            .filter { it.task.optString("courseID") == courseID && revealed(it) }
            .sumOf { it.task.optInt("points") },
    )
    /**
     * State-change notifications stop as soon as the session is closed.
     */
    val controller = LearningController(this) { if (!closed) onStateChange() }

    init {
        readingControls?.let { controller.readingControls = it }
        // Reset tasks are left out everywhere below.
        val formalTasks = objects(original, "tasks")
            .filterNot { it.optBoolean("isReset") }
        // 默认只展开当日的、未完成的或当日可补答的轮次。
        val standaloneTaskIDs = objects(original, "courses")
            .flatMap {
                listOfNotNull(
                    it.optJSONObject("reviewStatus")?.optString("taskID"),
                    it.optJSONObject("speedrunStatus")?.optString("taskID"),
                )
            }
            .toSet()
        // Collects the dailyAssignment values of each course's vocabulary status and its new and
        // review activities, skipping empty ones.
        val standaloneVocabularyTaskIDs = objects(original, "courses")
            .flatMap { course ->
                val status = course.optJSONObject("vocabularyStatus") ?: obj()
                (listOf(status) + listOf("new", "review").mapNotNull { key ->
                    status.optJSONObject("activities")?.optJSONObject(key)
                }).mapNotNull { it.optJSONObject("dailyAssignment")?.optString("") }
            }
            .filter { it.isNotEmpty() }
            .toSet()
        // A task is hidden only when every condition holds: it is from another day, complete, not
        // a standalone review or speedrun, has no makeup due today, was not first completed today,
        // and is either not vocabulary or has an empty assignment id or one that is not
        // standalone.
        val expanded = formalTasks.filterNot {
            it.optString("day") != day &&
                it.optString("phase") == "complete" &&
                it.optString("") !in standaloneTaskIDs &&
                !(it.optBoolean("canMakeup") && it.optString("makeupDay") == day) &&
                shanghaiDay(it.optString("firstCompletedAt")) != day &&
                (it.optString("kind") != "vocabulary" ||
                    (it.optJSONObject("activityAssignment") ?: it.optJSONObject("dailyAssignment"))
                        ?.optString("")
                        .orEmpty()
                        .let { taskID -> taskID.isEmpty() || taskID !in standaloneVocabularyTaskIDs })
        }
        // Keeps only the last expanded speedrun of each course. For example, with speedruns A then
        // B for one course, only B remains, while all other kinds pass unchanged.
        val visible = expanded.filter { task ->
            task.optString("kind") != "speedrun" || expanded.lastOrNull {
                it.optString("courseID") == task.optString("courseID") && it.optString("kind") == "speedrun"
            }?.optString("") == task.optString("")
        }
        // Each visible task is reset through freshTrialTask for the fake child and the trial day.
        initial.put("tasks", arr(visible.map { task ->
            freshTrialTask(task, childID, day).also { round ->
                // 只保留轮次摘要，题目在进入轮次时再加载。
                round.put("questions", arr(emptyList()))
                round.put("gradingQuestions", arr(emptyList()))
                round.put("summaryOnly", true)
            }
        }))
        objects(initial, "courses").forEach { courseState ->
            val courseID = courseState.optString("courseID")
            // Ordinary lesson tasks only, because review, speedrun and vocabulary tasks do not
            // complete lessons.
            val rawCourseTasks = formalTasks.filter {
                it.optString("courseID") == courseID &&
                    it.optString("kind") !in setOf("review", "speedrun", "vocabulary")
            }
            // A lesson counts as completed when its task is in complete or makeup phase and every
            // challenge group it lists has a task in the same plan that is also complete or in
            // makeup.
            val completedLessonIDs = rawCourseTasks.filter { task ->
                task.optString("phase") in setOf("complete", "makeup") &&
                    strings(task, "challengeGroupIDs").all { groupID ->
                        rawCourseTasks.any { candidate ->
                            candidate.optString("challengePlanID") == task.optString("challengePlanID") &&
                                candidate.optString("challengeGroupID") == groupID &&
                                candidate.optString("phase") in setOf("complete", "makeup")
                        }
                    }
            }.map { it.optString("lessonID") }.toMutableSet()
            val courseData = packageMap[courseID]
            courseData?.let { data ->
                objects(data, "lessons").forEach { lesson ->
                    val needs = strings(lesson, "previousLessonIDs")
                    // This runs in one pass in package lesson order, so a lesson unlocks only when
                    // its prerequisites were already collected. A lesson with no prerequisites is
                    // never added here.
                    if (needs.isNotEmpty() && needs.all { it in completedLessonIDs }) {
                        completedLessonIDs += lesson.optString("")
                    }
                }
            }
            courseState.put("trialPrerequisiteLessonIDs", arr(completedLessonIDs))
            // Scoring, mistake practice, review completion and speedrun counters are reset so the
            // trial starts from zero points.
            courseState.put("scoringDay", null)
            courseState.put("mistakePractice", arr(emptyList()))
            courseState.optJSONObject("reviewStatus")?.put("complete", false)
            courseState.optJSONObject("speedrunStatus")?.let { speedrun ->
                speedrun.put("todayPoints", 0)
                speedrun.put("completedToday", false)
                speedrun.put("passedToday", false)
                speedrun.put("attemptCount", 0)
                speedrun.put("nextAttempt", 1)
                // Availability is forced on only when a speedrun for this course survived
                // expansion; otherwise the original flag stays.
                if (expanded.any {
                        it.optString("courseID") == courseState.optString("courseID") &&
                            it.optString("kind") == "speedrun"
                    }) speedrun.put("available", true)
            }
            // The top-level vocabulary status and its new and review activities each get a fresh,
            // unanswered assignment for the trial day.
            courseState.optJSONObject("vocabularyStatus")?.let { vocabulary ->
                (listOf(vocabulary) + listOf("new", "review").mapNotNull { key ->
                    vocabulary.optJSONObject("activities")?.optJSONObject(key)
                }).forEach { status ->
                    status.optJSONObject("dailyAssignment")?.let {
                        it.put("day", day)
                        it.put("complete", false)
                        it.put("points", 0)
                        it.put("answeredCount", 0)
                    }
                }
            }
        }
        // Registers media from every package up front so prepare calls for these courses pass
        // before any install.
        packages.forEach { item ->
            captureMedia(
                item.optString(""),
                item.optInt("version"),
                objects(item, "materials") + studyAssetMaterials(item),
            )
        }
        // Hands the prepared state to the controller only after all session maps are ready.
        controller.initializeParentTrial(this, catalog, initial, packages)
    }

    /**
     * Keeps only image and audio materials for prepare matching. Every asset also adds
     * "courses/<courseID>/assets/<sha256>?version=<version>" to the allowed paths.
     */
    private fun captureMedia(courseID: String, version: Int, materials: List<JSONObject>) {
        media.addAll(materials.filter { it.optString("kind") in listOf("image", "audio") })
        materials.mapNotNull { it.optJSONObject("asset") }.forEach { asset ->
            mediaPaths += "courses/$courseID/assets/${asset.optString("sha256")}?version=$version"
        }
    }

    /**
     * Calling close a second time does nothing. Speech is stopped first, then the flag blocks
     * further replies and state-change notifications, and every cache is emptied.
     */
    fun close() {
        if (closed) return
        controller.stopSpeech()
        closed = true
        video.close()
        memory.clear(); journal.clear(); rounds.clear(); choices.clear()
        templates.clear(); requests.clear(); media.clear(); mediaPaths.clear(); audioSources.clear()
        installationPackages.clear(); installationFingerprints.clear()
    }

    fun leave() = exit()
    /**
     * The single gate for replies: the session is open, in the foreground, and the access callback
     * still agrees.
     */
    fun allowed() = !closed && !suspended && access()
    // 切到后台时停止语音和视频，并让进行中的回调失效。
    fun backgrounded() {
        if (closed || suspended) return
        suspended = true
        lifecycle += 1
        controller.backgrounded()
        video.close()
    }

    /**
     * Resumes only after a real backgrounding and only when access is granted again. lifecycle is
     * not reset, so callbacks started before the background stay invalid.
     */
    fun foregrounded() {
        if (closed || !suspended || !access()) return
        suspended = false
        controller.foregrounded()
    }
    /**
     * Drafts never install. Otherwise the pair must be one of the versions fixed at construction.
     */
    fun permitsInstallation(id: String, version: Int): Boolean = draft == null &&
        allowed() && "$id:$version" in installationVersions
    /**
     * Returns the stored package only when the given course's fingerprint equals the stored one.
     * An invalid course or a missing entry gives null.
     */
    fun installationCourse(course: JSONObject): JSONObject? {
        if (draft != null || !allowed()) return null
        val key = "${course.optString("")}:${course.optInt("version")}"
        val fingerprint = trialInstallationFingerprint(course) ?: return null
        val stored = installationPackages[key]
        return stored?.takeIf { fingerprint == installationFingerprints[key] }
    }

    /**
     * A course unknown to the installation gets a default state.
     */
    fun installationState(course: JSONObject): CourseDownloadState =
        installation.state(course) ?: CourseDownloadState()
    fun refreshInstallation(course: JSONObject, force: Boolean) =
        installation.refresh(course, force)
    fun startInstallation(course: JSONObject) = installation.start(course)
    fun pauseInstallation(course: JSONObject) = installation.pause(course)
    fun repairInstallation(course: JSONObject) = installation.repair(course)

    /**
     * Replies imitate an HTTP response: a numeric status plus the body as JSON text. Errors use
     * 409 with an error message.
     */
    private fun ok(body: JSONObject) = obj("status" to 200, "body" to body.toString())
    private fun error(message: String) = obj(
        "status" to 409,
        "body" to obj("error" to message).toString(),
    )

    // 按本地轮次重算同步快照。
    private fun snapshot(): JSONObject {
        val source = copyJSON(initial)
        // Tasks from the initial list are replaced by their live round view once loaded.
        val base = objects(initial, "tasks").map { task ->
            rounds[task.optString("")]?.let(::taskView) ?: task
        }
        // Rounds whose task is not in the initial list, such as later speedrun attempts or rounds
        // first loaded by preview, are appended after the initial tasks.
        val reviews = rounds.values.filter { round ->
            objects(initial, "tasks").none { it.optString("") == round.task.optString("") }
        }.map { taskView(it) }
        source.put("tasks", arr(base + reviews))
        source.put("dailyScores", arr(catalog.map { simulatedScore(it.optString("")) }))
        source.put("todayPoints", points())
        return source
    }

    /**
     * Review rounds always count. Other rounds count once they and all their activity rounds are
     * complete; for a non-vocabulary task the activity round is the round itself.
     */
    private fun revealed(round: LearningTrialRound) = round.task.optString("kind") == "review" ||
        (round.task.optString("phase") == "complete" &&
            activityRounds(round.task).all { it.task.optString("phase") == "complete" })

    fun points() = catalog.sumOf { simulatedScore(it.optString("")).optInt("points") }

    /**
     * A copy of the round's task with its course's current simulated score. Vocabulary tasks also
     * get an assignment summed across their activity rounds. For example, with 3 and 4 question
     * ids where the first has submittedCount 3 and the second has makeupStarted, answeredCount is
     * 3 + 4 = 7.
     */
    private fun taskView(round: LearningTrialRound) = copyJSON(round.task).also { view ->
        view.put("dailyScore", simulatedScore(view.optString("courseID")))
        if (view.optString("kind") == "vocabulary") {
            val activities = activityRounds(view)
            val complete = activities.all { it.task.optString("phase") == "complete" }
            val assignment = view.optJSONObject("activityAssignment")?.let(::copyJSON) ?: obj()
            assignment.put(
                "questionCount",
                activities.sumOf { strings(it.task, "questionIDs").size },
            )
            assignment.put(
                "answeredCount",
                activities.sumOf { if (it.task.optBoolean("makeupStarted")) strings(it.task, "questionIDs").size else it.task.optInt("submittedCount") },
            )
            assignment.put("complete", complete)
            assignment.put("hasNext", !complete)
            assignment.put(
                "currentTaskID",
                activities.firstOrNull { it.task.optString("phase") != "complete" }
                    ?.task?.optString("") ?: view.optString(""),
            )
            assignment.put("points", if (complete) activities.sumOf { it.task.optInt("points") } else 0)
            // Each activity task gets its own copy of the same assignment, so later edits to one
            // view do not touch the others.
            view.put("activityAssignment", assignment.let(::copyJSON))
            view.put(
                "activityTasks",
                arr(activities.map {
                    copyJSON(it.task).also { task -> task.put("activityAssignment", assignment.let(::copyJSON)) }
                }),
            )
        }
    }

    /**
     * A vocabulary task is grouped with every loaded round that shares its course, activity and
     * assignment. Any other task yields only its own round, or nothing when it is not loaded.
     */
    private fun activityRounds(task: JSONObject): List<LearningTrialRound> {
        if (task.optString("kind") != "vocabulary") return listOfNotNull(rounds[task.optString("")])
        return rounds.values.filter { value ->
            value.task.optString("courseID") == task.optString("courseID") &&
                value.task.optString("vocabularyActivity") == task.optString("vocabularyActivity") &&
                value.task.optJSONObject("activityAssignment")?.optString("") ==
                task.optJSONObject("activityAssignment")?.optString("")
        }
    }

    /**
     * Pairs each question with its round in the order of the round's questionIDs. Ids missing from
     * the questions list are dropped.
     */
    fun questions(): List<Pair<JSONObject, JSONObject>> = activityRounds(controller.task)
        .flatMap { round ->
            strings(round.task, "questionIDs").mapNotNull { id ->
                objects(round.task, "questions").firstOrNull { it.optString("") == id }
                    ?.let { round.task to it }
            }
        }

    fun result(taskID: String, id: String) = rounds[taskID]?.result(id)

    /**
     * Ignored while the controller is busy or when the task and question pair is not among the
     * current questions.
     */
    fun select(taskID: String, id: String) {
        if (!allowed() || controller.busy || questions().none {
                it.first.optString("") == taskID && it.second.optString("") == id
            }) return
        selectedQuestionID = id
        controller.showParentTrialQuestion(taskView(rounds.getValue(taskID)))
    }
    fun selectedQuestion(): JSONObject? = selectedQuestionID.takeIf(String::isNotEmpty)
        ?.let { id -> objects(controller.task, "questions").firstOrNull { it.optString("") == id } }

    /**
     * Moves to the first activity round that still has pending questions, otherwise back to the
     * current task's round. Nothing happens when neither round is loaded.
     */
    fun returnToPending() {
        if (!allowed()) return
        selectedQuestionID = ""
        val round = activityRounds(controller.task).firstOrNull { it.pendingIDs().isNotEmpty() }
            ?: rounds[controller.task.optString("")] ?: return
        controller.showParentTrialQuestion(taskView(round))
    }

    /**
     * Loads rounds for a request, either from local caches or through the preview callback, and
     * always replies through done with a round view or an error.
     */
    private fun seed(input: JSONObject, done: (JSONObject) -> Unit) {
        val courseID = input.optString("courseID")
        val data = packageMap[courseID] ?: return done(error("课程不在本次试练范围。"))
        // The requested version is replaced by the enrolled package version.
        input.put("version", data.optInt("version"))
        // For example, course c1, kind speedrun, lesson L2, group g1 and activity new give
        // "c1|speedrun|L2|g1|new".
        val requestKey = listOf("courseID", "kind", "lessonID", "challengeGroupID", "activity")
            .joinToString("|") { input.optString(it) }
        // 显式 taskID 优先于按请求缓存的轮次。
        val cached = input.optString("taskID").takeIf(rounds::containsKey)?.let(::listOf)
            ?: requests[requestKey]
        if (!cached.isNullOrEmpty()) {
            val loaded = cached.mapNotNull(rounds::get)
            // 优先回到仍待完成的轮次，全部完成时回到首轮。
            val pending = loaded.firstOrNull { it.task.optString("phase") != "complete" } ?: loaded.first()
            // 未通过的速通完成后，再次请求时用模板开一轮新尝试。
            if (
                input.optString("taskID").isEmpty() &&
                input.optString("kind") == "speedrun" &&
                pending.task.optString("phase") == "complete" &&
                !pending.task.optBoolean("speedrunPassed")
            ) {
                val copy = templates[pending.task.optString("")]?.let(::copyJSON)
                if (copy != null) {
                    // The new id counts loaded rounds; with 4 rounds it becomes
                    // "parent-trial-speedrun-5".
                    val taskID = "parent-trial-speedrun-${rounds.size + 1}"
                    copy.optJSONObject("task")!!.put("", taskID)
                    LearningTrialRound(copy, childID, day).also { next ->
                        next.task.put("speedrunAttempt", pending.task.optInt("speedrunAttempt") + 1)
                        rounds[taskID] = next
                        templates[taskID] = copy
                        // Later requests with this key now go to the newest attempt only.
                        requests[requestKey] = listOf(taskID)
                        return done(ok(taskView(next)))
                    }
                }
            }
            return done(ok(taskView(pending)))
        }
        // Captured so a preview reply that arrives after a backgrounding is answered with an
        // error.
        val action = lifecycle
        preview(input) preview@{ response ->
            if (closed) return@preview
            if (action != lifecycle || !allowed()) return@preview done(error(""))
            val body = runCatching { JSONObject(response.optString("body")) }.getOrDefault(obj())
            // A non-2xx preview reply is passed through as it is.
            if (response.optInt("status") !in 200..299) return@preview done(response)
            if (input.optString("kind") == "choices") return@preview done(ok(body.optJSONObject("choices") ?: obj()))
            val raw = objects(body, "rounds")
            if (raw.isEmpty()) return@preview done(error("试练内容归属或版本已变化，请退出后重新进入。"))
            // Every returned task must belong to the real child and this course, and carry the
            // version of the initial task with the same key or else the package version. An item
            // without a task object also fails.
            if (raw.any { item ->
                    item.optJSONObject("task")?.let { task ->
                        task.optString("childID") != originalChild ||
                            task.optString("courseID") != courseID ||
                            task.optInt("version") != (objects(initial, "tasks")
                                .firstOrNull { it.optString("") == task.optString("") }
                                ?.optInt("version") ?: data.optInt("version"))
                    } ?: true
                }) return@preview done(error("试练内容归属或版本已变化，请退出后重新进入。"))
            // 预览回包落地时缓存素材引用。
            requests[requestKey] = raw.map { it.optJSONObject("task")!!.optString("") }
            raw.forEach { item ->
                item.optJSONObject("task")!!.let { task ->
                    captureMedia(task.optString("courseID"), task.optInt("version"), objects(task, "materials"))
                }
            }
            raw.forEach { source ->
                val task = source.optJSONObject("task")!!
                val taskID = task.optString("")
                // Rounds already loaded are kept, so local answers survive a repeated preview of
                // the same tasks.
                if (!rounds.containsKey(taskID)) {
                    rounds[taskID] = LearningTrialRound(source, childID, day)
                    // 模板保留预览结构，但任务重置、结果清空，供新一轮速通复用。
                    templates[taskID] = copyJSON(source).also { clean ->
                        clean.put("task", freshTrialTask(task, childID, day))
                        clean.put("results", arr(emptyList()))
                    }
                }
            }
            val loaded = raw.map { rounds.getValue(it.optJSONObject("task")!!.optString("")) }
            // Prefers the first unfinished round of this reply, otherwise the first round
            // returned.
            val round = loaded.firstOrNull { it.task.optString("phase") != "complete" }
                ?: rounds.getValue(raw.first().optJSONObject("task")!!.optString(""))
            done(ok(taskView(round)))
        }
    }

    /**
     * Serves the controller's HTTP-shaped requests locally. Requests carrying a token, or a URL
     * outside the fixed trial prefix, are refused before any path is examined.
     */
    private fun request(input: JSONObject, done: (JSONObject) -> Unit) {
        if (
            input.optString("token").isNotEmpty() ||
            !input.optString("url").startsWith("https://parent-trial.invalid/v1/")
        ) return done(error("试练不能访问真实账号接口。"))
        val path = input.optString("url").substringAfter("")
            .substringBefore('?')
        // A missing or unparsable body is treated as an empty object.
        val body = runCatching { JSONObject(input.optString("body").ifEmpty { "{}" }) }.getOrDefault(obj())
        when {
            path == "courses" -> done(ok(obj("courses" to arr(catalog))))
            path == "sync" -> done(ok(snapshot()))
            // Rewards show only the simulated points, with no offers and no orders.
            path.startsWith("rewards") -> done(ok(obj(
                "availablePoints" to points(),
                "offers" to arr(emptyList()),
                "orders" to arr(emptyList()),
            )))
            Regex("courses/[^/]+/package").matches(path) -> {
                val data = packageMap[path.split(*charArrayOf())[1]] ?: return@request done(error("课程不在本次试练范围。"))
                done(ok(data))
            }
            // Requires GET, a numeric version, a URL that is exactly the path followed by
            // ?version=N, and a version the session permits.
            Regex("courses/[^/]+/install").matches(path) -> {
                val courseID = path.split(*charArrayOf())[1]
                val version = input.optString("url").substringAfter("?version=", "").toIntOrNull()
                if (
                    input.optString("method") != "GET" ||
                    version == null ||
                    input.optString("url") != "$path?version=$version" ||
                    !permitsInstallation(courseID, version)
                ) return@request done(error("课程不在本次试练范围。"))
                // Fetches the install manifest. The reply is rejected when the session is no
                // longer allowed, the status is not 2xx, there is no course, a capability is
                // unknown to LearningController, or courseInstallParts rejects it.
                installation.manifest(courseID, version) install@{ response ->
                    if (!allowed()) return@install done(error("请先验证家长身份。"))
                    val metadata = runCatching { JSONObject(response.optString("body")) }.getOrDefault(obj())
                    val remote = metadata.optJSONObject("course")
                    if (
                        response.optInt("status") !in 200..299 ||
                        remote == null ||
                        (strings(remote, "capabilities").any { it !in LearningController.capabilities }) ||
                        courseInstallParts(metadata, courseID, version) == null
                    ) return@install done(error("课程内容暂不可用，请联网后重试。"))
                    val key = "$courseID:$version"
                    // 同一课程版本已缓存的内容必须与清单一致。
                    installationPackages[key]?.let { existing ->
                        if (existing.toString() != remote.toString()) {
                            return@install done(error("课程内容已变化，请退出后重新进入试练。"))
                        }
                    }
                    // Stores the accepted course and its fingerprint, then registers its video and
                    // media so later prepare calls for this version pass.
                    installationPackages[key] = copyJSON(remote)
                    installationFingerprints[key] = trialInstallationFingerprint(remote)
                    video.captureCourse(remote)
                    captureMedia(courseID, version, objects(remote, "materials") + studyAssetMaterials(remote))
                    done(response)
                }
            }
            // Builds a local one-page sync reply: revision 1, cursor 0, no next cursor, and the
            // course's learningProgress entries as knowledge entries keyed "knowledge:0",
            // "knowledge:1" and so on. Every submitted operation is receipted as pending.
            path == "learning-sync" -> {
                val courseID = body.optString("courseID")
                val status = objects(initial, "courses").firstOrNull { it.optString("courseID") == courseID }
                val generation = objects(initial, "learningResets").firstOrNull { it.optString("courseID") == courseID }
                    ?.optInt("generation") ?: 0
                done(ok(obj(
                    "format" to "",
                    "childID" to childID,
                    "courseID" to courseID,
                    "version" to packageMap[courseID]?.optInt("version"),
                    "generation" to generation,
                    "revision" to 1,
                    "since" to body.optInt("since"),
                    "cursor" to 0,
                    "nextCursor" to null,
                    "entries" to arr(status?.let { objects(it, "learningProgress") }.orEmpty().mapIndexed { index, value ->
                        copyJSON(value).also { it.put("kind", "knowledge") }.let {
                            obj("key" to "knowledge:$index", "json" to it.toString())
                        }
                    }),
                    "receipts" to arr(objects(body, "operations").map {
                        obj("" to it.optString(""), "status" to "pending")
                    }),
                    "serverTime" to initial.optString("serverTime"),
                )))
            }
            // Choices are cached per course and lesson, but only 200 replies are stored.
            path == "challenge-choices" -> {
                val cacheKey = "${body.optString("courseID")}|${body.optString("lessonID")}"
                choices[cacheKey]?.let { return@request done(ok(it)) }
                seed(obj(
                    "courseID" to body.optString("courseID"),
                    "kind" to "choices",
                    "lessonID" to body.optString("lessonID"),
                )) { response ->
                    if (response.optInt("status") == 200) {
                        choices[cacheKey] = JSONObject(response.optString("body"))
                    }
                    done(response)
                }
            }
            // Maps the endpoint to a seed kind, with plain tasks meaning formal.
            path in setOf("tasks", "review-tasks", "speedrun-tasks", "vocabulary-tasks") ->
                seed(obj(
                    "courseID" to body.optString("courseID"),
                    "kind" to when (path) {
                        "review-tasks" -> "review"
                        "speedrun-tasks" -> "speedrun"
                        "vocabulary-tasks" -> "vocabulary"
                        else -> "formal"
                    },
                    "lessonID" to body.opt("lessonID"),
                    "challengeGroupID" to body.opt("challengeGroupID"),
                    "activity" to body.opt("activity"),
                ), done)
            path.startsWith("tasks/") -> {
                val parts = path.split(*charArrayOf())
                // A round not yet loaded can only be entered. It must be one of the initial tasks,
                // and it is then loaded through seed with its explicit task id.
                val round = rounds[parts[1]] ?: run {
                    val source = objects(initial, "tasks").firstOrNull { it.optString("") == parts[1] }
                        ?: return@request done(error("本次试练中没有这轮题目。"))
                    if (parts.getOrNull(2) !in setOf(null, "enter")) {
                        return@request done(error("本次试练中没有这轮题目。"))
                    }
                    return@request seed(
                        obj(
                            "courseID" to source.optString("courseID"),
                            "kind" to source.optString("kind").ifEmpty { "formal" },
                            "taskID" to parts[1],
                            "lessonID" to source.optString("lessonID"),
                            "challengeGroupID" to source.opt("challengeGroupID"),
                            "activity" to source.opt("vocabularyActivity"),
                        ),
                        done,
                    )
                }
                when (parts.getOrNull(2)) {
                    null, "enter" -> done(ok(taskView(round)))
                    "answers" -> {
                        val question = objects(round.task, "questions")
                            .firstOrNull { it.optString("") == body.optString("questionID") }
                        val answer = body.optJSONObject("answer") ?: obj()
                        // Sent for normalization in this order: the accepted texts, the submitted
                        // text, then the option texts. zip then maps each original text to its
                        // normalized form, and unknown texts map to themselves.
                        val texts = listOf(
                            question?.optJSONObject("answer")?.let { strings(it, "acceptedTexts") }.orEmpty(),
                            listOf(answer.optString("text")),
                            question?.let { objects(it, "options") }.orEmpty().map { it.optString("text") },
                        ).flatten()
                        // 答案先经原生归一化；版本不一致时不能提交。
                        val requestRevision = round.task.optInt("revision")
                        // The revision is checked before normalizing and again in the callback, so
                        // an answer against a changed round is refused.
                        if (body.optInt("revision", -1) != requestRevision) return@request done(error(""))
                        val action = lifecycle
                        native.call("normalize", obj("texts" to arr(texts))) { value ->
                            if (action != lifecycle || !allowed()) return@call done(error(""))
                            val normalized = strings(value, "texts")
                            val map = texts.zip(normalized).toMap()
                            // Success needs the native success flag, one normalized text per
                            // input, an unchanged revision, and round.answer accepting the answer.
                            if (
                                value.optBoolean("") &&
                                normalized.size == texts.size &&
                                requestRevision == round.task.optInt("revision") &&
                                round.answer(
                                    body.optString("questionID"), answer, body.optBoolean("reveal")
                                ) { map[it] ?: it }
                            ) {
                                selectedQuestionID = ""
                                done(ok(taskView(round)))
                            } else done(error("本题已作答或答案无效，请返回未答题。"))
                        }
                    }
                    "makeup" -> {
                        // 补答前先清空选中的题目。
                        selectedQuestionID = ""
                        // Makeup requires every activity round to be complete and at least one of
                        // them to allow makeup. Only rounds with canMakeup are restarted.
                        val target = activityRounds(round.task)
                        if (
                            target.any { it.task.optString("phase") != "complete" } ||
                            target.none { it.task.optBoolean("canMakeup") }
                        ) return@request done(error("本次试练没有可补答的错题。"))
                        target.filter { it.task.optBoolean("canMakeup") }.forEach { it.makeup() }
                        val makeupRound = target.first { it.task.optString("phase") == "makeup" }
                        done(ok(taskView(makeupRound)))
                    }
                    else -> done(error("试练不支持此操作。"))
                }
            }
            else -> done(error("试练不提供此账号或同步操作。"))
        }
    }

    /**
     * The single entry point for the controller's port calls. Every reply goes through respond,
     * which replaces it with a 403 failure when the session became stale or disallowed during the
     * call.
     */
    override fun call(method: String, data: JSONObject, reply: (JSONObject) -> Unit) {
        val action = lifecycle
        // Stop methods always get their real reply, even after backgrounding or close.
        val allowedStale = method in setOf("stopSpeech", "audioStop", "videoStop")
        fun respond(result: JSONObject) = if (allowedStale || (action == lifecycle && allowed())) {
            reply(result)
        } else reply(obj("" to false, "status" to 403, "body" to obj("error" to "").toString()))
        // Video methods go to LearningTrialVideo before the access check; it uses the allowed
        // callback given at construction.
        if (method in setOf("videoPrepare", "videoState", "videoControl", "videoStop")) {
            return video.call(method, data, ::respond)
        }
        // Only speech and audio stops may run while access is denied.
        if (!allowed() && method !in setOf("stopSpeech", "audioStop")) {
            return respond(obj("" to false, "status" to 403, "body" to obj("error" to "请先验证家长身份。").toString()))
        }
        when (method) {
            "now", "uuid", "speak", "audioState", "audioControl", "speechState", "stopSpeech", "audioStop",
            "normalize", "dismissParentKeyboard" -> native.call(method, copyJSON(data), ::respond)
            "audioPlay" -> {
                // Only sources returned by an earlier successful audioPrepare may be played.
                if (data.optString("source") !in audioSources) {
                    return respond(obj("" to false))
                }
                native.call(method, copyJSON(data), ::respond)
            }
            "audioPrepare", "imagePrepare" -> {
                // 只允许准备试练课程内已登记的素材。
                val accepted = media.mapNotNull {
                    if (method == "audioPrepare") audioInput(it) else imageInput(it)
                }.any { candidate ->
                    if (candidate.optString("base64").isNotEmpty()) {
                        candidate.optString("base64") == data.optString("base64") &&
                            candidate.optString("mimeType") == data.optString("mimeType")
                    } else {
                        candidate.optString("sha256") == data.optString("sha256") &&
                            candidate.optInt("byteLength") == data.optInt("byteLength") &&
                            candidate.optString("mimeType") == data.optString("mimeType")
                    }
                }
                if (!accepted || data.optString("path").let { it.isNotEmpty() && it !in mediaPaths }) {
                    return respond(obj("" to false))
                }
                // Both audio and image preparation go through the image callback. The access check
                // is repeated when it answers.
                image(copyJSON(data)) { result ->
                    if (!allowed()) {
                        respond(obj("" to false))
                    } else {
                        if (method == "audioPrepare" && result.optBoolean("")) {
                            audioSources += result.optString("source")
                        }
                        respond(result)
                    }
                }
            }
            "answerHaptic" -> native.call(method, obj(
                "correct" to data.optBoolean("correct")), ::respond)
            "load" -> respond(obj("" to true, "value" to (memory[data.optString("key")] ?: "")))
            "save", "saveConfiguration" -> {
                memory[data.optString("key").ifEmpty { "home" }] = data.optString("value")
                respond(obj("" to true))
            }
            "pending" -> respond(obj("" to true, "items" to arr(journal.values)))
            "journal" -> respond(obj("" to true, "items" to arr(journal.values)))
            "stage" -> {
                // Staged entries are keyed by the request's own key, so staging the same key again
                // replaces the entry. An optional cursor key and value are saved alongside.
                journal[data.optString("")] = copyJSON(data)
                data.optString("cursorKey").takeIf(String::isNotEmpty)?.let {
                    memory[it] = data.optString("cursorValue")
                }
                respond(obj("" to true))
            }
            "settle" -> {
                // Settling drops the journal entry and records its value under "task:<taskID>".
                journal.remove(data.optString(""))
                memory["task:${data.optString("taskID")}"] = data.optString("value")
                respond(obj("" to true))
            }
            "settleBatch", "cacheTasks" -> {
                // Both methods write each task's value under "task:<key>" in memory.
                objects(data, "tasks").forEach { memory["task:${it.optString("")}"] = it.optString("value") }
                respond(obj("" to true))
            }
            "saveLearning" -> {
                val key = data.optString("key").ifEmpty { "home" }
                memory[key] = data.optString("value")
                respond(obj("" to true))
            }
            "request" -> request(data, ::respond)
            else -> respond(obj("" to false))
        }
    }
}

/**
 * A course's id, version and install assets as one text, or null when its assets are not valid;
 * a stored trial course is only handed on while the fingerprint still matches.
 */
internal fun trialInstallationFingerprint(course: JSONObject): String? =
    courseInstallAssets(course)?.let { "${course.optString("id")}:${course.optInt("version")}:${arr(it)}" }
