/*
 * Another version's forms of LearningDocumentImport members, moved aside: the inline practice
 * generation that read an "errno"/"data" reply and replaced the questions after an anchor through
 * replaceDocumentMutation, and beginSubmit, which nothing calls and which sent through
 * sendRecognition, and two unused fields (bridge, selected). The program's version generates practice through the companion's
 * generatePracticeBatch and submits through submitRecognition.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal class LearningDocumentImport {
    fun generatePractice(expected: String = documentIdentity) {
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

  // Sends the recognition request once an upload operation ID is available.
  private fun beginSubmit(scanSelection: String, key: String, id: Int, send: ImportSend, toDraft: Boolean, count: Int, uuid: String) {
    if (!isSubmitCurrent(this, key, id)) return
    // The upload id is checked before any scan state is recorded, so a bad id leaves that state
    // untouched.
    if (!courseUploadID(uuid)) {
      startFailed("暂时无法开始识别，请重试。")
      return
    }
    this.scanSelection = scanSelection
    scanOperation = uuid
    sendRecognition(this, send, toDraft, count, key, id, uuid)
  }

    // Unused here; another version read the import through these.
    private val bridge = model.parent.documents

    private var selected by model::importSelected
}
