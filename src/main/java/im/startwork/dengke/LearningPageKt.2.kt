/*
 * Builds the course page's extra-practice section for assignments and the free practice view.
 * renderCourseAssignments groups the controller's projected tasks by assignment and draws one
 * challenge label per group. It also keeps a set of string keys on the LearningPage that records
 * which groups have their completed results expanded, so a toggle survives re-rendering. Completed
 * tasks are drawn through assignmentCompletedRow, which words the status and hands layout to
 * assignmentResultRow. renderPractice works apart from these: it draws the current free question,
 * or nothing when there is none.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

private fun renderCourseAssignments(container: ViewContainer<*, *>, m: LearningController) {
    // Groups come from the projected tasks filtered by the course id and the learning day; an
    // empty result leaves the container untouched, without the spacer or heading.
    val groups = assignedLearningGroups(m.projectedTasks(), m.course.optString("id"), m.learningDay())
    if (groups.isEmpty()) return
    container.View { attr { height(28f) } }
    container.courseSection("加学与家长练习", "完成可得积分")
    groups.forEach { group ->
        val homework = group.first().optJSONObject("parentAssignment")!!
        // Key under which the page remembers whether this assignment's results are expanded
        val openRecordsKey = "${m.rewardOwner}|${m.course.optString("id")}|${homework.optString("id")}"
        // The page is cast once per group so the label's click handler, the toggle row and the
        // vbind all read and replace the same openAssignmentResults set.
        val selfPage = container.getPager() as LearningPage
        // Results are the group's tasks whose phase is complete, kept in group order.
        val results = group.filter { it.optString("phase") == "complete" }
        container.View {
            attr { marginBottom(16f) }
            // next is the first task not yet complete; null means every task in the group is done.
            val next = group.firstOrNull { it.optString("phase") != "complete" }
            val entry = parentAssignmentEntry(group, homework)
            // The label is locked when nothing is left to do or when unsupportedCourse() returns
            // an empty collection; it uses its wide layout at a page width of 768 or more.
            courseChallengeLabel(
                entry.copy(locked = next == null || m.unsupportedCourse().isEmpty()),
                m.busy,
                getPager().pageData.pageViewWidth >= 768f,
            ) {
                // A tap resumes the first unfinished task; with all done, a single result opens
                // directly, and with two or more it flips the group's key in the set, for example
                // adding it when absent, which expands the list below.
                if (next != null) {
                    m.resumeTask(next.optString("id"))
                } else if (results.size == 1) {
                    m.viewResult(results.single().optString("id"))
                } else {
                    // The set is replaced rather than mutated, so the vbind watching contains()
                    // sees a new value and rebuilds.
                    selfPage.openAssignmentResults = if (selfPage.openAssignmentResults.contains(openRecordsKey)) {
                        selfPage.openAssignmentResults - openRecordsKey
                    } else {
                        selfPage.openAssignmentResults + openRecordsKey
                    }
                }
            }
            // The expandable list appears only for groups of more than one task with at least one
            // finished; a single-task group already opens its result from the label.
            if (group.size > 1 && results.isNotEmpty()) {
                // The block rebuilds whenever the key's membership changes, so recordsOpen is read
                // fresh on each rebuild.
                vbind({ selfPage.openAssignmentResults.contains(openRecordsKey) }) {
                    val recordsOpen = selfPage.openAssignmentResults.contains(openRecordsKey)
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            minHeight(44f)
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("查看已完成的结果，${if (recordsOpen) "已展开" else "已收起"}")
                        }
                        View {
                            attr { flex(1f); marginRight(8f) }
                            courseText("查看已完成的结果", 14f, Design.forest)
                        }
                        // The arrow image swaps with the expanded state.
                        symbol(
                            if (recordsOpen) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC" else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                            14f,
                            Design.ink,
                        )
                        // This is the same toggle as the label's last branch, so either control
                        // expands or collapses the list.
                        event {
                            click {
                                selfPage.openAssignmentResults =
                                    if (selfPage.openAssignmentResults.contains(openRecordsKey)) {
                                        selfPage.openAssignmentResults - openRecordsKey
                                    } else {
                                        selfPage.openAssignmentResults + openRecordsKey
                                    }
                            }
                        }
                    }
                    if (recordsOpen) {
                        // Each completed task is titled by its count of question IDs, e.g. five
                        // IDs gives 5 题.
                        results.forEach { task ->
                            assignmentCompletedRow(
                                m,
                                task,
                                "${task.strings("questionIDs").size} 题",
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Rows are disabled while the controller is busy; a task with localPending set says its answers
 * are saved and points await confirmation, otherwise it shows the points earned.
 */
private fun ViewContainer<*, *>.assignmentCompletedRow(m: LearningController, task: JSONObject, title: String) {
    assignmentResultRow(
        title,
        if (task.optBoolean("localPending")) "答案已保存，正在确认积分" else "已完成 · 获得 ${task.optInt("points")} 积分",
        !m.busy,
    ) { m.viewResult(task.optString("id")) }
}

private fun ViewContainer<*, *>.assignmentResultRow(
    title: String,
    detail: String,
    enabled: Boolean,
    action: () -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(48f)
            paddingTop(4f)
            paddingBottom(4f)
            // Disabled rows stay visible but are faded to 45 percent.
            opacity(if (enabled) 1f else 0.45f)
            accessibilityRole(AccessibilityRole.BUTTON)
            // The accessibility label joins title and detail so screen readers announce both.
            accessibility("$title，$detail")
        }
        View {
            attr { flex(1f); marginRight(12f) }
            courseText(title, 16f, Design.ink, "SemiBold")
            View {
                attr { marginTop(4f) }
                courseText(detail, 14f, Design.soft)
            }
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            15f,
            Design.soft,
        )
        event {
            click {
                // The row still receives taps when faded, so enabled is checked again at click
                // time.
                if (enabled) action()
            }
        }
    }
}

fun ViewContainer<*, *>.renderPractice(
    m: LearningController,
    showMaterials: Boolean = true,
    helpState: ReadingUIState? = null,
    helpChanged: () -> Unit = {},
) {
    // With no free question nothing is drawn, not even the wrapper view.
    val q = m.freeQuestion() ?: return
    View {
        // Materials come from the controller's current practice materials; showMaterials,
        // helpState and helpChanged pass through unchanged to renderQuestion.
        renderQuestion(m, q, m.currentPracticeMaterials(), showMaterials, helpState, helpChanged)
    }
}
