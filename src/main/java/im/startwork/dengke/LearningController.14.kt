// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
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

    private val answerFeedback: LearningAnswerFeedback by lazy {
        LearningAnswerFeedback(port) { update() }
    }
}
