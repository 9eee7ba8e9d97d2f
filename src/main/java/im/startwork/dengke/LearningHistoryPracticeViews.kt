/*
 * Builds the history practice screen from a LearningController. It has a summary card with the
 * question count (or a loading or retry state), an optional resume link, a range card, a footer
 * start button, and a bottom sheet for picking the practice range. Every view reads controller
 * state when it is built and sends taps back through controller methods such as
 * startHistoryPractice, retryHistoryPractice, showHistoryRange and historyPracticeMenu. Taps on
 * the screen and footer are checked against the practiceMenuIdentity captured at build time, while
 * the sheet asks its caller's current lambda. The sheet keeps its expanded flag and last known
 * page height in local variables that its event closures share.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import kotlin.math.abs

/**
 * Emits three siblings into the receiver in order: the summary card, the resume link when there is
 * one, and the range heading plus range card.
 */
internal fun ViewContainer<*, *>.renderHistoryPractice(m: LearningController) {
    // Taps are only honoured while the menu they were built for is still current.
    val generation = m.practiceMenuIdentity()
    // Pages at least 768 wide get roomier spacing: 32 padding instead of 24 on this card, and 20
    // instead of 16 side padding on the range card further down.
    val horizontal = pager.pageData.pageViewWidth >= 768f
    View {
        attr {
            padding(if (horizontal) 32f else 24f)
            borderRadius(28f)
            backgroundColor(Color.WHITE)
            alignItemsCenter()
        }
        View {
            attr {
                size(64f, 64f)
                borderRadius(32f)
                backgroundColor(Design.skySoft)
                allCenter()
            }
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAG7klEQVR4nO2ajXHaWBSFz63AcgXBFUSuILiCkAqCKwBXEKhgcQWRKwipIHIDG7mCaCuI3MBqv7eKdx30nn6QwMkM38yZM2PQvUcHWeAf04lGTgW1cCqohVNBLZwKauFUUAvBgsqyjLAPaK6KxMxu8EH8mPsWTVQxVYX7eowcGSqQI1VFxv7P+FEx5IUT2WAL9JxbQi7xXjArxt6gGZpqGNsfujezXAemqaDvWISeUxDqHG+F492xCzSXNNFhSCWtzSzVgTDkhRMssRqECR7zBIe6YlaqF3woUkk3RMvwUQmeLCfZuyAOeY+tJE30MiSqrqhcI2HICydbYjVYXjuGp0bYFxSjl6ZA12a2xQdTO9knOOkSq8Hin47haTH2BUWoK3+hVFKuyh3u/pbhTzMj5JhKmqi6wZ+hriyZd4sPwpAXQpZYDZb+dwxPmUv6iLrwgBJRCCMyvDfsm6oqyukVaiNh1zW+N4a8EKbEarDw32N4+CM2Vzv3aMVhqUaE/StxlaC2qypDV2ZW4L0x5IUAJebjHH1CUzXzgNxlnupAEDHClj90hkJk5LjEe7NPQRmKURPuLXeDHwWixtgWvUIhEjJd470w5IWlJdaXRzQjSKojQ9wISyW9RiF6v3BjFvSAXDm5esKqCPuA5qpwr/YN3htmJZLeoxDvmL3FOzFWQXdoyeIC7w2rNtgCPeeWeUu8N8xLFC6pQJfMztUBQ15YUmJduDOzuQbAqu9YhJ5TMPcc3wtmZthr5OPOOmYeo6A2CtT4LcMq7y6OCeZrg5ERlqFXyIe7itzjjQQDsKDExuSWQEu8Bqu8u3h+MF8XGBtjqfwfAVLGX+GNGPLCcG/oAQS/ZVjl3cXzg/m6wuiVqjcAH1fW8o4bDMDgv7Hg43vwSJgIr8GuEqvB8wfvZ7TbmWvPq8iQFwb/iV2isVib2Uoe2HWwghyMXyl8FV1YwztaYwAGu5Ji1Pi8Fh7RhhArBWBPidXgmCF7f4IVufw37GszSxRgtABDIHyJ1SD4aPlYscEWaJfPrJnhXkYLMATCH6OgqarfW9VgTXBP8IFjQvgSq0HuUfOxpsDO0C7vWLXFa4waYF8IfqyCEvl/BFlb4B45aoB9IXiJ1SD0qPlYs5L/3Wxtp4L+3TOV/z50b2ZTeQgGYFiEfUBzVSQMucFHh10lVoN9wXz7wJqpRixogy3Qc24ZtMRHhV0l5iNRdfnnGgHWxNhXtEvGjku8RlNB37EIPadg0Dk+KuwKFfREopGKYpV3F7O9XXi/6GBOr0FDYFWBnaE2Eg0sil29zsv7RQdzcvk/ml/YgIA+2LXBFqgrifYoij0x9hXt8sAs91iNpoJSVf+yssuVtfyKYB/Yt8EWqA+JehTFjqlGvEmnOmJBDnZOxB8Z5f8w18SGTDd4I8yfasSCQq/oDcPcYweD3RP1L2ptgQ97TzB3peqjyy5rCxzbVNBK/mF31vEX3kMhw0TdiyrIdY4HYV4i/6y17VHQDPuEdmkNMjZkmai9qEdyRXgQ5nzHfM95x7FbvEawIAcDS8zHlR3oPtQEcSYKF3VLpiXuhWOn8t9/xHHBHoIPOBi6xd6iXRrDHBpyTVQVNUOODXlWaoBjNtgC7fKZY2e4l7aC5vL//0/O0Av8t4Fz+YZNVOfa9v2VK0MnktxgH2tredV+FTiPlfxvOI4La/gc1ViQg+Gp/J+HCnRhe/49/liQP8K+Iee73Fvg888TXQqaKnBzg7X94lcR+VcKXz1X1vJm01qQgyWpwlfRlXX4G/dLQO4Y+4p83FvL1ePoWlDTolz8gZFlBf7LQOYI+4ac+3CZM7yRTgU5WJjI//nDkbHsEv9lIK97QWPk4846/jTQp6CJKAKdIR8JS6/xF4esH7G5/DyimKy5OmCoMyyeYZ9QiBctiXwR9geaK8w7Mm7xThjqBSGWmAsRIkNXduR7Erki7AuKUYgbcm3wzvQuyEGYROH7kSNX9Upl+MEhT4x9QREKcWcd7zvP2asgB6Ey7DUKUaANuiVYgY8OGSJsgVZq5oEMMd6bIQVFWKrmkhwF2hBwjY8G+z9gSxShJh7QlP0F3htDgyBoouZvtydyVf8NvyXsPd4bdr3BZj80UTt3tse31XMMDYbgS+wP1JUCbVGu6ip0PHIyGe7mxdgZckwlTVSVEqGu3DBvgw/C0ChwUjMs0f8n9lI8ojnlbPHBjFaQg5Imqm6Y79FLcIdWlJNrJAyNDkXF2Aa9QcfgHi0pJsNHxdDBoKipeEV1uKLukbtiUh0IQweHoiaqbrYz9BYN4TPaopRich2YoxS0C4XNsBg5pqqI0GvkeEAFcqSqyChkix+VFynod+JUUAunglo4FdTCqaAWTgW18A9k/NJn3cNt7gAAAABJRU5ErkJggg==", 32f, Design.sky)
        }
        View {
            attr { marginTop(16f) }
            courseText("本次练习", 13f, Design.soft, "SemiBold")
        }
        // Loading is checked before failure, so if both flags are set only the loading block
        // shows.
        if (m.historyResumeLoading) {
            View {
                attr {
                    minHeight(72f)
                    marginTop(4f)
                    allCenter()
                }
                // The condition handed to renderLoading holds only while the controller is still
                // on the historyPractice screen and still loading.
                renderLoading({ m.screen == "historyPractice" && m.historyResumeLoading }, "正在准备练习")
            }
        } else if (m.historyResumeFailed) {
            // The failure block is a whole tappable area of the same minimum height as the other
            // two states, so the card does not jump when the state changes.
            View {
                attr {
                    minHeight(72f)
                    marginTop(4f)
                    allCenter()
                    accessibilityRole(AccessibilityRole.BUTTON)
                    accessibility("重新加载")
                }
                courseText("重新加载", 16f, Design.forest, "Bold")
                event {
                    click {
                        if (generation == m.practiceMenuIdentity()) {
                            m.retryHistoryPractice()
                        }
                    }
                }
            }
        } else {
            // Otherwise the count is shown large, with its unit label bottom-aligned next to it; a
            // count of zero still renders here as 0.
            View {
                attr {
                    flexDirectionRow()
                    alignItemsFlexEnd()
                    marginTop(4f)
                    minHeight(72f)
                }
                courseText(m.historyPracticeCount.toString(), 64f, Design.ink, "ExtraBold")
                View {
                    attr {
                        marginLeft(6f)
                        marginBottom(10f)
                    }
                    courseText("题", 20f, Design.soft, "Bold")
                }
            }
        }
        View {
            attr { marginTop(12f) }
            // The order of checks matters: failure wins, and the empty message also needs loading
            // to be over. With loading true and a count of 0, the default encouragement is shown
            // instead of the empty message.
            val prompt = when {
                m.historyResumeFailed -> "上次练习暂时无法读取，请重试。"
                !m.historyResumeLoading && m.historyPracticeCount == 0 -> "这个范围暂时没有可练的内容，可以换个范围。"
                else -> "先试着答一答，答完就能看答案"
            }
            courseText(prompt, 13f, Design.soft)
        }
        View {
            attr {
                flexDirectionRow()
                marginTop(16f)
            }
            // Only chips after the first get a left margin, so the 8 gap falls between chips and
            // never before the first.
            listOf("不计分", "可以反复练").forEachIndexed { index, label ->
                View {
                    attr {
                        paddingLeft(12f)
                        paddingRight(12f)
                        paddingTop(4f)
                        paddingBottom(4f)
                        borderRadius(20f)
                        backgroundColor(Design.paper)
                        if (index > 0) marginLeft(8f)
                    }
                    courseText(label, 12f, Design.soft, "SemiBold")
                }
            }
        }
    }
    // The resume link exists only when the controller reports a positive resume count; zero or a
    // negative count leaves it out entirely.
    if (m.historyResumeCount > 0) {
        View {
            attr {
                minHeight(44f)
                marginTop(8f)
                justifyContentCenter()
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility("继续上次练习，${m.historyResumeCount}题")
            }
            courseText("继续上次练习 · ${m.historyResumeCount} 题", 14f, Design.forest, "SemiBold")
            event {
                click {
                    if (generation == m.practiceMenuIdentity()) {
                        // Passes true, unlike the footer button, which calls startHistoryPractice
                        // with its default argument.
                        m.startHistoryPractice(true)
                    }
                }
            }
        }
    }
    View {
        attr {
            marginTop(24f)
            marginBottom(10f)
            marginLeft(4f)
        }
        courseText("练习范围", 13f, Design.soft, "Bold")
    }
    // The whole row is one button whose spoken label combines the current range title with the
    // action word, because the title, description and trailing label inside are plain text.
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(if (horizontal) 20f else 16f)
            paddingRight(if (horizontal) 20f else 16f)
            paddingTop(14f)
            paddingBottom(14f)
            borderRadius(22f)
            backgroundColor(Color.WHITE)
            accessibilityRole(AccessibilityRole.BUTTON)
            accessibility("练习范围，${m.historyRangeTitle}，更换")
        }
        View {
            attr { flex(1f) }
            courseText(m.historyRangeTitle, 16f, Design.ink, "Bold")
            View {
                attr { marginTop(2f) }
                courseText(m.historyRangeDescription(), 12.5f, Design.soft)
            }
        }
        View {
            attr {
                marginLeft(14f)
                marginRight(8f)
            }
            courseText("更换", 13f, Design.forest, "SemiBold")
        }
        symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==", 14f, Design.faint)
        event {
            click {
                if (generation == m.practiceMenuIdentity()) {
                    // Opens the range sheet rendered by renderHistoryPracticeRange; the stale-menu
                    // check is the same generation comparison used by the other taps.
                    m.showHistoryRange(true)
                }
            }
        }
    }
}

/**
 * Draws the sticky start button. It is built separately from the card so it can sit below the
 * scrolling content at the width given by coursePracticeContentWidth.
 */
internal fun ViewContainer<*, *>.renderHistoryPracticeFooter(m: LearningController) {
    val generation = m.practiceMenuIdentity()
    // All four conditions must hold. For example, with busy false, no loading, no failure and 12
    // questions the button is live, but a count of 0 or any pending or failed load disables it.
    val enabled = !m.busy && !m.historyResumeLoading && !m.historyResumeFailed && m.historyPracticeCount > 0
    // While loading, the label swaps to the preparing text. The same string also serves as the
    // accessibility label, so screen readers hear the same state.
    val label = if (m.historyResumeLoading) "正在准备练习" else "开始练习 · ${m.historyPracticeCount} 题"
    View {
        attr {
            width(coursePracticeContentWidth(pagerData.pageViewWidth))
            alignSelfCenter()
            paddingTop(20f)
            paddingBottom(14f)
            backgroundColor(Design.paper)
        }
        View {
            attr {
                minHeight(56f)
                padding(12f)
                borderRadius(18f)
                backgroundColor(Design.deep)
                // A disabled button is only dimmed to 0.45 and stays tappable, so the click
                // handler below re-checks enabled before acting.
                opacity(if (enabled) 1f else 0.45f)
                flexDirectionRow()
                allCenter()
                accessibilityRole(AccessibilityRole.BUTTON)
                accessibility(label)
            }
            symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEZ0lEQVR4nO2bTW7bVhRG7+24RZkVlF5BGXTcRlpB1VGBTtquIMoOmhXEXkE9KtCR7RWYbsaF1RVYWkEYtOO650Uk0ESP7z2KV5QY8AAfvol4H++x9TOQVCaCTIIiTIIiTIIiTIIiTIIifHSCHh8fM+pLslHVtfTkoxCElAX1nOSyTUNFVqRE1ku6M0pGC2Iy6leyIDFW5GdVdZ3MaAUhp6CuSC7pVOQFki4lESWjo5ZzSzLSlYrMNfE/aXSCesppWCHoKR1lVIJqOa/Jp6QvL1X1F4kwGkHI+Z76jXxCQlyQUkSczCX5nPi4U9WZRBiFIOQU1J8kJOctmbH0in4H12XUWvySKh77hA5y8oJYsqBek9DT6m/yDQuv6Pfg+gV1RXycaeTD5EkLYrmCSnlBDgkqqHviY66qpQQ4WUH1YilyGioy1w8kMWdJvSI+nvD4im7lJAWxVEF1kdNQkbnWkuo598THRlVziaDkpKiX2kdOQ0XmxBGac4OgBR1EycmQKMe93jg+I22kPOY7BF3TQU5GUKKct2QmW0rxv32ncIGcJR3lJAR1kcNiK7q5ppTukjakYE5FR1FyVOpFO8lpqK8tJV2Sd06IowqqF9xLTkM94w8Ser1xBOe0cTRB9WK95DjqOTFB/5CvQ3PaOIqgeikrObE5/5KvQnNCDC4ocSlLOT8w53d6LwYVlLiUlZy9n1b/ZzBBiUtZyYnOSWUQQVZLWc3pwsEFWS1lNacrBxVktZTVnH04mCCrpazm7MtBBFktZTWnD+aCrJaymtMXU0FWS1nNscBMkNVSVnOsMBFktZTVHEt6C7JaymqONb0EWS1lNecQ7C3IaimrOYdiL0FWS1nNOSSdBVktZTXn0HQSZLWU1ZwhSBZktZTVnKFIEsRSGfVAXLcRXYo5BXVLMtJGdM6QpApyS82knehSzCgoNycjbUTnDE1UEIvlsv3vaSO6FDMK6pZkpI3onGOQIuicek58RJfi+oIapRxHiqAHKhc/T0NLcW1B3ZKMtHGychxKWqkXvCc+blhqQXuprx21HEdM0JJ6RXy8YLFzegeuK6jRy3HEBJUi8oz4OFPPN0S5pqBuSUbaGIUcR6sgFs2oN8THXyxX0O/BNTPZfuU2I22MRo4jJGhBuWV9XLDgknaPy0XkWzKT+M+SRiXHERJ0KSI/Eh9LkstWSC5pjE6OQ4kXBL2hMmJBkhzOfEYNCvd0R7WiZAduNJfwp+cuROVwXkFdkVyGZy3bb7yu6B2U7MANz2T7TtSXDVm0Hd7AeQ9ULsdjzT2e0Tso2YEbLqh70ocb8hMHV3QrnDUTmz9GX+bq+d2GV5CDGy+l/TNQGxtyTc45bC0JcM5MRiool7TXoTvipFxzwFr2gLPWIvIFORYbVc3Fg5JWuPGCupTtD/UbNqQUhJCSwRXdi/qca3IMSW6fBXus6B2URGGBXERykXe/0vMOsoBzZjIw7FNKACUTASZBESZBESZBESZBESZBESZBESZBESZBEf4DKdZvZ/TlKpMAAAAASUVORK5CYII=", 18f, Color.WHITE)
            View {
                attr { marginLeft(8f) }
                courseText(label, 17f, Color.WHITE, "Bold")
            }
            event {
                click {
                    // Both the enabled flag and the generation were fixed when this footer was
                    // built, so a tap acts on that snapshot, not on whatever the controller holds
                    // at tap time.
                    if (enabled && generation == m.practiceMenuIdentity()) {
                        m.startHistoryPractice()
                    }
                }
            }
        }
    }
}

/**
 * Renders the range picker as a full-screen overlay: a dimmed backdrop plus a rounded sheet with a
 * drag handle, a header and a scrolling list of ranges. The current lambda is checked before every
 * action so taps or swipes on a sheet that is no longer current are dropped.
 */
internal fun ViewContainer<*, *>.renderHistoryPracticeRange(
    m: LearningController,
    current: () -> Boolean
) {
    val screenWidth = pager.pageData.pageViewWidth
    // The sheet is never wider than 720, and on narrower pages it takes the full width.
    val sheetWidth = kotlin.math.min(screenWidth, 720f)
    // wide means expanded to near the top. It starts expanded on pages at least 768 wide and is
    // flipped by the header swipe; it lives only as long as this render.
    var wide = screenWidth >= 768f
    // Holds the page height last used to place the sheet, so layout callbacks can tell whether it
    // actually changed.
    var height = pager.pageData.pageViewHeight
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(0f)
            bottom(0f)
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                // The translucent backdrop covers the page behind the sheet, and tapping it closes
                // the sheet.
                backgroundColor(Color(0x66000000))
            }
            event {
                click {
                    if (current()) {
                        m.showHistoryRange(false)
                    }
                }
            }
        }
        View {
            attr {
                positionAbsolute()
                // Centres the sheet with equal side insets. For example, a page 1000 wide gives a
                // sheet of 720 and insets of 140 each, while a page 390 wide gives insets of 0.
                val inset = (screenWidth - sheetWidth) / 2f
                left(inset)
                right(inset)
                top(sheetTop(wide, height))
                // On wide pages the sheet floats 24 above the bottom; on narrow ones it is flush
                // with the bottom edge.
                bottom(if (screenWidth >= 768f) 24f else 0f)
                borderRadius(32f)
                overflow(true)
                backgroundColor(Design.paper)
            }
            event {
                // When the page height changes, such as on rotation or window resize, the top is
                // recomputed from the same wide flag. Equal heights skip the attribute update.
                layoutFrameDidChange {
                    val nextHeight = pager.pageData.pageViewHeight
                    if (height != nextHeight) {
                        height = nextHeight
                        attr { top(sheetTop(wide, height)) }
                    }
                }
            }
            View {
                attr {
                    height(16f)
                    allCenter()
                }
                View {
                    attr {
                        width(36f)
                        height(5f)
                        borderRadius(3f)
                        backgroundColor(Design.faint)
                    }
                }
            }
            // Keeps a reference to the sheet container so the header's pan handler, which runs
            // inside a child view, can move the sheet itself.
            val sheet = this
            // The pan start point is stored here on the start event and read on the end event;
            // both closures share these variables.
            var startX = 0f
            var startY = 0f
            View {
                attr {
                    minHeight(56f)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                }
                View {
                    attr {
                        size(44f, 44f)
                        borderRadius(22f)
                        backgroundColor(Color.WHITE)
                        border(Border(1f, BorderStyle.SOLID, Design.line))
                        allCenter()
                        accessibilityRole(AccessibilityRole.BUTTON)
                        accessibility("关闭")
                    }
                    symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy87M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW9YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC", 20f, Design.forest)
                    event {
                        click {
                            if (current()) {
                                m.showHistoryRange(false)
                            }
                        }
                    }
                }
                Text {
                    attr {
                        text("选择范围")
                        fontSize(17f)
                        fontWeightBold()
                        flex(1f)
                        textAlignCenter()
                        color(Design.ink)
                    }
                }
                // An empty 44-wide box mirrors the close button so the flex title stays centred in
                // the row.
                View { attr { width(44f) } }
                event {
                    // A clear vertical swipe expands the sheet (up) or collapses / closes it (down).
                    pan { event ->
                        if (event.state == "start") {
                            startY = event.pageY
                            startX = event.pageX
                        }
                        // A swipe counts only if it moves more than 72 vertically and the vertical
                        // distance is over 1.5 times the horizontal one. For example, dy 100 with
                        // dx 50 passes (100 > 75), but dy 100 with dx 80 is ignored (100 < 120).
                        if (event.state == "end" && current() && abs(event.pageY - startY) > 72f &&
                            abs(event.pageY - startY) > abs(event.pageX - startX) * 1.5f
                        ) {
                            // Branches are tried in order. An upward swipe on a collapsed sheet
                            // expands it. A downward swipe on an expanded sheet collapses it only
                            // on narrow pages. Any other downward swipe, including one on a wide
                            // page, closes the sheet. An upward swipe on an already expanded sheet
                            // does nothing.
                            when {
                                event.pageY < startY && !wide -> {
                                    wide = true
                                    sheet.attr { top(sheetTop(wide, height)) }
                                }

                                event.pageY > startY && wide && screenWidth < 768f -> {
                                    wide = false
                                    sheet.attr { top(sheetTop(wide, height)) }
                                }

                                event.pageY > startY -> m.showHistoryRange(false)
                            }
                        }
                    }
                }
            }
            // The list takes all remaining height under the header, so the ranges scroll inside
            // the sheet while the header stays put.
            List {
                attr {
                    flex(1f)
                }
                View {
                    attr {
                        // The content is given the sheet width explicitly so rows fill the sheet
                        // inside the scrolling list.
                        width(sheetWidth)
                        padding(20f)
                    }
                    View {
                        attr {
                            borderRadius(22f)
                            overflow(true)
                            backgroundColor(Color.WHITE)
                        }
                        // The two fixed ranges pass no day or lesson, so they use the row's empty
                        // defaults. They count as selected only when the controller's day and
                        // lesson are empty too.
                        historyPracticeRow(m, current, "推荐复习", "recommended", subtitle = m.historyRangeDescription("recommended"))
                        View {
                            attr {
                                height(1f)
                                marginLeft(16f)
                                marginRight(16f)
                                backgroundColor(Design.line)
                            }
                        }
                        historyPracticeRow(m, current, "全部已学", "all", subtitle = m.historyRangeDescription("all"))
                    }
                    val historyPractice = m.historyPractice
                    // The date heading appears only when there are days. The row container below
                    // is always emitted and simply stays empty when there are none.
                    if (historyPractice.strings("availableDays").isNotEmpty()) {
                        View {
                            attr {
                                marginTop(24f)
                                marginBottom(10f)
                            }
                            courseText("按学习日期", 13f, Design.soft)
                        }
                    }
                    View {
                        attr {
                            borderRadius(22f)
                            overflow(true)
                        }
                        // Each day row uses the "day" scope with the raw day string as its key and
                        // a display title built by historyPracticeDayTitle.
                        historyPractice.strings("availableDays").forEach { day ->
                            historyPracticeRow(m, current, historyPracticeDayTitle(day), "day", day = day)
                        }
                    }
                    if (historyPractice.objects("lessons").isNotEmpty()) {
                        View {
                            attr {
                                marginTop(24f)
                                marginBottom(10f)
                            }
                            courseText("按课时", 13f, Design.soft)
                        }
                    }
                    View {
                        attr {
                            borderRadius(22f)
                            overflow(true)
                        }
                        // Lesson rows take their title and id through optString and pass the id as
                        // the lesson key under the "lesson" scope.
                        historyPractice.objects("lessons").forEach { lesson ->
                            historyPracticeRow(m, current, lesson.optString("title"), "lesson", lesson = lesson.optString("id"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the sheet's top offset. Expanded, the sheet sits 24 from the top; collapsed, it starts
 * at half the page height but never above 24. For example, a height of 800 gives 400, and a height
 * of 40 gives 24.
 */
private fun sheetTop(wide: Boolean, height: Float): Float =
    if (wide) 24f else kotlin.math.max(24f, height / 2f)

/**
 * Draws one selectable range row with a title, an optional subtitle and a round check mark, and
 * reports the choice back to the controller on tap.
 */
private fun ViewContainer<*, *>.historyPracticeRow(
    m: LearningController,
    current: () -> Boolean,
    title: String,
    scope: String,
    day: String = "",
    lesson: String = "",
    subtitle: String = ""
) {
    // All three keys must match. A day row is only selected when the scope is "day" and the
    // controller's day equals this row's day with an empty lesson.
    val selected = m.historyScope == scope && m.historyDay == day && m.historyLesson == lesson
    View {
        attr {
            minHeight(60f)
            padding(14f)
            backgroundColor(Color.WHITE)
            flexDirectionRow()
            alignItemsCenter()
            accessibilityRole(AccessibilityRole.BUTTON)
            // Selection is announced by appending a suffix to the spoken title, since the visual
            // check mark is not read out.
            accessibility(title + if (selected) "，已选择" else "")
        }
        View {
            attr { flex(1f) }
            courseText(title, 16f, if (selected) Design.forest else Design.ink, "Bold")
            // Rows with an empty subtitle, such as day and lesson rows, show only the title.
            if (subtitle.isNotEmpty()) {
                courseText(subtitle, 12.5f, Design.soft)
            }
        }
        View {
            attr {
                size(24f, 24f)
                marginLeft(12f)
                borderRadius(12f)
                border(
                    Border(
                        2f,
                        BorderStyle.SOLID,
                        if (selected) Design.forest else Design.line
                    )
                )
                backgroundColor(if (selected) Design.forest else Color.TRANSPARENT)
                allCenter()
            }
            if (selected) {
                symbol("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQ0bcAuhwuJ6xHTJBrSVX/YnjftxgAEGmzv2qFK+dd0QUjJOyDqCUcIr85MB6DunIFgjIBQUtJDYJmQm5tRwWHTTEHuIKtGsy6g8aWEcsakeVgTKqGFppwXAcFzgHdg6bt1RinAUyyMoTh9b8gZMvPQ9IaOCSc1eORpm7zGAbbJkUbtuKg5B6i7HdIdTsP15Cy3RDdAvtbYNCZzZMrPxZxzcx4LNEzXFDzVFVRF2IIodsx6iMpvzbUT0RcqzeGw7B3GAqtL6Dm3EOkpsl7bOh4a7dHqGcEFiYwhnOvnPj7BN5TLJF1uQ2y/kI6vW4zpiHUmT6aZbdhv7j4ce/ZnrNJb7tCp1bUBh16Z+k+iWnt0iB0O04ktfbTzqYwP8QFwMmQmCsGrXmZS+QkaWlmXu+vlPw2TU7Og7kGBtXQq2pCUhvY1MTZT+wZ/KdL56KgIamaQtKPh+H+fCWmyzJPfLsKMAp5HRUsj4UaqlbjDqNJZ9x+tiDk59/nD4fFi0CPp2i30vljJpqQqVXV1vqHhS1Jp0K2/Ymj5v9X5XcO2W1dcVfHMhLelPadD8JqIRZBflt+jEK6Sz3XvMeUTIoT0PjYQ5cbT6vJ8HCbDrJ3m6cUUS7NnzK3V3mlqxB7s5fg9UphFqkTvv/uMPlm5PMNONaxZkgMFVsiNHr+ZqOXl2UEkn4udu54a6qzWR3FKWKhp5EqI9Yge1uuRivOvHyAZ0FM0bnOTEl76GTiv7Ot9LFTwAwFZXQw2+cGZOuyVqpw6s4eZ6b2OXqcu3l8xl/4LysCjfNbhHIwyDBcwzq6zqtTC40fE5m0fDOU8JD6R9EeFqlCMPK4v1iPDXQU+4ey7EGX+fKkFZVIQ6X9XtT4ZgJf/5o+50cM7AiPI6PRh/ua3rdY6U6OfTUytfU0GhRd3UmScHTvNJ2a9lZe1T1c6xx8dlqmGY5WKzaeXNnIHGR0+lJ6P0Xy3eVAI09WZC/BPJivCgLeNfnjHPUwKLu2qBwBQJNFT3fHhjlSpxbAtS0gs4XnKjV0WcddzHa6lhJ3oF5tGDHUwPBZQtQ3M7bYXh6L8c6JXvnXYdsxkZWaFzdEYqvdzj9jVQOS5Xd+D/1vMPMvmbIlT+VabWTWdbNs1j8NKb3T1HDK6kz7gaXnbXuEN4Zbs+0Yt1mZjSR/KPXz8mmMNu/z32QPB0e4zEOk2OXVR6uOrm5yz5uV/Tfzlg7jd+Xv2f6HU2n6qovJxvp/D3gz6dNNRiBxRjWmEtcBWzCPx2CdMGlr2UEXNtV+Uef0zbJQWvHBzHTOO0dq0EPNDVAWRaWQCOOI8fR3o5W0ekMK5H1IJvTdCuCfAfkMKr6Y0V1OdnTwbxBAkLbhWNjoz2W0k5qkGMXV5ucW1WZQ/nNjPh/bfY+5ul8Emlw7sGuXq2wDoQwaAjs59/rlJtRVqMmCu+H0vVzk9JI3vXSfRu3N+1wVJ4sIkOuQbE4O/33A+fJ8r2b3Oap/h1o6V3ZoPRaSXYkvPVYQXKgkFBzV6rY4/kB3oW+5kZJzT4Lek+aAzLyuoafnkj+lskT23v6TNaJ9zVnN3a/KkH+KwQ9X0Wr4TYNJwzGnnSekuQHbcJh4SAkI1ZIDwRbkq5PehCwvcULSW/eb+2LqFTtQdD/59rbIOzA3Y6mXhZYLEHT5KbwjgYzRmw=", 12f, Color.WHITE)
            }
        }
        event {
            click {
                if (current()) {
                    // Sends the row's scope, day and lesson back as-is; any re-render that moves
                    // the selection comes from the controller.
                    m.historyPracticeMenu(scope, day, lesson)
                }
            }
        }
    }
}

/**
 * Turns a hyphenated day key into a spoken-style title, and returns the input unchanged when it
 * does not fit that pattern.
 */
internal fun historyPracticeDayTitle(value: String): String {
    val parts = value.split('-')
    // Needs exactly three parts with numeric second and third parts, while the first part is not
    // checked. For example, "x-07-09" gives "x 年 7 月 9 日", with leading zeros dropped by toInt.
    // "a-b-c" or an empty string is returned as given.
    return if (parts.size == 3 && parts[1].toIntOrNull() != null && parts[2].toIntOrNull() != null) {
        "${parts[0]} 年 ${parts[1].toInt()} 月 ${parts[2].toInt()} 日"
    } else {
        value
    }
}
