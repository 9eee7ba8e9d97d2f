/*
 * Screens of a course's learning situation and practice that the page's body draws from the
 * controller: the list of learning contents with their filter, one content with its lessons, one
 * lesson's contents, the practice menu's groups (with links to the practice history and the
 * mistake notebook), the reward exchange list and the mistake notebook's entries. Identities are
 * captured when a screen is built and handed back with each action, so the controller ignores
 * taps from a screen that has gone stale.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.View

/**
 * A white card row whose whole area is one accessibility element: its label joins the title,
 * detail and trailing texts that are not empty with a Chinese comma, so a title "第一课" with detail
 * "" and trailing "去学习" reads "第一课，去学习". The button role and the click are set only when an action
 * is given; with null, the row is plain display.
 */
private fun ViewContainer<*, *>.situationRow(title: String, detail: String, trailing: String, action: (() -> Unit)?) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(60f)
            padding(16f)
            borderRadius(18f)
            backgroundColor(Color.WHITE)
            marginBottom(10f)
            accessibility(listOf(title, detail, trailing).filter { it.isNotEmpty() }.joinToString("，"))
            if (action != null) accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flex(1f) }
            uiText(title, 17f, Design.ink, true)
            if (detail.isNotEmpty()) View { attr { marginTop(4f) }; uiText(detail, 13f, Design.soft) }
        }
        if (trailing.isNotEmpty()) View { attr { marginLeft(10f) }; uiText(trailing, 13f, Design.forest, true) }
        if (action != null) event { click { action() } }
    }
}

/**
 * A white card of the four counts of the given situation, with the weak count in coral and the
 * mastered count in forest.
 */
private fun ViewContainer<*, *>.situationStatistics(situation: LearningSituation) {
    View {
        attr { paddingTop(16f); paddingBottom(16f); borderRadius(24f); backgroundColor(Color.WHITE); marginBottom(16f) }
        learningStatistics(listOf(
            Triple("已学", situation.learned, Design.ink),
            Triple("已练", situation.practiced, Design.ink),
            Triple("已掌握", situation.mastered, Design.forest),
            Triple("需加强", situation.weak, Design.coral),
        ))
    }
}

/**
 * The identity is read once when the screen is built and sent with every filter and open tap, so
 * the controller can tell that a tap came from a screen that is no longer current.
 */
internal fun renderLearningContents(container: ViewContainer<*, *>, m: LearningController) = with(container) {
    val identity = m.learningSituationIdentity()
    label("学习内容", 24f, Design.ink, true)
    situationStatistics(m.learningSituation())
    View {
        attr { flexDirectionRow(); flexWrapWrap(); marginBottom(12f) }
        learningSituationFilters.forEach { filter ->
            val selected = m.visibleLearningContents() == m.learningSituation().contents.filter { learningFilterIncludes(filter, it.practiced, it.level) }
            View {
                attr { minHeight(44f); justifyContentCenter(); marginRight(8f); accessibilityRole(AccessibilityRole.BUTTON) }
                View {
                    attr { paddingLeft(14f); paddingRight(14f); paddingTop(8f); paddingBottom(8f); borderRadius(20f); backgroundColor(if (selected) Design.deep else Color.WHITE) }
                    uiText(filter, 13f, if (selected) Color.WHITE else Design.soft, true)
                }
                event { click { m.filterLearningContents(filter, identity) } }
            }
        }
    }
    // An empty visible list draws one notice card in place of the rows.
    val contents = m.visibleLearningContents()
    if (contents.isEmpty()) card { label("没有符合条件的内容", 16f, Design.soft) }
    contents.forEach { content ->
        situationRow(content.title, content.detail, content.level) { m.openLearningContent(content.id, identity) }
    }
}

/**
 * Draws nothing when the controller has no current content.
 */
internal fun renderLearningContent(container: ViewContainer<*, *>, m: LearningController) = with(container) {
    val content = m.learningContent() ?: return@with
    val identity = m.learningSituationIdentity()
    label(content.title, 26f, Design.ink, true)
    label(content.detail, 15f, Design.soft)
    card {
        label("掌握情况：" + content.level, 16f, Design.ink, true)
        content.skills.forEach { skill -> label(skill.title + " · " + skill.level, 14f, Design.soft) }
    }
    // The lessons keep the course's order, not the order of the content's lessonIDs, because the
    // course list is the one filtered.
    val lessons = m.course.objects("lessons").filter { it.optString("id") in content.lessonIDs }
    if (lessons.isNotEmpty()) label("出现在", 15f, Design.soft, true)
    lessons.forEach { lesson ->
        situationRow(lesson.optString("title"), "", "去学习") { m.openLearningLesson(lesson.optString("id"), identity) }
    }
    // Practising one content is offered only in vocabulary courses and only once the content
    // counts as learned; the button is disabled while the controller is busy.
    if (m.course.optString("mode") == "vocabulary" && content.learned) {
        button("练一练", true, enabled = !m.busy) { m.practiceLearningContent() }
    }
}

/**
 * Draws nothing when learningLessonID names no lesson of the course. The statistics are built from
 * a new LearningSituation of just the contents that list this lesson, so they count this lesson
 * only.
 */
internal fun renderLessonLearning(container: ViewContainer<*, *>, m: LearningController) = with(container) {
    val lesson = m.course.objects("lessons").firstOrNull { it.optString("id") == m.learningLessonID } ?: return@with
    val identity = m.learningSituationIdentity()
    val contents = m.learningSituation().contents.filter { m.learningLessonID in it.lessonIDs }
    label(lesson.optString("title"), 26f, Design.ink, true)
    situationStatistics(LearningSituation(contents))
    View {
        attr { minHeight(44f); justifyContentCenter(); accessibilityRole(AccessibilityRole.BUTTON) }
        // The same control opens and closes the explanation card below; its text follows
        // m.situationExplanation.
        uiText(if (m.situationExplanation) "收起说明" else "这些数字怎么算？", 14f, Design.forest, true)
        event { click { m.toggleSituationExplanation() } }
    }
    if (m.situationExplanation) card(Design.sunSoft) {
        label("学过的内容计入「已学」，做过练习的计入「已练」；掌握程度按最近的答题情况判断。", 14f, Design.soft)
    }
    contents.forEach { content ->
        situationRow(content.title, content.detail, content.level) { m.openLearningContent(content.id, identity) }
    }
    // Studying the lesson goes through openLearningLesson with the identity taken above, the same
    // call as a lesson row on the content screen.
    button("学习这一课", true, enabled = !m.busy) { m.openLearningLesson(m.learningLessonID, identity) }
}

/**
 * Group taps and the notebook link check practiceMenuCurrent themselves before acting, while the
 * history link hands the identity to openPracticeHistory.
 */
internal fun renderPracticeMenu(container: ViewContainer<*, *>, m: LearningController) = with(container) {
    val identity = m.practiceMenuIdentity()
    label("练习", 24f, Design.ink, true)
    val groups = m.practiceGroups()
    groups.forEach { group ->
        situationRow(group.title, "${group.questionIDs.size} 题", if (group.reading) "阅读" else "") {
            if (m.practiceMenuCurrent(identity)) m.practiceGroup(group.id, identity)
        }
    }
    button("全部题目自由练习", groups.isEmpty(), enabled = !m.busy) { m.freePractice() }
    // The practice history link is left out when the home screen is lesson-only.
    if (!m.lessonOnlyHome) View {
        attr { minHeight(44f); allCenter(); accessibilityRole(AccessibilityRole.BUTTON) }
        uiText("练习记录", 14f, Design.forest, true)
        event { click { m.openPracticeHistory(identity) } }
    }
    View {
        attr { minHeight(44f); allCenter(); accessibilityRole(AccessibilityRole.BUTTON) }
        uiText("错题本", 14f, Design.forest, true)
        event { click { if (m.practiceMenuCurrent(identity)) m.notebook() } }
    }
}

/** The reward exchange: the points balance, each offer with its cost, and the ledger link. */
internal fun renderRewards(container: ViewContainer<*, *>, m: LearningController) = with(container) {
    // The notice card's retry button stays disabled while an exchange is busy or the rewards are
    // loading.
    val rewards = m.rewards
    val state = rewards.state
    View {
        attr { paddingLeft(20f); paddingRight(20f) }
        label("兑换奖励", 24f, Design.ink, true)
        if (rewards.notice.isNotEmpty()) card(Design.sunSoft) {
            label(rewards.notice, 15f, Design.ink)
            button("重试", enabled = !rewards.busy && !rewards.loading) { rewards.retry() }
        }
        // Without a reward state, only the loading or failure text is drawn, plus a refresh button
        // once loading has stopped; the return leaves this View block, so no balance, offers or
        // ledger link appear.
        if (state == null) {
            label(if (rewards.loading) "正在读取…" else "暂时无法读取奖励。", 15f, Design.soft)
            if (!rewards.loading) button("刷新") { rewards.refresh() }
            return@View
        }
        card(Design.sunSoft) {
            label("可用积分", 14f, Design.soft)
            label(state.optLong("availablePoints").toString(), 30f, Design.ink, true)
        }
        state.objects("offers").forEach { offer ->
            val blocked = rewards.blocked(offer)
            // With 120 available points, an offer costing 120 is affordable and one costing 150 is
            // not, so the latter shows no "兑换" and its tap does nothing.
            val affordable = state.optLong("availablePoints") >= offer.optLong("cost")
            // The tap checks affordability, the block reason and rewards.busy again at tap time
            // before selecting the offer by its id.
            situationRow(
                offer.optString("title"),
                blocked ?: "${offer.optLong("cost")} 积分",
                if (affordable && blocked == null) "兑换" else "",
            ) { if (affordable && blocked == null && !rewards.busy) rewards.select(offer.optString("id")) }
        }
        View {
            attr { minHeight(44f); allCenter(); accessibilityRole(AccessibilityRole.BUTTON) }
            uiText("积分明细", 14f, Design.forest, true)
            event { click { rewards.openLedger() } }
        }
    }
}

/**
 * The notebook's entries under its filters. A tap opens the original question; returningQuestion
 * is the entry a return from it lands on, and refresh redraws after a local change.
 */
internal fun ViewContainer<*, *>.renderNotebookResults(m: LearningController, returningQuestion: String?, refresh: () -> Unit) {
    // One chip for each of the time, type and lesson filters; the chip shows the controller's
    // label for that dimension, and a tap asks the controller to choose a value for it.
    View {
        attr { flexDirectionRow(); flexWrapWrap(); marginBottom(16f) }
        listOf("time", "type", "lesson").forEach { dimension ->
            View {
                attr { minHeight(44f); justifyContentCenter(); marginRight(8f); accessibilityRole(AccessibilityRole.BUTTON) }
                View {
                    attr { paddingLeft(14f); paddingRight(14f); paddingTop(8f); paddingBottom(8f); borderRadius(20f); backgroundColor(Color.WHITE) }
                    uiText(m.notebookPickerLabel(dimension) + " ▾", 13f, Design.soft, true)
                }
                event { click { m.chooseNotebookFilter(dimension) } }
            }
        }
    }
    // With no entries shown, the card tells whether the notebook is empty or only filtered, and
    // the return also skips the practice button.
    val entries = m.notebookEntries()
    if (entries.isEmpty()) {
        card { label(if (m.allNotebookEntries().isEmpty()) "还没有错题" else "没有符合条件的错题", 16f, Design.soft) }
        return
    }
    entries.forEach { entry ->
        val question = entry.optJSONObject("question")
        // The key is the entry's id, falling back to its question's id, and is empty when neither
        // is given.
        val key = entry.optString("id").ifEmpty { question?.optString("id").orEmpty() }
        View {
            // The entry whose key matches returningQuestion is tagged with the focus ID
            // "notebook-return".
            attr { if (key == returningQuestion) setProp("dengkeAccessibilityFocusID", "notebook-return") }
            // A tap is ignored while the controller is busy; otherwise the page opens the entry's
            // original question with the entry and its key.
            situationRow(
                question?.optString("prompt").orEmpty(),
                entry.optString("lessonTitle"),
                if (entry.optJSONObject("notebook")?.optString("status") == "solid") "已巩固" else "",
            ) { if (!m.busy) (pager as LearningPage).openNotebookOriginal(m, entry, key) }
        }
    }
    // Whether the practice button appears depends on notebookPracticeEntries, not on the entries
    // listed above.
    if (m.notebookPracticeEntries().isNotEmpty()) button("练习这些错题", true, enabled = !m.busy) { m.practiceNotebook() }
}
