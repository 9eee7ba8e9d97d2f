/*
 * Renders the practice navigation bar with previous, progress and next controls, plus a
 * full-screen question picker sheet, and turns questions into the picker's rows.
 * practicePickerSections groups consecutive questions that share reading materials or a skill.
 * practicePickerRows flattens those groups, or a plain numbered range, into heading rows and
 * fixed-width question rows. The sheet feeds these rows to a lazy list, where practicePickerGrid
 * or the trial row renderer draws each row. Every action first checks current(), busy or the
 * picker identity captured at render time, so a view left over from an earlier state does nothing.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.PanGestureParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vforLazy
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlin.math.max

/**
 * Builds a pan handler that moves between practice questions on a horizontal swipe. It acts only
 * on the "end" event, and only if the swipe started more than 24 points from the left edge. A
 * swipe counts as horizontal when |dx| > 45 and |dx| > 1.5 × |dy|. For example, dx = -60 and dy =
 * 30 passes (60 > 45 and 60 > 45) and goes to the next question. dx = 50 and dy = 40 fails,
 * because 50 is not greater than 60.
 */
internal fun practiceSwipe(
    m: LearningController,
): (PanGestureParams) -> Unit {
    // Identity and index are read once, when the handler is built. If the controller has since
    // moved to another question or picker state, the guard below rejects the gesture instead of
    // browsing from a stale position.
    val scope = m.practicePickerIdentity()
    val sourceIndex = m.practiceIndex
    // These start coordinates live in the returned closure and persist across its calls. Each
    // "start" event resets them, so the deltas always measure from the current drag's origin.
    var startX = 0f
    var startY = 0f

    return { gesture ->
        if (gesture.state == "start") {
            startX = gesture.pageX
            startY = gesture.pageY
        }
        val rawDx = gesture.pageX - startX
        val rawDy = gesture.pageY - startY
        val isHorizontal = abs(rawDx) > 45f && abs(rawDx) > abs(rawDy) * 1.5f

        // Every condition must hold on release: the drag is horizontal, the practice screen is
        // still showing, nothing is busy, and neither the picker identity nor the question index
        // has changed since the handler was made.
        if (gesture.state == "end" &&
            startX > 24f &&
            isHorizontal &&
            m.screen == "practice" &&
            !m.busy &&
            scope == m.practicePickerIdentity() &&
            sourceIndex == m.practiceIndex
        ) {
            // A negative dx (finger moved left) targets the next question, and a positive dx
            // targets the previous one. Both are relative to the captured sourceIndex, not the
            // live index.
            m.browsePractice(sourceIndex + if (rawDx < 0f) 1 else -1)
        }
    }
}

/**
 * Focus IDs are written through the "dengkeAccessibilityFocusID" prop. The progress ID is also
 * passed to openQuestionPicker when the picker is opened from the navigation bar.
 */
internal const val questionPickerHeadingFocusID = "question-picker-heading"
internal const val questionPickerProgressFocusID = "question-picker-progress"
internal const val questionPickerToolbarFocusID = "question-picker-toolbar"

/**
 * Draws the picker as an overlay. current() gates every action, and version() is the key that
 * re-renders the header, rows and footer when it changes. When screen is "trialQuestions", trial
 * mode applies: the sheet starts expanded, lists trialSession questions in a plain numbered grid,
 * never collapses, and has no finish button.
 */
internal fun ViewContainer<*, *>.renderQuestionPickerSheet(
    m: LearningController,
    screen: String,
    current: () -> Boolean,
    version: () -> Int,
) {
    // page is null when the pager is not a LearningPage; the font scale then falls back to 1.
    val page = pager as? LearningPage
    val trial = screen == "trialQuestions"
    // The identity is captured once and passed along with each selection and finish call, so the
    // controller receives the scope this sheet was opened for.
    val pickerScope = m.practicePickerIdentity()
    // extended is declared outside the vbind below. A rebuild after a width or font-scale change
    // therefore keeps the expanded or half-height state.
    var extended = trial
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
        }
        // Dimmed backdrop that swallows taps behind the sheet.
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                backgroundColor(Color(0x66000000))
                setProp("dengkeAccessibilityHidden", true)
            }
            event {
                click { }
            }
        }

        // The sheet is rebuilt only when page width or system font scale changes. Page height is
        // tracked separately by the layout callback.
        vbind({ Pair(pager.pageData.pageViewWidth, page?.systemFontScale) }) {
            val pageWidth = pager.pageData.pageViewWidth
            // Font scales below 1 are raised to 1, so small system text never shrinks cells below
            // their base sizes.
            val fontScale = (page?.systemFontScale?.toFloat() ?: 1f).coerceAtLeast(1f)
            // Example: a 1024-wide page in non-card practice gives sheetWidth 720 and an inset of
            // 152 on each side. A 400-wide page keeps the full 400 with an inset of 0.
            val sheetWidth = pageWidth.coerceAtMost(if (m.isCardPractice) 580f else 720f)
            val inset = (pageWidth - sheetWidth) / 2f
            // Pages at least 768 wide get a floating sheet, with a 32 gap at the top and 32 at the
            // bottom. Narrower pages use a 24 top gap and attach the sheet to the bottom edge.
            val topGap = if (pageWidth >= 768f) 32f else 24f
            var pageHeight = pager.pageData.pageViewHeight

            // Half-height sheet until expanded, never closer to the top than the gap.
            fun sheetTop(): Float =
                if (extended) topGap else max(topGap, pageHeight / 2f)

            View {
                // Keeping a reference to the sheet lets the gesture and layout callbacks move its
                // top edge directly, without rebuilding the vbind.
                val sheet = this
                attr {
                    positionAbsolute()
                    left(inset)
                    right(inset)
                    top(sheetTop())
                    bottom(if (pageWidth >= 768f) 32f else 0f)
                    borderRadius(24f)
                    overflow(true)
                    backgroundColor(Design.paper)
                }
                event {
                    // Height is not part of the vbind key, so this callback re-applies top after a
                    // height change. Example: the height changes from 800 to 600 while collapsed,
                    // so top moves from 400 to 300. If the height is unchanged, nothing is
                    // written.
                    layoutFrameDidChange {
                        if (pager.pageData.pageViewHeight != pageHeight) {
                            pageHeight = pager.pageData.pageViewHeight
                            sheet.attr { top(sheetTop()) }
                        }
                    }
                }
                // Shared by the header's pan callbacks: set on "start" and read on later events of
                // the same drag.
                var panStart = Pair(0f, 0f)
                View {
                    attr {
                        minHeight(56f)
                        flexDirectionRow()
                        alignItemsCenter()
                        paddingLeft(16f)
                        paddingRight(16f)
                    }
                    // This spacer matches the back button's 80-point minimum width, so the flex
                    // title stays centred between them.
                    View { attr { width(80f) } }
                    Text {
                        attr {
                            val title = if (trial) "全部题目" else "题目一览"
                            text(title)
                            accessibility(title)
                            fontSize(17f)
                            fontWeightBold()
                            color(Design.ink)
                            flex(1f)
                            textAlignCenter()
                            setProp("dengkeAccessibilityFocusID", questionPickerHeadingFocusID)
                        }
                    }
                    View {
                        attr {
                            minWidth(80f)
                            minHeight(44f)
                            allCenter()
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("返回题目")
                        }
                        systemText("返回题目", 17f, Design.forest)
                        event {
                            click {
                                // Back is ignored while the controller is busy or this sheet is no
                                // longer the current one.
                                if (current() && !m.busy) m.back()
                            }
                        }
                    }
                    event {
                        // A header drag counts when |dy| > 72 and |dy| > 1.5 × |dx|. Dragging up
                        // expands a collapsed sheet. Dragging down collapses an expanded non-trial
                        // sheet; otherwise it closes through back(). Example: dragging down 100 on
                        // a collapsed sheet closes it. In trial mode any qualifying downward drag
                        // closes the sheet.
                        pan { gesture ->
                            if (gesture.state == "start") {
                                panStart = Pair(gesture.pageX, gesture.pageY)
                            }
                            val vertical = gesture.pageY - panStart.second
                            val horizontal = gesture.pageX - panStart.first
                            if (gesture.state == "end" && current() && !m.busy &&
                                abs(vertical) > 72f &&
                                abs(vertical) > abs(horizontal) * 1.5f
                            ) {
                                // Dragging up on an already expanded sheet falls through both
                                // branches and does nothing.
                                if (vertical < 0 && !extended) {
                                    extended = true
                                    sheet.attr { top(sheetTop()) }
                                } else if (vertical > 0) {
                                    if (extended && !trial) {
                                        extended = false
                                        sheet.attr { top(sheetTop()) }
                                    } else {
                                        m.back()
                                    }
                                }
                            }
                        }
                    }
                }
                List {
                    attr { flex(1f) }
                    val listPadding = 20f
                    // Example: sheetWidth 720 leaves 680 for cells after 20 of padding on each
                    // side.
                    val contentWidth = sheetWidth - listPadding * 2f
                    // Outside trial mode, or when there is no trial session, this list is empty
                    // and the trial renderers are not used.
                    val trialQuestions = if (trial) m.trialSession?.questions() ?: emptyList() else emptyList()
                    // Each cell needs 72 points (88 in trial) times the font scale, plus a
                    // 12-point gap. contentWidth gets one extra gap added because n cells have
                    // only n-1 gaps between them. Example: (680 + 12) / (72 + 12) = 8.2, giving 8
                    // columns. The max with 1 guarantees the require in practicePickerRows holds.
                    val columns = max(
                        1,
                        ((contentWidth + 12f) / ((if (trial) 88f else 72f) * fontScale + 12f)).toInt(),
                    )
                    // Example: (680 - 12 × 7) / 8 = 74.5 points per cell.
                    val cellWidth = (contentWidth - 12f * (columns - 1)) / columns
                    // Rows are computed once for each rebuild of the outer vbind. Version bumps
                    // redraw the existing rows but never change their number or grouping.
                    val rows = ObservableList<PracticePickerRow>().also { rows ->
                        rows.addAll(
                            practicePickerRows(
                                count = if (trial) trialQuestions.size else m.practiceCount(),
                                columns = columns,
                                idGrid = trial || m.practicePickerUsesIDGrid(),
                                sections = {
                                    practicePickerSections(
                                        m.practiceQuestionList(),
                                        m::practicePickerMaterials,
                                    )
                                },
                            ),
                        )
                    }
                    View {
                        attr {
                            width(sheetWidth)
                            paddingLeft(listPadding)
                            paddingRight(listPadding)
                            paddingTop(listPadding)
                            paddingBottom(listPadding)
                        }
                        // The header is redrawn on every version change, so the answered counts
                        // and the shortcut button follow the controller's progress.
                        vbind(version) {
                            if (trial) {
                                renderTrialQuestionHeader(trialQuestions.size)
                            } else {
                                val scopedAnswered = m.practiceAnsweredCount()
                                val scopedTotal = m.practiceCount()
                                // The unanswered count is simply total minus answered, both taken
                                // from the controller's scoped counts.
                                val scopedUnanswered = scopedTotal - scopedAnswered
                                val answered = "已答 $scopedAnswered 题，还有 $scopedUnanswered 题未作答"
                                val hint = if (m.isParentTrial)
                                    "点选任意题，或用上一题、下一题浏览。模拟作答不影响学员的积分、错题本和学习进度。"
                                else
                                    "左右滑动题干或用上一题、下一题浏览；只看题不记错，提交后才记录答案。"
                                View {
                                    attr { accessibility(answered) }
                                    uiText(answered, 16f, bold = true)
                                }
                                View {
                                    attr {
                                        marginTop(listPadding)
                                        accessibility(hint)
                                    }
                                    uiText(hint, 13f, Design.soft)
                                }
                                // Result rows without "questionIndex" map to -1, which matches no
                                // question. firstUnfinished is the lowest question index that has
                                // no result row. It is null once every question has one, and then
                                // the shortcut button is not drawn.
                                val firstUnfinished = m.practiceResultRows().map { it.optInt("questionIndex", -1) }.toSet().let { finished ->
                                    m.practiceQuestionList().indices.firstOrNull { it !in finished }
                                }
                                if (firstUnfinished != null) View {
                                    attr {
                                        marginTop(listPadding)
                                        minHeight(44f)
                                        flexDirectionRow()
                                        alignItemsCenter()
                                        accessibilityRole(AccessibilityRole.BUTTON)
                                        accessibility("去做未答题")
                                    }
                                    symbol(
                                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAE8ElEQVR4nO2bQXITVxRF71sBzQ7MNJM0K4hYAWaYyiDfK0CsILACzAq+NGGKWIHEIGPbg2SKWQHyCpzzZEuxW/27W0ay9RufqltXVbR+1T202hrYpkcaeRTUwqOgFnop6PLy8iU1kFSSgf5nJulc0sTMPtOt9EoQYgaS3hMX08a5pDeImtBJeiMIOS5mSDZlhKQjuhYj2YOcSAXdHf/IvaLXyF7QFuQsqb2TjGTLFuUseYWkCb0iW0Ed5FyQITll9CnXl7z2HJMnpI5zrn1GrzCSHYxtk3NGBoyd07fgvQU1Ib+ROm7dRdkJYmCkgtIk5SzhjII6V/2d9IH3DukF2Qi6HvU3+YWkaJWzhPOCJJdd5YuZDXRNToL+obYix+G8kjohVeac8ZRekIUgxvj/dFCaM9JZzhLOvaTW4JyVl9WLfYUNkQpq5iOb/qA7w7kDSVNS5YKzCnrBXgtiRKSCujFi2BHdCc5+K+kvUuWL5fAMYkCkgjajkyTOPtDV82d1p9zgA2cM6QVG9g4G3EXOkkZJnF1QU1KSOl6Y2UzXGNkrGBCpoDT+QP6X/E5S1Eri7IKakpLU8cVufLwcI3sDAyIVlMblDBgx59qRpD9JihHXHdELuL6gpqQkKV7YjbvHMbIXMCBSQWlWcugFvGekDpK4ruD1lJQkxTsze6sKeyGIAZEKSrMmZwnvHalZ0kfiXzBLkmJsZkE1PLggBkYqKE1SzhLOGKlZUhNjS8hxHlQQwyIVlKZVzhLOGmlzSWNrkOM8mCAGRSooTWc5SzhzpO6SxtYix3kQQQyJVFCajeUs4Wx/5jR9BXDG1kGOc++CGLBLOQU1JSVJMbaOcpx7FcSASAWl2bWcU85+Tnfm3gQxIFJBac7IXslx7kUQAyIVlOaM7FLO2Db4WN1k54IYEKmgNHsrx9mpIAZEKijNXstxdiaIAZEKSrP3cpydCGJApILSZCHH2bogBkQqKE02cpytCmJApILSZCXH2ZogBkQqKE12cpytCGJApILSZCnH+WFBDIhUUJps5Tg/JIgBkQpKk7Uc586CGBCpoDTZy3HuJIgBkQpK0ws5zsaCGBCpoDS9keNsJIgBkQpK0ys5TmdBDIhUUJreyXE6CWJApILS9FKO0yqIAUPqPUnRWzlOoyAGHEj6SlL0Wo7TJuiYek3q6L0cp03Qd6ogVX4KOU5SEEMOqU+kjqcMmNMbwZkFlY0cp0nQMfWaVPnMgEN6IzivoLKS4zQJ+kodaJ0jMxtpAziroKakJCnGtmdyHCNrMMiHnJA6npnZuTrCWQWVpRwnJWhIvSdVzhhS0p3gnILKVo6TEnRC1Y16ZzW/plYHZxRU1nKcNUHXw76TOp4z6JRu5PqM7OU4dYKC6v8K5puZHagF3l9QU1KSFGPLQI5j5BYMnFAvSZUPjBrSa/CeA139gdrhdZoYWyZynDpBl1Qdrxg2oRdwWUm5yENSki6MLSM5zi1BjD6kPpEqFwwr+PeXvPZrBpIOtBljy0yOY2QFAkaq/yXIOXEKchfGlqEcpypopqtnyTZ5g5xjOkuqgk6okvwoF2Qk6Rg558qYqqA59YTchW9k4kHKTD3ByAoEBdV/B0pxRkaSZkg5pXvHLUEOkmZKP4cuyEzcJR6kzOlesybIQdJbXf04/5V8IzNdCZnQPxVGHmngUVALj4Ja+A/3P5RnPKcfYAAAAABJRU5ErkJggg==",
                                        16f,
                                    )
                                    View {
                                        attr { marginLeft(6f) }
                                        uiText("去做未答题", 15f, Design.forest, true)
                                    }
                                    event {
                                        click {
                                            // The jump carries pickerScope, the identity captured
                                            // when this sheet was built.
                                            if (current()) m.choosePracticeQuestion(firstUnfinished, pickerScope)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Rows come from the observable list and are rendered lazily. Each row spans
                    // the full sheet width, with the same side padding as the header.
                    vforLazy({ rows }, 30) { row, index, _ ->
                        View {
                            attr {
                                width(sheetWidth)
                                paddingLeft(listPadding)
                                paddingRight(listPadding)
                            }
                            vbind(version) {
                                when (row) {
                                    is PracticePickerRow.Heading -> View {
                                        attr {
                                            // The first heading sits flush with the top of the
                                            // list; each later heading gets 20 points to separate
                                            // it from the previous section's grid.
                                            marginTop(if (index == 0) 0f else 20f)
                                            marginBottom(12f)
                                        }
                                        uiText("${row.title} · ${row.count} 题", 15f, bold = true)
                                    }
                                    is PracticePickerRow.Questions -> if (trial) {
                                        renderTrialQuestionRow(
                                            m,
                                            trialQuestions,
                                            row.indices,
                                            cellWidth,
                                            fontScale,
                                            current,
                                        )
                                    } else {
                                        // The answered set is rebuilt from result rows each time
                                        // the row redraws, so cell colours and status labels
                                        // change as answers are recorded.
                                        val finished = m.practiceResultRows()
                                            .map { it.optInt("questionIndex", -1) }
                                            .toSet()
                                        practicePickerGrid(m, row.indices, cellWidth, fontScale, finished) { selected ->
                                            if (current()) m.choosePracticeQuestion(selected, pickerScope)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The footer is redrawn on every version change, and the finish button appears
                    // only outside trial mode, once the answered count equals the question count.
                    View {
                        attr {
                            width(sheetWidth)
                            paddingLeft(20f)
                            paddingRight(20f)
                            paddingBottom(20f)
                        }
                        vbind(version) {
                            if (!trial && m.practiceAnsweredCount() == m.practiceCount()) {
                                View {
                                    attr {
                                        marginTop(8f)
                                        minHeight(56f)
                                        borderRadius(18f)
                                        backgroundColor(Design.deep)
                                        allCenter()
                                        accessibilityRole(AccessibilityRole.BUTTON)
                                        accessibility("完成练习")
                                    }
                                    uiText("完成练习", 17f, Color.WHITE, true)
                                    event {
                                        click {
                                            // Finishing carries the scope captured when the sheet
                                            // was built, like question selection.
                                            if (current()) m.finishPracticeFromPicker(pickerScope)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one horizontal row of question cells. Each cell shows the one-based number, the type title
 * and the answered status, all sharing one colour. A cell's background marks answered questions,
 * and a forest-coloured border marks the question currently open. Tapping a cell passes its
 * question index to select.
 */
private fun ViewContainer<*, *>.practicePickerGrid(
    m: LearningController,
    indices: List<Int>,
    cellWidth: Float,
    fontScale: Float,
    done: Set<Int>,
    select: (Int) -> Unit,
) {
    // The text column is the cell width minus 6 points of padding on each side, never less than 1.
    // Example: 74.5 gives 62.5.
    val number = (cellWidth - 12f).coerceAtLeast(1f)
    // Minimum line heights grow with the font scale, so enlarged text keeps its vertical space
    // inside the 88-point minimum cell.
    val numberHeight = fontScale * 24f
    val labelHeight = fontScale * 16f
    View {
        attr {
            flexDirectionRow()
            marginBottom(12f)
        }
        for ((column, questionIndex) in indices.withIndex()) {
            // Every index in the row must be a valid position in practiceQuestionList, or this
            // lookup fails.
            val question = m.practiceQuestionList()[questionIndex]
            val answered = questionIndex in done
            val selected = questionIndex == m.practiceIndex
            val type = questionTypeTitle(question)
            val status = if (answered) "已作答" else "未作答"
            val content = if (answered) Design.forest else Design.soft
            View {
                attr {
                    width(cellWidth)
                    minHeight(88f)
                    padding(6f)
                    // The last cell has no right margin, so a full row measures cellWidth × n + 12
                    // × (n − 1), which equals the content width computed in the sheet.
                    marginRight(if (column < indices.lastIndex) 12f else 0f)
                    borderRadius(16f)
                    allCenter()
                    backgroundColor(if (answered) Design.mintSoft else Color.WHITE)
                    // Unselected cells still get a 2-point border, in transparent colour, so
                    // selecting a cell does not change its size.
                    border(Border(2f, BorderStyle.SOLID, if (selected) Design.forest else Color.TRANSPARENT))
                    accessibilityRole(AccessibilityRole.BUTTON)
                    // The cell carries the complete spoken label, and its inner text column is
                    // hidden from accessibility, so a screen reader announces each question once.
                    accessibility("第 ${questionIndex + 1} 题，$type，$status")
                    setProp("dengkeAccessibilitySelected", selected)
                }
                View {
                    attr {
                        width(number)
                        alignItemsCenter()
                        setProp("dengkeAccessibilityHidden", true)
                    }
                    Text {
                        attr {
                            text("${questionIndex + 1}")
                            width(number)
                            fontSize(20f)
                            fontFamily("PlusJakartaSans-Bold")
                            fontWeight700()
                            color(content)
                            minHeight(numberHeight)
                            textAlignCenter()
                        }
                    }
                    Text {
                        attr {
                            text(type)
                            width(number)
                            fontSize(11f)
                            fontFamily("PlusJakartaSans-SemiBold")
                            fontWeight600()
                            color(content)
                            marginTop(6f)
                            minHeight(labelHeight)
                            textAlignCenter()
                        }
                    }
                    Text {
                        attr {
                            text(status)
                            width(number)
                            fontSize(11f)
                            fontFamily("PlusJakartaSans-Regular")
                            color(content)
                            marginTop(6f)
                            minHeight(labelHeight)
                            textAlignCenter()
                        }
                    }
                }
                event { click { select(questionIndex) } }
            }
        }
    }
}

/** The trial sheet's header: how many questions the simulated round holds. */
private fun ViewContainer<*, *>.renderTrialQuestionHeader(count: Int) {
    val title = "共 $count 题"
    val hint = "点选任意题查看并模拟作答。模拟作答不影响学员的积分、错题本和学习进度。"
    View {
        attr { accessibility(title) }
        uiText(title, 16f, bold = true)
    }
    View {
        attr {
            marginTop(20f)
            accessibility(hint)
        }
        uiText(hint, 13f, Design.soft)
    }
}

/**
 * One row of trial question cells, drawn like practicePickerGrid's: a cell is answered when the
 * trial round holds a result for it and selected when it is the question the trial shows. A tap
 * selects that question in the trial session while current() holds.
 */
private fun ViewContainer<*, *>.renderTrialQuestionRow(
    m: LearningController,
    questions: List<Pair<JSONObject, JSONObject>>,
    indices: List<Int>,
    cellWidth: Float,
    fontScale: Float,
    current: () -> Boolean,
) {
    val session = m.trialSession ?: return
    val number = (cellWidth - 12f).coerceAtLeast(1f)
    val selectedQuestion = session.selectedQuestion()
    View {
        attr {
            flexDirectionRow()
            marginBottom(12f)
        }
        for ((column, questionIndex) in indices.withIndex()) {
            val (task, question) = questions.getOrNull(questionIndex) ?: continue
            // The ids are read the same way LearningTrialSession reads them.
            val taskID = task.optString("")
            val id = question.optString("")
            val answered = session.result(taskID, id) != null
            val selected = selectedQuestion != null && selectedQuestion.toString() == question.toString()
            val type = questionTypeTitle(question)
            val status = if (answered) "已作答" else "未作答"
            val content = if (answered) Design.forest else Design.soft
            View {
                attr {
                    width(cellWidth)
                    minHeight(88f)
                    padding(6f)
                    marginRight(if (column < indices.lastIndex) 12f else 0f)
                    borderRadius(16f)
                    allCenter()
                    backgroundColor(if (answered) Design.mintSoft else Color.WHITE)
                    border(Border(2f, BorderStyle.SOLID, if (selected) Design.forest else Color.TRANSPARENT))
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("第 ${questionIndex + 1} 题，$type，$status")
                }
                Text {
                    attr {
                        text("${questionIndex + 1}")
                        width(number)
                        fontSize(20f)
                        fontWeight700()
                        color(content)
                        minHeight(fontScale * 24f)
                        textAlignCenter()
                    }
                }
                Text {
                    attr {
                        text(status)
                        width(number)
                        fontSize(11f)
                        color(content)
                        marginTop(6f)
                        minHeight(fontScale * 16f)
                        textAlignCenter()
                    }
                }
                event { click { if (current()) session.select(taskID, id) } }
            }
        }
    }
}

/**
 * Draws the practice navigation bar, and only while the screen is "practice". The whole bar
 * receives the swipe handler from practiceSwipe. The previous and next sides use flex 1, so the
 * progress control stays centred. Parent practice switches the bar to the parent colour set and
 * adds side padding.
 */
internal fun ViewContainer<*, *>.renderPracticeBrowsing(m: LearningController) {
    if (m.screen != "practice") return

    View {
        // Clicks compare against this identity through isCurrent, so a bar left over from an
        // earlier picker state ignores taps.
        val scope = m.practicePickerIdentity()
        val swipe = practiceSwipe(m)
        val parentPractice = showsDraftExperienceNotice(m)
        val practiceText = if (parentPractice) Design.parent else Design.forest
        val practiceMuted = if (parentPractice) Design.parentSoft else Design.soft
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingTop(6f)
            paddingBottom(6f)
            if (parentPractice) {
                paddingLeft(20f)
                paddingRight(20f)
            }
            backgroundColor(if (parentPractice) Design.parentPaper else Design.paper)
        }
        event { pan(swipe) }

        View {
            // canGoBack is evaluated when the bar is built and drives both the faint colour and
            // the click guard. The click itself steps back from the live index.
            val canGoBack = m.practiceIndex > 0
            attr {
                flex(1f)
                flexDirectionRow()
                alignItemsCenter()
                minHeight(44f)
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility("上一题")
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABn0lEQVR4nO3awU2CQRTE8Z0KxA7oTKwArUDpACsQSqMC6QDnhZMJH4/L7s6L808m7/47bhbN3c1ASQZKMlCSgZIMlGSgJAMlGSjJQEkGSjJQkoGSDJRkoKQyQJfLZcXzwW3atQOAd96uVQL65tm0v30R6Y23WyWAFnCiM4GeebslD3QHJzoBWLeOgZMtwYl2AD5bx2SBHsA5Ati0zkkCqeBEckBKOJEUkBpOJAOkiBNJAKniRNOBlHGiqUDqONE0oAo40RSgKjjRcKBKONFQoGo40TCgijjREKCqOFF3IOLsebbcUkeI4kQjgH54VtytjhDGiUYAnXmeuFvFw/srr2zgukagPc+WW0oaCVz3iHRorb1wS8kigRtSVSRww6qIBG5o1ZDADa8SErgpVUECN60KSOCmpo4EbnrKSOAkUkUCJ5MiEjip1JDAyaWEBE4yFSRwsj2A5D+KCZL/KEZ3kE4A1q1j4Eq0gLTDf/2jeCsi7Xk27dq+N05UCmhGBkoyUJKBkgyUZKAkAyUZKMlASQZKMlCSgZIMlGSgJAMl/QLNltJJTmgA/AAAAABJRU5ErkJggg==",
                13f,
                if (canGoBack) practiceText else Design.faint,
            )
            View {
                attr { marginLeft(5f) }
                courseText(
                    "上一题",
                    13f,
                    if (!canGoBack) Design.faint else practiceText,
                    "SemiBold",
                )
            }
            event {
                click { if (isCurrent(m, scope) && canGoBack) m.browsePractice(m.practiceIndex - 1) }
            }
        }

        View {
            attr {
                minHeight(44f)
                allCenter()
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility("题目一览，已答 ${m.practiceAnsweredCount()} / ${m.practiceCount()} 题")
                setProp("dengkeAccessibilityFocusID", questionPickerProgressFocusID)
            }
            // The current question counts as answered when any result row carries its index.
            val completed = m.practiceResultRows().any { it.optInt("questionIndex", -1) == m.practiceIndex }
            courseText(
                if (completed) "已作答" else "未作答",
                13f,
                practiceText,
                "Bold",
            )
            uiText("已答 ${m.practiceAnsweredCount()} / ${m.practiceCount()} 题", 11f, practiceMuted)
            event {
                click {
                    // Opening the picker passes the progress focus ID, the same one this control
                    // sets on itself.
                    if (isCurrent(m, scope)) {
                        (pager as LearningPage).openQuestionPicker(m, questionPickerProgressFocusID)
                    }
                }
            }
        }

        View {
            // Example: with 10 questions, index 9 gives 10 < 10, which is false, so the next
            // control is faint and its click does nothing.
            val canGoForward = m.practiceIndex + 1 < m.practiceCount()
            attr {
                flex(1f)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentFlexEnd()
                minHeight(44f)
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility("下一题")
            }
            courseText("下一题", 13f, if (canGoForward) practiceText else Design.faint, "SemiBold")
            View {
                attr { marginLeft(5f) }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    13f,
                    if (!canGoForward) Design.faint else practiceText,
                )
            }
            event {
                click { if (isCurrent(m, scope) && canGoForward) m.browsePractice(m.practiceIndex + 1) }
            }
        }
    }
}

/**
 * Applies the same screen, busy and identity checks as the swipe handler, but not the index check;
 * callers compute indices from the live practiceIndex.
 */
private fun isCurrent(
    m: LearningController,
    scope: String,
): Boolean = m.screen == "practice" && !m.busy && scope == m.practicePickerIdentity()

/**
 * Groups questions into sections by their reading materials, or by skill when a question has none.
 * Only adjacent questions merge, so a group that reappears later starts a new section. Example:
 * the skills meaning, meaning, spelling, meaning give the sections [0, 1], [2] and [3]. Titles
 * name the skill, or for material groups, the listening or reading kind followed by the material
 * titles.
 */
internal fun practicePickerSections(
    questions: List<JSONObject>,
    materialsAt: (Int) -> List<JSONObject>,
): List<PracticePickerSection> {
    val sections = mutableListOf<PracticePickerSection>()
    var active: String? = null
    var indices = mutableListOf<Int>()
    questions.indices.forEach { questionIndex ->
        val question = questions[questionIndex]
        // Sorting by "id" makes the group key independent of the order in which materials are
        // listed. The key is the serialized JSON of each material.
        val materials = readingMaterials(question, materialsAt(questionIndex)).sortedBy { it.optString("id") }
        val group = materials.joinToString("|") { it.toString() }
            .ifEmpty { "skill/${question.optString("skill")}" }
        if (group != active) {
            active = group
            val title = if (materials.isEmpty()) {
                when (question.optString("skill")) {
                    "meaning" -> "词义"
                    "spelling" -> "拼写"
                    "listening" -> "听力"
                    "reading" -> "阅读"
                    else -> "综合练习"
                }
            } else {
                // A single audio material labels the whole group as listening; otherwise it is
                // labelled as reading.
                val skill = if (materials.any { it.optString("kind") == "audio" }) "听力" else "阅读"
                "$skill · ${materials.joinToString("、") { it.optString("title") }}"
            }
            // The section is added holding this same mutable list, so the questions appended after
            // it, until the group changes, land in that section.
            indices = mutableListOf()
            sections.add(PracticePickerSection(title, indices))
        }
        indices.add(questionIndex)
    }
    return sections
}

/**
 * Flattens the picker into display rows, with each row holding at most columns indices. With
 * idGrid, it numbers 0 until count without headings. Otherwise each section emits a heading,
 * followed by its indices in chunks. The sections lambda is called only in the second case.
 * Example: count 10 with 4 columns gives [0–3], [4–7] and [8, 9].
 */
internal fun practicePickerRows(
    count: Int,
    columns: Int,
    idGrid: Boolean,
    sections: () -> List<PracticePickerSection>,
): List<PracticePickerRow> {
    // A zero or negative column count throws IllegalArgumentException here, before any rows are
    // built.
    require(columns > 0)
    val rows = mutableListOf<PracticePickerRow>()
    fun add(indices: List<Int>) {
        indices.chunked(columns).forEach { rows.add(PracticePickerRow.Questions(it)) }
    }
    if (idGrid) {
        add((0 until count).toList())
    } else {
        sections().forEach { section ->
            rows.add(PracticePickerRow.Heading(section.title, section.indices.size))
            add(section.indices)
        }
    }
    return rows
}

/**
 * The plain numbered grid is used only for history practice with more than 32 questions. Example:
 * 33 uses it, while 32 keeps section headings.
 */
internal fun practicePickerUsesIDGrid(
    history: Boolean,
    count: Int,
): Boolean = history && count > 32
