/*
 * Renders text that can be selected by long press and, off Android, a floating copy button near
 * the press point. A long press stores the page coordinates, has the shared owner drop any other
 * view's selection and selects the word under the finger. Select events then show the menu through
 * the page's HarmonyTextSelection. Tapping the button reads the current selection, joins its lines
 * with newlines and sends them to the DengkeLearning module.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.SelectableOption
import com.tencent.kuikly.core.views.SelectionType
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderHarmonyTextSelection(
    selection: HarmonyTextSelection,
    menu: HarmonyTextSelection.Menu,
) {
    val pageWidth = pager.pageData.pageViewWidth
    val pageHeight = pager.pageData.pageViewHeight
    // Below 92 by 60 the clamp ranges below would be empty (8 + 76 + 8 = 92, 8 + 44 + 8 = 60), so
    // nothing is drawn.
    if (pageWidth < 92f || pageHeight < 60f) return
    val width = 76f
    val height = 44f
    // The button is centred on the touch x and kept 8 from each edge; for example, x 20 on a
    // 400-wide page gives -18, which is clamped to 8.
    val left = (menu.x - width / 2f).coerceIn(8f, pageWidth - width - 8f)
    // Place the menu above the touch point when there is room, otherwise below it.
    val top = if (menu.y >= height + 82f) {
        menu.y - height - 56f
    } else {
        menu.y + 12f
    }.coerceIn(8f, pageHeight - height - 8f)
    View {
        attr {
            positionAbsolute()
            left(left)
            top(top)
            size(width, height)
            borderRadius(16f)
            backgroundColor(Design.deep)
            allCenter()
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("复制")
            setProp("dengkeAccessibilityText", "复制")
        }
        systemText("复制", 15f, Color.WHITE, true)
        event {
            click {
                menu.textView.getSelection { result ->
                    if (selection.menu !== menu || result.content.isEmpty()) {
                        return@getSelection
                    }
                    (pager.acquireModule("DengkeLearning") as LearningModule).call(
                        "copyLearningText",
                        obj("text" to result.content.joinToString("\n")),
                    ) { response ->
                        if (response.optBoolean("ok") && selection.menu === menu) {
                            selection.clear()
                        }
                    }
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.selectableLearningText(
    owner: LearningTextSelectionOwner,
    content: DivView.() -> Unit,
) {
    View {
        val textView = this
        val nativePlatform = ClientIdentity.platform == "android"
        val selection = if (!nativePlatform) {
            ((pager as? LearningPage)?.harmonyTextSelection)
        } else {
            null
        }
        // These hold the page coordinates from the long-press start, and the select handlers reuse
        // them to place the menu.
        var x = 0f
        var y = 0f
        attr {
            selectable(SelectableOption.ENABLE)
            if (nativePlatform) {
                setProp("dengkeTextSelection", true)
            }
        }
        content()
        event {
            longPress {
                if (it.state == "start") {
                    x = it.pageX
                    y = it.pageY
                    owner.start(textView)
                    textView.createSelection(it.x, it.y, SelectionType.WORD)
                }
            }
            renderViewDidRemoved {
                selection?.remove(textView)
                owner.remove(textView)
            }
            // Select events are wired up only when a HarmonyTextSelection exists, meaning off
            // Android and on a LearningPage.
            if (selection != null) {
                selectStart { selection.show(textView, x, y) }
                selectEnd { selection.show(textView, x, y) }
                selectCancel { selection.remove(textView) }
            }
        }
    }
}
