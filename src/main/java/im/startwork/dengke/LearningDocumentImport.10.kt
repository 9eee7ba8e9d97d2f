/*
 * Runs the editing steps of the import review flow. These cover confirming generated vocabulary,
 * editing, regrouping and removing supplemental lessons, picking a supplemental answer through a
 * native chooser, and generating document practice in sequential batches. Each entry point first
 * checks that editing is allowed and that the parent page matches its step, so calls arriving
 * after navigation do nothing. Edits clear the reviewed flags and then notify through changed or
 * inputChanged. Asynchronous callbacks capture identity or a request counter and drop their
 * results once these no longer match.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class LearningDocumentImport(private val model: LearningController, private val port: NativePort) {
    // 生成的词汇补充按 id 覆盖已有条目，新条目使用副本。
    private fun mergeWordSupplement(current: List<JSONObject>, generated: List<JSONObject>): List<JSONObject> {
        // Example: current ids a, b and generated ids b, c yield a followed by copies of b and c,
        // so replaced entries move to the end.
        val generatedIDs = generated.map { it.optString("id") }.toSet()
        return current.filter { it.optString("id") !in generatedIDs } + generated.map { copyJSON(it) }
    }
    // 词汇补充课的确认流程。
    fun reviewGeneratedWords(value: Boolean) { if (editable && model.parent.page == "importWords" && hasGeneratedWords) { generatedWordsReviewed = value; changed() } }
    fun openSupplemental() { if (editable && model.parent.page == "importWords" && supplementalLessons.isNotEmpty()) model.parent.page = "importSupplemental" }
    fun showSupplementalQuestion(id: String) { if (editable && model.parent.page == "importSupplemental") { selectedID = id; model.parent.page = "importSupplementalQuestion" } }
    fun editSupplemental(expected: JSONObject, field: String, value: String) {
        if (!editable || model.parent.page != "importSupplemental") return
        val limit = when {
            // Lists are matched by reference. Material text is capped at 100000 characters and
            // lesson titles at 400, and any other field or object returns unchanged.
            field == "text" && supplementalMaterials.any { it === expected } -> 100_000
            field == "title" && supplementalLessons.any { it === expected } -> 400
            else -> return
        }
        // The reviewed flags are cleared only when assignField reports that it wrote the value.
        if (assignField(expected, field, value, listOf(field), limit)) { generatedWordsReviewed = false; reviewed = false; inputChanged() }
    }
    fun setSupplementalLayout(lesson: JSONObject, grouped: Boolean) {
        if (!editable || model.parent.page != "importSupplemental") return
        if (supplementalLessons.none { it === lesson }) return
        // Questions with skill "general" form the context group and those with "reading" form the
        // reading group, and questions with any other skill join neither.
        val groups = listOf("context" to "general", "reading" to "reading").map { (id, skill) -> obj("id" to id, "title" to if (id == "context") "语境挑战" else "阅读挑战", "questionIDs" to arr(objects(lesson, "questions").filter { it.optString("skill") == skill }.map { it.optString("id") })) }
        val next = obj()
        // Builds a new object without the old groups, so ungrouping just omits the key and the
        // list swaps the lesson by reference.
        for (key in lesson.keySet().filter { it != "challengeGroups" }) { next.put(key, lesson.opt(key)) }
        if (grouped) next.put("challengeGroups", arr(groups))
        supplementalLessons = supplementalLessons.map { if (it === lesson) next else it }
        generatedWordsReviewed = false; reviewed = false; changed()
    }
    fun removeSupplemental(lesson: JSONObject) {
        if (!editable || model.parent.page != "importSupplemental") return
        if (supplementalLessons.none { it === lesson }) return
        supplementalLessons = supplementalLessons.filter { it !== lesson }
        // Materials survive only if a remaining lesson's questions or practice questions list
        // their id in materialIDs.
        val copiedQuestions = supplementalLessons.flatMap { objects(it, "questions") + objects(it, "practiceQuestions") }
        val usedMaterials = copiedQuestions.flatMap { strings(it, "materialIDs") }.toSet()
        supplementalMaterials = supplementalMaterials.filter { it.optString("id") in usedMaterials }
        generatedWordsReviewed = false; reviewed = false
        // With no lessons left the supplemental page has nothing to show, so it returns to the
        // word page.
        if (supplementalLessons.isEmpty()) model.parent.page = "importWords"
        changed()
    }
    /**
     * Only quote or translation of evidence belonging to the question now shown can change, capped
     * at 10000 characters.
     */
    fun editSupplementalEvidence(question: JSONObject, evidence: JSONObject, field: String, value: String) { if (editable && model.parent.page == "importSupplementalQuestion" && item === question && objects(question, "evidence").any { it === evidence } && assignField(evidence, field, value, listOf("quote", "translation"), 10_000)) { generatedWordsReviewed = false; reviewed = false; inputChanged() } }
    fun chooseSupplementalAnswer(question: JSONObject) {
        if (!editable || model.parent.page != "importSupplementalQuestion" || item !== question) return
        val options = objects(question, "options")
        val ids = options.map { it.optString("id") }
        // The chooser preselects the first current answer option, and indexOf gives -1 when it is
        // absent.
        val current = question.optJSONObject("answer")?.let { strings(it, "optionIDs") }?.firstOrNull().orEmpty()
        // The captured identity writes the answer against the state that opened the chooser, and a
        // dismissed chooser, another question shown or an index outside the options writes
        // nothing.
        val expectedIdentity = identity
        port.call("chooseConfiguration", obj("title" to "正确选项", "options" to arr(options.map { it.optString("text") }), "selected" to ids.indexOf(current))) { result ->
            if (item !== question || !result.optBoolean("ok")) return@call
            val index = result.optInt("index", -1)
            ids.getOrNull(index)?.let { field(expectedIdentity, "answer", it) }
        }
    }
    fun showIssuePage(page: Int) { if (model.parent.page == "importDocument" && editable) pageFor(page)?.let { showOriginal(it.optString("id")) } }
    /**
     * Ids that are already saved or not in documents are refused.
     */
    fun openDocument(id: String) { if (editable && model.parent.page == "importDocuments" && !documentSaved(id)) { if (documents.none { it.optString("id") == id }) return; documentID = id; buildQueue = emptyList(); expandedPreviewSections = emptySet(); selectedPractice = emptySet(); reviewed = false; model.parent.page = "importDocument" } }
    // 进入文档页面时从空选择开始。
    fun selectPracticeSource(id: String, selected: Boolean, expected: String = documentIdentity) {
        if (editable && expected == documentIdentity && model.parent.page == "importDocument" && id in practiceSourceIDs) {
            selectedPractice = if (selected) selectedPractice + id else selectedPractice - id; changed()
        }
    }
    fun toggleAllPracticeSources(expected: String = documentIdentity) {
        if (editable && expected == documentIdentity && model.parent.page == "importDocument" && model.appConfiguration.aiGenerationEnabled) {
            // A partial selection becomes all, and a full selection becomes none.
            val all = practiceSourceIDs.toSet(); selectedPractice = if (selectedPractice == all) emptySet() else all; changed()
        }
    }
    fun generatePractice(expected: String = documentIdentity) {
        if (expected != documentIdentity || !canGenerate || !model.parent.allowed()) return
        // The request carries a copy with every studentAnswer blanked, leaving the live document
        // untouched.
        val base = copyJSON(document!!)
        objects(base, "questions").forEach { it.put("studentAnswer", "") }
        // 大段练习按每批 10 个段落生成。
        val batches = practiceSourceIDs.filter { it in selectedPractice }.chunked(10)
        // Incrementing request makes stillCurrent fail for any earlier generation still in flight.
        val expectedIdentity = identity; val expectedRequest = ++request
        val completed = mutableListOf<JSONObject>()
        val failedIDs = linkedSetOf<String>()
        working = true; generating = true; generatedPracticeCount = 0; notice = ""; model.dismissParentKeyboard(); changed()
        fun stillCurrent() = current(expectedIdentity) && active && expected == documentIdentity && model.parent.page == "importDocument" && request == expectedRequest
        fun generate(index: Int) {
            if (!stillCurrent()) return
            val batch = batches[index]
            // Each response starts the next batch, so only one request is outstanding and results
            // arrive in order.
            model.parentHTTP("imports/practice", obj("document" to base, "questionIDs" to arr(batch)), { stillCurrent() }) { response ->
                if (!stillCurrent()) return@parentHTTP
                val failures = response.optJSONArray("data")?.arrayObjects()
                // A missing data array or a nonzero errno ends the whole run and applies nothing
                // from earlier batches.
                if (failures == null || response.optInt("errno", -1) != 0) { working = false; generating = false; notice = response.optString("msg").ifEmpty { "生成失败" }; changed(); return@parentHTTP }
                // 前端等全部批次结束后再替换段尾，避免中途失败留下一半结果。
                val result = response.optJSONObject("document") ?: run { working = false; generating = false; notice = "生成结果无效"; changed(); return@parentHTTP }
                completed += objects(result, "questions")
                failures.mapNotNullTo(failedIDs) { it.optString("questionID").ifEmpty { null } }
                // Distinct ids are counted, so a question returned by two batches counts once.
                generatedPracticeCount = completed.map { it.optString("id") }.toSet().size
                changed()
                if (index + 1 < batches.size) generate(index + 1)
                else {
                    working = false; generating = false; generatedWordsReviewed = false; reviewed = false
                    // The anchor is the last source content id of the final batch's last question,
                    // and the collected questions replace those after it.
                    val anchor = strings(objects(document ?: return@parentHTTP, "questions").first { it.optString("id") == batch.last() }, "sourceContentIDs").lastOrNull() ?: return@parentHTTP
                    replaceDocumentMutation(expected) { it.replaceQuestionsAfter(anchor, completed) }
                }
            }
        }
        generate(0)
    }
}
