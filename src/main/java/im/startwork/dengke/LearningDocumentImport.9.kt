/*
 * Imports recognized learning documents and generates extra content for selected words, keeping
 * all page state in private fields and calling changed() after each state change. receiveDocuments
 * validates recognized drafts and gets identities for them through the native port's stableUUIDs
 * call. It then assigns a course ID to each document, resets per-import state, and routes
 * model.parent.page to a single-document or multi-document page. generateWordContent posts the
 * selected words to private-courses/generate in sequential batches and merges the results only
 * after every batch succeeds. The request counter is the shared guard: long operations capture it,
 * and cancelWait increments it so that late callbacks are ignored.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningDocumentImport (
    private val model: LearningController,
    private val port: NativePort
) {
    private var working = false

    private var notice = ""

    private var documents = listOf<JSONObject>()

    private var documentID = ""

    private var reviewed = false

    private var selectedPractice = setOf<String>()

    private var words = listOf<JSONObject>()

    private var wordGenerationExpanded = false

    private var wordTitle = "我的单词"

    private var selectedWords = setOf<String>()

    private var generateExamples = true

    private var generateReading = true

    private var groupReadingChallenges = true

    private var generating = false

    private var generatedWordCount = 0

    private var hasGeneratedWords = false

    /**
     * Lessons and materials from completed generations, merged through mergeWordSupplement rather
     * than replaced.
     */
    private var supplementalLessons = listOf<JSONObject>()

    private var supplementalMaterials = listOf<JSONObject>()

    private var recognizingDraft = false

    private var originalsOnly = false

    private var generatedWordsReviewed = false

    private var sampling = false
}
