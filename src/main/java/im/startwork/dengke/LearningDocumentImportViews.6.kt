/*
 * Renders the bottom action bars of the parent-side document import flow: a save bar that builds a
 * course from scanned originals, and a bar that starts, reruns or discards page recognition. Both
 * read state from m.parentLibrary.importing. Both draw nothing unless m.parent.page matches their
 * page name. Click handlers first check that the import captured at render time is still current,
 * then call save, recognize or discardDraft. Two private helpers add a link to view the originals
 * and a small section caption.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * The guards run once, outside vbind, and require the "importDocument" page, an originals-only
 * import and a loaded document. Inside vbind the bar is rebuilt whenever inputVersion changes,
 * which recomputes the question count and the hint from the current document.
 */
internal fun ViewContainer<*, *>.renderOriginalScanSaveBar(m: LearningController, inputVersion: () -> Int) {
    val importing = m.parentLibrary.importing
    if (m.parent.page != "importDocument" || !importing.originalsOnly || importing.document == null) return
    // Captured once so the save click can tell whether another document has been loaded since this
    // bar was built.
    val documentIdentity = importing.documentIdentity
    vbind(inputVersion) {
        View {
            attr {
                width(parentDetailBodyWidth(pager.pageData.pageViewWidth))
                alignSelfCenter()
                paddingBottom(12f)
                backgroundColor(Design.parentPaper)
            }
            val document = importing.document
            // A question without an "included" flag counts as included because the default is
            // true, and a null document yields an empty list. For example, three questions with
            // one marked included=false give the label "建课（2 题）".
            val questions = document?.objects("questions").orEmpty().filter { it.optBoolean("included", true) }
            // Counts included questions with a non-blank reviewReason; it only feeds the advisory
            // hint below.
            val think = questions.count { it.optString("reviewReason").isNotBlank() }
            parentAction(
                if (questions.isEmpty()) "建课" else "建课（${questions.size} 题）",
                enabled = importing.canSave,
                expanded = true
            ) {
                // Save only while the same document is still loaded.
                if (importing.documentIdentity == documentIdentity) importing.save()
            }
            // Hint priority: the first incomplete question's label comes first. Otherwise a blank
            // title is flagged when there are questions. Otherwise the review and omitted counts
            // are joined with "；", and nothing appears if both are zero.
            importing.firstIncompleteLabel?.let {
                parentCopy("第 $it 题还缺答案或解析，补上或移出后才能建课", 13f, Design.coral)
            } ?: run {
                val title = document?.optString("title")
                if (title.isNullOrBlank() && questions.isNotEmpty()) parentCopy("请填写课程名称", 13f, Design.coral)
                else if (questions.isNotEmpty()) listOfNotNull(
                    if (think > 0) "其中 $think 题建议看一眼" else null,
                    if (importing.omitted > 0) "另有 ${importing.omitted} 题不进挑战，原题留在课程资料里" else null
                ).takeIf { it.isNotEmpty() }?.let { parentCopy(it.joinToString("；"), 13f) }
            }
        }
    }
}

/**
 * Shown only on "parentImport", and only when pages exist or a retry is pending. With zero pages
 * during a retry, the button turns into a discard-draft action.
 */
internal fun ViewContainer<*, *>.renderImportRecognitionBar(m: LearningController) {
    if (m.parent.page != "parentImport") return
    val importing = m.parentLibrary.importing
    val count = importing.pages.size
    if (count == 0 && !importing.retrying) return
    // For example, count=3 and retrying=false give "开始识别 3 页"; count=0 gives "取消这份草稿" whatever
    // retrying is.
    val clear = count == 0
    val title = if (clear) "取消这份草稿" else if (importing.retrying) "重新识别 $count 页" else "开始识别 $count 页"
    // Snapshots taken at render time. The click re-checks surfaceCurrent(identity) and the live
    // editable flag, so a stale bar does nothing.
    val identity = importing.identity
    val editable = importing.editable
    val inset = m.parentContentViewport(pager.pageData.pageViewWidth)
    View {
        attr {
            // Width is the content viewport minus 40, clamped to 1..600. A 700 viewport gives 600,
            // and a 30 viewport gives 1.
            width((inset - 40f).coerceIn(1f, 600f))
            alignSelfCenter()
            paddingTop(10f)
            paddingBottom(8f)
            backgroundColor(Design.parentPaper)
        }
        View {
            attr {
                minHeight(54f)
                borderRadius(16f)
                backgroundColor(Design.parentDeep)
                paddingLeft(12f)
                paddingRight(12f)
                flexDirectionRow()
                allCenter()
                // When not editable, touches are off, the button dims to 0.45 opacity and the
                // accessibility label gains "，不可用".
                touchEnable(editable)
                opacity(if (editable) 1f else 0.45f)
                accessibility(if (editable) title else "$title，不可用")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            // The icon is picked by clear, drawn at size 17 in white.
            symbol(
                if (clear) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEpElEQVR4nO2b0XEaWRBF+0VgHIFHGTiD1UZgbQTLRiA7Ag0Z4AgWRbByBCtn4AyMIzCKAJ8uUFWXZgDf5j3JsjhVXa2Pe9/taQYxH1DsxF5OCzrAaUEHeLQFrdfrzsz+pt5uqzONpZl92dZ1KWVpj0ChmsNyrmi91aVnSTN6UwrVDBYzof1HnVsbbs3sLxa1ojeh9YL+p51bW25Z0J/0JhSqCSynN7Mr6jGYlVJ6a0CTBbGczsy+Uo/JWWnwj7vVgnrbffdcU716MZzZGT7bfBKOMSsN7qJCVYeLuaG9ox5yXUqZ2hFw9sLGl/SJsy/oVWm1oK+0zoacFfHOeQhndzb+9l1y9hm9KoWqDhexpg3gAqrkcXzT8yPVD3SYv+kFcHzT8yPVD3SYv+kFcHzT8yM7D2SGCe2KmpqZ//07sqIW7PUDfZR9C5rTLqmXwEeW9J4+YN+CvtMm1EtgxYJe0wfsW9CK9op6CdyxoAl9wL4FzWmX1EtgVnY8he9ckLNd0tR+3zvpjprvWo6zd0FjsLQ1bQAh8lktYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcKsGtYcwqc0pih9wqwa1hzCpzSmKH3CrBrWHMKnNKYofcdDDWCe2KmtqGBbYP9FFUfQTvmjYA/8E5I5LYITcdjHVOu6QiH7G+pw9Q9RG86TkjktghNx2M9TttQkVWWF/TB6j6CN70nBFJ7JCbDsYqeZFL+gjWtDciiR1y08FYJS9ySR/BmvZGJLFDbjoYq+RFLukjWNPeiCR2yE0HY5W8yCV9BGvaG5HEDrnpYKySF7mkj2BNeyOS2CE3HYxV8iKX9BGsaW9EEjvkpoOxSl7kkj6CNe2NSGKH3HQwVsmLXNJHsKa9EUnskJsOxip5kUv6CNa0NyKJHXLTwVglL3JJH8Ga9kYksUNuOhir5EUu6SNY096IJHbITQdjlbzIJX0Ea9obkcQOuelgrJIXuaSPYE17I5LYITcdjFXyIpf0Eaxpb0QSO+Smg7FKXuSSPoI17Y1IYofcdDBWyYtc0kewpr0RSeyQmw7GKnmRS/oI1rQ3IokdctPBWCUvckkfwZr2RiSxQ246GOuK9oqK3GGd0Aeo+gje9JwRSeyQmw7GOqddUpFZ2fH9HFUfwZueMyKJHXKPCsbuFz21DXNsve1B1d+D76g575HEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlVglvDmFXmlMQOuVWCW8OYVeaUxA65VYJbw5hV5pTEDrlLM3tDPeSsHPljuVowY2fjP7r7VkrpTKBQEoTf0N5RD1kQ/g/9yWHGf2lTG/KJGS/oP02hJAjvbfOdnTEWtnnSXdoTwGydbWab2jiz8pMPmvdkFtTZ+O37HDgr4osnL8hhSb1tXqnnxKyId4+TWpDDkm7N7A/qOfC5lHJuCY5Z0IR2Q/3qS/pMXbCgFV2mUEfBonr7dd9us5J4W0WOXpDDkjrbfHK83dYb6in4Rn3Z1oLlLO1ICnViD6cFHeC0oAP8AOJsvmfBxJaTAAAAAElFTkSuQmCC"
                else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLC/KIDxBntEc8n/jtpLh1qqPOCD0CdiCbwZ7N/HHFDYXxTA+ApboFPyTJ17PIE+Rf37mAMK+4sCGH/DGnRKOupc4wn0KerfxxxQ2F8UwHiHXaFTsqVOgyfQp6h/H3NAYX9RAOMrbIFOyVM48GMLfYr69zEHFPYXB/BEjzSX6T+TtmhFlaUcgC7F/d8xBxT2uwNqgPru/uaAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/R2WfLlmf9b7c0L3Bn3xnb5xWwmScehpAAAAAElFTkSuQmCC",
                17f,
                Color.WHITE
            )
            Text { attr { text(title); fontSize(16f); fontWeightBold(); color(Color.WHITE); marginLeft(8f) } }
            event {
                click { if (importing.surfaceCurrent(identity) && importing.editable) if (clear) importing.discardDraft() else importing.recognize() }
            }
        }
    }
}

/**
 * Shown only when the import has pages, and disabled while working or selecting. A pageID opens
 * that page's original, otherwise the default original view opens. The label mentions recognized
 * words only when there are any.
 */
private fun ViewContainer<*, *>.originalLink(importing: LearningDocumentImport, pageID: String? = null) {
    if (importing.pages.isNotEmpty()) parentAction(
        if (importing.recognizedWords.isEmpty()) "查看原稿" else "查看原稿与识别词条",
        enabled = !importing.working && !importing.selecting
    ) { if (pageID != null) importing.showOriginal(pageID) else importing.showOriginal() }
}

/**
 * Muted 13-size caption with top and bottom spacing, used to head a section of the import screen.
 */
private fun ViewContainer<*, *>.importCaption(title: String) {
    Text { attr { text(title); fontSize(13f); color(Design.parentSoft); marginTop(16f); marginBottom(8f); marginLeft(4f) } }
}
