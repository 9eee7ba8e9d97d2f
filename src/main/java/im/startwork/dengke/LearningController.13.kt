/*
 * Holds the learning session state (token, family, child, screen, current task, practice position)
 * and, on each update, pushes it into its collaborators in a fixed order before calling the change
 * callback. update() first syncs upgrades, consent, previews, library, reading controls, pickers
 * and history. It may then force the guardian screen, settle who owns a manual home refresh, and
 * restore a draft once task installation is ready. Last it syncs videos, hints, course covers and
 * image media for the visible screen. Image helpers turn an optional source into a course
 * reference before calling the shared image media. Question hints open and close only for their
 * current owner, and a hint video is repaired from a known course or from a fetched install
 * manifest.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * The changed callback runs at the end of every update and whenever course covers or the question
 * video report a change.
 */
class LearningController(
  private val changed: () -> Unit,
  private val parent: LearningParent,
  private val parentLibrary: LearningParentLibrary,
  private val homeHistory: LearningHomeHistory,
  private val membershipPrompt: ChallengeMembershipPrompt,
  private val courseDownloads: LearningCourseDownloads,
  private val taskInstallation: LearningTaskInstallation,
  private val courseEntryPreview: LearningLessonEntryPreview,
  private val upgrades: LearningAppUpgrade,
  private val coursePicker: LearningCoursePicker,
) {
  /**
   * While set, hints can neither be opened nor repaired.
   */
  private var busy = false
  private var homeRefreshWait: HomeRefreshWait? = null
  private var homeRefreshing = false
  /**
   * Kept only while its wait is still current; update clears it once no wait is pending and no
   * refresh is running.
   */
  private var manualHomeOwner: HomeRefreshWait? = null
  private var manualHomeRefresh = false
  private var navigationVersion = 0
  private var notebookPickerState: NotebookFilterPicker? = null
  private var pendingReviewStart: PendingReviewStart? = null
  private var pendingSpeedrunStart: Pair<SpeedrunStart, LearningNotice>? = null
  private var practiceIndex = 0
  private var trialSession: LearningTrialSession? = null
  private lateinit var readingControls: LearningReadingControls
  private var token = ""
  private var family = ""
  private var childID = ""
  private var screen = ""
  private var catalog: List<JSONObject> = emptyList()
  private var task = JSONObject()
  private var practiceKey = ""
  private var notebookPickerOwner = ""
  private var notebookSpeechKey = ""
  private var foreground = true
  /**
   * Image changes go through updateScheduledByImageMedia rather than calling changed directly.
   */
  private val imageMedia =
    LearningImageMedia { updateScheduledByImageMedia() }
  private val courseCovers =
    LearningCourseCovers(imageMedia) { changed() }
  /**
   * Created on first use; its token is current only while a manual home owner exists and
   * homeRefreshCurrent accepts it.
   */
  internal val questionVideo: LearningVideo by lazy {
    LearningVideo(
      surfaceName = "inspectionVideo",
      courseScoped = true,
      onChanged = { changed() },
      onError = { _, _ -> },
      currentToken = { manualHomeOwner?.let { homeRefreshCurrent(it) } ?: false },
      videoURL = ::oriented,
    )
  }
  internal var questionHint: OpenQuestionHint? = null
    private set
  internal var readingHintManifest = false
    private set
  internal var hintRepairError = ""
    private set
  private var repairedHintCourse: JSONObject? = null
  internal var hintVideoChanged: () -> Unit = {}
  internal var hintVideoUIVersion: () -> Int = { 0 }
  /**
   * The change and UI-version callbacks read the mutable hooks when they are called, so hooks
   * reassigned after creation still take effect.
   */
  internal val hintVideo: LearningVideo by lazy { LearningVideo("inspectionVideo", false, { hintVideoChanged() }, { _, _ -> }, scope::current, ::oriented, { hintVideoUIVersion() }) }
  /**
   * Changes whenever the screen, task, question, trial selection, practice position or navigation
   * version changes; on the parent screen the library contents identity replaces the notebook key.
   */
  private val speechIdentity: String get() = "$context|$navigationVersion|$screen|${task.optString("id")}|${task.optString("currentQuestionID")}|${trialSession?.selectedQuestionID}|$practiceKey|$practiceIndex|${if (screen == "parent") parentLibrary.contents.identity else notebookSpeechKey}"
  /**
   * Hints carrying any other owner string are ignored by openQuestionHint and by repair.
   */
  internal val questionHintOwner: String get() = "${imagePreviewIdentity}|$speechIdentity|hint"

  fun update() {
    // Only a signed-in, non-trial session past the opening and login screens reports its family.
    upgrades.syncSession(
      if (!isParentTrial && token.isNotEmpty() && screen != "login" && screen != "opening")
        family
      else
        "",
      foreground,
    )
    syncAnalyticsConsent()
    followAppLink()
    courseEntryPreview.sync(coursePreviewContext())
    // A pending start whose confirmation has gone away is dropped, so it cannot start later.
    if (pendingSpeedrunStart != null && speedrunConfirmation == null) {
      pendingSpeedrunStart = null
    }
    if (pendingReviewStart != null && reviewConfirmation == null) {
      pendingReviewStart = null
    }
    parentLibrary.configuration.sync()
    syncPracticeAvailability()
    readingControls.sync()
    coursePicker.sync()
    homeHistory.refresh()
    // Pending legal consent overrides every screen except opening and login.
    if (token.isNotEmpty() && requiresLegalConsent &&
      screen !in listOf("opening", "login")
    )
      screen = "guardian"
    membershipPrompt.sync()
    parent.childMenu.sync()
    val manualOwner = manualHomeOwner
    // A manual refresh whose owner is no longer current is cancelled before the owner flags are
    // reset below.
    if (manualOwner != null && !homeRefreshCurrent(manualOwner)) {
      cancelHomeRefresh()
    }
    // The manual flags are cleared only after both the wait and the refresh have ended.
    if (homeRefreshWait == null && !homeRefreshing) {
      manualHomeRefresh = false
      manualHomeOwner = null
    }
    taskInstallation.prepare()
    // The draft is restored only on an update where installation reports itself ready.
    if (taskInstallation.takeReady()) {
      restoreDraft()
    }
    syncQuestionVideo(); syncStudyVideo(); syncInspectionVideo(); syncQuestionHint(); updateUsage()
    val activeImageCourse = imageReference()
    val activeImageContext = "$storageOrigin|$family|$childID"
    // Only enrolled courses (enrolledVersion > 0) get covers, and none while signed out, while
    // consent is pending or in a parent trial. The parent screen also needs parent access.
    val coverEntries = when {
      token.isEmpty() || requiresLegalConsent || isParentTrial -> emptyList()
      screen == "courses" -> catalog.filter { it.optInt("enrolledVersion") > 0 }
      screen == "parent" -> if (parent.hasAccess) parentLibrary.entries.filter {
        it.optInt("enrolledVersion") > 0
      } else emptyList()

      else -> emptyList()
    }
    courseCovers.sync(context, scope, coverEntries)
    // No visible materials are passed while task installation blocks the task.
    imageMedia.sync(
      activeImageContext,
      activeImageCourse.first,
      activeImageCourse.second,
      if (taskInstallation.blocks) emptyList() else visibleImageMaterials(),
    )
    // Each distinct task version, keyed as id|version, syncs its own materials once, so a task
    // that repeats in the timeline is loaded once.
    if (learningHistory.active && learningHistory.hasAccess && learningHistory.page == "parentHistoryResult") {
      learningHistory.timeline.result.presentation().entries.map { it.task }.distinctBy {
        "${it.optString("id")}|${it.optInt("version")}"
      }.forEach { entryTask ->
        val course = imageReference(entryTask)
        imageMedia.sync(
          activeImageContext,
          course.first,
          course.second,
          entryTask.objects("materials"),
        )
      }
    }
    // Because && binds tighter than ||, this is historyResult, or a complete task whose
    // installation does not block.
    if (screen == "historyResult" || screen == "task" && !taskInstallation.blocks && task.optString("phase") == "complete") {
      resultsPresentation().entries.map { it.task }.distinctBy {
        "${it.optString("id")}|${it.optInt("version")}"
      }.forEach { entryTask ->
        val course = imageReference(entryTask)
        imageMedia.sync(
          activeImageContext,
          course.first,
          course.second,
          entryTask.objects("materials"),
        )
      }
    }
    // Picker state is cleared once the picker itself is gone.
    if (notebookPickerState != null && notebookPicker == null) {
      notebookPickerState = null
      notebookPickerOwner = ""
    }
    syncNotebookAudio()
    // Called last so observers see every synced value.
    changed()
  }

  internal fun imageState(material: JSONObject, source: JSONObject? = null): ImageMediaState {
    val course = imageReference(source)
    return imageMedia.state(course.first, course.second, material)
  }

  // Joined load states of the visible parent images and course covers.
  internal fun parentImagePresentation(): String = if (screen != "parent" || !parent.hasAccess) "" else {
    // Returns empty unless on the parent screen with access. Images appear as id:state and covers
    // as id|enrolledVersion:state, all joined with "|". Covers come from the enrolled library
    // entries or from the selected course only.
    visibleImageMaterials()
      .filter { it.optString("kind") == "image" }
      .map { "${it.optString("id")}:${imageState(it)}" }
      .plus(when (parent.page) {
        "parentLibrary" -> parentLibrary.entries.filter { it.optInt("enrolledVersion") > 0 }
        "parentCourse" -> listOfNotNull(parentLibrary.selected)
        else -> emptyList()
      }.mapNotNull { entry ->
        coverState(entry)?.let { "${entry.optString("id")}|${entry.optInt("enrolledVersion")}:$it" }
      })
      .joinToString("|")
  }

  internal fun retryImage(material: JSONObject, source: JSONObject? = null) {
    val course = imageReference(source)
    imageMedia.retry(course.first, course.second, material)
  }

  internal fun imageFailed(material: JSONObject, path: String, source: JSONObject? = null) {
    val course = imageReference(source)
    imageMedia.failed(course.first, course.second, material, path)
  }

  // True when every image the current question refers to has loaded.
  internal fun questionImagesReady(): Boolean {
    // Practice uses the free question and practice materials; other screens use the current
    // question and the displayed task.
    val question = if (screen == "practice") freeQuestion() else currentQuestion()
    val materials =
      if (screen == "practice") currentPracticeMaterials() else displayTask().objects("materials")
    // Only images listed in the question's materialIDs count. With no question or no such image,
    // all() on the empty list returns true.
    return materials
      .filter {
        question?.strings("materialIDs").orEmpty().contains(it.optString("id")) &&
          it.optString("kind") == "image"
      }
      .all {
        imageState(it).status == "ready"
      }
  }

  internal fun openQuestionHint(hint: OpenQuestionHint) {
    // Stale owners, an inactive reader or a busy controller leave the current hint unchanged.
    if (hint.owner != questionHintOwner || !readerActive || busy) return
    dismissParentKeyboard()
    stopSpeech()
    // Repair state is reset so a course repaired for an earlier hint is not reused.
    repairedHintCourse = null
    readingHintManifest = false
    hintRepairError = ""
    questionHint = hint
    update()
  }

  internal fun closeQuestionHint(hint: OpenQuestionHint) {
    // Compares identity, so closing a different hint instance does nothing.
    if (questionHint !== hint) return
    questionHint = null
    hintVideo.sync(null, false)
    update()
  }

  // A hint video can be repaired only outside a trial draft, for a valid course version with a known video asset.
  internal fun canRepairHintVideo(hint: OpenQuestionHint): Boolean =
    imageReference(hint.source).let { (courseID, version) ->
      trialSession?.draft == null &&
        courseID.matches(Regex("[a-z][a-z0-9-]{0,79}")) && version > 0 &&
        hint.material?.videoAsset() != null
    }

  // The course to repair from, if it declares the hint's video asset.
  internal fun hintRepairCourse(hint: OpenQuestionHint): JSONObject? {
    val asset = hint.material?.videoAsset() ?: return null
    val course = when {
      // A course returned by an earlier manifest fetch takes precedence over the source's video
      // course.
      repairedHintCourse != null -> repairedHintCourse
      else -> videoResourceCourse(hint.source)
    } ?: return null
    // The course counts only if its install assets declare a matching video.
    return course.takeIf {
      courseInstallAssets(it)?.any { declared -> sameVideoAsset(declared, asset) } == true
    }
  }

  /**
   * Matches on sha256 and byteLength, and requires the declared entry's mimeType to be video/mp4.
   */
  private fun sameVideoAsset(declared: JSONObject, asset: JSONObject): Boolean =
    declared.optString("sha256") == asset.optString("sha256") &&
      declared.optLong("byteLength") == asset.optLong("byteLength") &&
      declared.optString("mimeType") == "video/mp4"

  /**
   * Checked before the request and again when its response arrives.
   */
  private fun repairHintVideoCurrent(hint: OpenQuestionHint): Boolean =
    questionHint === hint && hint.owner == questionHintOwner && readerActive

  internal fun repairHintVideo(hint: OpenQuestionHint) {
    // readingHintManifest stops a second manifest fetch while one is in flight.
    if (!repairHintVideoCurrent(hint) || busy || readingHintManifest) return
    if (!canRepairHintVideo(hint)) return
    // A course that already declares the asset is repaired directly, with no request.
    hintRepairCourse(hint)?.let { courseDownloads.repair(it); return }
    val asset = hint.material?.videoAsset() ?: return
    val (courseID, version) = imageReference(hint.source)
    hintRepairError = ""
    // The flag is set and published before the request so the UI can show that the manifest is
    // loading.
    readingHintManifest = true
    update()
    // For course math-1 at version 3 this requests courses/math-1/install?version=3.
    authorized("courses/$courseID/install?version=$version", null, current = {
      repairHintVideoCurrent(hint)
    }) { response ->
      if (!repairHintVideoCurrent(hint)) return@authorized
      readingHintManifest = false
      val body = decoded(response)
      val installed = body.optJSONObject("course")
      // Ready needs a 2xx status, the same course id and version, and the asset among the returned
      // install assets.
      val ready = response.optInt("status") in 200..299 && installed != null &&
        installed.optString("id") == courseID && installed.optInt("version") == version &&
        courseInstallAssets(installed)?.any { sameVideoAsset(it, asset) } == true
      if (ready && installed != null) {
        val directory = courseDirectory(installed)
        // Stored so later calls to hintRepairCourse reuse this course without another request.
        repairedHintCourse = directory
        courseDownloads.repair(directory, body)
        update()
      } else {
        // Any other outcome leaves a user-facing error and ends the loading state.
        hintRepairError = "视频文件暂不可用，请联网后重试。"
        update()
      }
    }
  }

}
