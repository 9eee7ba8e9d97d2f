/*
 * Builds the Kuikly views that let a parent review a scanned learning-document import: a cropped
 * band of the page image for a question, a link back to the source page, import notices with
 * retake or add-page actions, answer text with its origin label, and collapsible preview sections.
 * Rows, pages and notices are JSONObjects read with opt getters, and a helper draws nothing when
 * the data it needs is absent or invalid. Expansion state and the add, retake and extend flags
 * come from the LearningDocumentImport passed in. The helpers only read it, and call its actions
 * from click handlers.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// Shows the slice of the scanned page that holds the row's area, with a little padding above and below.
private fun ViewContainer<*, *>.importPageBand(importer: LearningDocumentImport, row: JSONObject, pageWidth: Float) {
    // An unknown page number makes pageFor return null, and then no band is drawn at all.
    val page = importer.pageFor(row.optInt("page")) ?: return
    val area = row.optJSONObject("area") ?: return
    val topFraction = area.optDouble("top")
    val bottomFraction = area.optDouble("bottom")
    // The area is given as fractions of the page height, so both ends must lie in 0..1 with top
    // strictly above bottom. A zero or negative width would give a degenerate image.
    if (topFraction !in 0.0..1.0 || bottomFraction !in 0.0..1.0 || topFraction >= bottomFraction || pageWidth <= 0) return
    val originalWidth = page.optInt("width")
    val originalHeight = page.optInt("height")
    if (originalWidth <= 0 || originalHeight <= 0) return
    // The image is scaled to pageWidth with its aspect ratio kept. For example, a 1000×1500 page
    // shown 300 wide is 450 tall.
    val renderedHeight = pageWidth * originalHeight / originalWidth
    // The padding is 4% of the page height on each side, clamped to the page edges. Area 0.30–0.50
    // becomes 0.26–0.54, which is 117 to 243 on a 450-tall page.
    val cropPadding = 0.04
    val paddedTop = (topFraction - cropPadding).coerceAtLeast(0.0)
    val paddedBottom = (bottomFraction + cropPadding).coerceAtMost(1.0)
    val top = (renderedHeight * paddedTop).toFloat()
    val bottom = (renderedHeight * paddedBottom).toFloat()

    View {
        attr {
            width(pageWidth)
            // In that example the window is 126 tall. The floor of 1 keeps a band that rounds to
            // nothing from collapsing.
            height((bottom - top).coerceAtLeast(1f))
            marginTop(8f)
            marginBottom(8f)
            borderRadius(10f)
            // Clipping hides every part of the full-size image that falls outside the band window.
            overflow(true)
            backgroundColor(Color.WHITE)
        }
        Image {
            attr {
                positionAbsolute()
                left(0f)
                // Shifting the image up by the band's top aligns the padded band with the top of
                // the window.
                top(-top)
                // The image is sized to exactly the scaled page, so contain-fit adds no
                // letterboxing and the top offset stays accurate.
                size(pageWidth, renderedHeight)
                resizeContain()
                src(page.optString("source"))
                accessibility("原稿中这道题的位置")
            }
        }
    }
}

private fun ViewContainer<*, *>.pageLink(importer: LearningDocumentImport, row: JSONObject, action: () -> Unit) {
    val page = row.optInt("page")
    // A missing area text becomes empty, and empty text is then never shown as plain copy.
    val text = row.importAreaText().orEmpty()
    val entry = importer.pageFor(page)
    // A known page gets a tappable link that runs action. Otherwise only the area text is shown,
    // and if that is also empty nothing is drawn.
    if (entry != null) {
        parentGroupedLink(
            "查看第 $page 页原稿",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2N9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
            text,
        ) { action() }
    } else if (text.isNotEmpty()) parentCopy(text, 13f)
}

private fun ViewContainer<*, *>.renderImportNotices(
    importer: LearningDocumentImport,
    notices: List<JSONObject>,
    panel: Boolean = true,
) {
    // Notices with a blank message are dropped together with their retake or gap action.
    val validNotices = notices.filter { !it.optString("message").isBlank() }
    // Nothing is drawn when no notice remains and the add-pages footer would not appear. Outside
    // panel mode the footer never appears, so only notices count there.
    if (validNotices.isEmpty() && (!panel || !importer.canAddPages)) return
    // The content is kept as a lambda so the same views can go either into a panel or straight
    // into this container.
    val body: ViewContainer<*, *>.() -> Unit = {
        View {
            attr {
                if (panel) padding(16f) else Unit
            }
            for (notice in validNotices) {
                parentCopy(notice.optString("message"), 14f, Design.coral)
                // A retake page takes priority. A notice that names a page never also shows the
                // gap action, even if its kind is "gap".
                val page = importer.noticeRetakePage(notice)
                if (page != null) {
                    // Retaking is gated by canExtend, while the gap and footer actions depend on
                    // canAddPages.
                    parentAction(
                        "重拍第 $page 页",
                        importer.canExtend,
                    ) { importer.retakePage(page) }
                } else if (notice.optString("kind") == "gap") {
                    parentAction(
                        "补拍漏掉的页",
                        importer.canAddPages,
                    ) { importer.addPages() }
                }
            }
            // The footer appears only in panel mode. Its note warns that adding pages re-sorts the
            // lesson and drops edits made on this page.
            if (panel && importer.canAddPages) {
                parentAction("继续拍下一部分") { importer.addPages() }
                parentCopy(
                    "一次最多识别 5 页；后面的页可以接着拍，合进这一课。补拍后会重新整理，这一页上的修改不保留。",
                    12f,
                )
            }
        }
    }
    if (panel) parentPanel {
        body()
    } else {
        this.body()
    }
}

/**
 * Any missing or unrecognised answerOrigin falls through to the "answer to be filled" label.
 */
private fun answerSource(entry: JSONObject): String = when (entry.optString("answerOrigin")) {
    "parent" -> "家长填写"
    "printed" -> "印刷答案"
    "inferred" -> "AI 解答"
    else -> "待填写答案"
}

/**
 * Text questions join their accepted texts with a full-width slash. Choice questions join option
 * IDs with "、" and label each ID with its option text when a match exists. For example, IDs A and
 * C, where only A has text "3", give "A．3、C". A null answer gives an empty string.
 */
private fun importAnswerText(question: JSONObject, answer: JSONObject?): String = if (question.optString("type") == "text") {
    answer?.strings("acceptedTexts")?.joinToString("／").orEmpty()
} else {
    answer?.strings("optionIDs")?.joinToString("、") { id ->
        val option = question.objects("options").firstOrNull { it.optString("id") == id }
        if (option == null) id else "$id．${option.optString("text")}"
    }.orEmpty()
}

private fun ViewContainer<*, *>.scanPreviewDisclosure(
    importer: LearningDocumentImport,
    section: String,
    title: String,
    documentKey: String,
    content: ViewContainer<*, *>.() -> Unit,
) {
    // The content lambda runs only while importer reports this section as expanded. Clicking the
    // header asks importer to toggle it, passing documentKey along.
    val expanded = importer.previewExpanded(section)
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(48f)
            padding(16f)
            // The spoken label carries both the title and the expanded or collapsed state, since
            // the plus/minus icon alone is visual.
            accessibility("$title，${if (expanded) "已展开" else "已折叠"}")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        Text {
            attr {
                text(title)
                flex(1f)
                fontSize(16f)
                color(Design.parentInk)
            }
        }
        symbol(if (expanded) parentMinusIcon else parentPlusIcon, 14f, Design.parentSoft)
        event {
            click { importer.togglePreviewSection(section, documentKey) }
        }
    }
    if (expanded) content()
}

/**
 * This icon marks a collapsed section header, and parentMinusIcon marks an expanded one.
 */
private val parentPlusIcon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg=="
private val parentMinusIcon = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
