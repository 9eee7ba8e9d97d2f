/*
 * Keeps the learning session state (sign-in values, current screen, catalog, home snapshot, active
 * course and task) and drives helper objects for question preloading, course covers, image media
 * and parent views. Network changes go through networkChanged into refreshAfterReconnect, which
 * syncs the home state and flushes buffered work once nothing else is running. warmQuestionContent
 * builds one preload entry per enrolled course and, when it finishes, applies any retirements it
 * reports. The scope and context keys tie async results to one family, child and session, so that
 * stale callbacks can be dropped. The image helpers pick the visible source and materials for each
 * screen.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    private val parent = LearningParent()
    private val parentLibrary = LearningParentLibrary()
    private val parentHistory = LearningParentHistory()
    private val questionPreload = LearningQuestionPreload()
    private val taskInstallation = LearningTaskInstallation()
    private val challengeMenu = LearningChallengeMenu()
    private var baseURL = ""
    private var token = ""
    private var family = ""
    private var profile = JSONObject()
    private var childID = ""
    private var screen = ""
    private var catalog = emptyList<JSONObject>()
    private var snapshot = JSONObject()
    private var course = JSONObject()
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var task = JSONObject()
    private var resultOriginal = JSONObject()
    private var cardItems = emptyList<JSONObject>()
    private var cardIndex = 0
    private var studyItem = JSONObject()
    private var studySectionIndex = 0
    private var studyMaterial = JSONObject()
    private var studyMaterialSource: JSONObject? = null
    private var notebookOriginal = JSONObject()
    private var foreground = false
    /**
     * Tasks seen so far, keyed by string; warmQuestionContent reads them to list each course's
     * non-reset question ids.
     */
    private val knownTasks = mutableMapOf<String, JSONObject>()
    private val retiredTasks = mutableSetOf<String>()
    /**
     * Stays true while a reconnect refresh is still owed, so a later refreshAfterReconnect call
     * can run it once the blocking work has ended.
     */
    private var reconnectRefreshPending = false
    /**
     * Counter per "$scope|$id" key; invalidateCourseFiles raises it by one, so the first
     * invalidation stores 1.
     */
    private val courseFileEpochs = mutableMapOf<String, Int>()
    private val imageMedia = LearningImageMedia()
    private val courseCovers = LearningCourseCovers()
    private var analyticsConsent: Boolean? = null
    private var accountRestored = false
    private var busy = false
    /**
     * Raised when retirements arrive, which makes the isUnchanged check of any warm started before
     * that fail.
     */
    private var configurationEpoch = 0
    private var dailyReadRunning = false
    private var homeReady = false
    private var homeRefreshing = false
    private var networkUnavailable = false
    private var questionHint: OpenQuestionHint? = null
    private var readingUptime = false
    private var restoringHome = false
    private var sessionGeneration = 0
    private var trialSession: LearningTrialSession? = null

    /**
     * scope names the storage owner; context adds sessionGeneration, so a result from an earlier
     * session of the same child does not match the current one.
     */
    private val scope get() = "$storageOrigin|$family|$childID"
    private val context get() = "$scope|$sessionGeneration"

    internal fun networkChanged(available: Boolean) {
        // Returns early when in the background, in a parent trial, or when the state is unchanged,
        // since networkUnavailable already equal to !available means nothing changed.
        if (!foreground || isParentTrial() || networkUnavailable == !available) return
        networkUnavailable = !available
        if (!available) {
            questionPreload.suspend()
            reconnectRefreshPending = false
        } else {
            reconnectRefreshPending = true
            refreshAfterReconnect()
        }
        // Only a course that still needs a download, or a task blocked by installation, depends on
        // connectivity for what it shows, so only those screens are redrawn.
        if ((screen == "course" && needsCourseDownload()) ||
            (screen == "task" && taskInstallation.blocks)
        ) update()
    }

    private fun refreshAfterReconnect() {
        // If any home operation is still running, the call returns and the pending flag stays set
        // for a later attempt.
        if (!reconnectRefreshPending || !foreground || isParentTrial() ||
            token.isEmpty() || childID.isEmpty() || requiresLegalConsent ||
            restoringHome || busy || readingUptime || homeRefreshing ||
            dailyReadRunning
        ) return
        // The flag is cleared before the work starts, so a call made during the refresh does not
        // run it a second time.
        reconnectRefreshPending = false
        // A choices screen with the fixed menu only reloads that menu; every other case refreshes
        // the daily state quietly, and on choices also reloads the challenge menu.
        if (screen == "choices" && !usesVocabularyMenu()) refreshFixedChallengeMenu()
        else {
            refreshDailyState(quiet = true)
            if (screen == "choices") challengeMenu.reload()
        }
        // Answers and learning are flushed only when something is buffered; challenge positions
        // are flushed on every refresh.
        if (bufferedPendingCount > 0) flushAnswers()
        if (learningPendingCount > 0) flushLearning()
        flushChallengePositions()
    }

    private fun canWarmQuestionContent(): Boolean =
        !isParentTrial() && foreground && !networkUnavailable &&
            !requiresLegalConsent && !restoringHome && !busy && homeReady &&
            token.isNotEmpty() && childID.isNotEmpty()

    private fun warmQuestionContent(priority: String? = null) {
        if (!canWarmQuestionContent()) return
        val owner = LearningQuestionPreload.Owner(scope, context, childID, baseURL)
        // Reset generation per course from the snapshot; a later entry with the same courseID
        // replaces an earlier one, and a course with no entry gets 0.
        val generation = LinkedHashMap<String, Int>()
        objects(snapshot, "learningResets").forEach {
            generation[it.optString("courseID")] = it.optInt("generation")
        }
        val expectedDay = learningDay()
        val expectedEpoch = configurationEpoch
        val activeCourseID = course.optString("id")
        val activeLessonID = currentLesson()?.optString("id") ?: ""
        val courses = catalog.mapNotNull {
            val courseID = it.optString("id")
            val version = it.optInt("enrolledVersion")
            // Courses with no id, with no enrolled version (0 or less), or with unsupported
            // capabilities are not preloaded.
            if (courseID.isEmpty() || version <= 0 ||
                homeCourseHasUnsupportedCapabilities(it)
            ) return@mapNotNull null
            // The active lesson is used only when the loaded course is the enrolled version;
            // otherwise the home summary's lesson is used, or "" if there is none.
            val lessonID = if (courseID == activeCourseID && course.optInt("version") == version) {
                activeLessonID
            } else homeSummary(courseID).activity?.lessonID ?: ""
            LearningQuestionPreload.Course(
                id = courseID,
                version = version,
                day = expectedDay,
                generation = generation[courseID] ?: 0,
                lessonID = lessonID,
            )
        }
        questionPreload.warm(
            owner = owner,
            courses = courses,
            priority = priority,
            capabilities = capabilities,
            isUnchanged = { warmed ->
                owner.context == context && foreground && !networkUnavailable &&
                    !requiresLegalConsent && configurationEpoch == expectedEpoch &&
                    warmed.day == learningDay() &&
                    catalog.any {
                        it.optString("id") == warmed.id &&
                            it.optInt("enrolledVersion") == warmed.version
                    }
            },
            questions = { id ->
                knownTasks.values
                    .filter { it.optString("courseID") == id && !it.optBoolean("isReset") }
                    .sortedBy { it.optString("id") }
                    .map { it.optString("id") }
            },
        ) { _, _, retirements ->
            if (retirements.isNotEmpty()) {
                // Runs before the retirements are applied, so other warms that are still in flight
                // see a changed epoch and are rejected.
                configurationEpoch += 1
                applyRetirements(retirements)
                // Retired tasks are removed from the snapshot before it is saved, so the saved
                // home no longer lists them.
                snapshot.put("tasks", arr(objects(snapshot, "tasks").filter { !retiredTasks.contains(it.optString("id")) }))
                // The save only counts while the owner's context is still current; a failure is
                // ignored and the screen is redrawn when it is done.
                saveHome(
                    isCurrent = { owner.context == context },
                    onFailure = {},
                    done = { update() },
                )
            }
            // Runs on every completion, whether or not anything was retired.
            refreshConfirmedState()
        }
    }

    // Highest version known anywhere for the course, at least 1 and at most 1,000,000.
    internal fun courseFilesMaxVersion(id: String, selected: Int): Int {
        val loaded = (coursePackages.values + course)
            .filter { it.optString("id") == id }
            .map { it.optInt("version") }
        val submitted = (knownTasks.values + objects(snapshot, "tasks") + task)
            .filter { it.optString("courseID") == id }
            .map { it.optInt("version") }
        val offered = catalog.filter { it.optString("id") == id }
            .flatMap { listOf(it.optInt("version"), it.optInt("enrolledVersion")) }
        // The list always contains selected and 1, so maxOrNull cannot be null. Example: submitted
        // [2], offered [5, 4], selected 3 gives 5; a stored 2_000_000 is cut to 1_000_000.
        val current = (loaded + submitted + offered + selected + 1)
            .maxOrNull()!!
        return current.coerceIn(1, 1_000_000)
    }

    internal fun invalidateCourseFiles(id: String) {
        val key = "$scope|$id"
        courseFileEpochs[key] = (courseFileEpochs[key] ?: 0) + 1
        // Speech is stopped, image media are synced with empty values, and the course's covers are
        // forgotten, so nothing keeps showing files from before the invalidation.
        stopSpeech()
        imageMedia.sync("", "", 0, emptyList())
        courseCovers.forgetCourse(id)
    }

    internal fun coverState(entry: JSONObject) = courseCovers.state(entry)
    internal fun coverFailed(entry: JSONObject, source: String) = courseCovers.failed(entry, source)
    internal fun coverInstalled(entry: JSONObject) = courseCovers.installed(entry)

    internal fun parentContentSource() = parentLibrary.contents.mediaSource()

    /**
     * Null unless the history view is active, has access, shows the original page and its result
     * is current.
     */
    internal fun parentResultOriginal() =
        learningHistory.timeline.result.original.takeIf {
            learningHistory.active && learningHistory.hasAccess &&
                learningHistory.page == "parentHistoryOriginal" &&
                learningHistory.timeline.result.isCurrent()
        }

    /**
     * An explicit source wins; otherwise the screen decides which object gives the course and
     * version.
     */
    private fun imageReference(source: JSONObject? = null): Pair<String, Int> {
        val resolved = source ?: when (screen) {
            "task" -> task
            "practice" -> practiceReadingSource()
            "studyMaterial" -> studyMaterialSource ?: course
            "notebookOriginal" -> notebookOriginal
            "resultOriginal" -> resultOriginal
            "learningDataHistory" ->
                parentResultOriginal() ?: learningHistory.timeline.result.task()
            "parent" -> parentResultOriginal() ?: parentContentSource() ?: parentHistory.timeline.result.task()
            else -> course
        }
        // Missing fields fall back to the active course. Example: a result original with no
        // courseID or version while course "c1" v3 is open gives ("c1", 3).
        val resolvedCourseID = resolved.optString("courseID").ifEmpty { course.optString("id") }
        return resolvedCourseID to resolved.optInt("version", course.optInt("version"))
    }

    private fun visibleImageMaterials(): List<JSONObject> = when (screen) {
        "study" -> studyMaterials()
        "studyItem" -> if (studySectionIndex == studyItemSections().lastIndex)
            listOfNotNull(studyAssetMaterial(studyItem, "image")) else emptyList()
        "studyMaterial" -> listOf(studyMaterial)
        "draftReferenceQuestion" -> {
            // Draft content is used only in an allowed trial session that is not a catalog trial.
            val draft = trialSession?.takeIf { it.allowed() && !it.catalogTrial }
            draft?.referenceQuestion?.let { question ->
                val ids = questionMaterialIDs(question)
                objects(course, "materials").filter { ids.contains(it.optString("id")) }
            } ?: emptyList()
        }
        "draftStudyItems" -> trialSession?.takeIf { it.allowed() && !it.catalogTrial }
            ?.draftItems?.mapNotNull { studyAssetMaterial(it, "image") } ?: emptyList()
        "cards" -> listOfNotNull(cardItems.getOrNull(cardIndex)?.let { studyAssetMaterial(it, "image") })
        "notebookOriginal" -> objects(notebookOriginal, "materials")
        "resultOriginal" -> objects(resultOriginal, "materials")
        "task" -> objects(displayTask(), "materials")
        "practice" -> currentPracticeMaterials().filter {
            val free = freeQuestion()
            val ids = free?.let(::questionMaterialIDs) ?: emptyList()
            ids.contains(it.optString("id"))
        }
        "parent" -> if (parent.hasAccess) {
            val source = parentResultOriginal() ?: parentContentSource()
            val materials = source?.let { objects(it, "materials") } ?: emptyList()
            // The hint image is added only for the current hint owner; distinctBy keeps the first
            // entry, so a content material with the same id wins over the hint.
            val extra = questionHint?.takeIf { it.owner == questionHintOwner }
                ?.material?.takeIf { it.optString("kind") == "image" }
            if (extra == null) materials else (materials + extra)
                .distinctBy { it.optString("id") }
        } else emptyList()
        "learningDataHistory" ->
            parentResultOriginal()?.let {
                objects(it, "materials")
            } ?: emptyList()
        else -> emptyList()
    }

    private fun syncAnalyticsConsent() {
        // Nothing is reported until the account is restored.
        if (!accountRestored) return
        val legal = profile.optJSONObject("legal")
        // Signed out or in a parent trial, consent is false; signed in, both the basic and
        // guardian acceptances are needed.
        val accepted = if (token.isNotEmpty() && !isParentTrial()) {
            // Without legal data the previous consent is kept.
            if (legal == null) return
            legal.optBoolean("basicAccepted") && legal.optBoolean("guardianAccepted")
        } else false
        // The listener hears only about changes; because the value starts as null, the first sync
        // after restore always notifies it.
        if (accepted == analyticsConsent) return
        analyticsConsent = accepted
        LearningAnalyticsConsent.listener?.invoke(accepted)
    }
}
