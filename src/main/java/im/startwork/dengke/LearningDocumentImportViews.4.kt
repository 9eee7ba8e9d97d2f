/*
 * Extension functions on LearningDocumentImport build the Kuikly preview panel for one scanned
 * document. renderOriginalPreview adds a summary header, an editable title field, a subject picker
 * inside a disclosure, and links for viewing the original and adding pages. buildSubjectChoice
 * fills one cell of the subject picker. buildAnswerDisclosure lists the scanned questions. The
 * same documentKey is passed down to every part, so each action callback can reach its scan
 * through withCurrentScan.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

/**
 * Builds the preview panel in order: header, title, subject, then links. Which parts appear
 * depends on usable, pages and canAddPages.
 */
private fun LearningDocumentImport.renderOriginalPreview(
    scan: JSONObject,
    documentKey: String,
    usable: Int,
    glance: Int,
    panel: ViewContainer<*, *>,
) {
    panel.View {
        attr {
            padding(16f)
            paddingBottom(6f)
        }
        // The header switches on usable. At 0 it shows the "can't build a course yet" text;
        // otherwise it shows the count, for example "可以建课：7 题".
        parentCopy(
            if (usable == 0) "还不能建课" else "可以建课：" + usable + " 题",
            20f,
            Design.parentInk,
            true,
        )
        // The "use directly" figure is derived as usable minus glance. With usable 7 and glance 2,
        // the line reads "直接用 5 · 建议看一眼 2 · 不进挑战 " followed by omitted.
        parentCopy(
            "直接用 " + (usable - glance) + " · 建议看一眼 " + glance + " · 不进挑战 " + omitted,
            14f,
        )
        // When nothing is usable, an extra paragraph explains that no question can be auto-graded
        // and suggests re-shooting the pages.
        if (usable == 0) {
            parentCopy(
                "这份资料暂时没有能自动判分的题（作文、计算过程、看不清或缺图等）。可以查看原稿，补拍后重新识别。",
            )
        }
        // Notices from the import object are shown first, followed by those read from the scan's
        // "notices" entry.
        renderImportNotices(this@renderOriginalPreview, importNotices + objects(scan, "notices"), false)
    }

    panel.importField("课程名称", scan.optString("title"), editable) { value ->
        field(identity, "title", value)
    }

    // The disclosure is keyed "subject" and receives both the import object and the documentKey,
    // alongside the other scan disclosures.
    panel.scanPreviewDisclosure(this, "subject", "课程学科", documentKey) {
        View {
            attr {
                flexDirectionRow()
                flexWrapWrap()
                padding(12f)
            }
            // Each pair maps the stored subject key to its displayed label. The list order sets
            // the order of the cells in the wrapping row.
            listOf("math" to "数学", "english" to "英语", "chinese" to "语文", "other" to "其他")
                .forEach { choice ->
                    View {
                        buildSubjectChoice(
                            choice.second,
                            scan,
                            choice.first,
                            documentKey,
                            this,
                        )
                    }
                }
        }
    }

    // The link to the original pages is shown only when there is at least one page.
    if (pages.isNotEmpty()) {
        panel.parentGroupedLink(
            "查看拍摄原稿",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
            destructive = false,
        ) { withCurrentScan(documentKey) { showOriginal() } }
    }

    // Adding pages is offered only while canAddPages is true. Its explanatory note is rendered
    // with it.
    if (canAddPages) {
        panel.parentGroupedLink(
            "继续拍下一部分",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFo0lEQVR4nO2aj1HbShDGdytAqSCmgjgVPLmCmAoid0AqeKaC0AFyBfhVgKngmQpwKkBUoPwOmRvLOnvRP2Yw+s18891Mbvd2N5ZkK1EZOMowIINhQAbDgAyGARkMAzIYBmQwDMhgGJDBuw0oz/MxdoOct2GNZqrqvHfeZUDb4dyhCHVBhib6DkPqfUAMJ8IekfMuydC5qjrvjV4HtB3OHRqjPlijifY4pL4HdIMl0i8pA5rhvaCoFxjOXET+Re/BlarOpQd6GRDDSaR4Yh3iSms2RM65HB/4TFVT6ZjOB0QjY+wORSjEQlUTaQC5UxH5iUJkaKIdP9k6HRANRNgjch7iAcU0keG12eZful+k4AV+lEpFBbB9QGeuVBtRlhEd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
            destructive = false,
        ) { withCurrentScan(documentKey) { addPages() } }
        panel.View {
            attr {
                paddingLeft(16f)
                paddingRight(16f)
                paddingBottom(6f)
            }
            // This note tells the user that at most 5 pages are recognised at once. It also warns
            // that re-shooting redoes the import and drops edits made on this page.
            parentCopy(
                "一次最多识别 5 页；后面的页可以接着拍，合进这一课。补拍后会重新整理，这一页上的修改不保留。",
                12f,
            )
        }
    }
}

private fun LearningDocumentImport.buildSubjectChoice(
    label: String,
    scan: JSONObject,
    subject: String,
    documentKey: String,
    view: DivView,
) {
    // flex(1f) gives every choice an equal share of the row. minWidth(64f) makes the row wrap once
    // a share would fall below 64.
    view.attr {
        flex(1f)
        minWidth(64f)
    }
    // A choice is drawn as selected only when the scan's "subject" string exactly equals this
    // choice's key.
    view.parentAction(label, editable, scan.optString("subject") == subject) {
        // Tapping a choice writes its key, not its label, into the "subject" field of the current
        // scan.
        withCurrentScan(documentKey) { field(identity, "subject", subject) }
    }
}

/**
 * The size value is passed through unchanged to every question row.
 */
private fun LearningDocumentImport.buildAnswerDisclosure(
    documentKey: String,
    items: List<JSONObject>,
    size: Float,
    panel: ViewContainer<*, *>,
) {
    panel.scanPreviewDisclosure(
        this,
        "look",
        "答案不对可以换一个或改，不想要就移出",
        documentKey,
    ) {
        items.forEach { item ->
            val question = item.optJSONObject("question") ?: return@forEach
            val questionId = question.optString("id")
            // An item counts as included unless it explicitly carries "included": false.
            val included = item.optBoolean("included", true)
            View {
                // The row receives two receivers: this@buildAnswerDisclosure is the import object,
                // and the trailing this is the row's own View container.
                renderScanQuestionRow(
                    item,
                    included,
                    this@buildAnswerDisclosure,
                    size,
                    question,
                    questionId,
                    documentKey,
                    this,
                )
            }
        }
    }
}
