/*
 * Pieces of the course home that renderCourse in LearningPageKt.kt lays out: a section heading
 * with its note, today's points for the course, the "study and practice" entries (study opens the
 * study screen or the cards, practice the practice menu), and the challenge labels that start the
 * day's scored challenge, the review and the speedrun. Taps go to the controller and are ignored
 * while it is busy.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.views.View

/** A section title with a short note on its right, e.g. "挑战" and "不计入积分". */
internal fun ViewContainer<*, *>.courseSection(title: String, note: String) {
    View {
        attr { flexDirectionRow(); alignItemsCenter(); marginBottom(12f) }
        uiText(title, 20f, Design.ink, true)
        if (note.isNotEmpty()) View {
            attr { marginLeft(10f) }
            uiText(note, 13f, Design.faint)
        }
    }
}

/** Today's points for the current course against the day's maximum. */
internal fun ViewContainer<*, *>.courseEarnings(m: LearningController, wide: Boolean) {
    val summary = m.homeSummary()
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(if (wide) 20f else 16f)
            borderRadius(20f)
            backgroundColor(Design.sunSoft)
            marginTop(8f)
            marginBottom(20f)
            accessibility("今日积分，" + homeSpokenPoints(summary.points, summary.maximum))
        }
        View {
            attr { flex(1f) }
            uiText("今日积分", 14f, Design.soft)
            View { attr { marginTop(4f) }; uiText(homeTodayPoints(summary.points, summary.maximum), if (wide) 26f else 22f, Design.ink, true) }
        }
        if (summary.title.isNotEmpty()) uiText(summary.title, 14f, Design.soft)
    }
}

/**
 * The "study and practice" entries; heading false leaves out the section title when the caller
 * already drew one.
 */
internal fun ViewContainer<*, *>.coursePreparation(m: LearningController, heading: Boolean = true, wide: Boolean = false, extraTop: Float = 0f) {
    View {
        attr { marginTop(extraTop) }
        if (heading) courseSection("学与练", "不计分")
        coursePreparationRow("学习", "看课文、听读和词卡", m.busy) { m.study() }
        coursePreparationRow("练习", "按题型自由练习", m.busy) { m.practiceMenu() }
    }
}

private fun ViewContainer<*, *>.coursePreparationRow(title: String, note: String, busy: Boolean, action: () -> Unit) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(64f)
            padding(16f)
            borderRadius(20f)
            backgroundColor(Color.WHITE)
            marginBottom(12f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flex(1f) }
            uiText(title, 17f, Design.ink, true)
            View { attr { marginTop(4f) }; uiText(note, 13f, Design.soft) }
        }
        event { click { if (!busy) action() } }
    }
}

/**
 * One challenge entry: title, its details and badge (its status is a code, e.g. "ready", not
 * text); a tap runs action when enabled and not busy.
 */
internal fun ViewContainer<*, *>.courseChallengeLabel(entry: CourseChallengeEntry, busy: Boolean, wide: Boolean = false, action: () -> Unit) {
    View {
        attr {
            padding(if (wide) 20f else 16f)
            borderRadius(20f)
            backgroundColor(if (entry.prominent) Design.mintSoft else Color.WHITE)
            marginBottom(12f)
            opacity(if (entry.enabled) 1f else 0.55f)
            accessibility(listOf(entry.title, entry.note).filter { it.isNotEmpty() }.joinToString("，"))
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        View {
            attr { flexDirectionRow(); alignItemsCenter() }
            View { attr { flex(1f) }; uiText(entry.title, 18f, Design.ink, true) }
            entry.badge?.takeIf { it.isNotEmpty() }?.let { badge ->
                View {
                    attr { paddingLeft(10f); paddingRight(10f); paddingTop(3f); paddingBottom(3f); borderRadius(12f); backgroundColor(Design.sunSoft) }
                    uiText(badge, 12f, Design.ink, true)
                }
            }
        }
        entry.details.forEach { detail ->
            val text = detail.prefix + (detail.value?.toString() ?: "") + detail.suffix
            if (text.isNotEmpty()) View {
                attr { marginTop(4f) }
                uiText(text, 13f, if (detail.tone == "primary") Design.ink else Design.soft)
            }
        }
        event { click { if (entry.enabled && !busy) action() } }
    }
}

/** The day's scored challenge of the course, then its review and its speedrun. */
internal fun ViewContainer<*, *>.renderCourseChallenges(m: LearningController) {
    View {
        attr { marginTop(28f) }
        courseSection("挑战", "计入积分")
        if (m.unsupportedCourse().isNotEmpty()) {
            card(Design.sunSoft) {
                label("部分功能还在适配", 18f, Design.ink, true)
                label("可以先浏览文字教材，这门课暂不能开始计分挑战。", 15f, Design.soft)
            }
            return@View
        }
        val wide = pager.pageData.pageViewWidth >= 768f
        val vocabulary = m.course.optString("mode") == "vocabulary"
        if (m.usesVocabularyMenu()) courseChallengeLabel(m.vocabularyMenuEntry(), m.busy, wide) { m.challengeMenu.open() }
        else if (vocabulary) courseChallengeLabel(m.vocabularyChallenge("new"), m.busy, wide) { m.openVocabularyChallenge("new") }
        else courseChallengeLabel(m.courseChallenge(), m.busy, wide) { m.openCourseChallenge() }
        val review = m.reviewState()
        val reviewTask = m.courseTasks(m.course.optString("id")).lastOrNull { it.optString("id") == review.optString("taskID") }
        if (vocabulary) courseChallengeLabel(m.vocabularyChallenge("review"), m.busy, wide) { m.openVocabularyChallenge("review") }
        else courseChallengeLabel(reviewCourseEntry(review, reviewTask, false), m.busy, wide) { m.openReviewEntry() }
        val speedrun = m.speedrunState()
        courseChallengeLabel(speedrunCourseEntry(speedrun, m.speedrunResult(speedrun), false), m.busy, wide) { m.openSpeedrunEntry() }
    }
}
