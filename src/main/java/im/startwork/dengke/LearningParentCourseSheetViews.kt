/*
 * The parent's course page drawn as a sheet of a given height: the selected course's title, the
 * card of its newer version when one is offered, its action tiles, the assignments the parent set
 * that are still open (each with its progress and 撤回), and its plan card, in a list
 * that reports its scroll offset so the page can put it back when the sheet is drawn again, and
 * below it the bar that saves a changed plan.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderParentCourseSheet(
    m: LearningController,
    version: () -> Int,
    inputVersion: () -> Int,
    contentVersion: () -> Int,
    sheetHeight: Float,
    scrolled: (Float) -> Unit,
) {
    val width = pager.pageData.pageViewWidth
    List {
        attr {
            height(sheetHeight)
            backgroundColor(Design.parentPaper)
        }
        event { scroll { scrolled(it.offsetY) } }
        View {
            attr { width(width); alignItemsCenter() }
            View {
                attr {
                    width((width - 40f).coerceIn(240f, 720f))
                    paddingTop(12f)
                    paddingBottom(24f)
                }
                vbind({ "${version()}|${contentVersion()}" }) {
                    val entry = m.parentLibrary.selected
                    if (entry == null) {
                        parentCopy("课程已不在这里。", 14f)
                    } else {
                        parentCopy(parentCourseTitle(entry).ifEmpty { entry.optString("title") }, 22f, Design.parentInk, true)
                        parentCourseUpdateNotice(m, entry)
                        parentCourseActions(m, entry)
                        parentCourseAssignments(m, entry.optString("id"))
                        View { attr { height(12f) } }
                        parentCoursePlanCard(m, entry)
                    }
                }
            }
        }
    }
    vbind(version) { renderArrangementSaveBar(m, inputVersion = inputVersion) }
}

// A failed withdrawal's message, then each outstanding assignment with its progress and a 撤回
// control, which stays unavailable while a withdrawal is in flight.
private fun ViewContainer<*, *>.parentCourseAssignments(m: LearningController, courseID: String) {
    val assignments = m.parentLibrary.assignments
    parentCopy(assignments.withdrawalMessage, 14f, Design.coral)
    assignments.outstanding(courseID).forEach { group ->
        val assignment = group.first().optJSONObject("parentAssignment")!!
        parentPanel {
            View {
                attr { flexDirectionRow(); alignItemsCenter(); padding(16f) }
                View {
                    attr { flex(1f); marginRight(12f) }
                    parentCopy(assignment.optString("title"), 15f, Design.parentInk, true)
                    parentCopy(assignedLearningProgress(assignment, group.filter { it.optString("phase") == "complete" }), 12.5f)
                }
                parentTonalButton("撤回", assignments.withdrawing.isEmpty()) { assignments.askWithdraw(assignment.optString("id")) }
            }
        }
    }
}
