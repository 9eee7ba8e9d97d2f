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

    var appending by model::importAppending

    private var appendEditor: String = ""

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

    /**
     * Groups words by normalized text. For example, "Apple" and " apple " both become "apple",
     * which counts 2 and so maps to 拼写重复. Blank texts are never reported, and entries without a
     * text field are skipped.
     */
    val wordIssues: Map<String, List<String>>
        get() = words.filter { it.has("text") }.groupingBy { wordKey(it.optString("text")) }
            .eachCount().filter { it.key.isNotEmpty() && it.value > 1 }
            .mapValues { listOf("拼写重复") }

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

    /** 单词文本同时是拼写、读音显示和听写标准答案。 */
    private fun wordKey(raw: String) = raw.lowercase()
        .replace("’", "'")
        .replace("‘", "'")
        .replace("“", "\"")
        .replace("”", "\"")
        .replace(Regex("""\s+"""), " ")
        .trim()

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
}
