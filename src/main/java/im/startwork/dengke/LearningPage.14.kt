/*
 * Lays out the learning screen named by a render key inside a Kuikly pager. learningBody first
 * sizes and centres the body from the page width and whether the draft sidebar is shown. It then
 * hooks layout-change events for a retained scroll position and an original-question return.
 * Finally it hands the body to one renderer per key. Most renderers sit inside vbind blocks keyed
 * on version counters or page width, so bumping a counter or resizing the page rebuilds only that
 * subtree.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.View
import kotlin.jvm.internal.Ref

class LearningPage : Pager() {
    /**
     * Held for the page's lifetime rather than per call, so the history-result renderer keeps the
     * same state object across every rebuild of the body.
     */
    private val resultState = ResultUIState()

    // Builds the page body for the screen named by [render]. [fixedContent] drops the 40pt side
    // offset next to the draft sidebar; [fullWidth] stretches the body to the full page width.
    private fun DivView.learningBody(
        scroll: LearningRetainedScroll?,
        oqr: OriginalQuestionReturn?,
        render: String,
        controller: LearningController,
        fixedContent: Boolean,
        fullWidth: Boolean,
        syncAfterNextOqrLayout: Ref.BooleanRef,
        listView: ListView,
    ) {
        attr {
            val pageViewWidth = pagerData.pageViewWidth
            val showSidebarForPage = showsDraftSidebar(controller, pageViewWidth)
            val availableWidth = parentContentViewport(controller, pageViewWidth)
            if (showSidebarForPage) {
                // With the sidebar shown, the body is capped at 720 and loses 64 of gutter. For
                // example, an available width of 1000 gives a content width of 656, and the left
                // margin is (1000 - 40 - 656) / 2 = 152, or 172 when fixedContent removes the 40
                // offset.
                val contentWidth = availableWidth.coerceAtMost(720f) - 64f
                width(contentWidth)
                marginLeft((availableWidth - (if (fixedContent) 0f else 40f) - contentWidth) / 2f)
            } else {
                // This cap applies only to keys not listed in the wider branches below.
                val parentSwitchMaxWidth = if (render == "verify") 400f else if (render == "childSwitch") 520f else 720f
                // Keys in the full-width sets take the whole page width, while login, guardian and
                // choices take it minus 40. Other keys get the page width minus 40, clamped
                // between 240 and the cap. For example, a page width of 1000 with the "task" key
                // gives 720, and a width of 250 gives 240, which is wider than the width minus 40.
                val contentWidth = if (fullWidth || render in setOf("courses", "course", "practiceMenu", "historyPractice", "notebook", "resultOriginal", "notebookOriginal")) pageViewWidth else if (render in setOf("login", "guardian", "choices")) pageViewWidth - 40f else if (render in setOf("rewards", "rewardLedger")) pageViewWidth else (pageViewWidth - 40f).coerceIn(240f, parentSwitchMaxWidth)
                width(contentWidth)
                if (render == "historyDays" || render == "historyDay") alignItemsCenter()
                alignSelfCenter()
            }
            // The 768 breakpoint picks larger top padding on wide pages; the course, login and
            // reward keys get none.
            paddingTop(
                if (render in setOf("practiceMenu", "historyPractice")) {
                    if (pageViewWidth >= 768f) 24f else 12f
                } else if (render == "notebook") {
                    if (pageViewWidth >= 768f) 16f else 8f
                } else if (render == "course" || render in setOf("login", "rewards", "rewardLedger")) 0f else if (!showSidebarForPage) 4f else 24f
            )
            paddingBottom(24f)
        }
        // scroll.layout() runs again on every frame change of this body, not just the first one.
        scroll?.let { scroll -> event { layoutFrameDidChange { scroll.layout() } } }
        oqr?.let { question ->
            event { layoutFrameDidChange {
                // The shared flag is passed by reference so the handler can read and change the
                // pending-sync state that persists across layout events.
                oqrLayoutChanged(syncAfterNextOqrLayout, question, listView, this@LearningPage, controller, it)
            } }
        }
        // A key not listed here leaves the body empty, though the sizing above still applies.
        when (render) {
            "verify" -> renderChallengeVerification(controller, { parentDigits }, { parentSeconds }, { securityContentVersion }) { key -> controller.parent.editChallenge(key); parentDigits = if (controller.parent.challengeMethod == "phone") controller.challengeCode else controller.parent.input }
            "directory" -> vbind({ contentVersion }) { renderLessonDirectory(this, controller) }
            "practice" -> vbind({ contentVersion }) { renderPractice(controller) }
            "task" -> vbind({ contentVersion }) { renderTask(controller) }
            "rewards" -> vbind({ contentVersion }) { renderRewards(this, controller) }
            "rewardLedger" -> vbind({ contentVersion }) { renderRewardLedger(controller) }
            "taskInstallation" -> vbind({ contentVersion }) { renderTaskInstallation(this, controller) }
            "childSwitch" -> {
                // The switcher width is computed again here with the same page width minus 40
                // formula, clamped to 240 to 520, because this branch is not wrapped in vbind.
                renderChildSwitcher(this, controller, (pagerData.pageViewWidth - 40f).coerceIn(240f, 520f), { parentDigits }, { securityContentVersion }) {
                    controller.parent.edit(it)
                    // Copying the controller input back into parentDigits keeps the digits getter
                    // passed above in step with each edit.
                    parentDigits = controller.parent.input
                }
            }
            "account" -> with(this) {
                // Not wrapped in vbind, so the buttons' enabled state comes from controller.busy
                // when this branch is built.
                label("账号", 27f, Design.parentDeep, true)
                card {
                    label("退出后，这台设备需要重新登录。已保存的学习记录和待确认答案会保留。", 16f, Design.soft)
                    button("确认退出账号", true, active = Design.parent, enabled = !controller.busy) { controller.logout() }
                    button("继续学习", enabled = !controller.busy) { controller.back() }
                }
            }
            "historyDays", "historyDay" -> vbind({ contentVersion to pagerData.pageViewWidth }) {
                // The width is read inside the block as well as in the binding key, so resizing
                // rebuilds the stage with the new width.
                val pageViewWidth = pagerData.pageViewWidth
                // At a page width of 768 or more, the stage content uses its wide layout.
                val wide = pageViewWidth >= 768f
                View { stageContent(render, controller, wide, pageViewWidth, this) }
            }
            "lessonLearning" -> vbind({ contentVersion }) { renderLessonLearning(this, controller) }
            "historyPractice" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}" }) {
                View {
                    attr {
                        width(coursePracticeContentWidth(pagerData.pageViewWidth))
                        alignSelfCenter()
                    }
                    renderHistoryPractice(this, controller)
                }
            }
            "courses" -> vbind({ contentVersion; listOf(controller.rewardOwner, controller.isParentTrial, objects(controller.profile, "children").map { it.optString("id") to it.optString("name") }, pagerData.pageViewWidth, systemFontScale) }) { View { coursesContent(controller, this@LearningPage, this) } }
            "course" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}|$systemFontScale" }) { View {
                courseContent(controller, this@LearningPage, this)
            } }
            "courseOverview" -> vbind({ contentVersion to pagerData.pageViewWidth }) {
                val pageViewWidth = pagerData.pageViewWidth
                // The same 768 breakpoint as the history stage decides the wide course overview.
                val wide = pageViewWidth >= 768f
                View { courseOverviewContent(controller, pageViewWidth, wide, this) }
            }
            "learningContents" -> vbind({ contentVersion }) { renderLearningContents(this, controller) }
            "practiceMenu" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}|$systemFontScale" }) {
                View {
                    attr {
                        // Unlike the attr width above, the practice menu narrows to the course
                        // practice width and is centred inside the full-width body.
                        width(coursePracticeContentWidth(pagerData.pageViewWidth))
                        alignSelfCenter()
                    }
                    renderPracticeMenu(this, controller)
                }
            }
            "contentLearning" -> vbind({ contentVersion }) { renderLearningContent(this, controller) }
            "words" -> renderWords(this, controller, { wordResultsVersion }, { wordResultsVersion++ }) {
                // The second argument is passed as false on this search path, and the counter bump
                // after it is what signals the word renderer to refresh its results.
                controller.searchWords(it, false)
                wordResultsVersion++
            }
            "login" -> View {
                // The login column is the page width minus 40, capped at 400.
                attr { width((pagerData.pageViewWidth - 40f).coerceAtMost(400f)); alignSelfCenter() }
                // The key joins the login version with the pending deletion's text, so a deletion
                // appearing or clearing swaps between the pending notice and the login form.
                vbind({ loginStateVersion; (controller.pendingAccountDeletion?.toString() ?: "") }) {
                    val pendingDeletion = controller.pendingAccountDeletion
                    if (pendingDeletion != null) {
                        renderAccountDeletionPending(this, controller, pendingDeletion) { loginStateVersion }
                    } else {
                        renderLearningLogin(this, controller, { loginStateVersion }, { loginDigits }, { countdown })
                    }
                }
            }
            "guardian" -> View {
                // The guardian column uses the same width minus 40 and 400 cap as login, but
                // rebuilds on contentVersion instead.
                attr { width((pagerData.pageViewWidth - 40f).coerceAtMost(400f)); alignSelfCenter() }
                vbind({ contentVersion }) { renderGuardianConsent(this, controller) }
            }
            "draftLessonPicker", "draftLesson", "draftExperience", "draftReferences", "draftReferenceQuestion", "draftResources" -> vbind({ contentVersion }) { defaultContent(controller, this@LearningPage, this) }
            "historyResult" -> renderChallengeResults(controller, resultState, { resultVersion }) { resultVersion++ }
            "lessonContent" -> vbind({ contentVersion to systemFontScale }) { renderSupplementalContent(this, controller) }
            "choices" -> vbind({ "$contentVersion|${pagerData.pageViewWidth}" }) { renderChallengeMenu(this, controller) }
            "notebook" -> renderNotebook(this, controller, oqr?.question, { notebookResultsVersion }) { notebookResultsVersion++ }
            else -> {}
        }
    }

}
