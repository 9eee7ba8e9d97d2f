// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningController {
    private var busy = false
    /**
     * Incremented on every navigation step and embedded in studyNavigationIdentity and the
     * studyItem picker identity, so any navigation makes identities captured earlier stale.
     */
    private var navigationVersion = 0
    private lateinit var screen: String
    private val parentLibrary: LearningParentLibrary
    private val coursePicker: LearningCoursePicker
    /**
     * Keyed by "courseID:version", for example "c1:3", and read by savedChallengeLesson.
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private lateinit var course: JSONObject
    private lateinit var studyItem: JSONObject
    private lateinit var textAnswer: String
    private lateinit var selectedVocabularyActivity: String
    private lateinit var learningLessonID: String
    private var selectedLessonID: String? = null
    private var choiceInputCourse: JSONObject? = null
    private var studySectionIndex: Int = 0
    private var studyMaterial: JSONObject? = null
    private var studyMaterialSource: JSONObject? = null
    private lateinit var studyMaterialReturn: String
    private lateinit var studyReturn: String
    private lateinit var studyItemReturn: String
    private var studyPracticeReadingsExpanded: Boolean = false
    private var studyTranscriptExpanded: Boolean = false
    private var studyReadingsExpanded: Boolean = false
}
