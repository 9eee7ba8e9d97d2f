/*
 * Builds a learning screen pager by handing each region (reading or plain question surfaces, the
 * parent gate and parent lists, report blocks, scratch paper) to helper render functions. Those
 * helpers get lambdas that read version counters, and bumping a counter redraws the views bound to
 * it. The scratch paper's size and position set the question area's size: the paper sits beside
 * the quiz on wide screens and below it otherwise, and quizWidth and quizHeight subtract whatever
 * it takes. Scroll offsets are restored once per layout through a BooleanRef guard and a matching
 * scroll identity.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.BindDirectivesView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref
import kotlin.math.min

/**
 * Pager for the learning screen; it keeps the report refresh view and one reading state that every
 * question render shares.
 */
class LearningPage : Pager() {
    /**
     * Assigned through the refreshRef callback when renderReportBlock builds the report layout;
     * null until then.
     */
    private var reportRefresh: RefreshView? = null

    /**
     * A single instance, so the plain question header and the reading layout see the same reading
     * state.
     */
    private val readingState = ReadingUIState()

    /**
     * When the header asks for a redraw, contentVersion goes up, and every binding that reads it
     * re-renders.
     */
    private fun ViewContainer<*, *>.renderPlainQuestionHeader(m: LearningController, surface: ReadingSurface) {
        renderQuestionHeader(
            parent = this,
            m = m,
            question = surface.question,
            materialGroups = surface.materials,
            state = readingState,
            renderRequests = {
                contentVersion += 1
            }
        )
    }

    private fun ViewContainer<*, *>.renderPlainQuestionAnswers(m: LearningController, surface: ReadingSurface) {
        renderQuestionAnswers(
            parent = this,
            m = m,
            question = surface.question
        )
    }

    /**
     * Padding example: on parentAssignment a 800 wide page gets 24 and a 600 wide page gets 12.
     * Any other page at 800 wide gets 12 unless it is parentStorage. Narrow pages other than
     * parentAssignment set no top padding.
     */
    private fun DivView.renderParentBody(viewport: StudyVideoViewport?, m: LearningController, page: LearningPage) {
        attr {
            width(parentDetailBodyWidth(page.pagerData.pageViewWidth))
            // 布置页在宽屏上顶边距加大；宽屏下除存储页外统一 12。
            if (m.parent.page == "parentAssignment") paddingTop(if (page.pagerData.pageViewWidth >= 768f) 24f else 12f)
            else if (page.pagerData.pageViewWidth >= 768f && m.parent.page != "parentStorage") paddingTop(12f)
        }
        // With a video viewport, course contents bind to contentVersion; without one, the library
        // and reward lists bind to their own input counters.
        if (viewport != null) {
            renderParentCourseContents(m, viewport) { page.contentVersion }
        } else {
            renderParentContents(m, { page.parentLibraryInputVersion }, { page.parentRewardInputVersion })
        }
    }

    /**
     * The ref starts false, so the offset is applied only on the first frame whose identity
     * matches. The viewport, if any, refreshes on every frame.
     */
    private fun onParentScrollFrame(ref: Ref.BooleanRef, identity: String?, page: LearningPage, scroller: ListView<*, *>, offset: Float, viewport: StudyVideoViewport?, frame: Frame) {
        // 仅在首次布局时恢复一次滚动位置。
        if (!ref.element && identity == page.parentScrollIdentity) {
            scroller.setContentOffset(0f, offset, false)
            ref.element = true
        }
        viewport?.refresh()
    }

    private fun DivView.renderParentList(m: LearningController, page: LearningPage) {
        attr {
            positionAbsolute()
            left(0f); right(0f); top(0f); bottom(0f)
            backgroundColor(Design.parentPaper)
        }
        List {
            attr { flex(1f) }
            View {
                attr {
                    width(page.pagerData.pageViewWidth)
                    alignItemsCenter()
                }
                View {
                    attr {
                        paddingBottom(24f)
                        // Gate column width is 40 less than the page, capped at 400: a 360 page
                        // gives 320 and a 500 page gives 400.
                        width((page.pagerData.pageViewWidth - 40f).coerceAtMost(400f))
                    }
                    renderParentGateSection(m, page)
                }
            }
        }
        // Phone actions appear only for the phone and unlock gates. They re-render whenever
        // parentGateStateVersion changes.
        if (m.parent.gate in listOf("phone", "unlock")) {
            View {
                attr {
                    width((page.pagerData.pageViewWidth - 40f).coerceAtMost(400f))
                    alignSelfCenter()
                    paddingTop(12f)
                    paddingBottom(12f)
                }
                vbind({ page.parentGateStateVersion }) {
                    val view = this
                    view.renderParentPhoneActions(m)
                }
            }
        }
    }

    /**
     * onDigits edits the controller first and then copies its resulting input back, so the page
     * shows what parent.edit kept. The version is bumped last so the bound views redraw.
     */
    private fun ViewContainer<*, *>.renderParentGateSection(m: LearningController, page: LearningPage) {
        renderParentGate(
            parent = this,
            m = m,
            digits = { page.parentDigits },
            seconds = { page.parentSeconds },
            uiVersion = { page.parentGateStateVersion },
            onDigits = { value ->
                m.parent.edit(value)
                page.parentDigits = m.parent.input
                page.parentGateStateVersion += 1
            }
        )
    }

    /**
     * A refresh is allowed only when the scroll identity matches, the screen is still the stored
     * one, and the user has access.
     */
    internal fun canRefresh(identity: String?, m: LearningController, stored: String?): Boolean = identity == dataScrollIdentity && m.screen == stored && m.learningData.hasAccess

    /**
     * For a matching screen, root screens refresh learning data and other screens refresh the
     * parent history. On a mismatch the spinner is ended at once so it does not hang.
     */
    private fun onDataRefreshed(identity: String?, m: LearningController, stored: String?, history: LearningParentHistory, refresh: RefreshView) {
        if (identity == dataScrollIdentity && m.screen == stored) {
            if (stored in LearningData.roots) m.learningData.refresh() else history.refresh()
        } else refresh.endRefresh()
    }

    /**
     * Same one-time offset restore as the parent list, keyed to dataScrollIdentity and with no
     * viewport refresh.
     */
    private fun onDataScrollFrame(ref: Ref.BooleanRef, identity: String?, page: LearningPage, scroller: ListView<*, *>, offset: Float, frame: Frame) {
        if (!ref.element && identity == page.dataScrollIdentity) {
            scroller.setContentOffset(0f, offset, false)
            ref.element = true
        }
    }

    private fun BindDirectivesView.renderReportBlock(m: LearningController, stored: String?) {
        renderReportLayout(
            parent = this,
            m = m,
            stored = stored,
            revision = { reportContentVersion },
            refreshRef = { reportRefresh = it }
        )
    }

    /**
     * A parent trial loses 110 to its banner: an 800 tall page leaves 690.
     */
    private fun viewportHeight(m: LearningController): Float = pagerData.pageViewHeight - (if (m.isParentTrial) 110f else 0f)

    /**
     * Paper goes beside the quiz only if the content viewport is at least 1000 and wider than the
     * page is tall: 1200 by 800 qualifies, 1200 by 1300 does not.
     */
    private fun scratchBeside(m: LearningController): Boolean = contentViewport(m, this) >= 1000f && contentViewport(m, this) > pagerData.pageViewHeight

    private fun scratchVisible(paper: LearningScratchPaper, m: LearningController): Boolean {
        // 读取草稿纸版本，让依赖此结果的绑定随之刷新。
        scratchRevision
        // Paper shows only if it is open and the content is at least 380 wide. Below the quiz it
        // also needs at least 430 of viewport height.
        return paper.open && (scratchBeside(m) || viewportHeight(m) >= 430f) && contentViewport(m, this) >= 380f
    }

    /**
     * Forty percent of the content width, capped at 470: 1000 gives 400 and 1200 gives 470.
     */
    private fun paperWidth(m: LearningController): Float = min(470f, contentViewport(m, this) * 0.4f)

    /**
     * A 690 viewport gives (690 - 56) * 0.43 = 272.62, under the 430 cap.
     */
    private fun paperHeight(m: LearningController): Float = min(430f, (viewportHeight(m) - 56f) * 0.43f)

    // 草稿纸并排显示时，题目区宽度扣掉草稿纸宽度和间距。
    internal fun quizWidth(horizontal: Boolean, paper: LearningScratchPaper, m: LearningController): Float = if (scratchVisible(paper, m) && scratchBeside(m)) contentViewport(m, this) - paperWidth(m) - (if (horizontal) 12f else 52f) else contentViewport(m, this)

    // 题目区高度：可用视口减去下方草稿纸占用的高度。
    internal fun quizHeight(m: LearningController, paper: LearningScratchPaper): Float = viewportHeight(m) - (if (scratchVisible(paper, m) && !scratchBeside(m)) paperHeight(m) + 8f else 0f)

    /**
     * A null readingSurface selects the plain layout. Otherwise questionContent renders a task or
     * a practice, and any other stored value renders nothing.
     */
    private fun DivView.renderReadingSurface(m: LearningController, readingSurface: ReadingSurface?, surface: ReadingSurface, horizontal: Boolean, paper: LearningScratchPaper, stored: String?) {
        attr { flex(1f) }
        if (readingSurface != null) {
            renderReadingLayout(
                parent = this,
                m = m,
                reading = surface,
                state = readingState,
                quizWidth = { quizWidth(horizontal, paper, m) },
                quizHeight = { quizHeight(m, paper) },
                readingVersion = { readingVersion },
                contentVersion = { contentVersion },
                inputVersion = { answerInputVersion },
                writingPause = { readingVersion += 1 },
                questionContent = { _ ->
                    when (stored) {
                        "task" -> renderTask(m, showMaterials = false)
                        "practice" -> renderPractice(m, showMaterials = false, state = readingState) { contentVersion += 1 }
                    }
                }
            )
        } else {
            renderPlainQuestionLayout(
                parent = this,
                question = surface.question,
                quizWidth = { quizWidth(horizontal, paper, m) },
                revision = { contentVersion },
                renderHeader = { renderPlainQuestionHeader(m, surface) },
                renderAnswers = { renderPlainQuestionAnswers(m, surface) }
            )
        }
    }

    /**
     * Beside the quiz the panel gets a fixed width and a 12 left gap; below it the panel stretches
     * across and gets a fixed height.
     */
    private fun DivView.renderScratchPanel(paper: LearningScratchPaper, m: LearningController) {
        attr {
            if (scratchBeside(m)) {
                width(paperWidth(m))
                marginLeft(12f)
            } else {
                alignSelfStretch()
                height(paperHeight(m))
            }
            marginBottom(8f)
        }
        // The paper re-renders whenever scratchRevision changes.
        renderScratchPaper(paper) { scratchRevision }
    }

}
