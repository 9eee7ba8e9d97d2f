// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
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
  private var homeRefreshing = false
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
  internal var hintRepairError = ""
    private set
  internal var hintVideoChanged: () -> Unit = {}
  internal var hintVideoUIVersion: () -> Int = { 0 }
  /**
   * The change and UI-version callbacks read the mutable hooks when they are called, so hooks
   * reassigned after creation still take effect.
   */
  internal val hintVideo: LearningVideo by lazy { LearningVideo("inspectionVideo", false, { hintVideoChanged() }, { _, _ -> }, scope::current, ::oriented, { hintVideoUIVersion() }) }
}
