/*
 * Gates the parent's learning-data screens on the shared controller, tracking which reward owner
 * opened them and whether the app is in the foreground. open() records model.rewardOwner and
 * starts both the reports overview and the history. Every later action checks hasAccess or atRoot,
 * so a different owner, parent trial mode or an empty child ID makes it a no-op until open() runs
 * again. Each move between the two root screens, the history detail and "courses" goes through
 * parentNavigate. The move sits between history.leaving() or history.resume() and a fresh
 * reports.loadHistory call, and detailReturn records which root a detail page came from.
 */
package im.startwork.dengke

class LearningData(private val model: LearningController, port: NativePort) {
    val history = LearningParentHistory(model, port, true)
    private var owner = ""
    private var foreground = true

    // Screen to return to when a detail page is left.
    private var detailReturn = "learningDataHome"

    /**
     * True only while the owner recorded by open() is non-empty and still equals
     * model.rewardOwner, so reset(), which clears owner, revokes access even when the controller
     * is unchanged.
     */
    val ownsSession: Boolean
        get() = owner.isNotEmpty() && owner == model.rewardOwner && !model.isParentTrial &&
            model.childID.isNotEmpty()

    val hasAccess: Boolean
        get() = foreground && ownsSession

    val atRoot: Boolean
        get() = hasAccess && model.screen in roots

    val loading: Boolean
        get() = history.isLoading || model.reports.historyLoading || model.reports.overviewLoading

    val recentDay: String?
        get() = history.timeline.recordDays.firstOrNull()

    val days: List<String>
        get() = learningDataDays(
            history.timeline.rootDays,
            model.reports.items.map { it.optString("day") },
            history.today,
            history.timeline.rootCursor,
            model.reports.next,
            history.timeline.rootLoaded,
            model.reports.historyLoaded
        )

    /**
     * Header text follows history.page; the result page shows an empty title when nothing is
     * selected, and unknown pages fall back to the general title.
     */
    val title: String
        get() = when (history.page) {
            "parentHistoryCourses" -> "按课程查看记录"
            "parentHistoryCourseDay" -> "课程学习记录"
            "parentHistoryCourse" -> "课程学习记录"
            "parentHistoryResult" -> history.timeline.result.selection?.title ?: ""
            "parentHistoryOriginal" -> model.presentedStudyMaterial()?.resultMaterialTitle() ?: "查看原题"
            "parentStatistics" -> "学习概览"
            else -> "学习数据"
        }

    fun reset() {
        owner = ""
        history.reset()
        detailReturn = "learningDataHome"
    }

    /**
     * Opens only from "courses" when the controller is idle, not in parent trial and has a child;
     * reset() runs before the owner is recorded so no earlier history or detailReturn carries
     * over.
     */
    fun open() {
        if (model.screen != "courses" || model.busy || model.isParentTrial ||
            model.childID.isEmpty()
        ) {
            return
        }
        reset()
        owner = model.rewardOwner
        foreground = true
        model.reports.openDataOverview()
        history.open(false)
    }

    /**
     * Does nothing when the timeline is already showing; the timeline returns to its root before
     * the first page of report history is reloaded.
     */
    fun all() {
        if (!atRoot || model.screen == "learningDataTimeline") return
        model.parentNavigate("learningDataTimeline")
        history.timeline.root()
        model.reports.loadHistory(false)
    }

    /**
     * detailReturn is recorded before the report list is suspended, so back() and selectReport()
     * can return to whichever root screen launched the detail.
     */
    fun course(id: String, date: String) {
        if (!atRoot) return
        detailReturn = model.screen
        model.reports.suspendDataList()
        history.timeline.date(id, date)
    }

    fun usage() {
        if (!atRoot) return
        detailReturn = model.screen
        model.reports.suspendDataList()
        history.overview()
    }

    fun byCourse() {
        if (!atRoot) return
        detailReturn = model.screen
        model.reports.suspendDataList()
        history.timeline.byCourse()
    }

    fun refresh() {
        if (!atRoot) return
        history.resume()
        model.reports.loadHistory(false)
    }

    /**
     * Refuses while any loader is busy, so one scroll cannot request the same page twice; true
     * asks the reports to append the next page.
     */
    fun more() {
        if (!atRoot || loading) return
        history.timeline.more()
        model.reports.loadHistory(true)
    }

    fun selectHistory() {
        if (!atRoot) return
        detailReturn = model.screen
        model.reports.suspendDataList()
        history.open()
    }

    /**
     * Works only on the top history page "parentHistory"; history stops before navigating and
     * resumes afterwards, then the reports reload from the first page.
     */
    fun selectReport() {
        if (!hasAccess || model.screen != "learningDataHistory" ||
            history.page != "parentHistory"
        ) return
        history.leaving()
        model.parentNavigate(detailReturn)
        history.resume()
        model.reports.loadHistory(false)
    }

    /**
     * Returns true when handled. On the timeline it goes to home, and on home it leaves to
     * "courses". On the history screen an inner page is popped first, and the back press is
     * consumed only if that pop succeeded and the page is not the top one. Otherwise it leaves to
     * detailReturn, or to "courses" once access is lost. Any other screen returns false.
     */
    fun back(): Boolean {
        if (model.screen in roots) {
            if (model.screen == "learningDataTimeline") {
                model.parentNavigate("learningDataHome")
                history.timeline.root()
                model.reports.loadHistory(false)
            } else {
                history.leaving()
                model.reports.suspendDataList()
                model.parentNavigate("courses")
            }
            return true
        }
        if (model.screen != "learningDataHistory") return false
        if (hasAccess && history.back() && history.page != "parentHistory") {
            return true
        }
        history.leaving()
        model.parentNavigate(if (hasAccess) detailReturn else "courses")
        if (hasAccess) {
            history.resume()
            model.reports.loadHistory(false)
        }
        return true
    }

    fun backgrounded() {
        foreground = false
        history.leaving()
    }

    /**
     * History resumes only when access still holds and a learning-data screen is showing.
     */
    fun foregrounded() {
        foreground = true
        if (hasAccess && (model.screen == "learningDataHistory" || model.screen in roots)) history.resume()
    }

    companion object {
        val roots = setOf("learningDataHome", "learningDataTimeline")
    }
}
