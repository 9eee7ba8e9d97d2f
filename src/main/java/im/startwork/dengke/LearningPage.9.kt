/*
 * Builds the learning page as a Kuikly Pager. The root sets host props, then draws a student
 * content column that picks exactly one screen branch from model state, then stacks overlay layers
 * such as sheets, menus, the guide and loading screens. Each overlay has its own vbind. Each
 * vbind's first lambda names the state whose change rebuilds that layer. Counters like
 * contentVersion and renderVersion are read there only to force a rebuild. Sheets backed by a
 * frame object get a liveness lambda that compares the frame with current page fields, so a sheet
 * left over from an older state stops acting. On the parent screen, a left edge strip drives
 * LearningParentExitDrag, and its progress reveals a student home backdrop underneath.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.min

/**
 * Pager whose body() rebuilds each region independently through vbind. Many of the fields and
 * helpers body() reads live with the rest of the class.
 */
class LearningPage : Pager() {
    /**
     * Controller that must confirm the open coursePicker is current; while null, the course picker
     * layer draws nothing even if coursePicker is set.
     */
    private var coursePickerModel: LearningController? = null
    /**
     * Guards deferred work: drag steps scheduled through setTimeout and the blocking loading
     * liveness check both skip when this is true.
     */
    private var destroyed = false
    /**
     * Created once when the page is constructed and handed to every rebuild of the card practice
     * sheet, so scratch content outlives those rebuilds.
     */
    private val scratchPaper = LearningScratchPaper(model)
    /**
     * Non-null while the question picker sheet should show; the sheet redraws only when
     * questionSheetRevision changes, and its liveness lambda compares against this field with ===,
     * so assigning a new frame retires the old sheet.
     */
    private var questionFrame: QuestionSheetFrame? = null
    private var notebookPickerFrame: NotebookPickerFrame? = null
    /**
     * Same pattern as questionFrame, but for the reward exchange sheet keyed on
     * rewardSheetRevision.
     */
    private var rewardFrame: RewardSheetFrame? = null
    /**
     * Same pattern for the security sheet, keyed on securitySheetRevision and page width; its
     * digit callback also re-runs the liveness test before editing.
     */
    private var securityFrame: SecuritySheetFrame? = null
    /**
     * Controller whose readingControls must report readingMenu as current before the text size
     * menu is drawn; while null, nothing is drawn.
     */
    private var readingMenuModel: LearningController? = null
    /**
     * Holds the text selection menu; the overlay draws only while menu is non-null and the page is
     * not covered for accessibility.
     */
    private val harmonyTextSelection = HarmonyTextSelection()

    /**
     * Overlay layers are declared after the student column, so they stack above it; each reads
     * page state directly because the builder runs with the pager as receiver.
     */
    override fun body(): ViewBuilder {
        // Captured so nested builder lambdas, whose receiver is a view, can still reach pager
        // state.
        val page = this
        return {
            attr {
                setProp("dengkeLegacyTextMetrics", true)
                backgroundColor(Design.paper)
                setProp("dengkePreferSystemFont", true)
                // Bounce and overscroll are turned off on the root; in-page scrolling is left to
                // the content views.
                setProp("bounces", false)
                overScrollMode("never")
            }
            // Reading contentVersion registers it as a dependency, so canDragParentExit() is
            // re-evaluated after each content bump even if that check depends on state that is not
            // observable.
            vbind({
                page.contentVersion
                page.canDragParentExit()
            }) {
                // Passes the result to setHarmonyExitEdge; this vbind creates no views.
                page.setHarmonyExitEdge(page.canDragParentExit())
            }
            vbind({ page.reportImageRequest }) {
                // A negative request value means no report image is wanted; zero or above draws
                // the layer from model.reports.
                if (page.reportImageRequest >= 0) {
                    renderReportImageLayer(page.model.reports)
                }
            }
            View {
                attr {
                    flex(1f)
                    flexDirectionColumn()
                }
                // Updates the column's attribute in place instead of rebuilding it, so covering
                // the page for accessibility keeps student view state intact.
                vbind({ page.coveredForAccessibility }) {
                    this@View.attr {
                        setProp("dengkeAccessibilityHidden", page.coveredForAccessibility)
                    }
                }
                // Bumping renderVersion rebuilds the whole student column. While the guide owns
                // login, the column stays empty.
                vbind({ page.renderVersion to page.guideOwnsLogin }) {
                    if (page.guideOwnsLogin) {
                        return@vbind
                    }
                    val model = page.model

                    // Decides whether a pull-to-refresh may still act. Reading contentVersion ties
                    // callers to content changes. It is true only when the model still shows the
                    // screen captured at build time and, when requireId is set, the same course
                    // id. Example: built on "historyDay" for course "a"; if the course becomes
                    // "b", it returns false.
                    fun studentCanRefresh(expectedScreen: String, requireId: Boolean, expectedCourseId: String): Boolean {
                        page.contentVersion
                        return model.screen == expectedScreen &&
                            (!requireId || model.course.optString("id") == expectedCourseId)
                    }

                    // Width handed to the refresh header, derived from the model and the current
                    // page width.
                    fun contentViewport(): Float = parentContentViewport(model, page.pagerData.pageViewWidth)

                    // presentationScreen chooses the branch drawn here, while studentCanRefresh
                    // checks model.screen; the two are read separately.
                    val screen = model.presentationScreen
                    // The trial banner shows for a parent trial that has no draft, or whose
                    // session is in student experience. A draft with studentExperience false shows
                    // no banner.
                    if (
                        model.isParentTrial &&
                        (model.trialSession?.draft == null || model.trialSession?.studentExperience == true)
                    ) {
                        renderTrialBanner(model)
                    }
                    // True on historyResult, or on a task whose displayed phase is "complete",
                    // with the activity revealed and no conflict, trial result or review feedback
                    // pending. Because it is tested first below, it beats every other branch.
                    val complete = screen == "historyResult" || (
                        screen == "task" &&
                            model.displayTask().optString("phase") == "complete" &&
                            model.activityRevealed() &&
                            !model.conflict &&
                            model.trialResult() == null &&
                            model.reviewFeedback == null
                        )
                    val sessionAttached = page.hasParentSurface(model)
                    val draftNotice = showsDraftExperienceNotice(model)
                    // The practice notice only replaces content on the practice screen; on "join"
                    // a separate branch further down reuses the same notice.
                    val practiceNotice = draftNotice && screen == "practice"
                    val activityCourse = model.course.optString("id")
                    // On these screens a refresh also requires the course id to be unchanged.
                    val courseScoped = listOf("courseOverview", "historyDays", "historyDay").contains(screen)
                    val library = listOf("course", "notebook", "historyDays", "historyDay").contains(screen)
                    // resumable and library only feed into the content key below, so flipping
                    // either rebuilds the content from scratch.
                    val resumable = screen == "courses" || screen == "rewards" || screen == "rewardLedger" || library
                    val startsFromParent = screen == "parent"
                    if (startsFromParent) {
                        // Student home shown underneath while the parent screen is dragged away
                        vbind({ page.parentExitProgress > 0f }) {
                            // The backdrop exists only while a drag is in progress, so it costs
                            // nothing when the parent screen sits still.
                            if (page.parentExitProgress > 0f) {
                                View {
                                    attr {
                                        // Fills the page, ignores touches and is hidden from
                                        // accessibility, so it is purely visual under the moving
                                        // parent screen.
                                        positionAbsolute()
                                        left(0f)
                                        right(0f)
                                        top(0f)
                                        bottom(0f)
                                        backgroundColor(Design.paper)
                                        touchEnable(false)
                                        setProp("dengkeAccessibilityHidden", true)
                                    }
                                    renderStudentBackdrop(page.pagerData.pageViewWidth)
                                    View {
                                        attr {
                                            // Uses the same centered width as the normal home
                                            // layout, so the revealed home lines up with what
                                            // appears after the exit.
                                            width(homeLayoutWidth(page.pagerData.pageViewWidth))
                                            alignSelfCenter()
                                            paddingTop(4f)
                                        }
                                        renderHome(model) { page.contentVersion }
                                    }
                                }
                            }
                        }
                    }
                    // The sidebar wrapper supplies sidebarTopInset(), which the home screen uses
                    // as its top margin below.
                    page.withDraftSidebar(this, model) {
                    View {
                        // The branches are tested in order and the first match wins. Each sets a
                        // distinct key, so switching branch replaces the subtree instead of
                        // reusing views from another screen.
                        if (complete) {
                            key = "student-activity"
                            renderAppAnimation { page.renderVersion }
                            renderAnswerActivity()
                        } else if (sessionAttached && model.draftNotice.length > 0) {
                            key = "student-draft-recovery"
                            renderDraftRecovery()
                        } else if (sessionAttached && model.sessionConflict.length > 0) {
                            key = "student-session-conflict"
                            renderSessionConflict()
                        } else if (sessionAttached && !model.canCreateTrialSession()) {
                            key = "student-trial-prerequisite"
                            renderTrialPrerequisite()
                        } else if (model.shouldRenderTaskWithoutNetwork()) {
                            key = "student-offline-blocked"
                            renderOfflineBlocked()
                        } else if (practiceNotice) {
                            key = "student-practice-notice"
                            renderDraftExperienceNotice(model, model.draftExperienceNotice)
                        } else if (model.shouldRenderHomeWithoutNetwork()) {
                            key = "student-offline-home"
                            View {
                                attr { width(homeLayoutWidth(page.pagerData.pageViewWidth)); alignSelfCenter() }
                                renderOfflinePracticeProgress(model)
                            }
                        } else if (screen == "") {
                            key = "student-loading"
                            View {
                                attr {
                                    paddingTop(72f)
                                    allCenter()
                                }
                                accessibility("正在整理学习内容")
                                ActivityIndicator {
                                    attr { backgroundColor(Design.paper); isGrayStyle(true) }
                                }
                            }
                        } else if (model.shouldRenderJoin()) {
                            key = "student-join-code"
                            renderStudentPairingBoundary()
                        } else if (draftNotice && screen == "join") {
                            key = "student-protected-source-boundary"
                            renderDraftExperienceNotice(model, model.draftExperienceNotice)
                        } else {
                            // Any change in screen, flags, course id or practice menu identity
                            // yields a new key, which rebuilds the content fresh. Example: screen
                            // "course" with course id "7" gives "student-course-true-true-7-"
                            // followed by the menu identity.
                            key = "student-$screen-$resumable-$library-${activityCourse}-${model.practiceMenuIdentity()}"
                            View {
                                // Checked once at build: pull-to-refresh is attached only if the
                                // screen still matches right now.
                                val stableRefresh = studentCanRefresh(
                                    screen,
                                    courseScoped,
                                    activityCourse
                                )
                                attr {
                                    flex(1f)
                                    if (screen == "home") {
                                        marginTop(this@withDraftSidebar.sidebarTopInset())
                                        alignItemsCenter()
                                        backgroundColor(page.studentBackgroundColor(model))
                                    }
                                }
                                // Arguments are the enabled check (always true), the refresh
                                // action and the header builder.
                                if (stableRefresh) headerRefresh(
                                    { true },
                                    {
                                        // Re-checked when the user pulls, since they may have
                                        // navigated after the build. finishHeaderRefresh still
                                        // runs, so the header is not left spinning.
                                        if (!studentCanRefresh(
                                                screen,
                                                courseScoped,
                                                activityCourse
                                            )
                                        ) {
                                            finishHeaderRefresh()
                                            return@headerRefresh
                                        }
                                        // Runs the model's render hook if one is set, then
                                        // refreshes the displayed session. The header is finished
                                        // as soon as that call returns.
                                        model.render?.invoke()
                                        page.source.refreshDisplayedSession()
                                        finishHeaderRefresh()
                                    },
                                    {
                                        // The Triple lambda lets the header notice when render
                                        // version, guide ownership or annual overview presence
                                        // changes.
                                        renderRefreshHeader(
                                            contentViewport(),
                                            page.contentVersion,
                                            { Triple(page.renderVersion, page.guideOwnsLogin, model.annualOverview == null) }
                                        ) {
                                            // Clears the overview first and bumps contentVersion,
                                            // so bound views rebuild in the empty state before the
                                            // new fetch starts.
                                            model.annualOverview = null
                                            page.contentVersion += 1
                                            model.getAnnualOverview()
                                        }
                                    }
                                )
                                View {
                                    // Only these screens are wrapped in withLearningAnimation. The
                                    // different key prefixes force a full rebuild when moving
                                    // between wrapped and unwrapped screens.
                                    if (listOf("home", "books", "bookEditor", "pages", "practice").contains(screen)) {
                                        key = "student-reactive-$screen"
                                        withLearningAnimation(model, pagerData) {
                                            studentPagingContent(page)
                                        }
                                    } else {
                                        key = "student-dynamic-$screen"
                                        studentPagingContent(page)
                                    }
                                }
                            }
                        }
                    }
                    }
                    // The exit drag is only built when the student column started from the parent
                    // screen.
                    if (startsFromParent) {
                        // While a drag is possible, the value lists owner, paging revision and
                        // page size; otherwise it is null. Any change rebuilds the controller and
                        // the edge strip, so both capture fresh values.
                        vbind({
                            page.contentVersion
                            val pageViewWidth = page.pagerData.pageViewWidth
                            val pageViewHeight = page.pagerData.pageViewHeight
                            if (page.canDragParentExit()) {
                                listOf(model.rewardOwner, model.parent.rootPagingRevision, pageViewWidth, pageViewHeight)
                            } else {
                                null
                            }
                        }) {
                            if (page.canDragParentExit()) {
                                // These snapshots feed the liveness lambda, so a controller from
                                // an earlier build stops acting once any of them differs.
                                val activeWidth = page.pagerData.pageViewWidth
                                val activeHeight = page.pagerData.pageViewHeight
                                val activeOwner = model.rewardOwner
                                val activeRevision = model.parent.rootPagingRevision
                                // Callbacks in order: write progress into parentExitProgress;
                                // schedule the next step after 16 ms, skipped if the page is
                                // destroyed; fire an edge haptic through the learning module; the
                                // liveness test; and finally request a return to learning.
                                val dragController = LearningParentExitDrag(
                                    { value -> page.parentExitProgress = value },
                                    { next -> setTimeout(page.pagerId, 16) { if (!page.destroyed) next() } },
                                    {
                                        page.acquireModule<LearningModule>("DengkeLearning")
                                            .call("edgeHaptic", obj()) {}
                                    },
                                    {
                                        // Uses === on the model, so swapping in a new model object
                                        // invalidates this controller even if its fields match.
                                        page.model === model &&
                                            page.canDragParentExit() &&
                                            model.rewardOwner == activeOwner &&
                                            model.parent.rootPagingRevision == activeRevision &&
                                            activeWidth == page.pagerData.pageViewWidth &&
                                            activeHeight == page.pagerData.pageViewHeight
                                    },
                                    { model.parent.requestReturnToLearning() }
                                )
                                // Swallows taps while the exit drag is in progress
                                vbind({ page.parentExitProgress > 0f }) {
                                    // The blocker exists only while progress is positive, so taps
                                    // pass through normally at rest.
                                    if (page.parentExitProgress > 0f) {
                                        View {
                                            attr {
                                                positionAbsolute()
                                                top(0f)
                                                bottom(0f)
                                                left(0f)
                                                right(0f)
                                            }
                                            // An empty click handler absorbs taps on the covered
                                            // content.
                                            event { click { } }
                                        }
                                    }
                                }
                                // Left edge strip that drives the drag; Android reports native gesture touches
                                View {
                                    // The platform comes from the page params; any value other
                                    // than "android" takes the Kuikly touch path.
                                    val androidSystemExit = page.pagerData.params
                                        .optString("clientPlatform") == "android"
                                    // On Android the strip is capped at 196 high; elsewhere it
                                    // covers the full height. Example: height 800 gives zone 196
                                    // and top (800 − 196) / 2 = 302; height 150 gives zone 150 and
                                    // top 0.
                                    val zoneHeight = if (androidSystemExit) {
                                        min(196f, activeHeight)
                                    } else activeHeight
                                    attr {
                                        positionAbsolute()
                                        left(0f)
                                        top((activeHeight - zoneHeight) / 2f)
                                        // A 22 wide strip pinned to the left edge is the only area
                                        // that starts the drag.
                                        width(22f)
                                        height(zoneHeight)
                                        if (androidSystemExit) {
                                            // Asks the host to exclude this strip from system
                                            // gestures, only on Android.
                                            setProp("dengkeExitGestureExclusion", true)
                                        }
                                        setProp("dengkeAccessibilityHidden", true)
                                    }
                                    event {
                                        if (androidSystemExit) {
                                            // Android touches arrive through this named host
                                            // event. A payload that is not a JSONObject is
                                            // dropped, and fields are read with opt getters.
                                            register("dengkeExitGestureTouch") { raw ->
                                                val data = raw as? JSONObject ?: return@register
                                                val pointer = data.optInt("pointer")
                                                val x = data.optDouble("x").toFloat()
                                                val y = data.optDouble("y").toFloat()
                                                val count = data.optInt("count")
                                                // Phases other than down, move, up and cancel are
                                                // ignored. begin gets the snapshot width; end and
                                                // cancel get the reduced-motion setting.
                                                when (data.optString("phase")) {
                                                    "down" -> dragController.begin(
                                                        pointer,
                                                        x,
                                                        y,
                                                        count,
                                                        activeWidth
                                                    )
                                                    "move" -> dragController.move(pointer, x, y, count)
                                                    "up" -> dragController.end(
                                                        pointer,
                                                        x,
                                                        y,
                                                        count,
                                                        page.loadingReducedMotion
                                                    )
                                                    "cancel" -> dragController.cancel(page.loadingReducedMotion)
                                                }
                                            }
                                        } else {
                                            // Other platforms feed Kuikly touch events with page
                                            // coordinates and the current touch count.
                                            touchDown {
                                                dragController.begin(it.pointerId, it.pageX, it.pageY, it.touches.size, activeWidth)
                                            }
                                            touchMove {
                                                dragController.move(it.pointerId, it.pageX, it.pageY, it.touches.size)
                                            }
                                            touchUp {
                                                dragController.end(it.pointerId, it.pageX, it.pageY, it.touches.size, page.loadingReducedMotion)
                                            }
                                            touchCancel {
                                                dragController.cancel(page.loadingReducedMotion)
                                            }
                                        }
                                        // Resets the controller when the strip's view is removed,
                                        // for example when this vbind rebuilds with a new
                                        // controller.
                                        renderViewDidRemoved { dragController.reset() }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            vbind({ bookOpening }) {
                // Draws the book opening layer while bookOpening is non-null.
                bookOpening?.let { opening -> renderHomeBookOpening(page, opening) }
            }
            vbind({ harmonyTextSelection.menu to coveredForAccessibility }) {
                // The selection menu is held back while the page is covered, matching the
                // accessibility hiding on the column.
                if (!coveredForAccessibility) {
                    harmonyTextSelection.menu?.let { menu ->
                        renderHarmonyTextSelection(harmonyTextSelection, menu)
                    }
                }
            }
            vbind({ parentContentVersion }) {
                // The course update sheet shows only on the parent screen with an empty gate, and
                // is re-evaluated on each parentContentVersion bump.
                if (model.screen == "parent" && model.parent.gate.isEmpty()) {
                    renderCourseUpdateSheet(model)
                }
            }
            // Reading both version counters before the Boolean makes the layer rebuild on every
            // bump, not only when the Boolean flips.
            vbind({
                parentContentVersion
                parentGateVersion
                model.screen == "parent" &&
                    model.parent.gate.isEmpty() &&
                    model.parent.page == "accountDelete"
            }) {
                // The builder runs on any counter change, so the condition is tested again before
                // drawing.
                if (model.screen == "parent" && model.parent.gate.isEmpty() && model.parent.page == "accountDelete") {
                    // The sheet's lambda reads parentContentVersion and model.busy, so it tracks
                    // both.
                    renderAccountDeletion(model) {
                        parentContentVersion
                        model.busy
                    }
                }
            }
            vbind({ publicationSheetIdentity }) {
                val identity = publicationSheetIdentity
                // The publication sheet draws only while its identity is not empty; the name,
                // configuration number and child sheets below follow the same rule.
                if (identity.isNotEmpty()) {
                    renderCoursePublicationSheet(source, identity) { publicationSheetVersion }
                }
            }
            vbind({ nameSheetIdentity }) {
                val identity = nameSheetIdentity
                if (identity.isNotEmpty()) {
                    // Takes two lambdas: one for the sheet's own version, one for the shared
                    // parent library input version.
                    renderCourseNameSheet(source, identity, { nameSheetVersion }, { parentLibraryInputVersion })
                }
            }
            vbind({ configurationNumberIdentity }) {
                val identity = configurationNumberIdentity
                if (identity.isNotEmpty()) {
                    renderConfigurationNumberSheet(source, identity, { configurationNumberVersion }, { parentLibraryInputVersion })
                }
            }
            // The confirmation draws while configurationConfirmation is non-null; the router,
            // device, reward deletion, child menu and trial layers below work the same way.
            vbind({ configurationConfirmation }) {
                configurationConfirmation?.let { renderConfigurationConfirmation(source, it) }
            }
            vbind({ childSheetIdentity }) {
                val identity = childSheetIdentity
                if (identity.isNotEmpty()) {
                    renderParentChildSheet(source, identity, { childSheetVersion }, { childInputVersion })
                }
            }
            vbind({
                // The router day sheet rebuilds on editor change or page resize; with no editor
                // the value is null.
                routerDayEditor?.let { Triple(it, pagerData.pageViewWidth, pagerData.pageViewHeight) }
            }) {
                routerDayEditor?.let {
                    renderRouterDaySheet(source, it) { routerDayVersion }
                }
            }
            vbind({ routerEditor }) {
                routerEditor?.let { renderRouterEditor(source, it) { routerEditorVersion } }
            }
            vbind({ routerAllowDialog }) {
                routerAllowDialog?.let {
                    renderRouterAllowSheet(source, it) { routerAllowVersion }
                }
            }
            vbind({ routerConfirmation }) {
                routerConfirmation?.let {
                    renderRouterConfirmation(source, it) { routerConfirmationVersion }
                }
            }
            vbind({ devicePrerequisiteSheet }) {
                devicePrerequisiteSheet?.let {
                    renderDevicePrerequisites(source, it)
                }
            }
            vbind({ rewardDeletion }) {
                rewardDeletion?.let {
                    renderRewardDeletionConfirmation(source, it) { rewardDeletionVersion }
                }
            }
            vbind({ parentChildMenu }) {
                parentChildMenu?.let { renderParentChildMenu(source, it) }
            }
            vbind({ parentTrialConfirmation }) {
                parentTrialConfirmation?.let {
                    renderParentTrialConfirmation(source, it)
                }
            }
            // The membership prompt rebuilds on page resize too, so its layout follows the current
            // size.
            vbind({ Triple(membershipSheet, pagerData.pageViewWidth, pagerData.pageViewHeight) }) {
                membershipSheet?.let {
                    renderMembershipPrompt(model, it)
                }
            }
            vbind({ publicationSheetVersion }) {
                // The busy flag is only re-read when publicationSheetVersion changes. The
                // cancellation overlay covers the page and swallows clicks while shown.
                if (source.parentLibrary.author.cancellation.busy) {
                    View {
                        attr {
                            absolutePositionAllZero()
                            backgroundColor(Color(0x66000000))
                            allCenter()
                            accessibility("正在取消…")
                        }
                        event { click { } }
                        View {
                            attr {
                                padding(24f)
                                backgroundColor(Color.WHITE)
                                borderRadius(20f)
                                allCenter()
                            }
                            ActivityIndicator {
                                attr { isGrayStyle(true) }
                            }
                            Text {
                                attr {
                                    text("正在取消…")
                                    fontSize(15f)
                                    color(Design.parentInk)
                                    marginTop(12f)
                                }
                            }
                        }
                    }
                }
            }
            vbind({ libraryChoiceMenu }) {
                libraryChoiceMenu?.let { renderParentLibraryChoiceMenu(source, it) }
            }
            vbind({ rewardPicker }) {
                rewardPicker?.let { renderParentRewardPicker(source, it) }
            }
            vbind({ readingMenu }) {
                // Both a reading controller and a current menu are required; a menu its controls
                // no longer consider current is not drawn.
                val controller = readingMenuModel ?: return@vbind
                readingMenu?.takeIf { controller.readingControls.isCurrent(it) }?.let {
                    renderReadingTextSizeMenu(controller, it)
                }
            }
            // Joins picker and page size into one string, so any of them changing rebuilds the
            // picker.
            vbind({
                "$coursePicker|${pagerData.pageViewWidth}|${pagerData.pageViewHeight}"
            }) {
                val controller = coursePickerModel ?: return@vbind
                coursePicker?.takeIf { controller.coursePicker.current(it) }?.let {
                    renderCoursePicker(controller, it)
                }
            }
            // The sheet and its digit callback share one liveness test: same frame, same page
            // model, same reward owner and same screen.
            vbind({ securitySheetRevision to pagerData.pageViewWidth }) {
                securityFrame?.let { frame ->
                    renderSecuritySheet(
                        frame.model,
                        frame.screen,
                        { securityFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == frame.screen },
                        { securityContentVersion },
                        { parentDigits },
                        { parentSeconds }
                    ) { digits ->
                        if (securityFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == frame.screen) {
                            // The "verify" screen edits the challenge; any other screen edits the
                            // parent input.
                            if (frame.screen == "verify") frame.model.parent.editChallenge(digits) else frame.model.parent.edit(digits)
                            // Shows the challenge code when verifying by phone, otherwise the
                            // parent input. Bumping securityContentVersion then redraws the
                            // digits.
                            parentDigits =
                                if (frame.screen == "verify" && frame.model.parent.challengeMethod == "phone") frame.model.challengeCode else frame.model.parent.input
                            securityContentVersion += 1
                        }
                    }
                }
            }
            // Card practice yields its card identity; other practice yields "", so only card
            // changes and content bumps rebuild the sheet.
            vbind({
                contentVersion
                if (model.isCardPractice) model.cardIdentity() else ""
            }) {
                if (model.isCardPractice) {
                    renderStudyCardPracticeSheet(
                        model,
                        scratchPaper,
                        { scratchRevision },
                        { contentVersion },
                        { answerInputVersion },
                        {
                            // Reading questionSheetRevision makes this lambda re-run when the
                            // question sheet changes; it reports whether one is open.
                            questionSheetRevision
                            questionFrame != null
                        },
                        { progress(model.practiceIndex + 1, model.practiceCount(), answered = model.practiceAnsweredCount()) },
                        { renderPractice(model) }
                    )
                }
            }
            vbind({ Triple(guideVisible, pagerData.pageViewWidth, pagerData.pageViewHeight) }) {
                if (guideVisible) {
                    // The guide gets page size, reduced motion, the appLockTrial and tablet
                    // params, and the guide to display.
                    renderFirstRunGuide(
                        pagerData.pageViewWidth,
                        pagerData.pageViewHeight,
                        loadingReducedMotion,
                        pagerData.params.optBoolean("appLockTrial"),
                        pagerData.params.optBoolean("tablet"),
                        displayedGuide
                    )
                }
            }
            vbind({
                // The legal document layer rebuilds on login state bumps or when the document
                // itself changes.
                loginStateVersion
                model.aboutLegalDocument
            }) {
                model.aboutLegalDocument?.let { document ->
                    renderAboutLegalDocument(model, document) { loginStateVersion }
                }
            }
            vbind({ loginStateVersion }) {
                // The consent card draws only while model.legalPrompt is not empty, checked on
                // each login state bump.
                if (model.legalPrompt.isNotEmpty()) renderLegalConsentCard(model)
            }
            vbind({
                // Activity, report share and period share sheets each rebuild on page resize so
                // they fit the current size.
                Triple(courseActivitySheet, pagerData.pageViewWidth, pagerData.pageViewHeight)
            }) {
                courseActivitySheet?.let { sheet ->
                    renderCourseActivityConfirmation(model, sheet)
                }
            }
            vbind({
                Triple(reportSheetIdentity, pagerData.pageViewWidth, pagerData.pageViewHeight)
            }) {
                if (reportSheetIdentity.isNotEmpty()) {
                    renderReportShareSheet(model) { contentVersion }
                }
            }
            vbind({
                Triple(periodSheetIdentity, pagerData.pageViewWidth, pagerData.pageViewHeight)
            }) {
                // Here the identity is numeric, and 0 means no period sheet.
                if (periodSheetIdentity != 0) {
                    renderPeriodShareSheet(model.reports) { contentVersion }
                }
            }
            // The reward liveness test also needs screen "rewardConfirm" and the same selected
            // offer object. The version lambda sums two counters so either one triggers; the last
            // callback bumps the quantity counter.
            vbind({ rewardSheetRevision }) {
                rewardFrame?.let { frame ->
                    renderRewardExchangeSheet(
                        frame.model,
                        frame.offer,
                        { rewardFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == "rewardConfirm" && frame.model.rewards.selected === frame.offer },
                        { rewardSheetVersion + rewardQuantityVersion },
                        { rewardQuantityVersion += 1 }
                    )
                }
            }
            // The notebook sheet stays live only while the model still holds the same picker
            // object as the frame.
            vbind({ notebookPickerRevision }) {
                notebookPickerFrame?.let { frame ->
                    renderNotebookFilterSheet(
                        frame.model,
                        frame.picker,
                        { notebookPickerFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.notebookPicker === frame.picker }
                    )
                }
            }
            vbind({ historyRangeIdentity }) {
                val identity = historyRangeIdentity
                if (identity.isNotEmpty()) {
                    // The range sheet stays live only while the identity is unchanged, the screen
                    // is "historyPractice", the range is open and the identity still equals
                    // practiceMenuIdentity().
                    renderHistoryPracticeRange(model) {
                        historyRangeIdentity == identity &&
                            model.screen == "historyPractice" &&
                            model.historyRangeOpen &&
                            identity == model.practiceMenuIdentity()
                    }
                }
            }
            vbind({ questionSheetRevision }) {
                questionFrame?.let { frame ->
                    renderQuestionPickerSheet(
                        frame.model,
                        frame.screen,
                        { questionFrame === frame && model === frame.model && frame.model.rewardOwner == frame.owner && frame.model.screen == frame.screen },
                        { questionSheetVersion }
                    )
                }
            }
            vbind({ hintSheet }) {
                // The hint sheet draws while hintSheet is non-null and follows contentVersion.
                hintSheet?.let { hint -> questionHintSheet(model, hint) { contentVersion } }
            }
            // The image preview rebuilds on page resize; with no preview the value is null.
            vbind({ imagePreview?.let {
                Triple(it, pagerData.pageViewWidth, pagerData.pageViewHeight)
            } }) {
                imagePreview?.let { preview -> renderCourseImagePreview(model, preview) }
            }
            vbind({
                // Concatenates identity and visibility, so a change in either rebuilds the layer.
                savingIdentity + "|" + loadingVisible
            }) {
                val identity = savingIdentity
                // The blocking loader shows only with a non-empty identity and loadingVisible. Its
                // liveness also requires the page not destroyed, the same identity and
                // model.parent.saving.
                if (identity.isNotEmpty() && loadingVisible) {
                    renderBlockingLoading {
                        !destroyed && loadingVisible &&
                            savingIdentity == identity &&
                            model.parent.saving
                    }
                }
            }
        }
    }
}
