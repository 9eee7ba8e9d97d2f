/*
 * Builds the scan-preview views for a learning-document import: one function fills a card for a
 * single imported item, one lists every question with its answer inside a collapsible disclosure,
 * and one lists shared materials in another disclosure. All data is read from JSONObject entries
 * through opt accessors, so a missing key shows as empty text, false or zero rather than failing.
 * Every action routes through renderIfCurrent with the ldi state and a section or
 * document key, passing a lambda that applies the change on ldi. Editing actions are enabled only
 * when ldi.editable is true.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

/**
 * Fills an existing DivView with one item's card. The entry supplies the label, review reason,
 * page and alternative answer, while the separate question object supplies the prompt, options and
 * answer. The id and section are passed through unchanged to the ldi callbacks.
 */
internal fun renderOriginalScanPreviewItem(
    entry: JSONObject, included: Boolean, ldi: LearningDocumentImport, width: Float,
    question: JSONObject, id: String, section: String, view: DivView
) {
    view.attr {
        padding(16f)
    }
    // The content helpers are called on ViewContainer, so the DivView is cast once and every line
    // below adds to the same container.
    val container = view as ViewContainer<*, *>
    // Only excluded items get the " · 已移出" suffix: "第 3 题" with included false renders as "第 3 题 ·
    // 已移出".
    container.parentCopy(
        entry.optString("label") + if (included) "" else " · 已移出", 15f,
        Design.parentInk, bold = true
    )
    // Unlike the questions panel, this line is added even when reviewReason is blank.
    container.parentCopy(
        entry.optString("reviewReason"), 14f, Design.coral
    )
    // The 32 subtracted from width equals the 16f padding set on each side above, so the band fits
    // the padded area; a width of 375 gives 343.
    container.importPageBand(ldi, entry, width - 32)
    container.parentCopy(question.optString("prompt"), 16f, Design.parentInk)
    objects(question, "options").forEach { o ->
        container.parentCopy(
            "${o.optString("id")}：${o.optString("text")}", 15f
        )
    }
    // The answer line takes its prefix from answerSource(entry), and importAnswerText also gets
    // the question so the text can depend on it.
    container.parentCopy(
        "${answerSource(entry)}：" + importAnswerText(
            question,
            question.optJSONObject("answer")
        ),
        15f, Design.parent
    )
    // The alternative action appears only when the entry carries an alternativeAnswer object. An
    // origin of "printed" labels it 印刷答案, and any other origin, including a missing one, labels it
    // AI 解答.
    val alternate = entry.optJSONObject("alternativeAnswer")
    if (alternate != null) container.parentAction(
        "改用${if (alternate.optString("origin") == "printed") "印刷答案" else "AI 解答"}：" + importAnswerText(
            question, alternate.optJSONObject("answer")
        ),
        ldi.editable
    ) { renderIfCurrent(ldi, section) { ldi.useAlternativeAnswer(id, section) } }
    // This link is added whether or not the import is editable, and it opens the item by the id
    // passed in.
    container.parentGroupedLink(
        title = "修改本题",
        image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGtUlEQVR4nO2bgXETSRBFuyNAFwG6CE5EcCICTAQMEWBHgIgAE8F4IrCI4EQEmAiMI/A6grk3lk2td6a1O9banHR6Vb++a1D/nu4SCEu2yoGNHBbUw2FBPez1gmKME+wNmt1pLiIXLX1V1Z+ygb1dEMuZi4hHU7Fp0IIlfcGLKNo7WM5n7BgNZSUib1lUgz+gakE0novI32gu66fsBI1Ng8647AleDXf0mJN6VvR8jT9AUS80nWCp8RF6Lr5w4WN8MNwz3dHJ4zmh5yn+i94F0XSGnaOpPC8Nl/0DHwT33HY5iQa9ou9PuUORCU0n2Hc0lefnhoum/r1wz77l/EAL8pY8dpa+lvWrW4kTHneK36LIhLBz7Aj9Dj6p6kJ64I59ywmq6qQDdWci8g51Cdp6vLkgAuYi8g96bm7QKZdcSA/c0WNObIK2hm1D7QS7Rl0uqHmF37JpQQsR+Yi63KBjtCSowX8L3M9jTmyCGsu5h4xLbCodqFPsll9fdKF4JeuX9C5vqV/ivw3u5jEnNkH7lzMVkUvU5ZuqzuWOTQtKT78JegDFZs1zwL085sQmaM9yEuR8x2aoyxfqj/FbzGEJiFgGxWbNU8OVPObEJuiw5WzKea+qZ3KHOSwhEcug2Kx5SriOx5zYBN1+OVdoRk6D36KoCEERy6DYrHkquIrHnNgE3X45idequpIW5rCERSyDALPmKeAaHnNiE3Sc5Tz4t+cec1gCI5ZBiFkzNlzBY05sgo6znKBGjjksoRHLIMisGRPae8yJTVBjqDbb5pjDEhyxDMLMmrGgtcec2ATdMNQ9Y+SYwxIesQwCzZoxoK3HnNgE7RkqMVaOOSwNIpZBqFmzLbT0mBOboAOGGisnYQ5Lk4hlEGzWbAPtPObEJuiAocbKuccclkYRyyDcrHkstPKYE5ugA4YaK6eNOSzNIpZBA7PmMdDGY05sgg4YaqycLuawNIxYBk3Mmlpo4TEnNkEHDDVWTglzWJpGLINGZk0NxHvMiU3QAUONlWNhDkvjiGXQzKwZCtEec2ITdMBQY+VswhyW5hHLoKFZMwRiPebEJuiAocbK6cMclgtELIOmZk0fRHrMiU3QAUONlTMEc1guEbEMGps1myDOY05sgg4YaqycoZjDcpGIZdDcrLEgymNObIIOGGqMHDIm2EfkZM0ZNSd4EXNYgiKWQZhZU4KYI+wcWQTtGSpBjsec2AQdlnOKfUBtiu8FJcxhCYpYBkFmTQliLrGplAk6bCiPObEJOiAnQdY1NkFtGur/wDMUFSEoYhkEmTVdiJiL/eFj0AFDkeExJzZBB+TcQ17EMsgozlU8TJBTFVSCiFPsA+pyhWZENbgJ9R5zYhO0YjkJMiOWQY5iGcXDBDlVQSWIuMSmkvNeWx+tlKDWY05sglYuJ0FuxDLIUiyjeJggpyqoC+VTKX9ymfhTWz9i0oVajzmxCfqI5STIjlgGecW5iocJcqqCulB+jH1GXX4QMcOLUOcxJzZBH7mcBPkRyyCzOFfxMEFOVVAXyldS/mz/kxZ+coPHT7C0UCc2QbdYToI+EcsgtzhX8TBBTlVQG0rTsNeoxCsiLvBbeOxU1otciMhUbIJuuZwE/SKWQbZiGcXDBDlVQW0oPcLOUZcbyif8+Yyv36G58GqG+gg6wnIS9I5YBvnFuYqHCXKqgtpQeibrBXRpUGKChhJ0pOUkuFvEMuhRnKt4mCCnKqgNpStZ/7XZlqAjLifB3SKWQZ/iXMXDBDlVQW0ovcZqniUlgo68nAR3q5qreJggpyqoDaUN9gI9hh9oQZslPjrcrWqu4mGCnKqgNpQeY5/RUK7QMon4lTwh3K1qruJhgpyqoC6UX2B/IYuvaCXrpfyUZ4J7Vc1VPEyQUxVUgoiFrP/j9xJdoZWwELQipsGfHe4UsQzuo1hG8TBBTlXQrsBYVXMVDxPkVAXtCoxVNVfxMEFOVdCuwFhVcxUPE+RUBe0KjFU1V/EwQU5V0K7AWFVzFQ8T5FQF7QqMVTVX8TBBTnoZfoEeQI5Z81+HmSbYNepy+y4DnmEOS9hKyt9wviVsie8czORk/aulXb5p6xdY2mxa0ELWn0B2aZCTdWj6eidgnnfYKZqgLp+08C5nYtOC5mJ/prVvvFbje0BzQQmWtMTeoH0m6Ia3VfoWNMEu0Eu0j1yhGQtq8CKKNsKSZtgS7duSrtARy7nATRT1wpIm2Jnsz1+3gI5ZToNvRNFgWNRc1p9EzIWnJnqBdoEbdIFWgljMSgZStaD/I4cF9XBYUA+HBfVwWFAPhwX18C+5By52U0ei2gAAAABJRU5ErkJggg=="
    ) { renderIfCurrent(ldi, section) { ldi.showItem(id) } }
    // optInt returns 0 when the entry has no "page", so a missing page number reaches
    // showIssuePage as 0.
    container.pageLink(ldi, entry) {
        renderIfCurrent(ldi, section) { ldi.showIssuePage(entry.optInt("page")) }
    }
    // The action always flips the state by passing !included. An included item gets the remove
    // label and destructive styling, and an excluded item gets the put-back label.
    container.parentAction(
        if (included) "移出本课" else "放回本课",
        ldi.editable,
        destructive = included
    ) { renderIfCurrent(ldi, section) { ldi.include(id, !included, section) } }
}

/**
 * Lists every question entry inside the disclosure keyed "questions". The count in the title is
 * items.size, so it also counts entries skipped below because they have no question object.
 */
internal fun ldiQuestionsPanel(
    ldi: LearningDocumentImport,
    items: List<JSONObject>,
    documentID: String,
    content: ViewContainer<*, *>
): Unit = content.scanPreviewDisclosure(
    ldi, "questions",
    "查看全部题目和答案（${items.size}）", documentID
) {
    items.forEach { entry ->
        val question = entry.optJSONObject("question") ?: return@forEach
        View {
            attr {
                padding(16f)
            }
            // optBoolean defaults "included" to true, so entries without the flag show no " · 未收录"
            // suffix.
            parentCopy(
                entry.optString("label") +
                        if (entry.optBoolean(
                                "included",
                                true
                            )
                        ) "" else " · 未收录",
                15f,
                Design.parentInk,
                true
            )
            parentCopy(
                question.optString("prompt"),
                16f,
                Design.parentInk
            )
            objects(question, "options").forEach { option ->
                parentCopy(
                    "${option.optString("id")}：" + option.optString("text"),
                    15f
                )
            }
            val answer = question.optJSONObject("answer")
            // The answer is formatted inline by question type. For "text", acceptedTexts is joined
            // with "／", so ["3","三"] gives "3／三". Any other type joins optionIDs with "、", so
            // ["A","C"] gives "A、C". A missing answer or list leaves only the source prefix.
            parentCopy(
                "${answerSource(entry)}：" + if (question.optString("type") == "text")
                    answer?.strings("acceptedTexts")?.joinToString("／") ?: ""
                else answer?.strings("optionIDs")?.joinToString("、") ?: "",
                15f, Design.parent
            )
            val explanation = question.optString("explanation")
            // Explanations that already cite the source page are shown without the "解析：" label.
            if (explanation.isNotBlank()) parentCopy(
                if (explanation.startsWith("答案来自原资料第 ")) explanation else "解析：$explanation",
                15f
            )
            // The review reason and the note are each added only when non-blank, so empty fields
            // leave no gap.
            entry.optString("reviewReason")
                .takeIf { it.isNotBlank() }
                ?.let { parentCopy(it, 14f, Design.coral) }
            entry.optString("note").takeIf { it.isNotBlank() }
                ?.let { parentCopy(it) }
            // Unlike the item card, this link opens the item by the question's own "id" field and
            // uses documentID as the section key for renderIfCurrent.
            parentGroupedLink(
                title = "查看或修改本题",
                image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGtUlEQVR4nO2bgXETSRBFuyNAFwG6CE5EcCICTAQMEWBHgIgAE8F4IrCI4EQEmAiMI/A6grk3lk2td6a1O9banHR6Vb++a1D/nu4SCEu2yoGNHBbUw2FBPez1gmKME+wNmt1pLiIXLX1V1Z+ygb1dEMuZi4hHU7Fp0IIlfcGLKNo7WM5n7BgNZSUib1lUgz+gakE0novI32gu66fsBI1Ng8647AleDXf0mJN6VvR8jT9AUS80nWCp8RF6Lr5w4WN8MNwz3dHJ4zmh5yn+i94F0XSGnaOpPC8Nl/0DHwT33HY5iQa9ou9PuUORCU0n2Hc0lefnhoum/r1wz77l/EAL8pY8dpa+lvWrW4kTHneK36LIhLBz7Aj9Dj6p6kJ64I59ywmq6qQDdWci8g51Cdp6vLkgAuYi8g96bm7QKZdcSA/c0WNObIK2hm1D7QS7Rl0uqHmF37JpQQsR+Yi63KBjtCSowX8L3M9jTmyCGsu5h4xLbCodqFPsll9fdKF4JeuX9C5vqV/ivw3u5jEnNkH7lzMVkUvU5ZuqzuWOTQtKT78JegDFZs1zwL085sQmaM9yEuR8x2aoyxfqj/FbzGEJiFgGxWbNU8OVPObEJuiw5WzKea+qZ3KHOSwhEcug2Kx5SriOx5zYBN1+OVdoRk6D36KoCEERy6DYrHkquIrHnNgE3X45idequpIW5rCERSyDALPmKeAaHnNiE3Sc5Tz4t+cec1gCI5ZBiFkzNlzBY05sgo6znKBGjjksoRHLIMisGRPae8yJTVBjqDbb5pjDEhyxDMLMmrGgtcec2ATdMNQ9Y+SYwxIesQwCzZoxoK3HnNgE7RkqMVaOOSwNIpZBqFmzLbT0mBOboAOGGisnYQ5Lk4hlEGzWbAPtPObEJuiAocbKuccclkYRyyDcrHkstPKYE5ugA4YaK6eNOSzNIpZBA7PmMdDGY05sgg4YaqycLuawNIxYBk3Mmlpo4TEnNkEHDDVWTglzWJpGLINGZk0NxHvMiU3QAUONlWNhDkvjiGXQzKwZCtEec2ITdMBQY+VswhyW5hHLoKFZMwRiPebEJuiAocbK6cMclgtELIOmZk0fRHrMiU3QAUONlTMEc1guEbEMGps1myDOY05sgg4YaqycoZjDcpGIZdDcrLEgymNObIIOGGqMHDIm2EfkZM0ZNSd4EXNYgiKWQZhZU4KYI+wcWQTtGSpBjsec2AQdlnOKfUBtiu8FJcxhCYpYBkFmTQliLrGplAk6bCiPObEJOiAnQdY1NkFtGur/wDMUFSEoYhkEmTVdiJiL/eFj0AFDkeExJzZBB+TcQ17EMsgozlU8TJBTFVSCiFPsA+pyhWZENbgJ9R5zYhO0YjkJMiOWQY5iGcXDBDlVQSWIuMSmkvNeWx+tlKDWY05sglYuJ0FuxDLIUiyjeJggpyqoC+VTKX9ymfhTWz9i0oVajzmxCfqI5STIjlgGecW5iocJcqqCulB+jH1GXX4QMcOLUOcxJzZBH7mcBPkRyyCzOFfxMEFOVVAXyldS/mz/kxZ+coPHT7C0UCc2QbdYToI+EcsgtzhX8TBBTlVQG0rTsNeoxCsiLvBbeOxU1otciMhUbIJuuZwE/SKWQbZiGcXDBDlVQW0oPcLOUZcbyif8+Yyv36G58GqG+gg6wnIS9I5YBvnFuYqHCXKqgtpQeibrBXRpUGKChhJ0pOUkuFvEMuhRnKt4mCCnKqgNpStZ/7XZlqAjLifB3SKWQZ/iXMXDBDlVQW0ovcZqniUlgo68nAR3q5qreJggpyqoDaUN9gI9hh9oQZslPjrcrWqu4mGCnKqgNpQeY5/RUK7QMon4lTwh3K1qruJhgpyqoC6UX2B/IYuvaCXrpfyUZ4J7Vc1VPEyQUxVUgoiFrP/j9xJdoZWwELQipsGfHe4UsQzuo1hG8TBBTlXQrsBYVXMVDxPkVAXtCoxVNVfxMEFOVdCuwFhVcxUPE+RUBe0KjFU1V/EwQU5V0K7AWFVzFQ8T5FQF7QqMVTVX8TBBTnoZfoEeQI5Z81+HmSbYNepy+y4DnmEOS9hKyt9wviVsie8czORk/aulXb5p6xdY2mxa0ELWn0B2aZCTdWj6eidgnnfYKZqgLp+08C5nYtOC5mJ/prVvvFbje0BzQQmWtMTeoH0m6Ia3VfoWNMEu0Eu0j1yhGQtq8CKKNsKSZtgS7duSrtARy7nATRT1wpIm2Jnsz1+3gI5ZToNvRNFgWNRc1p9EzIWnJnqBdoEbdIFWgljMSgZStaD/I4cF9XBYUA+HBfVwWFAPhwX18C+5By52U0ei2gAAAABJRU5ErkJggg=="
            ) { renderIfCurrent(ldi, documentID) { ldi.showItem(question.optString("id")) } }
        }
    }
}

/**
 * Lists the shared materials inside the disclosure keyed "materials", with the material count in
 * its title.
 */
internal fun ldiMaterialsPanel(
    ldi: LearningDocumentImport,
    materials: List<JSONObject>,
    documentID: String,
    content: ViewContainer<*, *>
): Unit = content.scanPreviewDisclosure(
    ldi, "materials",
    "共用材料（${materials.size}）", documentID
) {
    // One View wraps all materials and sets only left and right padding, so the lines stack
    // without vertical padding.
    View {
        attr {
            paddingLeft(16f)
            paddingRight(16f)
        }
        materials.forEach {
            // A material shows its "text", or its "title" when the text is blank. When both are
            // blank, an empty line is still added.
            parentCopy(
                it.optString("text").ifBlank {
                    it.optString(
                        "title"
                    )
                },
                15f
            )
        }
    }
}
