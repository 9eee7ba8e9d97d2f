/*
 * Draws a modal bottom sheet for entering a number for the field being edited in the parent
 * library configuration, and renders nothing when no field is set. It reads geometry from the page
 * size and reads all editing state from the shared number editor. Each user action (resize,
 * cancel, confirm, typing) goes back to that editor together with `identity`. The editor then
 * decides whether this sheet is still the current one. The `version` and `inputVersion` callbacks
 * let the confirm button redraw when editor state changes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.renderConfigurationNumberSheet(
    controller: LearningController,
    identity: String,
    version: () -> Int,
    inputVersion: () -> Int
) {
    val editor = controller.parentLibrary.configuration.numberEditor
    // Returning here leaves the container untouched, so the sheet only appears while the editor
    // holds a field.
    val field = editor.field ?: return
    val pageData = pager.pageData
    // The sheet keeps an 8-point margin on each side up to a 640-point cap. A 400-wide page gives
    // width 384 and side 8, while a 1000-wide page gives width 640 and side 180, centring the
    // sheet.
    val width = (pageData.pageViewWidth - 16f).coerceAtMost(640f)
    val side = (pageData.pageViewWidth - width) / 2f
    // The collapsed top is the smaller of 45% of the height and height minus 300, and the second
    // value is never below 24. An 800-high page gives min(360, 500) = 360, a 400-high page gives
    // min(180, 100) = 100, and a 300-high page gives min(135, 24) = 24.
    val collapsedTop = (pageData.pageViewHeight * .45f).coerceAtMost((pageData.pageViewHeight - 300f).coerceAtLeast(24f))

    View {
        attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f) }

        View {
            attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f); backgroundColor(Color(0x66000000)) }
            // The click handler does nothing, so tapping the dimmed backdrop never closes the
            // sheet. Only cancel, confirm or a downward drag on the handle end the edit.
            event { click { } }
        }

        View {
            attr {
                positionAbsolute(); left(side); right(side); top(if (editor.expanded) 24f else collapsedTop); bottom(8f)
                borderRadius(32f); overflow(true); backgroundColor(Design.parentPaper)
            }

            // Moves the sheet's top edge only when this sheet is still the active editor.
            fun resize(expanded: Boolean) { editor.expand(identity, expanded); if (editor.current(identity)) this@View.attr { top(if (expanded) 24f else collapsedTop) } }

            View {
                attr { height(20f); allCenter(); accessibility("调整数量窗口大小"); accessibilityRole(AccessibilityRole.BUTTON) }
                View { attr { size(36f, 5f); borderRadius(3f); backgroundColor(Design.parentFaint); touchEnable(false) } }
                // Holds the finger's page Y from the start of a drag so the end event can measure
                // the total travel.
                var y0 = 0f
                event {
                    click { resize(!editor.expanded) }
                    pan {
                        if (it.state == "start") y0 = it.pageY
                        // Dragging up more than 40 points expands the sheet. Dragging down more
                        // than 80 points collapses it, or closes it if it is already collapsed.
                        // Starting at 500 and ending at 430 gives −70, which expands the sheet.
                        if (it.state == "end" && editor.current(identity)) when {
                            it.pageY - y0 < -40f -> resize(true)
                            it.pageY - y0 > 80f -> if (editor.expanded) resize(false) else editor.close(identity)
                        }
                    }
                }
            }

            View {
                attr { height(44f); paddingLeft(12f); paddingRight(12f); flexDirectionRow(); alignItemsCenter() }
                View {
                    attr { size(64f, 44f); borderRadius(22f); backgroundColor(Color(0x66FFFFFF)); border(Border(1f, BorderStyle.SOLID, Design.parentLine)); allCenter(); accessibility("取消数量输入"); accessibilityRole(AccessibilityRole.BUTTON) }
                    Text { attr { text("取消"); fontSize(16f); color(Design.parent) } }
                    event { click { editor.close(identity) } }
                }
                Text { attr { flex(1f); text(field.title); fontSize(17f); fontWeightSemiBold(); color(Design.parentInk); textAlignCenter(); lines(1) } }
                // The binding key joins both versions, for example "3|7", so a change to either
                // one rebuilds the button and re-reads `canConfirm` for its text colour.
                vbind({ "${version()}|${inputVersion()}" }) {
                    View {
                        attr { size(64f, 44f); borderRadius(22f); backgroundColor(Color(0x66FFFFFF)); border(Border(1f, BorderStyle.SOLID, Design.parentLine)); allCenter(); accessibility("确定数量输入"); accessibilityRole(AccessibilityRole.BUTTON) }
                        Text { attr { text("确定"); fontSize(16f); fontWeightSemiBold(); color(if (editor.canConfirm) Design.parent else Design.parentFaint) } }
                        event { click { editor.confirm(identity) } }
                    }
                }
            }

            List {
                attr { flex(1f) }
                View {
                    attr { padding(20f) }
                    View {
                        attr { height(48f); borderRadius(16f); backgroundColor(Color.WHITE); paddingLeft(16f); paddingRight(16f) }
                        Input {
                            attr {
                                height(48f); text(editor.text); placeholder("请输入数量"); placeholderColor(Design.parentFaint)
                                fontSize(16f); color(Design.parentInk); keyboardTypeNumber(); returnKeyTypeDone(); autofocus(true)
                                accessibility(field.title + "，数量输入")
                            }
                            event {
                                // Focusing the input always asks for the expanded height. The move
                                // is still ignored when this sheet is no longer the editor's
                                // current one.
                                inputFocus { resize(true) }
                                // The field's text comes from `editor.text` when the view is
                                // built, and every keystroke is sent back through `edit` with this
                                // sheet's identity.
                                textDidChange { editor.edit(identity, it.text) }
                            }
                        }
                    }
                    Text { attr { text(field.hint); fontSize(12.5f); color(Design.parentSoft); marginLeft(4f); marginRight(4f); marginTop(8f) } }
                }
            }
        }
    }
}
