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
    /**
     * Operations capture this value, and their callbacks compare it again, so incrementing it
     * makes every pending response be dropped.
     */
    private var request = 0

    private var documents = listOf<JSONObject>()
    private var documentID = ""
    private var reviewed = false
    private var expandedPreviewSections = setOf<String>()

    private var selectedPractice = setOf<String>()
    private var buildQueue = listOf<String>()
    /**
     * Maps each document id to its course ID: the server-supplied value if it matches
     * importCourseID, otherwise "private-" plus the identity returned for that document.
     */
    private var courseIDs = mapOf<String, String>()
    /**
     * Course IDs of already saved documents, built from the ids passed to receiveDocuments; an id
     * with no entry in courseIDs is dropped.
     */
    private var savedIDs = setOf<String>()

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

    private var session = ""
    private var originalsOnly = false
    private var wordCourseID = ""
    private var generatedWordsReviewed = false
    private var reviewedWordIDs = setOf<String>()
    private var sampling = false
    /**
     * identity and called are the surface key and request marker captured when recognition
     * started; uuids may carry server course IDs keyed by document id, and ids lists document ids
     * already saved. On any structural failure working is cleared, and the earlier documents stay
     * as they were.
     */
    private fun receiveDocuments(
        value: List<JSONObject>,
        identity: String,
        called: Int,
        uuids: JSONObject?,
        ids: List<String>
    ) {
        // Set-level check: there must be 1 to 20 drafts with distinct ids; for example, two drafts
        // both with id "a" give one distinct id and are rejected.
        if (value.isEmpty() || value.size > 20 || value.map { it.optString("id") }.distinct().size != value.size)  {
            working = false
            notice = "识别资料结构不完整，请重新识别。"
            changed()
            return
        }

        // Each draft needs a non-blank id and title, 1 to 20 pages, the questions, issues and
        // materials arrays present, and at most 100 questions.
        for (draft in value) {
            if (
                draft.optString("id").isBlank() ||
                draft.optString("title").isBlank() ||
                draft.optInt("pageCount") !in 1..20 ||
                draft.optJSONArray("questions") == null ||
                draft.optJSONArray("issues") == null ||
                draft.optJSONArray("materials") == null ||
                draft.objects("questions").size > 100
            ) {
                working = false
                notice = "识别资料结构不完整，请重新识别。"
                changed()
                return
            }
        }

        // Keys are scoped by session; for example, session "s1" and id "a" give "s1/document/a".
        val publicIDs = value.map { "$session/document/${it.optString("id")}" }
        port.call("stableUUIDs", obj("texts" to arr(publicIDs))) { result ->
            if (!current(identity) || request != called || !active) return@call
            val identities = result.strings("texts")
            working = false
            // Identities are matched to drafts by index, so their count must equal the draft
            // count.
            if (!result.optBoolean("ok") || identities.size != value.size) {
                notice = "资料暂未准备完整，请重新识别。"
            } else if (!identities.all { it.courseUploadID() }) {
                notice = "资料暂未准备完整，请重新识别。"
                changed()
                return@call
            } else {
                documents = value.map { it.copyJSON() }
                // Every question starts unreviewed, whatever the draft carried.
                for (document in documents) document.objects("questions").forEach { it.put("reviewed", false) }
                // Prefer a well-formed course ID from the server, otherwise derive a private one from the stable UUID.
                courseIDs = value.mapIndexed { index, document ->
                    val fromServer = uuids?.text(document.optString("id"))?.takeIf { it.matches(importCourseID) }
                    document.optString("id") to (fromServer ?: "private-${identities[index]}")
                }.toMap()
                savedIDs = ids.mapNotNull(courseIDs::get).toSet()
                // A new import discards word, selection, review and build-queue state left from
                // the previous one.
                words = emptyList()
                documentID = ""
                expandedPreviewSections = emptySet()
                selectedPractice = emptySet()
                reviewed = false
                buildQueue = emptyList()
                // With originalsOnly set, exactly one document and nothing saved, the list page is
                // skipped and that document opens directly.
                if (originalsOnly && documents.size == 1 && savedIDs.isEmpty()) {
                    documentID = documents.single().optString("id")
                    model.parent.page = "importDocument"
                } else {
                    model.parent.page = "importDocuments"
                }
            }
            changed()
        }
    }

    /**
     * While a draft is being recognized, cancelling is handed to leaveForLater instead.
     */
    fun cancelWait() {
        if (recognizingDraft) {
            leaveForLater()
            return
        }
        if (!working || !active) return
        // Incrementing the request counter invalidates the marker held by every pending callback,
        // so their results are discarded when they arrive.
        request += 1
        working = false
        sampling = false
        generating = false
        notice = "已取消等待，原页面仍保留。"
        changed()
    }

    fun toggleWordGeneration() {
        if (!canConfigureWordGeneration) return
        wordGenerationExpanded = !wordGenerationExpanded
        changed()
    }

    fun selectGenerationWords(ids: Set<String>) {
        if (!canConfigureWordGeneration) return
        // Only eligible ids are kept; for example, ids {"a","z"} with eligible words a and b
        // select {"a"}.
        selectedWords = eligibleWords.map { it.optString("id") }.filter(ids::contains).toSet()
        changed()
    }

    fun configureWordGeneration(
        examples: Boolean = generateExamples,
        reading: Boolean = generateReading,
        grouped: Boolean = groupReadingChallenges
    ) {
        if (!canConfigureWordGeneration) return
        generateExamples = examples
        generateReading = reading
        groupReadingChallenges = grouped
        changed()
    }

    /**
     * Clears the note of a word shown on the current page and records the word as reviewed.
     */
    fun reviewWordNote(expected: JSONObject, key: String = this.identity) {
        if (
            !surfaceCurrent(key) ||
            !editable ||
            expected.optString("note").isBlank()
        ) return
        val wordID = expected.optString("id")
        // The object must be the same instance shown on the page, compared by reference, so an
        // object from an older words list or another item is ignored.
        when (model.parent.page) {
            "importWords" -> if (words.isEmpty() || words.none { it === expected }) return
            "importWord" -> if (item !== expected) return
            else -> return
        }
        // A word that still has an entry in wordIssues keeps its note.
        if (wordIssues.containsKey(wordID)) return
        expected.put("note", "")
        reviewedWordIDs += wordID
        changed()
    }

    /**
     * Builds the request payload for one word: the id, the text passed through wordKey, and the
     * trimmed meaning.
     */
    private fun JSONObject.vocabularyWord() = obj(
        "id" to optString("id"), "text" to wordKey(optString("text")), "meaning" to optString("meaning").trim()
    )

    fun generateWordContent() {
        if (!canGenerateWords || !model.parent.allowed()) return
        val selected = eligibleWords.filter { it.optString("id") in selectedWords }
        // Batches hold up to 10 words; for example, 23 selected words give batches of 10, 10 and
        // 3.
        val batches = selected.map { it.vocabularyWord() }.chunked(10)
        // Settings are captured now, so edits made during generation do not change what the
        // remaining batches send.
        val identity = this.identity
        val marker = ++request
        val title = wordTitle.trim().ifEmpty { "我的单词" }
        val exampleRequest = generateExamples
        val readingRequest = generateReading
        val layout = if (groupReadingChallenges) "grouped" else "combined"
        val supplements = mutableListOf<JSONObject>()
        working = true
        generating = true
        generatedWordCount = 0
        notice = ""
        model.dismissParentKeyboard()
        changed()

        // Each callback checks the surface, that the page is still importWords, and that no newer
        // request replaced this marker.
        fun stillCurrent() =
            surfaceCurrent(identity) && model.parent.page == "importWords" && marker == request

        fun next(index: Int) {
            if (!stillCurrent()) return
            val batch = batches[index]
            model.parentHTTP(
                "private-courses/generate",
                obj(
                    "id" to wordCourseID,
                    "title" to title,
                    "words" to arr(batch),
                    "examples" to exampleRequest,
                    "reading" to readingRequest,
                    "layout" to layout
                ),
                { stillCurrent() }
            ) { response ->
                if (!stillCurrent()) return@parentHTTP
                // An unparsable body becomes an empty object, so the status check or the
                // validation below reports the failure.
                val document = try {
                    JSONObject(response.optString("body"))
                } catch (_: Throwable) {
                    obj()
                }
                if (response.optInt("status") !in 200..299) {
                    finishGeneration(document.optString("error").ifBlank { "内容未生成，原词条和已有内容仍保留，请重试。" })
                    return@parentHTTP
                }
                if (!document.validWordGeneration(batch, exampleRequest, readingRequest)) {
                    finishGeneration("生成内容不完整，原词条和已有内容仍保留，请重试。")
                    return@parentHTTP
                }
                // Results collect only in the local list; shared state is untouched until every
                // batch has passed.
                supplements += document
                generatedWordCount += batch.size
                // Batches run one after another: the next request is sent only from inside the
                // previous response.
                if (index + 1 < batches.size) {
                    changed()
                    next(index + 1)
                    return@parentHTTP
                }
                val lessons = supplements.flatMap { it.objects("lessons") }
                val materials = supplements.flatMap { it.objects("materials") }
                // Lesson and material ids must be unique across all batches combined before
                // anything is merged.
                if (
                    lessons.map { it.optString("id") }.distinct().size != lessons.size ||
                    materials.map { it.optString("id") }.distinct().size != materials.size
                ) {
                    finishGeneration("补充内容编号重复，原内容仍保留，请重新生成。")
                    return@parentHTTP
                }
                // associateBy keeps the last example for each wordID.
                val examples = supplements.flatMap { it.objects("examples") }
                    .associateBy { it.optString("wordID") }
                words.forEach { word ->
                    val example = examples[word.optString("id")] ?: return@forEach
                    // An example is filled in only when both the sentence and its translation are
                    // blank, so content already present is kept.
                    if (word.optString("example").isBlank() && word.optString("exampleTranslation").isBlank()) {
                        word.put("example", example.optString("sentence"))
                        word.put("exampleTranslation", example.optString("translation"))
                    }
                }
                supplementalLessons = mergeWordSupplement(supplementalLessons, lessons)
                supplementalMaterials = mergeWordSupplement(supplementalMaterials, materials)
                // New content resets both review flags, so the results must be reviewed again.
                hasGeneratedWords = true
                generatedWordsReviewed = false
                reviewed = false
                finishGeneration()
            }
        }

        next(0)
    }
}
