/*
 * Builds the course home screen from a LearningController. If the course still needs downloading,
 * only the installation view is shown. Otherwise the layout follows the page width: the
 * preparation column sits beside a flexible challenge column, or the two stack in a single column.
 * A lesson-only mode shows the current lesson's title and preparation, optionally next to a lesson
 * challenge, and stops there. The full home adds earnings, challenges, assignments and a button
 * that opens the course overview.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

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

    renderCourseAssignments(m)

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
