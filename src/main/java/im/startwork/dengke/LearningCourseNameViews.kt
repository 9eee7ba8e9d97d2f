/*
 * Shows a sheet over the page for editing a course's display name, with all state held by the
 * parent library's name editor. A full-screen dimmed backdrop sits under a centred sheet that
 * holds a drag handle, a header with cancel and save, a scrolling body with the text field, hints,
 * notice and retry action, and a blocking loader. The parts that change are wrapped in vbind
 * blocks keyed on the version and inputVersion lambdas, so they re-render only when the caller
 * changes those counters. Every editor call passes identity, and every resize goes through
 * resizeSheet so the editor's expanded flag and the sheet's top stay in step.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/** Sheet for renaming the course title shown in the app. */
internal fun ViewContainer<*, *>.renderCourseNameSheet(
    m: LearningController,
    identity: String,
    version: () -> Int,
    inputVersion: () -> Int
) {
    val parentLibrary = m.parentLibrary
    val editor = parentLibrary.nameEditor
    val page = pager.pageData
    // Page width minus 8 on each side, capped at 640: a 400-wide page gives 384, and a 1000-wide
    // page gives 640.
    val sheetWidth = (page.pageViewWidth - 16f).coerceAtMost(640f)
    // Equal margins centre the sheet: 1000 wide gives (1000 - 640) / 2 = 180 on each side, and 400
    // wide gives 8.
    val sheetInset = (page.pageViewWidth - sheetWidth) / 2f
    // The collapsed top is 45% of the height, but no lower than 350 above the bottom and never
    // above 24. Height 800 gives min(360, 450) = 360, height 600 gives min(270, 250) = 250, and
    // height 300 gives min(135, 24) = 24.
    val collapsedTop = (page.pageViewHeight * 0.45f).coerceAtMost(
        (page.pageViewHeight - 350f).coerceAtLeast(24f)
    )

    // A full-screen container, so the backdrop and the sheet both stack over the whole page.
    View {
        attr {
            positionAbsolute()
            left(0f); right(0f); top(0f); bottom(0f)
        }
        View {
            attr {
                positionAbsolute()
                left(0f); right(0f); top(0f); bottom(0f)
                backgroundColor(Color(0x66000000))
            }
            event {
                // Swallows taps so they don't reach the page behind the sheet.
                click { }
            }
        }

        View {
            // Kept so resizeSheet can change this view's top later from event handlers.
            val sheet = this
            attr {
                positionAbsolute()
                left(sheetInset)
                right(sheetInset)
                // Sets only the first position; later changes come from resizeSheet, because this
                // attr block is not inside a vbind.
                top(if (editor.expanded) 24f else collapsedTop)
                bottom(8f)
                borderRadius(32f)
                // Clips the children to the rounded corners.
                overflow(true)
                backgroundColor(Design.parentPaper)
            }

            // The drag handle: a tap toggles the size, and a vertical pan expands, collapses or
            // closes the sheet.
            View {
                attr {
                    height(20f)
                    allCenter()
                    accessibility("调整课程名称窗口大小")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                View {
                    attr {
                        size(36f, 5f)
                        borderRadius(3f)
                        backgroundColor(Design.parentFaint)
                        // The grip bar takes no touches itself, leaving gestures to the 20-high
                        // handle around it.
                        touchEnable(false)
                    }
                }
                event {
                    click { resizeSheet(editor, identity, sheet, collapsedTop, !editor.expanded) }
                    // Holds the pageY from the pan start, for comparison when the pan ends.
                    var startY = 0f
                    pan {
                        if (it.state == "start") startY = it.pageY
                        // A pan acts only at its end, and only while the editor is current for
                        // this identity and the library is not busy; the tap toggle above has no
                        // busy check.
                        if (it.state == "end" && editor.current(identity) && !parentLibrary.busy) {
                            when {
                                // Upward travel of more than 40 expands. Downward travel of more
                                // than 80 collapses an expanded sheet, or closes the editor if the
                                // sheet is already collapsed. Starting at 500, ending at 430 (-70)
                                // expands and ending at 600 (+100) collapses or closes; anything
                                // between -40 and +80 does nothing.
                                it.pageY - startY < -40f -> resizeSheet(editor, identity, sheet, collapsedTop, true)
                                it.pageY - startY > 80f -> {
                                    if (editor.expanded) resizeSheet(editor, identity, sheet, collapsedTop, false)
                                    else editor.close(identity)
                                }
                            }
                        }
                    }
                }
            }

            // The header rebuilds when either counter changes, so the cancel and save colours
            // follow busy and canSave.
            vbind({ "${version()}|${inputVersion()}" }) {
                View {
                    attr {
                        height(44f)
                        paddingLeft(12f)
                        paddingRight(12f)
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    View {
                        attr {
                            width(64f); height(44f); borderRadius(22f)
                            backgroundColor(Color(0x66FFFFFF))
                            border(Border(1f, BorderStyle.SOLID, Design.parentLine))
                            allCenter()
                            accessibility("取消修改课程名称")
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        Text {
                            attr {
                                text("取消")
                                fontSize(16f)
                                // The label only greys out while busy; the click still calls
                                // close.
                                color(if (parentLibrary.busy) Design.parentFaint else Design.parent)
                            }
                        }
                        event { click { editor.close(identity) } }
                    }
                    Text {
                        attr {
                            flex(1f)
                            text("修改课程名称")
                            fontSize(17f)
                            fontWeightSemiBold()
                            color(Design.parentInk)
                            textAlignCenter()
                            lines(1)
                        }
                    }
                    View {
                        attr {
                            width(64f); height(44f); borderRadius(22f)
                            backgroundColor(Color(0x66FFFFFF))
                            border(Border(1f, BorderStyle.SOLID, Design.parentLine))
                            allCenter()
                            accessibility("保存课程名称")
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        Text {
                            attr {
                                text("保存")
                                fontSize(16f)
                                fontWeightSemiBold()
                                // The dimmed colour is only visual; the click always calls save.
                                color(if (editor.canSave) Design.parent else Design.parentFaint)
                            }
                        }
                        event { click { editor.save(identity) } }
                    }
                }
            }

            // The list makes the body scroll and fill the height left below the handle and header.
            List {
                attr { flex(1f) }
                View {
                    attr {
                        width(sheetWidth)
                        alignItemsCenter()
                    }
                    View {
                        attr {
                            // The content column is 40 narrower than the sheet, capped at 520; a
                            // 384-wide sheet gives 344.
                            width((sheetWidth - 40f).coerceAtMost(520f))
                            paddingTop(20f)
                            paddingBottom(24f)
                        }
                        Text {
                            attr {
                                text("只改 App 里显示的名字，不影响课程内容。")
                                fontSize(13.5f)
                                color(Design.parentSoft)
                            }
                        }

                        // Assigned at construction, before the vbind below first runs, so that
                        // block can update the field in place.
                        lateinit var input: InputView
                        // The text the field is known to show, used to tell the user's own typing
                        // apart from outside changes to editor.name.
                        var lastInput: String = editor.name
                        View {
                            attr {
                                height(48f)
                                borderRadius(16f)
                                backgroundColor(Color.WHITE)
                                paddingLeft(16f)
                                paddingRight(16f)
                                marginTop(16f)
                            }
                            Input {
                                input = this
                                attr {
                                    height(48f)
                                    text(editor.name)
                                    placeholder(editor.originalTitle)
                                    placeholderColor(Design.parentFaint)
                                    fontSize(16f)
                                    color(Design.parentInk)
                                    returnKeyTypeDone()
                                    accessibility("课程名称")
                                    editable(editor.canEdit)
                                }
                                event {
                                    // Focusing the field always asks for the expanded size.
                                    inputFocus { resizeSheet(editor, identity, sheet, collapsedTop, true) }
                                    textDidChange {
                                        // Recorded before calling edit, so a re-render that
                                        // follows with the same name does not call setText over
                                        // what the user is typing.
                                        lastInput = it.text
                                        editor.edit(it.text, identity)
                                    }
                                }
                            }
                        }

                        // On each counter change, this refreshes whether the field is editable. It
                        // pushes editor.name into the field only when that differs from lastInput,
                        // for example after restore changes the name.
                        vbind({ "${version()}|${inputVersion()}" }) {
                            input.attr { this.editable(editor.canEdit) }
                            if (lastInput != editor.name) {
                                lastInput = editor.name
                                input.setText(lastInput)
                            }
                            View {
                                attr {
                                    minHeight(44f)
                                    marginTop(8f)
                                    paddingLeft(4f)
                                    paddingRight(4f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                Text {
                                    attr {
                                        flex(1f)
                                        text("原名：" + editor.originalTitle)
                                        fontSize(12.5f)
                                        color(Design.parentSoft)
                                        lines(1)
                                    }
                                }
                                // The restore link appears only when the editor allows it.
                                if (editor.canRestore) {
                                    View {
                                        attr {
                                            minHeight(44f)
                                            paddingLeft(12f)
                                            justifyContentCenter()
                                            accessibility("恢复课程原名")
                                            accessibilityRole(AccessibilityRole.BUTTON)
                                        }
                                        Text {
                                            attr {
                                                text("恢复原名")
                                                fontSize(12.5f)
                                                fontWeightSemiBold()
                                                color(Design.parent)
                                            }
                                        }
                                        event { click { editor.restore(identity) } }
                                    }
                                }
                            }

                            // Over 60 by codePointCount, the hint turns coral and shows the
                            // shorter message.
                            val longName = editor.name.codePointCount() > 60
                            Text {
                                attr {
                                    text(if (longName) "最多 60 个字。" else "最多 60 个字，留空即恢复原名。")
                                    fontSize(12.5f)
                                    color(if (longName) Design.coral else Design.parentFaint)
                                    marginLeft(4f)
                                    marginRight(4f)
                                }
                            }
                        }

                        // Keyed on version alone, so a change to inputVersion only does not
                        // rebuild the notice or the retry action.
                        vbind(version) {
                            if (parentLibrary.notice.isNotEmpty()) Text {
                                attr {
                                    text(parentLibrary.notice)
                                    fontSize(13.5f)
                                    color(Design.coral)
                                    marginTop(16f)
                                }
                            }
                            // The retry action shows only while an operation is pending and the
                            // library is not busy. It is enabled unless loading, and retries only
                            // if this identity is still current.
                            if (parentLibrary.pending != null && !parentLibrary.busy) {
                                parentAction("确认原操作", !parentLibrary.loading, true) {
                                    if (editor.current(identity)) parentLibrary.retry()
                                }
                            }
                        }
                    }
                }
            }

            // Placed last in the sheet, so the loader draws above the header and body.
            vbind(version) {
                if (parentLibrary.busy) {
                    // The condition holds only while this editor is current and the library is
                    // still busy.
                    renderBlockingLoading("正在保存课程名称…") { editor.current(identity) && parentLibrary.busy }
                }
            }
        }
    }
}

/**
 * Asks the editor to expand or collapse, then, if this identity is still current, sets the sheet's
 * top from editor.expanded rather than from expand. If the editor ignores the request, the sheet
 * still matches its real state; if identity is no longer current, the sheet is left as it was.
 */
private fun resizeSheet(
    editor: LearningCourseNameEditor,
    identity: String,
    sheet: DivView,
    collapsedTop: Float,
    expand: Boolean
) {
    editor.expand(identity, expand)
    if (editor.current(identity)) sheet.attr { top(if (editor.expanded) 24f else collapsedTop) }
}
