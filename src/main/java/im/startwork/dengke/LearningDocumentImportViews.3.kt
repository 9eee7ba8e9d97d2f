/*
 * Renders two parts of a learning document import screen onto a ViewContainer: the supplemental
 * materials and lessons, and a preview of an original scan. Both read JSON rows from the import
 * state e. Each editable control hands its row object back to an edit method on e, so the edit
 * applies to that exact object. The scan preview first counts the included questions, then adds a
 * captioned panel only for each list that is non-empty. Issue-page taps are checked against the
 * document identity captured when the preview was rendered.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

/**
 * Materials are rendered before lessons. Each material gets one multiline field, which is
 * read-only when e.editable is false and falls back to a fixed title when the row's title is
 * blank.
 */
private fun ViewContainer<*, *>.renderImportedSupplemental(e: LearningDocumentImport) {
    e.supplementalMaterials.forEach { row ->
        parentPanel {
            importField(row.optString("title").ifBlank { "阅读短文" }, row.optString("text"), e.editable, multiline = true) { e.editSupplemental(row = row, key = "text", value = it) }
        }
    }
    e.supplementalLessons.forEach { row ->
        importCaption(row.optString("title"))
        parentPanel {
            importField("内容名称", row.optString("title"), enabled = e.editable) { e.editSupplemental(row = row, key = "title", value = it) }
            // The toggle shows as on whenever the row has a challengeGroups key, whatever that
            // key's value is.
            importToggle("分别挑战语境与阅读", row.has("challengeGroups"), e.editable) { e.setSupplementalLayout(row = row, grouped = it) }
            // Formal and practice questions share this loop, and numbering restarts at 1 for each
            // key; two formal questions and one practice question give labels ending in 1, 2 and
            // 1.
            listOf("questions" to "正式题", "practiceQuestions" to "练习题").forEach { (key, label) ->
                row.objects(key = key).forEachIndexed { index, question ->
                    parentGroupedLink(
                        label + " " + (index + 1),
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGtUlEQVR4nO2bgXETSRBFuyNAFwG6CE5EcCICTAQMEWBHgIgAE8F4IrCI4EQEmAiMI/A6grk3lk2td6a1O9banHR6Vb++a1D/nu4SCEu2yoGNHBbUw2FBPez1gmKME+wNmt1pLiIXLX1V1Z+ygb1dEMuZi4hHU7Fp0IIlfcGLKNo7WM5n7BgNZSUib1lUgz+gakE0novI32gu66fsBI1Ng8647AleDXf0mJN6VvR8jT9AUS80nWCp8RF6Lr5w4WN8MNwz3dHJ4zmh5yn+i94F0XSGnaOpPC8Nl/0DHwT33HY5iQa9ou9PuUORCU0n2Hc0lefnhoum/r1wz77l/EAL8pY8dpa+lvWrW4kTHneK36LIhLBz7Aj9Dj6p6kJ64I59ywmq6qQDdWci8g51Cdp6vLkgAuYi8g96bm7QKZdcSA/c0WNObIK2hm1D7QS7Rl0uqHmF37JpQQsR+Yi63KBjtCSowX8L3M9jTmyCGsu5h4xLbCodqFPsll9fdKF4JeuX9C5vqV/ivw3u5jEnNkH7lzMVkUvU5ZuqzuWOTQtKT78JegDFZs1zwL085sQmaM9yEuR8x2aoyxfqj/FbzGEJiFgGxWbNU8OVPObEJuiw5WzKea+qZ3KHOSwhEcug2Kx5SriOx5zYBN1+OVdoRk6D36KoCEERy6DYrHkquIrHnNgE3X45idequpIW5rCERSyDALPmKeAaHnNiE3Sc5Tz4t+cec1gCI5ZBiFkzNlzBY05sgg4YaqycAAAAAElFTkSuQmCC",
                        question.optString("prompt"),
                        false
                    ) { e.showSupplementalQuestion(id = question.optString("id")) }
                }
            }
            // Removal is given the row object itself rather than its position.
            parentAction("移除这份补充内容", e.editable, danger = true) { e.removeSupplemental(row = row) }
        }
    }
}

private fun ViewContainer<*, *>.renderOriginalScanPreview(e: LearningDocumentImport, preview: JSONObject, width: Float) {
    // Captured at render time so a later callback can compare it with the identity that is loaded
    // when the callback fires.
    val pdfId = e.documentIdentity

    // Runs the action only while the same document is still loaded and editable.
    fun showCurrentDocument(documentKey: String, action: () -> Unit) {
        if (e.documentIdentity == documentKey && e.editable) {
            action()
        }
    }

    val all = preview.objects(key = "questions")
    // A question with no included flag counts as included. reviewCount also needs a non-blank
    // reviewReason, so it can never exceed lookCount; three questions, one with included false and
    // one with a reason, give lookCount 2 and reviewCount 1.
    val lookCount = all.count { it.optBoolean("included", true) }
    val reviewCount = all.count { it.optBoolean("included", true) && it.optString("reviewReason").isNotBlank() }
    parentPanel { renderOriginalScanPreviewLambda271(preview, e, pdfId, lookCount, reviewCount, this) }
    val looks = e.lookQuestions
    if (looks.isNotEmpty()) {
        importCaption("看一眼（${looks.size} 题）· 默认已放进课程")
        parentPanel { renderOriginalScanPreviewLambda286(e, pdfId, looks, width, this) }
    }
    val issues = preview.objects(key = "issues")
    if (issues.isNotEmpty()) {
        importCaption("不能自动判分（${issues.size}）")
        parentPanel {
            issues.forEach { issue ->
                val page = issue.optInt("page")
                scanPreviewDisclosure(
                    e,
                    section = "issue-${issue.optString("id")}",
                    title = "${issue.optString("label")} · ${issue.optString("reason")}",
                    documentKey = pdfId
                ) {
                    View {
                        attr {
                            paddingLeft(16f)
                            paddingRight(16f)
                            paddingBottom(10f)
                        }
                        parentCopy(issue.optString("prompt"), 16f, Design.parentInk)
                        // The displayOnly flag chooses which of the two status lines is shown.
                        parentCopy(if (issue.optBoolean("displayOnly")) "随课程资料保留，可以查看" else "本次未收录")
                        // If the user has switched documents or editing is off, the tap does
                        // nothing.
                        pageLink(e, issue) { showCurrentDocument(pdfId) { e.showIssuePage(page = page) } }
                    }
                }
            }
        }
    }
    // all is not filtered, so questions marked not included are listed here too.
    if (all.isNotEmpty()) {
        importCaption("全部题目")
        parentPanel { renderOriginalScanPreviewLambda305(e, all, pdfId, this) }
    }
    val materials = preview.objects(key = "materials")
    if (materials.isNotEmpty()) {
        // Materials get a panel with no caption above it.
        parentPanel { renderOriginalScanPreviewLambda311(e, materials, pdfId, this) }
    }
}
