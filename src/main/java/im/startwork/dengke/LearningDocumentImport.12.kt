/*
 * Runs the parent-side import of recognized study material: reviewing recognized words or
 * documents, saving them as private courses through the library, appending words to an existing
 * course, and leaving the import. The state lives in private fields and only counts while the
 * parent page is in routes. Asynchronous callbacks compare a captured identity and request number,
 * so results that arrive after a page change or a cancellation are dropped. The library reports
 * back through didSave and catalogRefreshed, which move buildQueue forward and may finish by
 * showing the completed course. back() settles in a fixed priority: failure notice, exit
 * confirmation, pending work, selection, then the page's own route.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 文档资料遍历、出题和原题核对入口。
 */
class LearningDocumentImport(private val model: LearningController,
                             private val library: LearningParentLibrary,
                             private val routes: Set<String>) {
    /**
     * True only while the parent page is one of routes. changed() notifies the model only in that
     * case.
     */
    val active get() = model.parent.page in routes
    /**
     * Captured before async work. current(key) then rejects a callback if the child or the page
     * has changed since.
     */
    val identity get() = "${model.childID}|${model.parent.page}"
    private fun changed() { if (active) model.changed() }
    private fun current(key: String) = this.active && identity == key
    private val bridge = model.parent.documents
    private var documents: List<JSONObject> = emptyList()
    private var courseIDs: Map<String, String> = emptyMap()
    private var savedIDs: Set<String> = emptySet()
    private var buildQueue: List<String> = emptyList()
    private var documentID: String = ""
    private var words: List<JSONObject> = emptyList()
    private var wordTitle: String = ""
    private var wordCourseID: String = ""
    private var hasGeneratedWords: Boolean = false
    private var generatedWordsReviewed: Boolean = false
    private var selectedID: String = ""
    private var selectedWords: Set<String> = emptySet()
    private var reviewedWordIDs: Set<String> = emptySet()
    private var reviewed: Boolean = false
    private var supplementalMaterials: List<JSONObject> = emptyList()
    private var supplementalLessons: List<JSONObject> = emptyList()
    private var originalsOnly: Boolean = false
    private var returnPage: String = ""
    private var pages: List<JSONObject> = emptyList()
    private var scanQuote: Pair<LearningNotice, Int>? = null
    var appending by model::importAppending
    private var appendEditor: String = ""
    private var selected by model::importSelected
    private var generationFailure: LearningNotice? = null
    private var draftID: String = ""
    private var confirmation: LearningNotice? = null
    private var selectedPractice: Set<String> = emptySet()
    private var working: Boolean = false
    /**
     * Incremented by cancelWait and by each append in save(). A callback whose id no longer
     * matches returns without effect.
     */
    private var request: Int = 0
    private var selecting: Boolean = false
    private var notice: String = ""

    /** 单词文本同时是拼写、读音显示和听写标准答案。 */
    private fun wordKey(raw: String) = raw.lowercase()
        .replace("’", "'")
        .replace("‘", "'")
        .replace("“", "\"")
        .replace("”", "\"")
        .replace(Regex("""\s+"""), " ")
        .trim()

    /**
     * Groups words by normalized text. For example, "Apple" and " apple " both become "apple",
     * which counts 2 and so maps to 拼写重复. Blank texts are never reported, and entries without a
     * text field are skipped.
     */
    val wordIssues: Map<String, List<String>>
        get() = words.filter { it.has("text") }.groupingBy { wordKey(it.optString("text")) }
            .eachCount().filter { it.key.isNotEmpty() && it.value > 1 }
            .mapValues { listOf("拼写重复") }

    /**
     * Opens the first word whose normalized text equals the first duplicate key. It does nothing
     * when there are no issues.
     */
    fun showFirstWordIssue() {
        wordIssues.keys.firstNotNullOfOrNull { problem -> words.firstOrNull { wordKey(it.optString("text")) == problem } }
            ?.let { word ->
                selectedID = word.optString("id")
                // The list must be confirmed again after the user edits the word.
                reviewed = false
                model.parent.page = "importWord"
            }
    }

    /**
     * Keeps the id or makes "w-" plus 12 hex characters, and prefers text over word. Meanings are
     * wrapped as one group inside an outer array. A single meaning field is used only when the
     * meanings list is empty, and blank meanings are dropped.
     */
    private fun vocabularyWord(source: JSONObject) = obj(
        "id" to source.optString("id").ifBlank { "w-${Random.hex(12)}" },
        "word" to source.optString("text").ifBlank { source.optString("word") }.trim(),
        "meanings" to arr(arr(
            source.strings("meanings")
                .ifEmpty { listOfNotNull(source.optString("meaning").trim().takeIf { it.isNotBlank() }) }.filter { it.isNotBlank() })))

    fun cancelWait() {
        // Bumping request first makes any pending append callback see a stale id.
        request++
        working = false
        generationFailure = null
        confirmation = null
        scanQuote = null
        dropExtra()
        notice = ""
        changed()
    }

    fun addWord() {
        // The 300 cap matches the 1..300 range that canSave requires.
        if (!editable || model.parent.page != "importWords" || words.size >= 300) return
        val key = identity
        // The id arrives asynchronously. The captured key keeps a late id from adding a word to
        // another child or page.
        model.parentUUID { id ->
            if (!current(key) || !editable || !courseUploadID(id)) return@parentUUID
            val word = obj("id" to "w-$id", "text" to "", "meaning" to "", "note" to "")
            words = words + word
            selectedID = word.optString("id")
            reviewed = false
            model.parent.page = "importWord"
        }
    }

    fun removeWord() {
        if (!editable || model.parent.page != "importWord") return
        // The removed id is also taken out of the reviewed and selected sets. Both review flags
        // reset because the list changed.
        words = words.filterNot { it.optString("id") == selectedID }
        reviewedWordIDs = reviewedWordIDs - selectedID
        selectedWords = selectedWords - selectedID
        reviewed = false
        generatedWordsReviewed = false
        model.parent.page = "importWords"
    }

    fun confirmReviewed(value: Boolean) {
        if (!editable || model.parent.page !in listOf("importWords", "importDocument")) return
        reviewed = value
        // Each question's flag follows the overall one, but stays false for excluded questions.
        // included counts as true when absent.
        document?.objects("questions")?.forEach { it.put("reviewed", value && it.optBoolean("included", true)) }
        // Unchecking review also clears the practice selection.
        if (!value) selectedPractice = emptySet()
        changed()
    }

    /**
     * Review is needed unless originalsOnly. For words in originalsOnly mode, only readyWords must
     * be non-empty. Otherwise the list needs 1..300 words, no duplicates, and reviewed generated
     * words if any were generated.
     */
    val canSave: Boolean get() {
        if (!editable || (!reviewed && !originalsOnly)) return false
        return when (model.parent.page) {
            "importWords" -> wordTitle.isNotBlank() && if (originalsOnly) readyWords.isNotEmpty()
                else words.size in 1..300 && wordIssues.isEmpty() && (!hasGeneratedWords || generatedWordsReviewed)
            "importDocument" -> document?.let(::documentReady) == true
            else -> false
        }
    }
    /**
     * Needs a title and at least one included question. Every included question needs a question
     * object, a non-blank explanation and an answer. Text questions need a non-blank accepted
     * text; other types need at least one option id.
     */
    private fun documentReady(source: JSONObject) = source.optString("title").isNotBlank() &&
            source.objects("questions").filter { it.optBoolean("included", true) }.let { questions ->
                questions.isNotEmpty() && questions.all { item ->
                    val question = item.optJSONObject("question") ?: return@all false
                    val answer = question.optJSONObject("answer")
                    question.optString("explanation").isNotBlank() && if (question.optString("type") == "text")
                        answer?.strings("acceptedTexts")?.any { it.isNotBlank() } == true
                    else answer?.strings("optionIDs")?.isNotEmpty() == true
                }
            }

    /**
     * Works on a copy, so clearing studentAnswer leaves the edited document untouched. In
     * originalsOnly mode, reviewed mirrors included because no manual review took place.
     */
    private fun documentBody(source: JSONObject) = copyJSON(source).also { body ->
        body.objects("questions").forEach {
            it.put("studentAnswer", "")
            if (originalsOnly) it.put("reviewed", it.optBoolean("included", true))
        }
    }.let { body -> obj(
        "id" to courseIDs[source.optString("id")],
        "childID" to model.childID,
        "document" to body,
        "confirmed" to true,
        "omittedConfirmed" to true) }

    /**
     * Also enables the button while duplicates exist, so that save() can lead to the first issue.
     */
    val canRequestSave: Boolean get() = canSave || (!originalsOnly && editable &&
        model.parent.page == "importWords" && wordIssues.isNotEmpty())
    fun save() {
        if (!originalsOnly && editable && model.parent.page == "importWords" && wordIssues.isNotEmpty()) {
            showFirstWordIssue()
            return
        }
        if (!canSave || !model.parent.allowed()) return
        val body: JSONObject
        val path: String
        val title: String
        // Appending skips course creation. Texts are normalized with wordKey and the other fields
        // are trimmed before merging into appendEditor's course.
        if (appending) {
            val entries = words.map { word -> copyJSON(word).also { item ->
                item.put("text", wordKey(word.optString("text")))
                listOf("meaning", "example", "exampleTranslation").forEach { item.put(it, word.optString(it).trim()) }
            } }
            working = true
            changed()
            // The pre-incremented request gives this append its own id, which cancelWait
            // invalidates.
            append(entries, identity, ++request)
            return
        }
        if (model.parent.page == "importWords") {
            title = wordTitle.trim()
            val source = if (originalsOnly) readyWords else words
            body = obj(
                "id" to wordCourseID,
                "childID" to model.childID,
                "title" to title,
                "mode" to "vocabulary",
                "wordsPerLesson" to 5,
                "words" to arr(source.map {
                    // example and exampleTranslation are copied only when example is non-blank. A
                    // translation without an example is dropped.
                    vocabularyWord(it).also { word ->
                        if (it.optString("example").isNotBlank()) {
                            word.put("example", it.optString("example").trim())
                            word.put("exampleTranslation", it.optString("exampleTranslation").trim())
                        }
                    }
                }))
            if (supplementalLessons.isNotEmpty()) {
                // Source ids are filtered against the current words, so a removed word leaves no
                // reference in a supplemental lesson.
                val valid = words.map { it.optString("id") }.toSet()
                body.put("supplementalLessons", arr(supplementalLessons.map { item ->
                    copyJSON(item).put("sourceStudyItemIDs",
                        arr(item.strings("sourceStudyItemIDs").filter(valid::contains)))
                }))
                // Materials are sent only together with supplemental lessons.
                body.put("materials", arr(supplementalMaterials.map(::copyJSON)))
            }
            path = "private-courses"
        } else {
            // canSave returns true for importDocument only when document is non-null.
            val source = document!!
            title = source.optString("title")
            body = documentBody(source)
            path = "private-courses/documents"
        }
        model.dismissParentKeyboard()
        library.saveImportedCourse(path, body, title)
    }

    private fun append(entries: List<JSONObject>, key: String, id: Int) {
        // Captured so that switching appendEditor during the merge fails the still-wanted check.
        val targetCourse = appendEditor
        // The first lambda lets the merge ask whether the result is still wanted. The second
        // lambda handles completion with an error message or null.
        library.editing.mergeRecognizedWords(targetCourse, entries,
            { current(key) && request == id && active && appendEditor == targetCourse }) { error ->
            if (!current(key) || request != id || !active) return@mergeRecognizedWords
            working = false
            // On success the flow leaves for privateEdit. On failure it shows the error and stays
            // on the page.
            if (error == null) {
                model.dismissParentKeyboard()
                model.parent.page = "privateEdit"
            } else {
                notice = error
                changed()
            }
        }
    }

    fun didSave(id: String) {
        // Ignores saves of courses that this import did not create.
        if (id != wordCourseID && id !in courseIDs.values) return
        savedIDs = savedIDs + id
        reviewed = false
        notice = ""
        // The word course passes null to completeDraft. A document course passes its document id.
        if (id == wordCourseID) completeDraft(null)
        else courseIDs.entries.firstOrNull { it.value == id }?.let { completeDraft(it.key) }
        // The queue advances only when the head's course was saved. For example, with queue
        // [d1,d2] and d1→c1, saving c1 leaves [d2].
        if (buildQueue.firstOrNull()?.let(courseIDs::get) == id) buildQueue = buildQueue.drop(1)
        if (model.parent.page == "importDocument" && courseIDs[documentID] == id)
            model.parent.page = "importDocuments"
        changed()
    }

    fun catalogRefreshed() {
        // Builds the next queued document if any remain. Otherwise it finishes once canFinish
        // holds.
        if (buildQueue.isNotEmpty() && model.parent.page == "importDocuments") buildNext()
        else if ((model.parent.page == "importWords" || (originalsOnly && documents.size == 1 &&
            model.parent.page == "importDocuments")) && canFinish) finish()
    }

    fun finish() {
        if (!canFinish) return
        model.dismissParentKeyboard()
        // The !! relies on canFinish having just passed.
        library.show(completedCourseID!!)
    }

    val canFinish: Boolean get() {
        // Marks an originalsOnly import with a single document or a single queued item.
        val first = originalsOnly && (documents.size == 1 || buildQueue.size == 1)
        // Words can always finish outside originalsOnly mode. Inside it, a queue of one is needed,
        // or a single-item import whose word course is already saved.
        if (model.parent.page == "importWords") return !originalsOnly ||
                buildQueue.size == 1 || (first && wordCourseID in savedIDs)
        // Finishing a document requires being on it and its course being saved. A single-item
        // import targets the open document; otherwise the head of the queue is the target.
        val target = if (first && model.parent.page == "importDocument") documentID
            else buildQueue.firstOrNull() ?: return false
        return model.parent.page == "importDocument" && documentID == target &&
            courseIDs[target] in savedIDs
    }
    private val completedCourseID get() = if (model.parent.page == "importWords") wordCourseID
        else courseIDs[buildQueue.firstOrNull()]
    /**
     * For documents, true once any document has a course id.
     */
    private val draftClosed get() = if (model.parent.page == "importWords") wordCourseID in savedIDs
        else !documents.none { it.optString("id") in courseIDs }

    fun back(): Boolean {
        if (model.parent.page !in routes) return false
        // Pending overlays are dismissed before any page navigation happens.
        generationFailure?.let { return acknowledgeGenerationFailure(it).let { true } }
        confirmation?.let { cancelExit(it); return true }
        if (working) { cancelWait(); return true }
        if (selecting) { cancelSelection(); return true }
        when (model.parent.page) {
            "importQuestion", "importPracticeQuestion", "importMaterial" ->
                model.parent.page = "importDocument"
            "importSupplemental" -> model.parent.page = "importWords"
            "importSupplementalQuestion" -> model.parent.page = "importSupplemental"
            "importDocument" -> if (originalsOnly && documents.size == 1) askExit()
                else model.parent.page = "importDocuments"
            "importWord" -> model.parent.page = "importWords"
            "importOriginal" -> model.parent.page = returnPage
            "parentImport" -> if (pages.isEmpty()) exit() else askExit()
            else -> askExit()
        }
        return true
    }

    private fun askExit() {
        // The wording depends on whether a draft exists that is not yet closed.
        confirmation = LearningNotice(
            if (draftID.isNotEmpty() && !draftClosed)
                "识别结果留在「课程 › 我制作的课程」里，可以稍后继续核对；这次的修改不保留。已经保存的课程不受影响。"
            else "原稿和未保存的核对内容只在本次导入中保留。已经保存的课程不受影响。",
            "结束本次导入？", "结束导入", "继续核对", true)
        changed()
    }

    fun cancelExit(expected: LearningNotice) {
        if (confirmation != expected) return
        // The extra material is dropped only when this confirmation belonged to the scan quote.
        if (scanQuote?.first == expected) dropExtra()
        scanQuote = null
        confirmation = null
        changed()
    }

    fun confirmExit(expected: LearningNotice) {
        if (confirmation != expected || !active) return
        val submission = scanQuote
        confirmation = null
        scanQuote = null
        // A confirmation paired with scanQuote submits the recognition with its stored number. Any
        // other confirmation exits the import.
        if (submission?.first == expected) submitRecognition(submission.second) else exit()
    }
}
