// Out of the build: what is left here repeats, in another form, fields that stand in
// LearningController.kt, where every member of this piece now stands.
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningController {
    /**
     * Every action shown returns early while this is true; closeCardPractice is the only shown
     * code that sets it back to false.
     */
    private var busy = false
    private var cardIndex = 0
    private var directoryRevision = 0
    private var navigationVersion = 0
    private var practiceIndex = 0
    private var situationExplanation = false
    private var studyReadingsExpanded = false
    private var wordsAlphabetical = false
    private val courseTotals: LearningCourseTotals
    private var supplementalLessonID = ""
    private var practiceMenuReturn = ""
    /**
     * Reset to empty whenever a new LocalPracticeIndex is built, so any projection tied to the old
     * index no longer matches.
     */
    private var practiceProjectionSignature = ""
    private var screen = ""
    private var message = ""
    var course: JSONObject = JSONObject()
        private set
    /**
     * Looked up by practiceIndex() with keys of the form "courseID:key".
     */
    private val coursePackages = mutableMapOf<String, JSONObject>()
    private var selectedVocabularyActivity = ""
    private var wordSearch = ""
    private var wordFilter = "全部"
    private var expandedWordID = ""
    private var cardItems: List<JSONObject> = emptyList()
    private var cardBritish = true
    private var cardPracticeOwner = ""
    private var cardReturn = ""
    /**
     * Keys "directory" and "words" map to the screen to return to, either "courseOverview" or
     * "course".
     */
    private val courseAuxReturns = mutableMapOf<String, String>()
    private var learningContentReturn = ""
    private var learningContentID = ""
    private var learningLessonID = ""
    private var learningContentsFilter = "全部"
    private var expandedDirectoryUnits: Set<String> = emptySet()
    /**
     * While false, replayCard does nothing, so cards never start playback in the background.
     */
    private var foreground = false
}
