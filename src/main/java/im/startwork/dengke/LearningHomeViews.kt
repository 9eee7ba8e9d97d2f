/*
 * The student's home: a greeting with the points balance (a tap opens the rewards) over the shelves
 * of enrolled courses (renderHomeShelves draws the books; a tap opens the course), then the row into
 * learning data. The same shelves show under the parent screen while it is dragged away and, with a
 * notice, while the device is offline. The trial banner sits above the student column during a
 * parent's trial.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderHome(m: LearningController, version: () -> Int) {
    vbind({ version() to pager.pageData.pageViewWidth }) {
        val width = homeLayoutWidth(pager.pageData.pageViewWidth)
        View {
            attr { flexDirectionRow(); alignItemsCenter(); marginTop(16f); marginBottom(16f) }
            View {
                attr { flex(1f) }
                uiText(m.profile.objects("children").firstOrNull { it.optString("id") == m.childID }?.optString("name").orEmpty().ifEmpty { "今天也来学习吧" }, 24f, Design.ink, true)
            }
            m.homePointsBalance?.let { points ->
                View {
                    attr { paddingLeft(14f); paddingRight(14f); minHeight(40f); borderRadius(20f); backgroundColor(Design.sunSoft); allCenter(); accessibility("积分 $points"); accessibilityRole(AccessibilityRole.BUTTON) }
                    uiText("$points 积分", 15f, Design.ink, true)
                    event { click { m.rewards.open() } }
                }
            }
            // The way into the parent area (its password gate, or the area when none is set).
            View {
                attr { marginLeft(10f); paddingLeft(14f); paddingRight(14f); minHeight(40f); borderRadius(20f); backgroundColor(Design.parent); allCenter(); accessibility("家长区"); accessibilityRole(AccessibilityRole.BUTTON) }
                uiText("家长区", 15f, com.tencent.kuikly.core.base.Color.WHITE, true)
                event { click { m.openAccount() } }
            }
        }
        val entries = m.catalog.map { HomeShelfEntry(m, it, m.homeSummary(it.optString("id"))) }
        if (entries.isEmpty()) {
            card {
                label(if (m.homeReady) "还没有课程" else "正在整理学习内容", 18f, Design.ink, true)
                if (m.homeReady) label("请家长在家长区为孩子添加课程。", 15f, Design.soft)
            }
        } else {
            // Unfinished courses first, then the ones finished today on a lighter shelf.
            val (finished, open) = entries.partition { it.completedToday }
            if (open.isNotEmpty()) renderHomeShelves(m, open, false, width)
            if (finished.isNotEmpty()) View {
                attr { marginTop(24f) }
                renderHomeShelves(m, finished, true, width)
            }
        }
        homeLearningDataEntry(m)
    }
}

/** The band of colour behind the home while the parent screen is dragged away. */
internal fun ViewContainer<*, *>.renderStudentBackdrop(width: Float) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            height((width * 0.3f).coerceAtMost(220f))
            backgroundColor(Design.sunSoft)
        }
    }
}

/** Offline: the stored courses stay reachable for practice, under a notice. */
internal fun ViewContainer<*, *>.renderOfflinePracticeProgress(m: LearningController) {
    card(Design.sunSoft) {
        label("网络暂不可用", 18f, Design.ink, true)
        label("已下载的课程可以继续练习，联网后成绩会自动同步。", 15f, Design.soft)
    }
    renderHome(m) { 0 }
}

/** Shown over the student column while a parent tries a course or a draft as a student. */
internal fun ViewContainer<*, *>.renderTrialBanner(m: LearningController) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(20f)
            paddingRight(12f)
            minHeight(44f)
            backgroundColor(Design.parent)
        }
        View {
            attr { flex(1f) }
            uiText("家长体验中 · 学生看到的样子", 14f, com.tencent.kuikly.core.base.Color.WHITE, true)
        }
        View {
            attr { minHeight(44f); paddingLeft(12f); justifyContentCenter(); accessibility("结束体验"); accessibilityRole(AccessibilityRole.BUTTON) }
            uiText("结束体验", 14f, com.tencent.kuikly.core.base.Color.WHITE, true)
            event { click { (pager as LearningPage).source.parentTrial.end() } }
        }
    }
}
