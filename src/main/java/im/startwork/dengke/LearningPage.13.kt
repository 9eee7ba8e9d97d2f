/*
 * Builds the scrolling list for one learning screen. It wires scroll listeners that record the
 * screen's offset, can attach a pull-to-refresh header, and then fills the list with that screen's
 * content view. Offsets and refresh views are stored on the page, so they outlive any single list
 * build. Scroll and refresh callbacks capture the screen, navigation version or reward owner at
 * build time and compare them with the controller's current values, so events from a list the user
 * has navigated away from are ignored.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.View

/**
 * Holds the refresh views and scroll offsets that must persist between rebuilds of the list.
 */
class LearningPage : Pager() {
    /**
     * Set only when the "courses" list is built with refresh enabled; the other refresh fields
     * follow the same pattern for their screens.
     */
    private var homeRefresh: RefreshView? = null
    private var rewardRefresh: RefreshView? = null
    private var ledgerRefresh: RefreshView? = null
    private var courseRefresh: RefreshView? = null
    /**
     * Pending notebook return position; it is read and then cleared by the next notebook list
     * build, so it applies at most once.
     */
    private var notebookOriginalReturn: OriginalQuestionReturn? = null
    private var notebookScrollOffset = 0f
    private var homeScrollOffset = 0f
    private var courseScrollOffset = 0f

    /**
     * `attachRefreshView` receives every refresh view created here, before it is also stored in
     * the page field matching the screen.
     */
    private fun applyLearningRefreshList(
        controller: LearningController,
        screen: String,
        page: LearningPage,
        canRefresh: Boolean,
        courseScoped: Boolean,
        headerVariant: Boolean,
        courseId: String,
        ready: Boolean,
        preview: Boolean,
        list: ListView<*, *>,
        attachRefreshView: (RefreshView) -> Unit,
    ) {
        // Snapshot taken at build time; a later navigation bumps the controller's value, so an old
        // list's listeners stop writing offsets.
        val navigationVersion = controller.navigationVersion
        if (screen == "course") {
            // Reset before listening, so a fresh course list does not inherit a stale offset from
            // an earlier visit.
            page.courseScrollOffset = 0f
            list.event {
                scroll {
                    if (controller.screen == "course" &&
                        controller.navigationVersion == navigationVersion
                    ) {
                        page.courseScrollOffset = it.offsetY
                    }
                }
            }
        }
        if (screen == "courses") {
            // Unlike the course and notebook listeners, this one checks neither screen nor
            // navigation version, so any scroll on this list overwrites the home offset.
            page.homeScrollOffset = 0f
            list.event {
                scroll {
                    page.homeScrollOffset = it.offsetY
                }
            }
        }
        // A saved return is used only on the notebook screen, and only if it matches the current
        // notebook identity and navigation version.
        val restoredReturn = page.notebookOriginalReturn
            ?.takeIf {
                screen == "notebook" && page.isCurrentNotebookReturn(controller, it)
            }
        // Stays false while a saved notebook position is still being restored.
        var notebookRestoreDone = restoredReturn == null
        if (screen == "notebook") {
            // Cleared so a return is consumed once; the offset then starts at the restored value,
            // for example 240f, or 0f when nothing matched.
            page.notebookOriginalReturn = null
            page.notebookScrollOffset = restoredReturn?.offset ?: 0f
            list.event {
                scroll {
                    if (controller.screen == "notebook" &&
                        controller.navigationVersion == navigationVersion &&
                        notebookRestoreDone
                    ) {
                        page.notebookScrollOffset = it.offsetY
                    }
                }
                // The first user drag ends the restore phase, and from then on scroll offsets are
                // recorded.
                dragBegin {
                    notebookRestoreDone = true
                }
            }
        }
        // For history days, the offset is kept on the controller rather than the page, and it is
        // both saved and reapplied through this helper only while that history view is still
        // current.
        val historyScrollSync = if (
            screen == "historyDays"
        ) {
            LearningRetainedScroll(
                {
                    controller.historyDaysScrollOffset
                },
                { offset: Float ->
                    if (
                        controller.screen == "historyDays" &&
                        controller.historyIsCurrent()
                    ) {
                        controller.historyDaysScrollOffset = offset
                    }
                },
                { offset: Float ->
                    if (
                        controller.screen == "historyDays" &&
                        controller.historyIsCurrent()
                    ) {
                        list.setContentOffset(0f, offset, false)
                    }
                },
            ).also {
                it.sync(true)
            }
        } else {
            null
        }
        list.attr {
            flex(1f)
            showScrollerIndicator(false)
        }
        // Every scroll on the history-days list is passed to the helper to capture.
        historyScrollSync?.let { scroll ->
            list.event {
                scroll {
                    scroll.capture(it.offsetY)
                }
            }
        }
        if (canRefresh) {
            list.Refresh {
                attachRefreshView(this)
                if (screen == "courses") {
                    page.homeRefresh = this
                }
                if (screen == "rewards") {
                    page.rewardRefresh = this
                }
                if (screen == "rewardLedger") {
                    page.ledgerRefresh = this
                }
                if (courseScoped) {
                    page.courseRefresh = this
                }
                // Owner captured when the header is built; it is compared again when the user
                // pulls.
                val refreshOwner = controller.rewardOwner
                attr {
                    height(52f)
                    allCenter()
                }
                renderLearningRefreshHeader(
                    headerVariant,
                    { studentPullRefreshBusy(controller, screen) },
                ) {
                    // The refresh runs only if the screen, reward owner and, for course-scoped
                    // lists, the course id are unchanged since the build; otherwise the header is
                    // closed at once.
                    if (controller.screen == screen &&
                        controller.rewardOwner == refreshOwner &&
                        (!courseScoped || controller.course.optString("id") == courseId)
                    ) {
                        when (screen) {
                            "course" -> controller.refreshCourseOverview()
                            "historyDays" -> controller.refreshCourseLearning()
                            "rewards" -> controller.rewards.refreshFromGesture()
                            "rewardLedger" -> controller.rewards.loadLedger()
                            "notebook" -> controller.refreshCourseLearning()
                            "historyDay" -> controller.refreshCourseLearning()
                            else -> {
                                // Screens without their own case, such as "courses", fall back to
                                // a full controller refresh followed by the home wait tick.
                                controller.refresh(true)
                                page.tickHomeRefreshWait(controller)
                            }
                        }
                    } else {
                        endRefresh()
                    }
                }
            }
        }
        // Unknown screens render nothing. The notebook screen receives the restore flag's value at
        // this moment, together with the list and the matched return.
        list.View {
            when (screen) {
                "learning" -> LearnerEntryScreen(controller, page, ready, false)
                "courses" -> LearnerEntryScreen(controller, page, ready, true)
                "courseLearning", "courseResult" -> LearnerScaffoldScreen(controller, page, ready, false)
                "archive", "archiveResult" -> LearnerScaffoldScreen(controller, page, ready, true)
                "studentEnergy" -> StudentEnergyScreen(controller, page, ready)
                "answering" -> AnsweringScreen(controller, page, ready)
                "practiceOptions" -> PracticeOptionsScreen(controller, page, ready)
                "currentPractice" -> CurrentPracticeScreen(controller, page, ready)
                "history" -> HistoryScreen(controller, page, ready)
                "historyDays" -> HistoryDaysScreen(controller, page, ready, historyScrollSync)
                "historyDay" -> HistoryDayScreen(controller, page, ready)
                "course" -> CourseDetailScreen(controller, page, ready)
                "rewards" -> RewardHomeScreen(controller, page, ready)
                "rewardCatalog" -> RewardCatalogScreen(controller, page, ready)
                "rewardLedger" -> RewardLedgerScreen(controller, page, ready)
                "rewardDetail" -> RewardDetailScreen(controller, page, ready)
                "artwork" -> ArtworkScreen(controller, page)
                "notebook" -> NotebookScreen(
                    controller,
                    page,
                    ready,
                    preview,
                    notebookRestoreDone,
                    list,
                    restoredReturn,
                )
                "notebookQuestion", "notebookResult" -> NotebookQuestionResultScreen(
                    controller,
                    page,
                    preview,
                )
                "historyNotebook" -> HistoryNotebookScreen(controller, page)
                "historyNotebookQuestion", "historyNotebookResult" ->
                    HistoryNotebookQuestionResultScreen(controller, page, preview)
                else -> {}
            }
        }
    }
    /**
     * True when the stored return still matches the controller's notebook surface identity and
     * current navigation version.
     */
    private fun isCurrentNotebookReturn(
        controller: LearningController,
        value: OriginalQuestionReturn,
    ) = value.matches(
        controller.notebookSurfaceIdentity(),
        controller.navigationVersion,
    )

}
