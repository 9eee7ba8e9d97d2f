/*
 * Builds the course home screen from a LearningController. If the course still needs downloading,
 * only the installation view is shown. Otherwise the layout follows the page width: the
 * preparation column sits beside a flexible challenge column, or the two stack in a single column.
 * A lesson-only mode shows the current lesson's title and preparation, optionally next to a lesson
 * challenge, and stops there. The full home adds earnings, challenges, assignments and a button
 * that opens the course overview.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

/**
 * Every branch ends in a return or renders in a fixed order, so the download check must come
 * first: nothing else is drawn while the course is missing.
 */
internal fun ViewContainer<*, *>.renderCourse(m: LearningController) {
    if (m.needsCourseDownload()) {
        renderCourseInstallation(m)
        return
    }
    // 768 is the width breakpoint for wide layouts; `wide` alone still controls the earnings block
    // even when the columns are stacked.
    val wide = pager.pageData.pageViewWidth >= 768f
    // Side-by-side columns need a wide page and no single-column request. If the pager is not a
    // LearningPage, the cast gives null, `null != true` holds, and width alone decides.
    val horizontal = wide && (pager as? LearningPage)?.courseHomeSingleColumn != true
    // Usable width is the page width minus the inset on both sides, capped at 1080 so very wide
    // pages don't stretch the columns.
    val content = (pager.pageData.pageViewWidth - homeInset(pager.pageData.pageViewWidth) * 2f).coerceAtMost(1080f)

    if (m.lessonOnlyHome) {
        val current = m.currentLesson()
        // With no current lesson the title is skipped, but preparation below still renders and
        // receives null.
        if (current != null) {
            Text {
                attr {
                    text(current.optString("title"))
                    fontSize(22f)
                    fontWeightBold()
                    color(Design.ink)
                    marginTop(8f)
                    marginBottom(24f)
                }
            }
        }
        if (m.draftLessonChallenge) {
            View {
                attr {
                    if (horizontal) flexDirectionRow()
                    alignItemsFlexStart()
                }
                View {
                    attr {
                        if (horizontal) {
                            // The side column takes a third of what remains after 48 is removed.
                            // At a content width of 1080 it is (1080 − 48) / 3 = 344, and the
                            // flex(1) sibling fills the rest.
                            width((content - 48f) / 3f)
                            marginRight(24f)
                        } else {
                            width(content)
                        }
                    }
                    // The 28 top offset applies only when stacked, to separate preparation from
                    // the content above it; side by side the columns share a top edge.
                    renderCoursePreparation(current, m, horizontal, if (horizontal) 0f else 28f)
                }
                View {
                    attr {
                        if (horizontal) {
                            flex(1f)
                        } else {
                            width(content)
                        }
                    }
                    renderLessonChallenge(m)
                }
            }
        } else {
            renderCoursePreparation(current, m, horizontal, 0f)
        }
        // Returning here keeps earnings, assignments and the overview button out of lesson-only
        // mode.
        return
    }

    courseEarnings(m, wide)

    View {
        attr {
            if (horizontal) flexDirectionRow()
            alignItemsFlexStart()
        }

        View {
            attr {
                if (horizontal) {
                    width((content - 48f) / 3f)
                    marginRight(24f)
                } else {
                    width(content)
                }
            }
            // Same two-column geometry as the lesson-only branch, but this calls the
            // controller-wide preparation directly, without a lesson heading or focus line.
            coursePreparation(m, wide = horizontal, extraTop = if (horizontal) 0f else 28f)
        }

        View {
            attr {
                if (horizontal) {
                    flex(1f)
                } else {
                    width(content)
                }
            }
            renderCourseChallenges(m)
        }
    }

    renderCourseAssignments(this, m)

    // Button that opens the course overview
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            minHeight(44f)
            marginTop(32f)
            marginBottom(12f)
            // The accessibility label repeats the visible caption, so screen readers announce the
            // row as one button.
            accessibility("课程学习情况")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACY0lEQVR4nO2Zy3EUQRBEuyxgPUB4JA+QBwgLkCxg8WDkmWQB68HwKuCm2c45ZDPR2noRFX2peLmVB32jFV2qIEEVJKiCBFWQoAoSVEGCKkhQBQmqIEEVJKiCBFWQoAoSVEGCwwpa1/XE85N5aH2W1tr3iLjw/neOLGhprX1l9vASEQ/tAI4saOXZDQUd8lkPCU3opwrqQT9VUA/6qYJ60E8V1IN+qqAe9FMF9aAfe0EoTzzWHz5l6Cg4ZkRBSzP/8ClDR8ExK89uOEZ+VpR2p1wYBbfYj0Fpd8qFUXCL/RiUdqdcGAW32I9BaXfKhVFwi/0YlHanXBgFt9iPQWl3yoVRcIv9GJR2p1wYBbfYj0Fpd8qFUXCL/RiUdqdcGAW32I9BaXfKhYTcE4/1dxyc9mNQ2p1yISF3aebfcXCuPLvBKT8rSrtTLiTk2oNRTuGUCwm59mCUUzjlQkKuPRjlFE65kJBrD0Y5hVMuJOTag1FO4ZQLCbn2YJRTOOVCQq49GOUUTrmQkGsPRjmFUy4k5NqDUU7hlAsJufZglFM45UJCrj0Y5RROuZCQaw9GOYVTLiTk2oNRTuGUCwm59mCUUzjlQkLu0vx/7ljaBM69BZ14zowKf2EeCb7wdpnFGUzRoQoSVEGCKkhQBQmqIMHVgv59y/zB3DN37WPy2vhfHt/un3k3CWYTCjrzfGNugV+U9Mj7jl5Bv3lOzC3wSkFfeN8RzCYUdOH5xNwCbxFx1zYIZhMKemp/vwbdAs8R8dQ2uFpQQklnnnvmM/MReWOWa+UkwRQdqiBBFSSoggRVkKAKEvwBFx+OWPnij9AAAAAASUVORK5CYII=",
            17f
        )
        View {
            attr {
                marginLeft(10f)
                marginRight(10f)
            }
            systemText("课程学习情况", 14f, color = Design.forest, weight = 600)
        }
        symbol(
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
            12f
        )
        event {
            // The whole row, icons included, is the tap target; its 44 minimum height keeps it
            // easy to hit.
            click { m.courseOverview() }
        }
    }
}

/**
 * Adds the section heading and focus line only when a lesson is given. It then always delegates to
 * coursePreparation, passing false as the second argument.
 */
private fun ViewContainer<*, *>.renderCoursePreparation(
    current: JSONObject?,
    m: LearningController,
    wide: Boolean,
    extraTop: Float,
) {
    if (current != null) {
        courseSection("学与练", "不计分")
        val focus = draftLessonFocus(current)
        // An empty focus string produces no line, so lessons without a focus show only the
        // heading.
        if (focus.isNotEmpty()) {
            Text {
                attr {
                    text("本课重点：$focus")
                    fontSize(14f)
                    fontWeight600()
                    color(Design.soft)
                    marginBottom(12f)
                }
            }
        }
    }
    coursePreparation(m, false, wide, extraTop)
}

/**
 * Renders the challenge label and, when the controller reports a make-up result ID, a link to view
 * that result.
 */
private fun ViewContainer<*, *>.lessonChallengeEntry(m: LearningController, wide: Boolean) {
    courseChallengeLabel(m.courseChallenge(), m.busy, wide) { m.openCourseChallenge() }
    val resultID = m.courseMakeupResultID()
    // An empty ID means there is no result to view, so the link is omitted entirely.
    if (resultID.isNotEmpty()) {
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                minHeight(44f)
                marginBottom(12f)
                accessibility("查看答案")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB9ElEQVR4nO3Ywa2DMBCE4XUFcTqkA0gFL3QAHbjDmAryBpFIFmJ3rlY0n7TaXGzJ/y0kk5ACEQpEKBChQIQCEQpEKBChQIQCEQpEKBChQIQCEQpEuIHe73fG+sMMdihmNqeUKnbodHb/3auKKXjTA/tSFGjBGjGtFZdN2CHnbM/cd0WBXlgZ06q46I4dcs72zH1XFKhi3TCtDRdl7JBztmfuu6JAC9aIaa24aMIOOWd7NqeUnnbBDbT7PHSwQzGzJy6q2FRz9obp1YZZ8KanOcJAokCUAhEKRCgQoUCEAhEKRCgQoUCEAhEKRLiB8GczY32/Cu6KHf96K3bodHb/3auKKXjTA/tSFGjBGjGtX/3c4b4rCvTCyphWxUV37JBztmfuu6JAFeuGaW24KGOHnLM9c98VBVqwRkxrxUUTdsg527M5OR/N3EC7z0MHOxTTF0U5UyBCgQgFIhSIUCBCgQgFIhSIUCBCgQgFItxA+LOZsb5fBXfFjn+9FTt0Orv/7lXFFLzpgX0pCrRgjZjWr37ucN8VBXphZUyr4qI7dsg52zP3XVGginXDtDZclLFDztmeue+KAi1YI6a14qIJO+Sc7dmcnI9mbqDd56GDHYrpi6KcKRChQIQCEQpEKBChQIQCEQpEKBChQIQCEQpEKBChQMQ/RsXASZSlXd0AAAAASUVORK5CYII=",
                16f
            )
            Text {
                attr {
                    text("查看答案")
                    fontSize(14f)
                    color(Design.forest)
                    fontWeight600()
                    marginLeft(6f)
                }
            }
            event {
                click {
                    // Taps are ignored while the controller is busy, which prevents a second
                    // result request from starting alongside a running one.
                    if (!m.busy) m.viewResult(resultID)
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.renderLessonChallenge(m: LearningController) {
    courseSection("挑战", "不计入积分")
    // Any non-empty unsupported marker replaces the challenge entry with a notice card, and the
    // return skips the entry completely.
    if (m.unsupportedCourse().isNotEmpty()) {
        card(Design.sunSoft) {
            label("部分功能还在适配", 18f, Design.ink, true)
            label("可以先浏览文字教材，这门课暂不能开始计分挑战。", 15f, Design.soft)
        }
        return
    }
    // Width here is tested against 768 directly. Unlike the column layout, it ignores the
    // single-column preference.
    lessonChallengeEntry(m, pager.pageData.pageViewWidth >= 768f)
}

/*
 * Builds the course page's extra-practice section for assignments and the free practice view.
 * renderCourseAssignments groups the controller's projected tasks by assignment and draws one
 * challenge label per group. It also keeps a set of string keys on the LearningPage that records
 * which groups have their completed results expanded, so a toggle survives re-rendering. Completed
 * tasks are drawn through assignmentCompletedRow, which words the status and hands layout to
 * assignmentResultRow. renderPractice works apart from these: it draws the current free question,
 * or nothing when there is none.
 */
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
            // a non-empty value; it uses its wide layout at a page width of 768 or more.
            courseChallengeLabel(
                entry.copy(locked = next == null || m.unsupportedCourse().isNotEmpty()),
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

internal fun ViewContainer<*, *>.renderPractice(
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

/*
 * Renders the answer area for an item on the learning page. It first works out the layout width,
 * whether reading materials exist, the grade and a disabled flag from m. It then passes control to
 * the first specialised renderer that matches, in this order: handwriting notice, structured
 * interaction, math, text, then word order. Only when none of these apply does it draw the option
 * list. Each option row reads the shared selection in m and calls back into m on click.
 */
// Answer area of a learning question: picks the feedback state, chooses the answer
// widget for the question type, and draws the option list.
internal fun ViewContainer<*, *>.renderQuestionAnswers(m: LearningController, q: JSONObject) {
    // wide comes from the page's view width through quizWide and sets every size choice below, for
    // example row padding of 26 versus 18 and a badge of 40 versus 32.
    val wide = quizWide(m, pager.pageData.pageViewWidth)
    // On the practice screen the materials come from the current practice set; on other screens
    // they come from the "materials" array of the displayed task, and readingMaterials pairs them
    // with q.
    val materials = readingMaterials(
        q,
        if (m.screen == "practice") m.currentPracticeMaterials() else m.displayTask().objects("materials")
    )
    val hasMaterials = materials.isNotEmpty()
    // When materials are present, the option font follows the reader's chosen text size; otherwise
    // it is fixed at 24 on wide layouts and 18 on narrow ones.
    val optionFont = if (materials.isNotEmpty()) m.readingControls.textSize.optionPoints(wide) else if (wide) 24f else 18f
    // grade stays null until there is feedback. On task it is the trial result's firstCorrect. On
    // practice it is the "correct" flag of the result row whose questionIndex equals
    // practiceIndex, where a row without the key counts as -1. Elsewhere it is reviewFeedback's
    // firstCorrect. The option styling below treats null as ungraded.
    val grade = if (m.screen == "task" && m.trialResult() != null) {
        m.trialResult()?.optBoolean("firstCorrect")
    } else if (m.screen == "practice") {
        m.practiceResultRows().firstOrNull { it.optInt("questionIndex", -1) == m.practiceIndex }?.optBoolean("correct")
    } else {
        m.reviewFeedback?.optBoolean("firstCorrect")
    }
    // Input is blocked once a task has a trial result, while question images are not ready, while
    // m is busy or pending, and while any practice or review feedback is showing.
    val disabled = (m.screen == "task" && m.trialResult() != null) || !m.questionImagesReady() || m.busy || m.pending || m.practiceFeedback.isNotEmpty() || m.reviewFeedback != null
    // Items that require handwriting show a notice card instead of inputs, but only while
    // ungraded, so graded items still render their answers below.
    if (m.questionRequiresHandwriting(q) && grade == null) {
        card(Design.sunSoft) { label("这道题要求使用手写板。请在已支持的设备继续，或请家长调整答题输入设置。", 16f) }
        return
    }
    // Each check returns early, so an item with an "interaction" key takes the structured path
    // even if it also has "math" or a "type".
    if (q.has("interaction")) {
        renderStructuredAnswer(m, q, disabled)
        return
    }
    // Math items use the math renderer unless answersMathAsText holds for them, in which case they
    // fall through to the type checks.
    if (q.has("math") && !answersMathAsText(q)) {
        renderMathAnswer(m, q, disabled)
        return
    }
    if (q.optString("type") == "text") {
        renderQuizTextAnswer(m, q, wide, disabled, grade)
        return
    }
    if (q.optString("type") == "wordOrder") {
        renderWordOrder(m, q, disabled, grade)
        return
    }
    // Practice reads the expected answer directly from q. Task and review take it from the trial
    // result, or from reviewFeedback when there is no trial result.
    val feedback = if (m.screen == "practice") q.optJSONObject("answer") else {
        (m.trialResult() ?: m.reviewFeedback)?.optJSONObject("answer")
    }
    val options = q.objects("options")
    // Selection is looked up in m.selected by the option's "id", so two options with the same id
    // are highlighted together.
    options.forEachIndexed { index, option ->
        val id = option.optString("id")
        val selected = m.selected.contains(id)
        View {
            // Once graded: correct options are marked, a wrong pick is flagged, the rest fade out.
            val correctOption = grade != null && (feedback?.let { it.strings("optionIDs") } ?: emptyList()).contains(id)
            val wrongSelected = grade != null && selected && !correctOption
            val faded = grade != null && !correctOption && !wrongSelected
            // marked decides whether the border and badge use the accent colour; an option that is
            // selected but not yet graded is marked in forest.
            val marked = correctOption || wrongSelected || selected
            val accent =
                when {
                    wrongSelected -> Design.coral
                    correctOption -> Design.ok
                    else -> Design.forest
                }
            attr {
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(if (wide) 26f else 18f)
                paddingRight(if (wide) 26f else 18f)
                paddingTop(if (wide) (if (hasMaterials) 22f else 26f) else 18f)
                paddingBottom(if (wide) (if (hasMaterials) 22f else 26f) else 18f)
                borderRadius(22f)
                // Every row except the last gets a bottom gap, so a single option has no trailing
                // margin.
                marginBottom(if (index < options.lastIndex) (if (wide) 16f else 12f) else 0f)
                backgroundColor(
                    when {
                        correctOption -> Design.okSoft
                        wrongSelected -> Design.coralSoft
                        selected -> Design.mintSoft
                        faded -> Color(0x99FFFFFF)
                        else -> Color.WHITE
                    }
                )
                border(Border(2f, BorderStyle.SOLID, if (marked) accent else Color.TRANSPARENT))
                accessibilityRole(AccessibilityRole.BUTTON)
                // The spoken label is the option text, with a selected suffix added only when the
                // option is selected.
                accessibility("${option.optString("text")}${if (selected) "，已选择" else ""}")
            }
            View {
                attr {
                    size(if (wide) 40f else 32f, if (wide) 40f else 32f)
                    borderRadius(if (wide) 20f else 16f)
                    border(Border(2f, BorderStyle.SOLID, if (marked) accent else Color(0x9998A39C)))
                    backgroundColor(if (marked) accent else Color.TRANSPARENT)
                    allCenter()
                    marginRight(16f)
                }
                // The badge shows an image only when marked: the first image for a wrong pick, the
                // second for correct or plainly selected options.
                if (marked) {
                    symbol(
                        this,
                        if (wrongSelected) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC"
                        else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                        if (wide) 20f else 16f,
                        Color.WHITE,
                    )
                }
            }
            View {
                // glyphs holds the text view so the container's layout callback below can limit
                // its width.
                lateinit var glyphs: TextView
                attr { flex(1f) }
                Text {
                    glyphs = this
                    attr {
                        text(option.optString("text"))
                        fontSize(optionFont)
                        lineSpacing(if (wide) 6f else 4f)
                        fontFamily("PlusJakartaSans-SemiBold")
                        fontWeightSemiBold()
                        color(if (wrongSelected) Design.coral else if (faded) Design.faint else Design.ink)
                        alignSelfFlexStart()
                    }
                }
                // Once the container reports a positive width, the text's maxWidth is set to that
                // width so long option text wraps inside the row; zero-width frames from early
                // layout are ignored.
                event { layoutFrameDidChange { frame -> if (frame.width > 0f) glyphs.attr { maxWidth(frame.width) } } }
            }
            // Clicks do nothing while disabled. Otherwise the option is selected. A singleChoice
            // item with no "materialIDs" is then submitted at once, through submitFreePractice on
            // practice and submit elsewhere; all other items are only selected here.
            event { click { if (!disabled) { m.selectOption(id); if (q.optString("type") == "singleChoice" && q.strings("materialIDs").isEmpty()) if (m.screen == "practice") m.submitFreePractice() else m.submit() } } }
        }
    }
}
