/*
 * Runs a parent-side practice session of the child's learning flow in three forms: a trial built
 * from the child's enrolled courses, a trial of a course draft being authored, and a trial of a
 * catalog product. Each start method copies the data it needs, bumps a generation counter and
 * builds a LearningTrialSession whose callbacks compare that generation, the recorded reward owner
 * and parent access before acting, so late results from an ended or replaced trial are refused.
 * The class is also that session's TrialCourseInstallation, forwarding download actions to the
 * shared course downloads only while the session is still allowed. end() invalidates everything at
 * once by bumping the generation and closing the session.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningParentTrial(private val source: LearningController, private val native: NativePort) : TrialCourseInstallation {
    internal var session: LearningTrialSession? = null; private set
    var version = 0; private set
    var preparing = false; private set
    var notice = ""; private set
    /**
     * Raised on every start and on end(); async callbacks capture the value at launch and treat
     * any later mismatch as a stale result.
     */
    private var generation = 0
    /**
     * rewardOwner recorded when a trial starts; once source.rewardOwner differs, callbacks and
     * installation actions refuse to act.
     */
    private var owner = ""

    val controller: LearningController? get() = session?.controller
    /**
     * Exposed only while the source shows the "parent" screen with an empty parent gate.
     */
    val presentedController: LearningController? get() = controller?.takeIf { source.screen == "parent" && source.parent.gate.isEmpty() }
    /**
     * False only when a presented controller's trial session exists and its allowed() returns
     * false; a null controller or session compares null != false and yields true.
     */
    val contentVisible: Boolean get() = presentedController?.trialSession?.let { it.allowed() } != false
    /**
     * Every visible state change bumps version and notifies the source, so observers can detect
     * the change by comparing version.
     */
    private fun changed() { version += 1; source.parentChanged() }
    val entryAvailable: Boolean get() = !source.catalog.isEmpty() && source.parentMembership.currentChildIsMember

    fun start() {
        // Refuses to start while any trial is preparing or running, or when parent access, home
        // readiness or entry availability is missing.
        if (source.isParentTrial || preparing || session != null || !source.parent.hasAccess || !source.homeReady || !entryAvailable) return
        preparing = true; notice = ""; owner = source.rewardOwner; generation += 1
        // Page and root paging revision are captured so currentTrial() abandons loading if the
        // parent navigates or repages meanwhile.
        val current = generation; val page = source.parent.page; val rootRevision = source.parent.rootPagingRevision
        val catalog = source.catalog.map { copyJSON(it) }
        val snapshot = copyJSON(source.snapshot)
        // A course listed in the catalog at enrolled version 3 and in a task at version 3
        // collapses to one pair; the same course at versions 3 and 4 stays as two.
        val requested = (catalog.map { Pair(it.optString("id"), it.optInt("enrolledVersion")) } +
            objects(snapshot, "tasks").map { Pair(it.optString("courseID"), it.optInt("version")) }).distinct()
        val canonical = ArrayList<JSONObject>()
        // Notifies before any loading so the UI can show the preparing state.
        changed()
        fun currentTrial(): Boolean = generation == current && owner == source.rewardOwner && entryAvailable && source.parent.hasAccess && source.parent.page == page && source.parent.rootPagingRevision == rootRevision
        // Reads each requested course package in turn; enrolled catalog courses missing locally are fetched from the server.
        fun load(index: Int) {
            if (!currentTrial()) {
                // If the generation still matches, the trial went stale for another reason and
                // only preparing needs clearing; a changed generation means end() or a newer start
                // already reset state.
                if (current == generation) { preparing = false; changed() }
                return
            }
            // Reaching the end of the list means every accepted package is in canonical, so the
            // session can be built.
            if (index == requested.size) {
                source.stopSpeech()
                preparing = false
                val trial = LearningTrialSession(
                    snapshot, catalog, canonical, native, this,
                    { input, done -> preview(input, done) }, { data, done -> image(data, done) },
                    { end() }, { source.parent.hasAccess && owner == source.rewardOwner },
                    source.rewardScope, "trial-video-$generation-${source.rewardClock}",
                    readingControls = source.readingControls,
                    onStateChange = { source.parentChanged() }
                )
                // The session exists only after all packages load; any failure on the way leaves
                // session null.
                session = trial; changed(); return
            }
            val (id, enrolled) = requested[index]
            source.readLocalCoursePackage(id, enrolled) { local ->
                if (!currentTrial()) { if (current == generation) { preparing = false; changed() }; return@readLocalCoursePackage }
                // An empty value parses as "{}" and a parse failure falls back to an empty object,
                // so either one fails the id and version checks below.
                val response = try { JSONObject(local.optString("value").ifEmpty { "{}" }) } catch (e: Throwable) { obj() }
                // A failed local read halts the whole preparation with a notice instead of
                // skipping that course.
                if (!local.optBoolean("ok")) {
                    preparing = false; notice = "本机课程暂未读到，请重试。原内容仍保留。"
                    source.parent.presentError(notice); changed(); return@readLocalCoursePackage
                }
                // A local package is accepted only when it is not a course directory and matches
                // both the requested id and version exactly.
                if (!isCourseDirectory(response) && response.optString("id") == id && response.optInt("version") == enrolled) {
                    canonical.add(response); load(index + 1); return@readLocalCoursePackage
                }
                // Pairs that came only from tasks, with no catalog entry at that enrolled version,
                // are skipped and not fetched, so they never reach canonical.
                if (!catalog.any { it.optString("id") == id && it.optInt("enrolledVersion") == enrolled }) { load(index + 1); return@readLocalCoursePackage }
                source.parentHTTP("courses/$id/package?childID=${source.childID}", null) { result ->
                    if (!currentTrial()) { if (current == generation) { preparing = false; changed() }; return@parentHTTP }
                    val value = try { JSONObject(result.optString("body")) } catch (e: Throwable) { obj() }
                    // Only a 2xx response whose body matches the requested id and version is
                    // accepted; anything else stops preparation.
                    if (result.optInt("status") in 200..299 && !isCourseDirectory(value) && value.optString("id") == id && value.optInt("version") == enrolled) {
                        canonical.add(copyJSON(value)); load(index + 1)
                    } else {
                        preparing = false; notice = "暂时无法进入试练，请先确认课程已下载，再重新进入。"
                        source.parent.presentError(notice); changed()
                    }
                }
            }
        }
        // Loading is sequential: each next index starts only from the previous callback, so one
        // read or request is in flight at a time.
        load(0)
    }

    fun startDraft(value: JSONObject, identity: String) {
        if (source.isParentTrial || preparing || session != null || !source.parentLibrary.author.surfaceCurrent(identity) ||
            source.parent.page != "parentCourseDraft") return
        val validated = value.optJSONObject("course") ?: return
        val draft = copyJSON(validated)
        // Prefix increment gives current the new generation, which every draft callback below
        // compares against.
        owner = source.rewardOwner; val current = ++generation; notice = ""
        source.stopSpeech()
        val canonical = copyJSON(draft)
        // Setting enrolledVersion to the draft's version lets the session treat the draft as an
        // enrolled course.
        canonical.put("enrolledVersion", draft.optInt("version"))
        val limits = JSONObject()
        // Each lesson's maximum is twice its question count, so a lesson with 5 questions gets 10.
        objects(draft, "lessons").forEach { lesson -> limits.put(lesson.optString("id"), objects(lesson, "questions").size * 2) }
        // In vocabulary mode every study item is both previewed and studied, with no new words for
        // today; other modes carry a null status.
        val status = if (draft.optString("mode") == "vocabulary") obj(
            "availableWordCount" to objects(draft, "studyItems").size, "todayNewWordCount" to 0,
            "previewItemIDs" to arr(objects(draft, "studyItems").map { it.optString("id") }),
            "studyItemIDs" to arr(objects(draft, "studyItems").map { it.optString("id") })
        ) else null
        val course = obj(
            "courseID" to draft.optString("id"), "version" to draft.optInt("version"),
            "unlockedLessonIDs" to arr(objects(draft, "lessons").map { it.optString("id") }),
            "lessonMaximums" to limits, "vocabularyStatus" to status
        )
        // The snapshot is synthetic: a fixed child id, no tasks or daily scores, and only the
        // server time copied from the real snapshot.
        val snapshot = obj(
            "childID" to "parent-trial", "serverTime" to source.snapshot.optString("serverTime"),
            "tasks" to arr(emptyList<JSONObject>()), "courses" to arr(listOf(course)),
            "dailyScores" to arr(emptyList<JSONObject>())
        )
        // Draft trials always answer previews with 403; images go through the draft image path and
        // are replaced by ok false once stale.
        session = LearningTrialSession(
            snapshot, listOf(canonical), listOf(draft), native, this,
            { _, done -> done(obj("status" to 403)) },
            { input, done ->
                source.parentDraftImage(draft, input) { result ->
                    if (current == generation && source.parentLibrary.author.surfaceCurrent(identity)) done(result) else done(obj("ok" to false))
                }
            },
            {
                end()
                // After ending, returns the author to the previous step only if still on the draft
                // page with parent access.
                if (source.parent.hasAccess && source.parent.page == "parentCourseDraft") source.parentLibrary.author.back()
            },
            { current == generation && source.parentLibrary.author.surfaceCurrent(identity) && source.parent.page in setOf("parentCourseDraft", "parentCoursePublish") },
            source.rewardScope, "draft-video-$generation-${source.rewardClock}",
            simulation = copyJSON(value),
            resolveSimulationVideo = { input, active, done ->
                source.parentDraftVideo(draft, input, {
                    // Checked on every video resolution, so a video that finishes after the trial
                    // ends or the page changes is refused.
                    active() && current == generation && owner == source.rewardOwner &&
                        source.parentLibrary.author.surfaceCurrent(identity) &&
                        source.parent.page == "parentCourseDraft"
                }, done)
            },
            readingControls = source.readingControls,
            onBack = { source.parentLibrary.author.cancellation.back() },
            captureCancellation = { source.parentLibrary.author.cancellation.identity },
            onStateChange = { source.parentChanged() }
        )
        (session?.controller)?.initializeDraft(draft)
        changed()
    }

    fun startCatalogTrial(value: JSONObject, selection: CatalogSelection, whole: Boolean) {
        if (source.isParentTrial || preparing || session != null ||
            !source.parentLibrary.catalogTrialCurrent(selection)) return
        val course = copyJSON(value)
        owner = source.rewardOwner; val current = ++generation; notice = ""
        source.stopSpeech()
        val canonical = copyJSON(course).also { it.put("enrolledVersion", course.optInt("version")) }
        // All of the product's lessons are unlocked in the synthetic snapshot.
        val snapshot = obj(
            "childID" to "parent-trial", "serverTime" to source.snapshot.optString("serverTime"),
            "tasks" to arr(emptyList<JSONObject>()),
            "courses" to arr(listOf(obj("courseID" to course.optString("id"), "version" to course.optInt("version"), "unlockedLessonIDs" to arr(objects(course, "lessons").map { it.optString("id") })))),
            "dailyScores" to arr(emptyList<JSONObject>())
        )
        // Catalog trials refuse previews and images; on exit they return to the product page only
        // if the selection is still current.
        session = LearningTrialSession(
            snapshot, listOf(canonical), listOf(course), native, this,
            { _, done -> done(obj("status" to 403)) }, { _, done -> done(obj("ok" to false)) },
            { end(); if (source.parentLibrary.catalogTrialCurrent(selection)) source.parent.page = "parentCatalogProduct" },
            { current == generation && owner == source.rewardOwner && source.parentLibrary.catalogTrialCurrent(selection) },
            source.rewardScope, "catalog-video-$generation-${source.rewardClock}",
            simulation = obj("state" to "trial", "course" to course),
            catalogTrial = true, studentExperience = whole, readingControls = source.readingControls,
            onStateChange = { source.parentChanged() }
        )
        (session?.controller)?.initializeDraft(course)
        changed()
    }

    fun openDraftPublication() {
        val trial = session ?: return
        // Publication is offered only for draft trials, never catalog ones, and only while the
        // session is still allowed.
        if (trial.catalogTrial || trial.draft == null || !trial.allowed()) return
        if (trial.studentExperience) return
        if (trial.controller?.screen != "draftExperience" || owner != source.rewardOwner) return
        source.parentLibrary.author.openPublish()
    }

    private fun preview(input: JSONObject, done: (JSONObject) -> Unit) {
        val trial = session
        // Answers 403 without contacting the server when the trial, owner or parent access is
        // gone.
        if (trial == null || owner != source.rewardOwner || !source.parent.hasAccess || source.isParentTrial) {
            done(obj("status" to 403, "body" to obj("error" to "请退出试练并重新验证家长身份。").toString()))
            return
        }
        val current = generation
        // The request is forced onto the current child and marked fresh, whatever the input held.
        val body = copyJSON(input).also { it.put("childID", source.childID); it.put("fresh", true) }
        source.parent.trialPreview(body) { result ->
            if (current != generation || session !== trial || owner != source.rewardOwner || !source.parent.hasAccess) {
                done(obj("status" to 403, "body" to obj("error" to "试练已结束或家长身份需要重新验证。").toString()))
                return@trialPreview
            }
            done(result)
        }
    }

    private fun image(input: JSONObject, done: (JSONObject) -> Unit) {
        if (session == null || owner != source.rewardOwner) { done(obj("ok" to false)); return }
        source.parentTrialImage(input, done)
    }

    private fun installationCourse(course: JSONObject): JSONObject? {
        // Null when the owner changed, parent access was lost or the session is no longer allowed;
        // each override below then does nothing.
        val trial = session?.takeIf { owner == source.rewardOwner && source.parent.hasAccess && it.allowed() } ?: return null
        return trial.installationCourse(course)
    }

    override fun state(course: JSONObject): CourseDownloadState =
        installationCourse(course)?.let { source.courseDownloads.state(it) }
            ?: CourseDownloadState().apply { checked = true; message = "课程或学员已切换，请退出后重新进入试练。" }
    override fun refresh(course: JSONObject, force: Boolean) {
        installationCourse(course)?.let { source.courseDownloads.refresh(it, force) }
    }
    override fun start(course: JSONObject) {
        installationCourse(course)?.let { source.courseDownloads.start(it) }
    }
    override fun pause(course: JSONObject) {
        installationCourse(course)?.let { source.courseDownloads.pause(it) }
    }
    override fun repair(course: JSONObject) {
        installationCourse(course)?.let { source.courseDownloads.repair(it) }
    }
    override fun manifest(id: String, version: Int, done: (JSONObject) -> Unit) {
        val trial = session
        // A manifest is requested only for an id and version the session permits; everything else
        // gets 403.
        if (trial == null || !trial.allowed() || owner != source.rewardOwner || !trial.permitsInstallation(id, version)) {
            done(obj("status" to 403))
            return
        }
        val current = generation
        source.parentHTTP("courses/$id/install?version=$version", null) { result ->
            if (current != generation || session !== trial || !trial.allowed() || owner != source.rewardOwner) {
                done(obj("status" to 403))
            } else done(result)
        }
    }

    fun installationChanged() { (session?.takeIf { owner == source.rewardOwner && it.allowed() })?.controller?.parentChanged() }
    fun backgrounded() {
        // Backgrounding during preparation aborts it; end() bumps the generation, so pending loads
        // drop their results.
        if (preparing) {
            end()
            return
        }
        val trial = session ?: return
        trial.backgrounded()
        changed()
    }
    /**
     * Resumes the session only for the same owner with parent access still held.
     */
    fun foregrounded() { (session?.takeIf { owner == source.rewardOwner && source.parent.hasAccess })?.let { it.foregrounded(); changed() } }
    fun end() {
        val trial = session
        val changed = trial != null || preparing
        // Bumping the generation invalidates every captured value at once, and the session is
        // cleared before it is closed.
        generation += 1; session = null; preparing = false; notice = ""; trial?.close()
        // Notifies only when a session or preparation actually ended, so repeated calls stay
        // silent.
        if (changed) changed()
    }
}
