// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * While true, playAudio, readMaterial, readGlossary and automatic question audio all return
     * without acting.
     */
    private var busy = false
    /**
     * Compared in presentReviewFeedbackNormalized so that results for an older configuration are
     * discarded.
     */
    private var configurationEpoch = 0
    private var conflict = false
    private var pending = false
    private var questionHint: OpenQuestionHint? = null
    private var reviewFeedback: JSONObject? = null
    private val parent = LearningParent()
    private val parentDevices = LearningParentDevices()
    private val parentLibrary = LearningParentLibrary()
    private val activityStatistics = LearningActivitySync()
    /**
     * Selects the material list in availableAudioMaterials and availableReadingMaterial; the
     * initial "auth" matches no branch there, so nothing can be played.
     */
    private var screen = "auth"
    private var course = JSONObject()
    private var task = JSONObject()
    private var resultOriginal = JSONObject()
    private var practiceFeedback = ""
    private var studyItem = JSONObject()
    private var studyMaterial = JSONObject()
    private var notebookOriginal = JSONObject()
    /**
     * False blocks playback, controls, reading and autoplay, and makes the reported playback
     * statistic false.
     */
    private var foreground = false
    internal var audioChanged: () -> Unit = {}
    internal var audioUIVersion: () -> Int = { 0 }
    internal var audioControlUIVersion: () -> Int = { 0 }
    /**
     * Created on first access, so its identity, state and rate only exist once audio is touched.
     */
    private val recording by lazy { LearningAudio() }
    private val cardPlayback by lazy { LearningStudyPlayback() }
    /**
     * The speechIdentity for which autoplay was last attempted; while it matches, the question is
     * not started again.
     */
    private var automaticQuestionAudio: String? = null
}
