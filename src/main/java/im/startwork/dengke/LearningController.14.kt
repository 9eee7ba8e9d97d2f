/*
 * Drives the learning screens' video players and review feedback from one shared set of screen
 * state. Each sync method builds a VideoQuestion from the current screen, task, study item or
 * inspection source and passes it to its player with an active flag, so a player runs only while
 * the screen is foreground or reading, not busy and shows no error. Views report visible videos
 * with an identity string and a viewport epoch, and reports whose identity or epoch no longer
 * match the current values are dropped. Visibility changes call update(), and a repair suspends
 * all three players before handing the resolved course to courseDownloads.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController(
    internal val port: LearningHomeRefreshWork
) {
    /**
     * While true, play, replay, finish and repair do nothing, and every sync passes an inactive
     * flag to its player.
     */
    private var busy: Boolean
    /**
     * Captured before the asynchronous normalize call; a reply that arrives after it changes is
     * ignored.
     */
    private var configurationEpoch: Int
    /**
     * Any non-null notice makes every player inactive on its next sync.
     */
    private var errorNotice: LearningNotice?
    private var inspectionLifecycleRevision: Int
    /**
     * Part of the feedback identity, so feedback keys built before a navigation stop matching
     * after it.
     */
    private var navigationVersion: Int
    private var practiceIndex: Int
    /**
     * Joined with practiceKey as "key|activity" in practice task IDs for both the question and
     * hint videos.
     */
    private var practiceVideoActivity: Int
    /**
     * Cleared, and its player unbound, once the reader is inactive or the hint's owner no longer
     * matches questionHintOwner.
     */
    private var questionHint: OpenQuestionHint?
    private var reviewFeedback: JSONObject?
    private var reviewQuestion: JSONObject?
    private var studyMaterialSource: JSONObject?
    private val parent: LearningParent
    private val taskInstallation: LearningTaskInstallation
    private var screen: String
    private var course: JSONObject
    private var task: JSONObject
    private var practiceFeedback: String
    private var practiceKey: String
    private var studyItem: JSONObject
    private var studyMaterial: JSONObject
    internal val courseDownloads: LearningCourseDownloads
    internal var pending: Boolean
    internal var conflict: Boolean
    /**
     * Keyed "id:version", the same form videoResourceCourse builds from imageReference.
     */
    internal val coursePackages: Map<String, JSONObject>
    internal var foreground: Boolean
    internal val parentLibrary: LearningParentLibrary
    internal var trialSession: LearningTrialSession?
    internal val parentTrial: LearningParentTrial
    internal val studyVideo: LearningVideo by lazy {
        LearningVideo(port) { update() }
    }
    /**
     * The identity that visibleStudyVideoID belongs to; when the navigation identity changes, the
     * visible id is reset to null.
     */
    internal var studyVideoOwner: String?
    internal var studyViewportEpoch: Int
    internal var visibleStudyVideoID: String?
    internal val inspectionVideo: LearningVideo by lazy {
        LearningVideo(port) { update() }
    }
    internal var inspectionVideoOwner: String?
    internal var inspectionViewportEpoch: Int
    internal var visibleInspectionVideoID: String?
    private val voice: LearningSpeech by lazy { LearningSpeech(port) }

    private fun syncQuestionHint() {
        val hint = questionHint ?: return
        if (!readerActive || hint.owner != questionHintOwner) {
            questionHint = null
            hintVideo.sync(null, false)
            return
        }
        // A hint without a video asset returns before syncing, leaving the hint player's binding
        // as it was.
        val media = hint.material?.takeIf { videoAsset(it) != null } ?: return
        val reference = imageReference(hint.source)
        // For example, practiceKey "p1" and activity 3 give the hint task ID "p1|3/hint"; other
        // screens use the task's id.
        val taskID = if (screen == "practice") "$practiceKey|$practiceVideoActivity" else task.optString("id")
        hintVideo.sync(
            VideoQuestion(
                courseIdentity = scope,
                courseID = reference.first,
                version = reference.second,
                taskID = "$taskID/hint",
                context = hint.owner,
                material = media,
                verificationDraft = isParentTrial,
                verificationFailure = hint.source != null,
                hint = true
            ),
            foreground && !busy && errorNotice == null
        )
    }

    private fun syncQuestionVideo() {
        // Only the ready lecture question or the free-practice question may bind video.
        val question = when {
            // A lecture question binds only when the installation does not block and no pending or
            // conflicting state exists.
            screen == "task" && !taskInstallation.blocks && !pending && !conflict -> currentQuestion()
            screen == "practice" -> freeQuestion()
            else -> null
        }
        val materials = if (screen == "practice") currentPracticeMaterials() else objects(displayTask(), "materials")
        // The first video material whose id is in the question's materialIDs wins, e.g. ids ["m2"]
        // with materials [m1 image, m2 video] picks m2.
        val material = question?.let { item ->
            val ids = strings(item, "materialIDs")
            materials.firstOrNull { value ->
                value.optString("kind") == "video" && ids.contains(value.optString("id"))
            }
        }
        val reference = imageReference()
        questionVideo.sync(
            material?.let {
                VideoQuestion(
                    courseIdentity = scope,
                    courseID = reference.first,
                    version = reference.second,
                    taskID = if (screen == "practice") "$practiceKey|$practiceVideoActivity" else task.optString("id"),
                    context = speechIdentity,
                    material = it,
                    verification = if (screen == "practice") practiceFeedback.isNotEmpty() else
                        reviewFeedback != null || trialResult() != null,
                    verificationDraft = isParentTrial
                )
            },
            foreground && !busy && errorNotice == null
        )
    }

    /**
     * Play, replay and finish all do nothing while busy.
     */
    internal fun playQuestionVideo() {
        if (!busy) questionVideo.play()
    }

    internal fun replayQuestionVideo() {
        if (!busy) {
            dismissParentKeyboard()
            questionVideo.replay()
        }
    }

    internal fun finishQuestionVideo() {
        if (!busy) questionVideo.finish()
    }

    // Looks up the course for the referenced id and version: the current parent library course
    // first, then a retained package, then the installed course, then the open course.
    internal fun videoResourceCourse(source: JSONObject? = null): JSONObject? {
        // A trial draft never resolves to a course, so no repair happens during one.
        if (trialSession?.draft != null) return null
        if (screen == "parent" && originalQuestionSource(this) == null && !parentLibrary.contents.current) {
            return null
        }
        val reference = imageReference(source)
        // A parent library course is used only when it is current and matches both id and version;
        // otherwise the lookup falls through in order.
        return (parentLibrary.contents.course?.takeIf {
            screen == "parent" && parentLibrary.contents.current &&
                it.optString("id") == reference.first && it.optInt("version") == reference.second
        })
            ?: coursePackages["${reference.first}:${reference.second}"]
            ?: (taskInstallation.course?.takeIf {
                it.optString("id") == reference.first && it.optInt("version") == reference.second
            } ?: course.takeIf {
                it.optString("id") == reference.first && it.optInt("version") == reference.second
            })
    }

    /**
     * Gives the identity of whichever video the current screen shows, and repair compares against
     * it.
     */
    internal fun videoRepairIdentity(): String {
        if (originalQuestionSource(this) != null) return inspectionVideoIdentity()
        return when (screen) {
            "parent" -> inspectionVideoIdentity()
            "study", "studyItem", "studyMaterial" -> studyNavigationIdentity()
            else -> speechIdentity
        }
    }

    /**
     * The default is computed at call time, so direct calls pass the check; callers that captured
     * an identity earlier are dropped if the screen changed since.
     */
    internal fun repairVideoResources(identity: String = videoRepairIdentity()) {
        if (busy || identity != videoRepairIdentity() ||
            screen == "parent" && originalQuestionSource(this) == null && !parentLibrary.contents.current
        ) {
            return
        }
        // Only an explicit false from the trial blocks repair; no trial session lets it continue.
        if (trialSession?.allowed() == false) return
        videoResourceCourse()?.let { source ->
            // Every player is suspended before its package is repaired.
            questionVideo.suspend()
            studyVideo.suspend()
            inspectionVideo.suspend()
            courseDownloads.repair(source)
        }
    }

    /**
     * The returned epoch must be passed back with visibility reports for this viewport.
     */
    internal fun beginStudyVideoViewport(): Int {
        studyViewportEpoch += 1
        return studyViewportEpoch
    }

    internal fun studyVideos(): List<JSONObject> {
        return when (screen) {
            "studyItem" -> linkedStudyVideos(
                studyItem,
                objects(course, "lessons"),
                objects(course, "materials")
            )
            "studyMaterial" -> listOf(studyMaterial).filter { videoAsset(it) != null }
            "study" -> studyContents().videos
            else -> emptyList()
        }
    }

    /**
     * Builds the study player's question from the visible study video, or unbinds it when none is
     * visible.
     */
    private fun syncStudyVideo() {
        val identity = studyNavigationIdentity()
        if (studyVideoOwner != identity) {
            studyVideoOwner = identity
            visibleStudyVideoID = null
        }
        val visibleID = visibleStudyVideoID
        val material = studyVideos().firstOrNull { it.optString("id") == visibleID }
        val reference = imageReference()
        // Study material without a source fails verification only in a draft trial outside the
        // student experience; study material with a source always does, and other study screens
        // never do.
        val verificationFailure = when {
            screen == "studyMaterial" && studyMaterialSource == null ->
                trialSession?.draft != null && trialSession?.studentExperience != true
            screen == "studyMaterial" -> true
            else -> false
        }
        val controller = studyVideo
        controller.sync(
            material?.let {
                VideoQuestion(
                    courseIdentity = scope,
                    courseID = reference.first,
                    version = reference.second,
                    taskID = "study|${currentLesson()?.optString("id")}|" +
                        "${if (screen == "studyItem") studyItem.optString("id") else ""}|" +
                        "${if (screen == "studyMaterial") studyMaterial.optString("id") else ""}",
                    context = identity,
                    material = it,
                    verificationDraft = isParentTrial,
                    verificationSuccess = true,
                    verificationFailure = verificationFailure
                )
            },
            foreground && !busy && errorNotice == null && (trialSession?.allowed() ?: true)
        )
    }

    // Reports which study video is visible; an id that is not among the study videos clears it.
    internal fun studyVideoVisible(identity: String, viewport: Int, id: String?) {
        // Stale epochs, other navigation identities and non-study screens are ignored.
        if (viewport != studyViewportEpoch || identity != studyNavigationIdentity() ||
            screen !in listOf("study", "studyItem", "studyMaterial")
        ) return
        val candidate = id?.takeIf { identifier ->
            studyVideos().any { it.optString("id") == identifier }
        }
        // update() runs only when the owner or visible id actually changes, so repeated identical
        // reports cause no redraw.
        if (studyVideoOwner != identity || visibleStudyVideoID != candidate) {
            studyVideoOwner = identity
            visibleStudyVideoID = candidate
            update()
        }
    }

    internal fun playStudyVideo(identity: String, id: String) {
        // Plays only the video last reported visible for the current navigation.
        if (studyNavigationCurrent(identity) && visibleStudyVideoID == id) {
            studyVideo.play()
        }
    }

    /**
     * Precedence: the original question source, then a parent result original that has a material,
     * then parent content shown on a course question or material page.
     */
    private fun inspectionVideoSource(): JSONObject? {
        originalQuestionSource(this)?.let { return it }
        parentResultOriginal()?.takeIf { it.optJSONObject("material") != null }?.let { return it }
        return parentContentSource()?.takeIf {
            screen == "parent" && parentLibrary.contents.current &&
                parent.page in setOf("parentCourseQuestion", "parentCourseMaterial")
        }
    }

    internal fun inspectionVideoIdentity(): String {
        val source = inspectionVideoSource()
        // Any change to the reading control, lifecycle revision, gate, library contents or source
        // ids gives a new identity, which resets the visible inspection video on the next sync.
        return "$readingControlIdentity|$inspectionLifecycleRevision|${parent.gate}|${parentLibrary.contents.identity}|" +
            "${source?.optString("courseID")}|" +
            "${source?.optInt("version")}|" +
            "${source?.optJSONObject("question")?.optString("id")}|" +
            source?.optJSONObject("material")?.optString("id")
    }

    internal fun beginInspectionVideoViewport(): Int {
        inspectionViewportEpoch += 1
        return inspectionViewportEpoch
    }

    // An original question only offers the videos its question references.
    internal fun inspectionVideos(): List<JSONObject> {
        val source = inspectionVideoSource() ?: return emptyList()
        val original = originalQuestionSource(this) != null
        // Without a question the id list is empty, so an original source then offers no videos.
        val ids = source.optJSONObject("question")?.let { strings(it, "materialIDs") } ?: emptyList()
        return objects(source, "materials").filter {
            videoAsset(it) != null && (!original || ids.contains(it.optString("id")))
        }
    }

    private fun syncInspectionVideo() {
        val identity = inspectionVideoIdentity()
        if (inspectionVideoOwner != identity) {
            inspectionVideoOwner = identity
            visibleInspectionVideoID = null
        }
        val visibleID = visibleInspectionVideoID
        val material = inspectionVideos().firstOrNull { it.optString("id") == visibleID }
        val source = inspectionVideoSource()
        val controller = inspectionVideo
        controller.sync(
            material?.let {
                VideoQuestion(
                    courseIdentity = scope,
                    courseID = source!!.optString("courseID"),
                    version = source.optInt("version"),
                    taskID = if (originalQuestionSource(this) != null) "original" else "inspection",
                    context = identity,
                    material = it,
                    verificationFailure = true
                )
            },
            readerActive && !busy && errorNotice == null
        )
    }

    internal fun inspectionVideoVisible(identity: String, viewport: Int, id: String?) {
        // Reports also need a current inspection source and an active reader.
        if (viewport != inspectionViewportEpoch || identity != inspectionVideoIdentity() ||
            inspectionVideoSource() == null || !readerActive
        ) return
        val candidate = id?.takeIf { identifier ->
            inspectionVideos().any { it.optString("id") == identifier }
        }
        if (inspectionVideoOwner != identity || visibleInspectionVideoID != candidate) {
            inspectionVideoOwner = identity
            visibleInspectionVideoID = candidate
            update()
        }
    }

    internal fun playInspectionVideo(identity: String, id: String) {
        // Repeats the visibility and activity checks so a stale play request cannot start a video.
        if (identity == inspectionVideoIdentity() && inspectionVideoSource() != null &&
            readerActive && !busy && errorNotice == null && visibleInspectionVideoID == id
        ) {
            inspectionVideo.play()
        }
    }

    private fun getFeedbackIdentity(): String {
        // Combines context, navigation version, screen, task, practice key and practice index, so
        // feedback from one question position never matches another.
        return "$context|$navigationVersion|$screen|${task.optString("id")}|$practiceKey|$practiceIndex"
    }

    /**
     * For example, question "q7" gets the key of the current identity followed by "|q7".
     */
    private fun feedbackKey(questionID: String): String = "${getFeedbackIdentity()}|$questionID"

    private val answerFeedback: LearningAnswerFeedback by lazy {
        LearningAnswerFeedback(port) { update() }
    }

    /**
     * Needs both feedback and its question; either missing returns before anything is revealed.
     */
    private fun presentReviewFeedback() {
        val feedback = reviewFeedback ?: return
        val question = reviewQuestion ?: return
        answerFeedback.reveal(
            feedbackKey(question.optString("id")),
            feedback.optBoolean("firstCorrect"),
            resultPronunciation(question, feedback, course.optString("subject")),
            !isParentTrial
        )
        // Blank math answers without math feedback are normalized before their phrases are built.
        if (question.optJSONObject("math")?.optString("kind") == "blanks" && !feedback.has("mathFeedback")) {
            // Works on a copy carrying the graded answer, so the stored question is left
            // unchanged.
            val repaired = copyJSON(question).apply {
                put("answer", feedback.optJSONObject("answer"))
            }
            // A missing first answer is treated as empty text.
            val firstText = feedback.optJSONObject("firstAnswer")?.optString("text") ?: ""
            val texts = gradingNormalizationTexts(repaired, firstText)
            // Context and epoch are captured so the reply can be matched to the state that sent
            // the request.
            val context = this.context
            val epoch = this.configurationEpoch
            // The reply is used only if context and epoch are unchanged and the same feedback
            // object is still current.
            port.call("normalize", obj("texts" to arr(texts))) outer@{ given ->
                if (this.context != context || this.configurationEpoch != epoch ||
                    this.reviewFeedback !== feedback
                ) return@outer
                // A null result leaves the phrases unchanged.
                gradingPhrases(repaired, given, firstText)?.let { generated ->
                    val phrases = feedback.optJSONObject("phrases") ?: JSONObject()
                    // Reuses any existing phrases object; a part the generator did not produce is
                    // stored as NullValue rather than left stale.
                    feedback.put("phrases", phrases.apply {
                        put("first", generated.optJSONObject("first") ?: NullValue)
                        put("final", generated.optJSONObject("final") ?: NullValue)
                    })
                    // Redraws only after phrases were written.
                    update()
                }
            }
        }
    }

}
