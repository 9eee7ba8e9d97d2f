/*
 * LearningPage is a Kuikly pager that draws the learning screens (home, course, course overview,
 * history, draft actions, parent controls and the active task) from the state a LearningController
 * exposes. Each render helper sets width and padding from the page width, then hands drawing to a
 * shared render function. renderTask checks controller state in a fixed order and draws only the
 * first match: conflict, trial result, review feedback, complete phase, study phase, pending
 * submission, then the current question. The single resultState and the resultVersion counter
 * carry the challenge-results view across re-renders. restoreNotebookReturnOffset relies on a
 * caller-owned flag so its scroll happens at most once.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.TouchParams
import com.tencent.kuikly.core.directives.BindDirectivesView
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref

class LearningPage : Pager() {
    /**
     * Created once per page instance and passed to every renderChallengeResults call, so that
     * view's state is not rebuilt on each render.
     */
    private val resultState = ResultUIState()

    private fun restoreNotebookReturnOffset(
        restored: Ref.BooleanRef,
        notebookReturn: OriginalQuestionReturn,
        list: ListView<*, *>,
        page: LearningPage,
        controller: LearningController,
        frame: Frame
    ) {
        // Scroll back to the saved offset only once, after the list has been laid out.
        if (!restored.element && frame.height > 0f && currentNotebookReturn(controller, notebookReturn)) {
            // The flag is set before scrolling, so any later layout pass, including one the scroll
            // itself triggers, finds it already true and skips the block.
            restored.element = true
            // This jumps with no animation to the saved vertical offset and resets the horizontal
            // offset to 0.
            list.setContentOffset(0f, notebookReturn.offset, false)
            // The lambda re-runs the currentNotebookReturn check when it is called, so focus
            // restoration can confirm the return is still current at that later time.
            page.restoreReadingReturnFocus(controller) { currentNotebookReturn(controller, notebookReturn) }
        }
    }

    private fun DivView.renderHomeContent(controller: LearningController, page: LearningPage) {
        attr {
            width(homeLayoutWidth(page.pagerData.pageViewWidth))
            alignSelfCenter()
        }
        // contentVersion is passed as a lambda, so renderHome reads the value at the time it
        // evaluates it rather than the value at this call.
        renderHome(controller) { page.contentVersion }
    }

    private fun DivView.renderCourseContent(controller: LearningController, page: LearningPage) {
        attr {
            // This is the page width minus the inset on both sides; for example, a 1200 page with
            // an inset of 40 gives 1120, which the cap below cuts to 1080, or to 720 when a course
            // download is needed.
            val available = page.pagerData.pageViewWidth - 2 * homeInset(page.pagerData.pageViewWidth)
            width(
                minOf(
                    available,
                    if (controller.needsCourseDownload()) 720f
                    else 1080f
                )
            )
            alignSelfCenter()
            // Pages 768 wide or wider get 16 of top padding; narrower pages get 8.
            paddingTop(if (page.pagerData.pageViewWidth >= 768f) 16f else 8f)
        }
        renderCourse(controller)
    }

    private fun BindDirectivesView.renderDraftActions(controller: LearningController, page: LearningPage) {
        // The flag is true only when the opened revision ID is non-empty.
        renderDraftExperience(
            controller,
            page.source.parentLibrary.editing.openedRevisionID.isNotEmpty()
        )
        // The cancellation action appears only on the "draftExperience" screen, under the draft
        // experience.
        if (controller.screen == "draftExperience") {
            renderDraftCancellationAction(page.source)
        }
    }

    private fun DivView.renderCourseOverviewContent(
        controller: LearningController,
        pageWidth: Float,
        compactWidth: Boolean
    ) {
        attr {
            width(coursePracticeContentWidth(pageWidth))
            alignSelfCenter()
            // Compact widths get more top padding here (12 against 4), the opposite of the history
            // layout.
            paddingTop(if (compactWidth) 12f else 4f)
        }
        renderCourseOverview(controller)
    }

    private fun DivView.renderHistoryContent(
        screen: String,
        controller: LearningController,
        compactWidth: Boolean,
        pageWidth: Float
    ) {
        attr {
            // The clamp keeps the width between 1 and 1080, so an inset wider than half the page
            // gives 1 instead of a negative width.
            width((pageWidth - 2 * homeInset(pageWidth)).coerceIn(1f, 1080f))
            paddingTop(if (compactWidth) 6f else 0f)
        }
        // Any screen other than "historyDays" falls through to the single-day view.
        if (screen == "historyDays") renderHistoryDays(controller, compactWidth)
        else renderHistoryDay(controller, compactWidth)
    }

    private fun BindDirectivesView.renderDraftPublication(controller: LearningController, page: LearningPage) {
        renderDraftPublicationAction(
            controller,
            !page.source.parentLibrary.author.cancellation.busy
        ) { page.source.parentTrial.openDraftPublication() }
    }

    private fun DivView.renderParentActions(controller: LearningController, page: LearningPage) {
        attr {
            // Page width minus 40, clamped to 240–400: a 320 page gives 280, a 600 page gives 400,
            // and a 200 page gives 240.
            width((pagerData.pageViewWidth - 40f).coerceIn(240f, 400f))
            alignSelfCenter()
            paddingTop(12f)
            paddingBottom(12f)
            backgroundColor(Design.parentPaper)
        }
        renderChallengeActions(controller, { page.parentDigits })
    }

    private fun endParentDrag(
        parentGate: LearningParentExitDrag,
        page: LearningPage,
        parameters: TouchParams
    ) {
        // Both drag endings pass the page's loadingReducedMotion setting to the gate.
        parentGate.end(
            parameters.pointerId,
            parameters.pageX,
            parameters.pageY,
            parameters.touches.size,
            page.loadingReducedMotion
        )
    }

    private fun cancelParentDrag(parentGate: LearningParentExitDrag, page: LearningPage) {
        parentGate.cancel(page.loadingReducedMotion)
    }

    /**
     * Every branch returns after drawing, so each render shows exactly one state;
     * revealMaterialCenter is only passed through to renderQuestion.
     */
    private fun ViewContainer<*, *>.renderTask(
        controller: LearningController,
        revealMaterialCenter: Boolean = true
    ) {
        val task = controller.displayTask()
        // The conflict check comes first, so it overrides results, feedback and every phase below.
        if (controller.conflict) {
            card(Design.sunSoft) {
                View {
                    // The accessibility text joins the three visible labels into a single
                    // announcement.
                    attr { accessibility("进度有变化。${if (task.optBoolean("isReset")) "家长已重新安排这门课，这轮的作答不再计分。" else "原来的答案已保留，请核对下方进度。"}已答 ${task.optInt("submittedCount")} / ${task.optInt("roundCount")} 题") }
                    label("进度有变化", 24f, Design.ink, true)
                    label(if (task.optBoolean("isReset")) "家长已重新安排这门课，这轮的作答不再计分。" else "原来的答案已保留，请核对下方进度。")
                    label("已答 ${task.optInt("submittedCount")} / ${task.optInt("roundCount")} 题")
                }
                // When server progress can be used, the user is offered the action to accept it;
                // otherwise a notice says the round is no longer valid.
                if (controller.canUseServerProgress) {
                    View {
                        attr {
                            marginBottom(12f)
                            width(320f)
                            // This cap shrinks the 320 width on narrow pages; for example, a 360
                            // page allows 288.
                            maxWidth(pager.pageData.pageViewWidth - 72f)
                        }
                        quizAction(
                            "按最新进度继续",
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB8ElEQVR4nO3YwW0TYRCG4X+gALsPTtABlbBUYFFBKGE7IO6EDuBEG3YFOO8oOUSRnbFX8s430rzSp7laj/f02+jerYGCGiiogYIaKKiBghooqIGCGiiogYIaKKiBgiSATqfTlvPApvHco5n94KanAjRzdux1jvSdm5qx9AA6cLbsbelIxtID6MjZsHOlIhlLD6CZs2OXSkMyJhFIj2OMb+xSKUjGZFJEMiaVGpIxuZSQjEmmgmRMNgUkY9JlIxmTLxPJWImykIyVKQPJWKnWRjJWrjWRjJVsLSRjZVsDyVjp7o1krHz3RDJ2U/yYLeeBTeP8M6lq/0D6xL2pJUAz573XP+X+gPSFe3VLgA6cLavYCaAP3KtbAnTkbFjF/gP0kXt1S4Bmzo5V7DdAX7lXZ+zmXpCmUetL+gvOZ+5NLQJSiz/sF2cal9ub2TQWVB7onjheaaB743hlgdbA8UoCrYXjlQNaE8crBbQ2jlcGKAPHKwGUhePJA2XieNJA2TieLJACjicJpILjyQEp4XhSQGo4ngyQIo4nAQSOP8Dt2KX2loDjqQAdOFt2rr0l4XgqQEfOhr1tb4k4ngrQzNmx1+0tGceTAPJekKbx3AzOzyGQDJBqDRTUQEENFNRAQQ0U1EBBDRTUQEENFNRAQQ0U9ARtXfBJNd+6OwAAAABJRU5ErkJggg==",
                            false,
                            !controller.busy
                        ) { controller.acceptServerProgress() }
                    }
                }
                else Text {
                    attr {
                        text("这轮任务已失效，请返回课程。")
                        fontSize(17f)
                        color(Design.ink)
                        accessibility("这轮任务已失效，请返回课程。")
                        marginBottom(10f)
                    }
                }
            }
            return
        }
        if (controller.trialResult != null) {
            // With a trial result but no current question, nothing is drawn.
            val question = controller.currentQuestion() ?: return
            renderQuestion(controller, question, task.objects("materials"), revealMaterialCenter)
            return
        }
        if (controller.reviewFeedback != null) {
            val question = controller.currentQuestion()
            if (question != null) renderQuestion(
                controller,
                question,
                task.objects("materials"),
                revealMaterialCenter
            )
            return
        }
        // In the complete phase, the "continue" card is shown until the activity is revealed, and
        // the results are shown after that.
        if (task.optString("phase") == "complete") {
            if (!controller.activityRevealed()) {
                card(Design.mintSoft) {
                    label("继续完成这次挑战", 24f, Design.ink, true)
                    label("全部答完后，一起看答案和成绩。", 16f, Design.soft)
                    button("继续作答", primary = true, enabled = !controller.busy) {
                        controller.continueVocabularyActivity()
                    }
                }
                return
            }
            // The callback bumps resultVersion, and the results view reads it through the lambda,
            // so it sees each increment.
            renderChallengeResults(controller, resultState, { resultVersion }) {
                resultVersion += 1
            }
            return
        }
        // The study phase means the quiz is not ready yet, and retrying resumes the task by its
        // id.
        if (task.optString("phase") == "study") {
            label("原测验尚未准备好，请联网后重试。", 18f, Design.soft)
            button("重试", primary = true, enabled = !controller.busy) {
                controller.resumeTask(task.optString("id"))
            }
            return
        }
        // Pending is checked only after the phase checks, so a complete or study phase hides the
        // saved-answer card.
        if (controller.pending) {
            card(Design.sunSoft) {
                label("答案已保存", 25f, Design.ink, true)
                label("联网后确认这道题，再继续作答。", 16f, Design.soft)
                button("重试提交", primary = true, enabled = !controller.busy) {
                    controller.retry()
                }
            }
            return
        }
        // This fallback shows only when no earlier state matched and there is no current question.
        val question = controller.currentQuestion() ?: run {
            label("暂时没有可显示的题目，请返回课程刷新。")
            return
        }
        renderQuestion(controller, question, task.objects("materials"), revealMaterialCenter)
    }
}
