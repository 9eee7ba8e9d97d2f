/*
 * Manages a parent-side document import: the pages picked for recognition, a server draft that can
 * be reopened, and the flags for recognition, generation and selection work. Public actions check
 * the current page and whether editing is allowed, change the page list or the kind, and then call
 * changed(). Native and HTTP replies arrive later. Each reply carries a token captured when its
 * call was made, such as the owner identity, the draft ID or the selection counter, and it drops
 * its result if that token is stale. reset, suspend and navigationChanged raise the counters so
 * that work still in flight is orphaned.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * routes holds the page names that belong to this flow. Moving from one of them to a page outside
 * the set clears all import state.
 */
class LearningDocumentImport(private val model: LearningController, private val port: NativePort, private val routes: Set<String>) {
    private var version = 0

    private var pages = listOf<JSONObject>()

    private var draftID = ""

    private var draftStage = ""

    private var draftFailure = ""

    private var importNotices = listOf<JSONObject>()

    private var mergeSuggestions = listOf<List<String>>()

    private var recognizingDraft = false

    private var working = false

    private var generating = false

    private var generationFailure: LearningNotice? = null

    private var sampling = false

    private var kind = "auto"

    private var confirmation: LearningNotice? = null

    private var selecting = false

    private var selectedPractice = setOf<String>()

    private var notice = ""

    private var words = listOf<JSONObject>()

    private var documents = listOf<JSONObject>()

    private var documentID = ""

    private var originalID = ""

    private var reviewed = false

    private var wordTitle = "单词"

    private var originalShowsRecognition = false

    private var recognizedWords = listOf<JSONObject>()

    private var originalsOnly = false

    private var showCompleteWords = false

    private var wordGenerationExpanded = false

    private var selectedWords = setOf<String>()

    private var generateExamples = true

    private var generateReading = true

    private var groupReadingChallenges = true

    private var generatedWordCount = 0

    private var hasGeneratedWords = false

    private var generatedWordsReviewed = false

    private var supplementalLessons = listOf<JSONObject>()

    private var supplementalMaterials = listOf<JSONObject>()
}
