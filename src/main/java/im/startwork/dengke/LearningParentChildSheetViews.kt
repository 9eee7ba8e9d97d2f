/*
 * The sheet that opens from a child's row on the parent account page: the child's name, switching
 * the app to that child, and renaming it. All state is in the parent's child detail; every action
 * passes the identity the sheet was drawn for, so a sheet left from an older opening does nothing.
 * The close control and the rows carry focus ids, so the page can move a screen reader's focus to
 * the sheet when it opens and back to the child's row when it closes.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.View

/** The focus id of a child's row on the account page, e.g. "parent-child-row-c1". */
internal fun parentChildRowFocusID(childID: String): String = "parent-child-row-$childID"

/**
 * Draws a dimmed backdrop and, centred over it, the sheet for one child. Every call into the child
 * detail passes identity, so the detail can tell which opening the call came from. Bumping version
 * rebuilds the header, the switch and rename buttons, the name field, the error and the loading
 * overlay. inputVersion only rebuilds the row with the limit and the save button, together with
 * version.
 */
internal fun ViewContainer<*, *>.renderParentChildSheet(
    m: LearningController,
    identity: String,
    version: () -> Int,
    inputVersion: () -> Int,
) {
    val detail = m.parent.childDetail
    val page = pager.pageData
    // Page width less 16, capped at 640: a 390-wide page gives 374, and a 1024-wide page gives
    // 640.
    val sheetWidth = (page.pageViewWidth - 16f).coerceAtMost(640f)
    // Splits the leftover width evenly so the sheet is centred: (1024 - 640) / 2 = 192 on each
    // side, or 8 on a 390-wide page.
    val sheetInset = (page.pageViewWidth - sheetWidth) / 2f
    // Starts at 40% of the page height, but never below height - 360, which keeps at least 360 for
    // the sheet; that bound never goes above 24. Height 844 gives min(337.6, 484) = 337.6, height
    // 500 gives min(200, 140) = 140, and height 300 gives 24.
    val sheetTop = (page.pageViewHeight * 0.4f).coerceAtMost((page.pageViewHeight - 360f).coerceAtLeast(24f))
    View {
        attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f) }
        View {
            attr {
                positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f)
                // A translucent black layer under the sheet that also catches taps outside it.
                backgroundColor(Color(0x66000000))
            }
            // Tapping outside closes the sheet, unless a save is running.
            event { click { detail.close(identity) } }
        }
        View {
            attr {
                positionAbsolute()
                left(sheetInset)
                right(sheetInset)
                top(sheetTop)
                bottom(8f)
                borderRadius(32f)
                overflow(true)
                backgroundColor(Design.parentPaper)
            }
            // Rebuilt on version so the close label greys out while detail.busy and the title
            // follows the child's current name.
            vbind(version) {
                View {
                    attr { height(52f); paddingLeft(12f); paddingRight(12f); flexDirectionRow(); alignItemsCenter() }
                    View {
                        attr {
                            width(64f); height(44f); allCenter()
                            accessibility("关闭")
                            accessibilityRole(AccessibilityRole.BUTTON)
                            // The page looks up this id to move a screen reader's focus onto the
                            // close control when the sheet opens.
                            setProp("dengkeAccessibilityFocusID", "parent-child-close")
                        }
                        uiText("关闭", 16f, if (detail.busy) Design.parentFaint else Design.parent)
                        event { click { detail.close(identity) } }
                    }
                    View {
                        attr { flex(1f); allCenter() }
                        uiText(detail.child?.optString("name").orEmpty(), 17f, Design.parentInk, true)
                    }
                    // An empty slot as wide as the close control, so the name stays centred in the
                    // header.
                    View { attr { width(64f) } }
                }
            }
            // The body scrolls inside the fixed sheet when its rows outgrow the space between
            // sheetTop and the bottom inset.
            List {
                attr { flex(1f) }
                View {
                    attr { width(sheetWidth); alignItemsCenter() }
                    View {
                        attr {
                            width((sheetWidth - 40f).coerceAtMost(520f))
                            paddingTop(8f)
                            paddingBottom(24f)
                        }
                        // Points at the Input built by the latest rebuild of the editing block, so
                        // the later block can push text into it.
                        var input: InputView? = null
                        // The text the field is known to show, so only outside changes are
                        // pushed into it.
                        var lastInput = detail.name
                        vbind(version) {
                            if (detail.currentChild) {
                                parentCopy("正在使用", 14f, Design.parent, true)
                            } else {
                                // Blocked while the detail or the controller as a whole is busy;
                                // the current child gets a label instead of this button.
                                parentAction("切换到这个学员", !detail.busy && !m.busy, primary = true) {
                                    detail.switchChild(identity)
                                }
                            }
                            parentAction(if (detail.editing) "取消修改名字" else "修改名字", !detail.busy) {
                                detail.toggleName(identity)
                            }
                        }
                        View {
                            attr { marginTop(12f) }
                            // Keyed only on version, so typing, which bumps inputVersion, does not
                            // rebuild the Input the user is typing into.
                            vbind(version) {
                                if (detail.editing) {
                                    View {
                                        attr {
                                            height(52f)
                                            borderRadius(16f)
                                            backgroundColor(Color.WHITE)
                                            paddingLeft(16f)
                                            paddingRight(16f)
                                        }
                                        Input {
                                            input = this
                                            attr {
                                                height(52f)
                                                text(detail.name)
                                                placeholder("请输入学员名字")
                                                placeholderColor(Design.parentFaint)
                                                fontSize(17f)
                                                color(Design.parentInk)
                                                returnKeyTypeDone()
                                                accessibility("学员名字")
                                                editable(!detail.busy)
                                            }
                                            event {
                                                textDidChange {
                                                    lastInput = it.text
                                                    detail.editName(it.text, identity)
                                                }
                                            }
                                        }
                                    }
                                    // A freshly built field already shows detail.name, so that
                                    // becomes the known text.
                                    lastInput = detail.name
                                }
                            }
                            // The joined key changes when either counter moves, so the save
                            // button's enabled state follows each keystroke as well as each state
                            // change.
                            vbind({ "${version()}|${inputVersion()}" }) {
                                if (detail.editing) {
                                    // Typing updates lastInput in textDidChange before detail.name
                                    // changes, so only a name changed from elsewhere differs here.
                                    // For example, the detail holds "Amy" while the field last
                                    // showed "Am"; setText then writes "Amy" into the field.
                                    if (lastInput != detail.name) {
                                        lastInput = detail.name
                                        input?.setText(lastInput)
                                    }
                                    uiText("名字最多 40 个字。", 12.5f, Design.parentFaint)
                                    // detail.canSave decides whether this button is enabled; while
                                    // saving, its label changes to the progress text.
                                    parentAction(if (detail.busy) "正在保存…" else "保存", detail.canSave(), primary = true) {
                                        detail.save(identity)
                                    }
                                }
                            }
                        }
                        vbind(version) {
                            // The error object carries its own message and button title;
                            // acknowledging passes that same object back to the detail.
                            detail.error?.let { error ->
                                View {
                                    attr { marginTop(12f) }
                                    parentCopy(error.message, 13.5f, Design.coral)
                                    parentAction(error.button) { detail.acknowledge(error) }
                                }
                            }
                        }
                    }
                }
            }
            vbind(version) {
                // The overlay's condition re-checks that this identity is still current and still
                // busy, not just the busy flag seen when the block was built.
                if (detail.busy) renderBlockingLoading("正在保存学员名字…") { detail.current(identity) && detail.busy }
            }
        }
    }
}
