/*
 * Turns recognized vocabulary entries into editable word objects, checks and merges them, and
 * routes the parent UI between pages for an import session. Raw entries flow through receiveWords,
 * which validates sizes, normalizes text, merges duplicates for review, then asks the native port
 * for stable IDs before filling the review state or appending directly. Every asynchronous
 * callback captures the current identity and a request number and does nothing once either has
 * moved on, so only the newest operation can change state. Discarding a draft and leaving during
 * recognition both finish through exit, which picks the next page.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDocumentImport(
    private val model: LearningController,
    private val library: LearningParentLibrary,
    private val port: NativePort,
) {
    private var session: String = ""
    private var draftID: String = ""
    private var working: Boolean = false
    private var workingLabel: String = ""
    private var recognizingDraft: Boolean = false
    private var pollGeneration: Int = 0
    private var polling: Boolean = false
    /**
     * Each asynchronous operation stores request + 1 here and its callbacks act only while the
     * value still matches, so a newer request makes older responses inert.
     */
    private var request: Int = 0
    private var exitPage: String = ""
    private var originalsOnly: Boolean = false
    private var recognizedWords: List<JSONObject> = emptyList()
    private var words: List<JSONObject> = emptyList()
    private var wordCourseID: String = ""
    private var reviewedWordIDs: Set<String> = emptySet()
    private var reviewed: Boolean = false
    private var selectedWords: Set<String> = emptySet()
    private var documents: List<JSONObject> = emptyList()
    private var documentID: String = ""
    private var notice: String = ""

    fun discardDraft() {
        // Only an idle, still-empty draft can be discarded: nothing may be running or recognizing,
        // no words or documents may exist yet, and the parent check must pass.
        if (!active || draftID.isEmpty() || working || recognizingDraft || documents.isNotEmpty() || words.isNotEmpty() || !model.parent.allowed()) return
        val identity = this.identity
        // The counter is advanced before the call so the guard captured below already refers to
        // this request.
        val requestIdentity = request + 1
        request = requestIdentity
        val targetID = draftID
        working = true
        workingLabel = "正在取消草稿…"
        notice = ""
        changed()
        // The same currency predicate is handed to parentHTTP and checked again inside the
        // callback, because the session or request may change while the call is pending.
        model.parentHTTP(
            "imports/drafts/$targetID/discard",
            obj(),
            { current(identity) && requestIdentity == request },
        ) { response ->
            if (!(current(identity) && requestIdentity == request)) return@parentHTTP
            working = false
            // A 404 is handled like success: the draft no longer exists on the server, so the
            // local archive entry is removed and the flow leaves.
            if (response.optInt("status") in 200..299 || response.optInt("status") == 404) {
                removeArchive(targetID)
                draftID = ""
                exit()
            } else {
                // Error text from the response body is shown when present; otherwise a generic
                // retry message is used.
                val text = text(decode(response), "error")
                notice = text.ifEmpty { "暂时无法取消，请稍后重试。" }
                changed()
            }
        }
    }

    fun leaveForLater() {
        if (active && recognizingDraft) {
            // The generation bump and clearing polling happen before exit, and only while
            // recognition is still in progress.
            pollGeneration++
            polling = false
            exit()
        }
    }

    private fun exit() {
        // Read before navigating because exit never clears draftID; it decides whether the
        // add-course page refreshes the library.
        val fromDraft = draftID.isNotEmpty()
        // Appending to an existing course wins over exitPage; any exitPage other than
        // parentCatalog falls back to the add-course page.
        if (appending) {
            model.parent.page = "privateEdit"
        } else if (exitPage == "parentCatalog") {
            model.parent.page = "parentCatalog"
            library.refresh()
            library.author.refreshOwnedDrafts()
        } else {
            model.parent.page = "parentAddCourse"
            if (fromDraft) library.refresh()
        }
    }

    private fun wordKey(text: String): String = publicWordKey(text)

    private fun wordValid(word: JSONObject): Boolean = importedWordValid(word)

    /**
     * Maps word id to its problems and lists only words that have at least one. Duplicates are
     * checked only for well-spelled keys and only after the first occurrence, so with two words
     * keyed "run" only the second is flagged. Order follows words, which is what lets the first
     * key serve as the first issue.
     */
    val wordIssues: Map<String, List<String>>
        get() {
            val seen = mutableSetOf<String>()
            return words.mapNotNull { word ->
                val text = wordKey(word.optString("text"))
                val problems = buildList {
                    if (!importedSpellingValid(text)) {
                        add("请修正英文拼写，可包含空格、连字符或撇号，最多 400 字。")
                    } else if (!seen.add(text)) {
                        add("这个词已在本页出现，请合并释义或移除此项。")
                    }
                    if (!importedMeaningValid(word.optString("meaning"))) {
                        add("请填写中文释义，最多 400 字。")
                    }
                    if (!importedExampleValid(
                            word.optString("example"),
                            word.optString("exampleTranslation"),
                        )
                    ) {
                        add("请一起填写或清空例句和中文翻译，每项最多 400 字。")
                    }
                }
                if (problems.isEmpty()) null else word.optString("id") to problems
            }.toMap()
        }

    fun showFirstWordIssue() {
        if (!editable || model.parent.page != "importWords") return
        wordIssues.keys.firstOrNull()?.let { showItem(it) }
    }

    /**
     * Issues take precedence: a word with a note appears here only when wordIssues holds nothing
     * for its id.
     */
    val pendingWordReviews: List<JSONObject>
        get() {
            val flagged = wordIssues
            return words.filter { word ->
                word.optString("note").isNotBlank() && word.optString("id") !in flagged
            }
        }

    fun showFirstPendingWordReview() {
        if (!editable || model.parent.page != "importWords") return
        pendingWordReviews.firstOrNull()?.let { showItem(it.optString("id")) }
    }

    fun wordNoteReviewed(word: JSONObject): Boolean {
        return word.optString("id") in reviewedWordIDs
    }

    private fun receiveWords(
        entries: List<JSONObject>,
        key: String,
        id: Int,
        courseID: String? = null,
    ) {
        // The whole batch is rejected when it has 0 or more than 300 entries, when word or meaning
        // is missing or not a string, or when any raw field is over its length cap.
        if (entries.size !in 1..300 || entries.any { word ->
                word.opt("word") !is String || word.opt("meaning") !is String ||
                    word.optString("word").length > 200 ||
                    word.optString("meaning").length > 500 ||
                    word.optString("note").length > 500 ||
                    word.optString("example").length > 400 ||
                    word.optString("exampleTranslation").length > 400
            }
        ) {
            working = false
            notice = "识别词条不完整，请重新识别或拆分资料。"
            changed()
            return
        }
        // The normalized key is kept only if it is a valid spelling; otherwise the raw text stays
        // so the user can correct what was recognized. aiMeaning keeps a copy of the meaning only
        // when meaningOrigin is "ai".
        val wordInputs = entries.map { word ->
            val raw = word.optString("word")
            val normalized = wordKey(raw)
            val meaning = word.optString("meaning").trim()
            val example = word.optString("example").trim()
            val exampleTranslation = word.optString("exampleTranslation").trim()
            val aiMeaning = if (word.optString("meaningOrigin") == "ai") meaning else ""
            obj(
                "text" to if (importedSpellingValid(normalized)) normalized else raw,
                "meaning" to meaning,
                "note" to word.optString("note").trim(),
                "example" to example,
                "exampleTranslation" to exampleTranslation,
                "aiMeaning" to aiMeaning,
            )
        }
        // Clean entries appended to an existing course skip the review page.
        val deterministicOnly = appending && wordInputs.all { input ->
            importedWordValid(input) && input.optString("note").isEmpty()
        }
        val reviewedWords = if (deterministicOnly) wordInputs else mergeWordsForReview(wordInputs)
        // Seeds for stable IDs: a valid spelling gives "session/text", so the same word in the
        // same session gets the same ID; otherwise the index is used, e.g. session "s1" with a bad
        // entry at index 3 gives "s1/review/3".
        val reviewTexts = reviewedWords.mapIndexed { index, word ->
            val text = word.optString("text")
            if (importedSpellingValid(text)) "$session/$text" else "$session/review/$index"
        }
        port.call("stableUUIDs", obj("texts" to arr(reviewTexts))) { response ->
            if (!(current(key) && request == id && active)) return@call
            val ids = strings(response, "texts")
            // The returned list must line up one to one with reviewedWords, since IDs are assigned
            // by index.
            if (!response.optBoolean("ok") || ids.size != reviewedWords.size) {
                working = false
                notice = "词条暂未准备完整，请重新识别。"
                changed()
                return@call
            }
            if (!ids.all(::courseUploadID)) {
                working = false
                notice = "词条暂未准备完整，请重新识别。"
                changed()
                return@call
            }
            // IDs get a "w-" prefix; the deterministic path hands them straight to append and
            // skips the review page.
            val prepared = reviewedWords.mapIndexed { index, word -> word.put("id", "w-${ids[index]}") }
            if (deterministicOnly) {
                append(prepared, key, id)
                return@call
            }
            working = false
            // Built from the original entries rather than the merged list, so it keeps one row per
            // recognized line, with that line's check messages and note joined by newlines.
            recognizedWords = entries.mapIndexed { index, rec ->
                val word = wordInputs[index]
                val marks = buildList {
                    if (!importedSpellingValid(wordKey(word.optString("text")))) {
                        add("请对照原图核对英文，可把括号等用法标记移到释义，或删除这一行。")
                    }
                    if (!importedMeaningValid(word.optString("meaning"))) {
                        add("请核对中文释义，最多 400 字。")
                    }
                    if (!importedExampleValid(word.optString("example"), word.optString("exampleTranslation"))) {
                        add("请核对例句和中文翻译，两项一起填写或清空，每项最多 400 字。")
                    }
                    if (word.optString("note").isNotEmpty()) add(word.optString("note"))
                }
                obj("word" to rec.optString("word"), "meaning" to rec.optString("meaning"), "note" to marks.joinToString("\n"))
            }
            // Without a courseID the words target a private course named after the session.
            words = prepared; wordCourseID = courseID ?: "private-$session"; reviewed = false
            reviewedWordIDs = emptySet(); documents = emptyList()
            documentID = ""
            // The first five words start out selected.
            selectedWords = words.take(5).map { it.optString("id") }.toSet()
            model.parent.page = "importWords"; changed()
        }
    }

    /**
     * Merges entries that share a valid spelling into the first occurrence and copies each first
     * entry so the inputs stay untouched. Entries with invalid spelling are never indexed, so each
     * stays its own row.
     */
    private fun mergeWordsForReview(incoming: List<JSONObject>): List<JSONObject> {
        val merged = mutableListOf<JSONObject>()
        val indexByText = mutableMapOf<String, Int>()
        incoming.forEach { word ->
            val text = word.optString("text")
            val mergedIndex = indexByText[text]
            if (mergedIndex == null) {
                if (importedSpellingValid(text)) indexByText[text] = merged.size
                merged += word.copyJSON()
                return@forEach
            }
            val first = merged[mergedIndex]
            val firstMeaning = first.optString("meaning")
            val incomingMeaning = word.optString("meaning")
            // When the meanings match and the first entry has no example, the incoming example and
            // its translation are copied over, even if they are empty.
            val contextOnly = firstMeaning == incomingMeaning &&
                first.optString("example").isEmpty() && first.optString("exampleTranslation").isEmpty()
            if (contextOnly) {
                first.put("example", word.optString("example"))
                first.put("exampleTranslation", word.optString("exampleTranslation"))
            }
            // Meanings are compared as pieces split on the full-width semicolon: first "A；B" plus
            // incoming "B" stays unchanged, while incoming "C" gives "A；B；C".
            val overlaps = firstMeaning.split("；").contains(incomingMeaning)
            if (incomingMeaning.isNotEmpty() && !overlaps) {
                first.put("meaning", listOf(firstMeaning, incomingMeaning).filter { it.isNotEmpty() }.joinToString("；"))
            }
            // Uses the meaning as it was before the append above, and adds a conflict note only
            // when originalsOnly is set and both meanings are non-blank.
            val conflict = originalsOnly && firstMeaning.isNotBlank() &&
                incomingMeaning.isNotBlank() && !firstMeaning.split("；").contains(incomingMeaning)
            // Notes from both entries and any conflict note are joined after dropping empty and
            // repeated ones.
            first.put("note", listOf(
                first.optString("note"),
                word.optString("note"),
                if (conflict) "同一个词识别到多种释义，请核对原稿。" else "",
            ).filter(String::isNotEmpty).distinct().joinToString("；"))
        }
        return merged
    }
}
