/*
 * Builds result-screen views that show the source materials a question cited. resultMaterials
 * looks up the question's material IDs in the task's materials and renders each one by kind.
 * Passages become resizable reading panels, and audio, image and video become tappable rows handed
 * to the open callback. Anything else becomes a titled card. A note follows when some cited IDs
 * have no saved material, and explanationBlock shows a quote and its translation beside an accent
 * bar.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

private fun DivView.explanationBlock(item: JSONObject, palette: ResultPalette) {
    attr {
        borderLeft(Border(3f, BorderStyle.SOLID, palette.accent))
        paddingLeft(12f)
        marginTop(10f)
    }
    resultText(item.optString("quote"), 13.5f, palette.soft)
    Text { attr { text(item.optString("translation")); fontSize(13.5f); color(palette.soft); marginTop(6f) } }
}

private fun ViewContainer<*, *>.resultMaterials(
    m: LearningController,
    entry: ResultEntry,
    palette: ResultPalette,
    open: (String) -> Unit
) {
    // The set drops duplicate IDs; the materials are shown in the task's order, not the
    // question's.
    val selected = entry.question.strings("materialIDs").toSet()
    val materials = entry.task.objects("materials").filter { it.optString("id") in selected }
    materials.forEach { item ->
        if (item.optString("kind") == "passage") {
            // Joining the entry key and the material id gives each passage in each result its own
            // disclosure state.
            val disclosure = ResultPassageDisclosure("${entry.key}|${item.optString("id")}")
            // This is read once when the view is built, so a viewport resize does not rebind it.
            val isSideBySide = m.parentContentViewport(pager.pageData.pageViewWidth) >= 768f
            // Rebuilt on every revision so the panel height follows the reading size.
            vbind({ disclosure.revision }) {
                val panelHeight = when (disclosure.reading.size) {
                    ReadingPanelSize.COMPACT -> 64f
                    ReadingPanelSize.REGULAR -> 300f
                    ReadingPanelSize.EXPANDED -> 480f
                }
                View {
                    attr { marginTop(8f); height(panelHeight) }
                    readingPanel(
                        item,
                        isSideBySide,
                        disclosure.reading,
                        true,
                        { disclosure.revision += 1 },
                        m,
                        { disclosure.revision },
                        materialAlwaysVisible = true,
                    )
                }
            }
        } else if (item.optString("kind") in setOf("audio", "image", "video")) {
            // Rows with an empty title still get a visible label and an accessibility label.
            val title = item.optString("title").ifEmpty { "查看原版材料" }
            View { attr { minHeight(44f); marginTop(6f); flexDirectionRow(); alignItemsCenter()
                accessibility(title)
                accessibilityRole(AccessibilityRole.BUTTON)
            }; resultText(title, 13.5f, palette.accent, true); event { click { open(item.optString("id")) } } }
        } else View { attr { marginTop(12f); padding(16f); borderRadius(16f); backgroundColor(Design.skySoft) }; resultText(item.optString("title"), 14f, palette.ink, true); if (item.optString("text").isNotEmpty()) View { attr { marginTop(8f) }; resultText(item.optString("text"), 16f, palette.ink) } }
    }
    // If the question selects a, b and c but only a and c are found, b is left over and the note
    // shows; an empty selection never shows it.
    if ((selected - materials.map { it.optString("id") }.toSet()).isNotEmpty()) View { attr { marginTop(12f); padding(16f); borderRadius(16f); backgroundColor(Design.skySoft) }; resultText("部分原版材料未保存", 14f, palette.soft) }
}
