/*
 * Edits an imported learning document in place as the user moves between import pages, and stores
 * practice questions that arrive in batches. The showItem and showPracticeQuestion handlers set
 * selectedID, and the field, option, review and include handlers then use it to find what they
 * change. Each handler first checks editable, the document identity or surface key, and the
 * current page, so a stale event is dropped. Edits pass through assignField, which reports whether
 * anything changed, and every real edit calls invalidateReview before the change notification.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// This file holds one part of the LearningDocumentImport class: the handlers that show, edit,
// review and include items of an imported document, and the callback that stores generated practice.
// Members declared in other parts that this part uses:
//   val appending: Boolean
//   val editable: Boolean
//   val document: JSONObject?
//   val documentIdentity: String
//   private fun questionEntry(id: String): JSONObject?
//   private val practiceSourceIDs: List<String>
//   val item: JSONObject?
//   private fun changed()
//   private fun inputChanged()
//   fun surfaceCurrent(key: String): Boolean
//   private fun finishGeneration(message: String = …)
//   companion: fun generatePracticeStillCurrent(ldi: LearningDocumentImport, key: String, identity: String, generation: Int): Boolean
//   companion: private fun generatePracticeBatch(batches: List<List<String>>, ldi: LearningDocumentImport, template: JSONObject, key: String, identity: String, generation: Int, accumulated: MutableList<JSONObject>, seenIDs: MutableSet<String>, index: Int)
internal class LearningDocumentImport(private val model: LearningController) {
    /**
     * Kept within practiceSourceIDs by invalidateReview, and loses a question whose review is
     * withdrawn.
     */
    private var selectedPractice = setOf<String>()
    /**
     * Set when an item or practice page opens, and read by every later handler to find the item
     * being edited.
     */
    private var selectedID = ""
    private var wordTitle: String? = null
    private var generatedWordsReviewed = false
    /**
     * Ids of questions whose explanation the user typed, so markParentAnswer leaves those
     * explanations alone.
     */
    private var parentExplanations = setOf<String>()
    private var originalsOnly = false
    /**
     * Running total of accepted generated questions, updated after each batch.
     */
    private var generatedPracticeCount = 0
    /**
     * Document-wide flag that any edit or inclusion change resets to false.
     */
    private var reviewed = false

    fun showPracticeQuestion(id: String, expected: String = documentIdentity) {
        // Drops the call if the document changed after the caller captured its identity, or if the
        // user has left the document page.
        if (!editable || expected != documentIdentity || model.parent.page != "importDocument") return
        // Comparing with true also rejects a missing document, a missing list or an unknown id.
        if (document?.let { objects(it, "practiceQuestions") }?.any { it.optString("id") == id } != true) return
        selectedID = id
        model.parent.page = "importPracticeQuestion"
    }

    fun showItem(id: String, material: Boolean = false) {
        if (!editable) return
        // The target page depends on the current page, and any other page returns before
        // selectedID changes.
        val page = when (model.parent.page) {
            "importWords" -> "importWord"
            "importDocument" -> if (material) "importMaterial" else "importQuestion"
            else -> return
        }
        selectedID = id
        model.parent.page = page
    }

    fun field(key: String, name: String, value: String) {
        // Ignores input from a surface whose key is no longer current.
        if (!surfaceCurrent(key) || !editable) return
        when (model.parent.page) {
            "importDocument" -> if (!assignField(document, name, value, listOf("title", "subject"), 400)) return
            "importMaterial" -> if (!assignField(item, name, value, listOf("title", "text"), 100000)) return
            "importQuestion", "importPracticeQuestion", "importSupplementalQuestion" -> {
                if (name == "answer") {
                    val question = item ?: return
                    // Text questions take one accepted answer per line, while other types take
                    // option ids split on ASCII or full-width commas, so "a, b，c" becomes [a, b,
                    // c].
                    val selectAnswer = question.optString("type") == "text"
                    val parts = value.split(if (selectAnswer) Regex("\n") else Regex("[,，]"))
                        .map(String::trim)
                        .filter { it.isNotEmpty() }
                    val key = if (selectAnswer) "acceptedTexts" else "optionIDs"
                    // Returns when the parsed list equals the stored one, so retyping the same
                    // answer does not reset review.
                    if (question.optJSONObject("answer")?.let { strings(it, key) } == parts) return
                    // Both keys are always written, and the unused one is an empty array.
                    question.put("answer", obj(
                        "acceptedTexts" to arr(if (selectAnswer) parts else emptyList()),
                        "optionIDs" to arr(if (selectAnswer) emptyList() else parts)
                    ))
                    // In originals-only mode, an answer typed for an original question is marked
                    // as coming from the parent.
                    if (originalsOnly && model.parent.page == "importQuestion") markParentAnswer(question)
                } else {
                    if (!assignField(item, name, value, listOf("prompt", "explanation"), 10000)) {
                        return
                    }
                    // Records the typed explanation so that markParentAnswer will not replace it.
                    if (name == "explanation") parentExplanations += selectedID
                }
            }
            "importWords" -> {
                if (appending) return
                // Only the title is editable here, capped at 400 characters, and it is ignored
                // while appending.
                if (name != "title" || wordTitle == value.take(400)) return
                wordTitle = value.take(400)
            }
            "importWord" -> if (!assignField(item, name, value, listOf("text", "meaning", "example", "exampleTranslation"), 500)) return
            else -> return
        }
        // Edits to words or supplemental questions mean the generated words need review again.
        if (model.parent.page in setOf("importWord", "importSupplementalQuestion")) generatedWordsReviewed = false
        // Material edits clear the reviewed flag of every question, and original-question edits
        // clear only that one. Practice edits pass null, which matches no entry, so only the
        // document-wide flag resets.
        invalidateReview(if (model.parent.page == "importQuestion") selectedID else null, model.parent.page == "importMaterial")
        inputChanged()
        // A subject edit also calls changed, while other fields rely on inputChanged alone.
        if (model.parent.page == "importDocument" && name == "subject") changed()
    }

    private fun markParentAnswer(question: JSONObject) {
        val entry = questionEntry(question.optString("id")) ?: return
        // Returns if the answer is already parent-marked or unprovided, so the default explanation
        // is written only on the first switch.
        if (entry.optString("answerOrigin") in setOf("parent", "unprovided")) return
        entry.put("answerOrigin", "parent")
        if (question.optString("id") !in parentExplanations) {
            // The default explanation is used only when the user has not typed one.
            question.put("explanation", "答案由家长填写。")
        }
    }

    fun useAlternativeAnswer(id: String, expected: String = documentIdentity) {
        if (!editable || expected != documentIdentity || model.parent.page != "importDocument") return
        val entry = questionEntry(id) ?: return
        val alternative = entry.optJSONObject("alternativeAnswer") ?: return
        val question = entry.optJSONObject("question") ?: return
        val current = entry.optString("answerOrigin")
        // Only a printed or inferred answer is saved as the next alternative, so swapping twice
        // restores it. Any other origin leaves null as the alternative.
        val originalAnswer = if (current in setOf("printed", "inferred")) {
            question.optJSONObject("answer")?.let {
                obj("origin" to current, "answer" to copyJSON(it), "explanation" to question.optString("explanation"))
            }
        } else null
        // Returns before any write if the alternative has no answer, so the entry stays unchanged.
        val replacement = alternative.optJSONObject("answer") ?: return
        question.put("answer", copyJSON(replacement))
        question.put("explanation", alternative.optString("explanation"))
        entry.put("answerOrigin", alternative.optString("origin"))
        // For example, a printed answer A with alternative B leaves B showing under B's origin,
        // and the printed A becomes the alternative.
        entry.put("alternativeAnswer", originalAnswer)
        // The explanation now comes from the alternative, so it no longer counts as user-typed.
        parentExplanations = parentExplanations - id
        invalidateReview(id)
        changed()
    }

    private fun assignField(target: JSONObject?, name: String, value: String, names: List<String>, limit: Int): Boolean {
        // Returns false for a null target, a name outside the allowed list, or a value that is
        // equal after truncation. For example, with a limit of 400, a 500-character paste whose
        // first 400 characters match the stored text changes nothing.
        if (target == null || name !in names || target.optString(name) == value.take(limit)) return false
        target.put(name, value.take(limit))
        return true
    }

    fun option(key: String, id: String, value: String) {
        if (!surfaceCurrent(key) || !editable) return
        if (model.parent.page !in setOf("importQuestion", "importPracticeQuestion", "importSupplementalQuestion")) return
        // The option is looked up by id inside the selected item, and a missing option ends the
        // call.
        val option = item?.let { objects(it, "options") }?.firstOrNull { it.optString("id") == id } ?: return
        if (!assignField(option, "text", value, listOf("text"), 2000)) return
        if (model.parent.page == "importSupplementalQuestion") generatedWordsReviewed = false
        invalidateReview(if (model.parent.page == "importQuestion") selectedID else null)
        inputChanged()
    }

    private fun invalidateReview(original: String? = null, allOriginals: Boolean = false) {
        reviewed = false
        // Each entry wraps its question under "question", and the reviewed flag sits on the entry.
        document?.let { objects(it, "questions") }?.filter {
            allOriginals || it.optJSONObject("question")?.optString("id") == original
        }?.forEach { it.put("reviewed", false) }
        // Drops selected practice sources that are no longer in practiceSourceIDs.
        selectedPractice = selectedPractice.intersect(practiceSourceIDs.toSet())
    }

    /**
     * True only on the question page, when the selected entry has reviewed set to true.
     */
    val questionReviewed: Boolean get() = model.parent.page == "importQuestion" &&
        document?.let { objects(it, "questions") }?.firstOrNull { it.optJSONObject("question")?.optString("id") == selectedID }?.optBoolean("reviewed") == true

    fun confirmQuestionReviewed(value: Boolean, expected: String = documentIdentity, questionID: String = selectedID) {
        // A questionID captured earlier no longer matches if the selection has moved, and the
        // confirmation is then ignored.
        if (!editable || expected != documentIdentity || questionID != selectedID || model.parent.page != "importQuestion") return
        document?.let { objects(it, "questions") }?.firstOrNull {
            it.optJSONObject("question")?.optString("id") == selectedID
        }?.put("reviewed", value)
        reviewed = false
        // Withdrawing review removes the question from the practice selection, but confirming does
        // not add it.
        if (!value) selectedPractice = selectedPractice - selectedID
        changed()
    }

    fun include(id: String, selected: Boolean? = null, expected: String = documentIdentity) {
        // Away from the document page, inclusion can only be toggled for the selected question in
        // originals-only mode.
        if (!editable || expected != documentIdentity ||
            (model.parent.page != "importDocument" && !(originalsOnly && model.parent.page == "importQuestion" && id == selectedID))) return
        val entry = document?.let { objects(it, "questions") }?.firstOrNull {
            it.optJSONObject("question")?.optString("id") == id
        } ?: return
        // Without a value the flag toggles, and a missing flag counts as included, so the first
        // toggle excludes the question.
        entry.put("included", selected ?: !entry.optBoolean("included", true))
        invalidateReview()
        changed()
    }

    companion object {
        // Handles the server reply for one batch of generated practice questions and moves on to the next batch.
        private fun generatePracticeBatchReceived(
            ldi: LearningDocumentImport,
            template: JSONObject,
            kinds: List<String>,
            accumulated: MutableList<JSONObject>,
            index: Int,
            batches: List<List<String>>,
            key: String,
            identity: String,
            generation: Int,
            seenIDs: MutableSet<String>,
            response: JSONObject
        ) {
            // Replies that arrive after this generation has been superseded are discarded.
            if (!generatePracticeStillCurrent(ldi, key, identity, generation)) return
            // A body that is not JSON becomes an empty object, so its code and error fields read
            // as empty.
            val data = try {
                JSONObject(response.optString("body"))
            } catch (e: Throwable) { obj() }
            // A non-2xx reply ends the run, using the server's limit message when one is present,
            // otherwise a fixed message, with 409 meaning work is already in progress.
            if (response.optInt("status") !in 200 until 300) {
                ldi.finishGeneration(when {
                    data.optString("code") == "generation_limit_reached" && data.optString("error").isNotBlank() -> data.optString("error")
                    data.optString("code") == "generation_unavailable" -> "同类练习服务尚未配置，请联系应用提供方。"
                    response.optInt("status") == 409 -> "正在识别或生成内容，请稍候再试。"
                    else -> "同类练习未生成，原题和已有练习仍保留，请联网后重试。"
                })
                return
            }
            val batch = objects(data, "questions")
            if (!validImportedPractice(template, kinds, batch)) {
                ldi.finishGeneration("同类练习结构不完整，原题和已有练习仍保留，请重新生成。")
                return
            }
            val batchIDs = batch.map { it.optString("id") }
            // Set.add returns false for an id already seen in this batch or an earlier one, and
            // any duplicate aborts the whole run.
            if (batchIDs.any { !seenIDs.add(it) }) {
                ldi.finishGeneration("同类练习结构不完整，原题和已有练习仍保留，请重新生成。")
                return
            }
            accumulated += batch.map { copyJSON(it) }
            ldi.generatedPracticeCount = accumulated.size
            // With three batches, only index 2 writes practiceQuestions, so existing practice
            // stays until every batch has succeeded.
            if (index + 1 == batches.size) {
                ldi.document!!.put("practiceQuestions", arr(accumulated))
                ldi.reviewed = false
                ldi.finishGeneration()
                return
            }
            // For an intermediate batch, notifies the change so the running count shows, then
            // requests the next batch with the same generation.
            ldi.changed()
            generatePracticeBatch(batches, ldi, template, key, identity, generation, accumulated, seenIDs, index + 1)
        }
    }
}
