/*
 * Draws a modal course-update sheet from the update state held by m.parentLibrary, and adds
 * nothing unless that state has an entry and is visible. A dimmed full-screen layer sits under a
 * panel centred horizontally. The panel's header takes a vertical drag, its list body shows
 * version details, the description and any pending confirmation, and its footer shows progress and
 * two buttons. Every user action is passed back to the update object through expand, close,
 * prepare, confirm or cancelConfirmation. courseUpdateButton draws both footer buttons and ignores
 * taps while a button is disabled.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderCourseUpdateSheet(m: LearningController) {
    val update = m.parentLibrary.update
    // The sheet needs both a non-null entry and the visible flag; if either is missing, this call
    // adds no views.
    val entry = update.entry ?: return
    if (!update.visible) return
    val page = pager.pageData
    // The panel is capped at 720 wide, and the leftover space is split evenly on each side. With a
    // width of 1000 the panel is 720 and the inset is 140; with a width of 390 the panel is 390
    // and the inset is 0.
    val sheetWidth = page.pageViewWidth.coerceAtMost(720f)
    val inset = (page.pageViewWidth - sheetWidth) / 2f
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
                backgroundColor(Color(0x66000000))
            }
            event {
                click {
                    // Swallows taps so they don't reach the screen underneath.
                }
            }
        }
        View {
            attr {
                positionAbsolute()
                left(inset)
                right(inset)
                // When expanded, the panel starts 24 from the top. Otherwise it starts at 48% of
                // the page height, but never above 24; a height of 800 gives 384.
                top(if (update.expanded) 24f else (page.pageViewHeight * 0.48f).coerceAtLeast(24f))
                bottom(0f)
                borderRadius(28f)
                overflow(true)
                backgroundColor(Design.parentPaper)
            }
            // This holds the pageY where the pan started, and the pan handler below reads it when
            // the gesture ends.
            var dragY = 0f
            View {
                attr {
                    paddingTop(10f)
                    paddingBottom(12f)
                    alignItemsCenter()
                }
                View {
                    attr {
                        width(36f)
                        height(5f)
                        borderRadius(3f)
                        backgroundColor(Design.parentFaint)
                        marginBottom(16f)
                    }
                }
                Text {
                    attr {
                        text("课程更新")
                        fontSize(17f)
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                }
                event {
                    pan {
                        if (it.state == "start") dragY = it.pageY
                        if (it.state == "end") {
                            // A negative delta means the finger moved up. More than 40 up expands
                            // the sheet, more than 80 down closes it, and anything in between
                            // changes nothing. For example, a start at 500 and an end at 440 gives
                            // -60, which expands.
                            val delta = it.pageY - dragY
                            if (delta < -40f) update.expand()
                            else if (delta > 80f) update.close()
                        }
                    }
                }
            }
            List {
                attr { flex(1f) }
                View {
                    attr {
                        // Setting the content width to sheetWidth keeps the list content as wide
                        // as the panel around it.
                        width(sheetWidth)
                        padding(24f)
                    }
                    parentCopy(parentCourseTitle(entry), 22f, Design.parentInk, true)
                    parentCopy("第 ${entry.optInt("enrolledVersion")} 版 → 第 ${entry.optInt("version")} 版", 15f)
                    View { attr { height(20f) } }
                    parentCopy("新版介绍", 17f, Design.parentInk, true)
                    // Trimming first means a description made only of whitespace also gets the
                    // default sentence.
                    val introduction = entry.optString("description").trim()
                    parentCopy(
                        introduction.ifEmpty { "课程内容有更新，可以下载新版。" },
                        16f,
                    )
                    View { attr { height(20f) } }
                    parentCopy(
                        "未作答的旧版题组会换用新版。已作答的题组先确认，再撤回对应积分并整轮重做；原始作答记录保留，以前已完成的学习不变。",
                        13f,
                    )
                    // When the update is unsupported, this hint appears and the primary footer
                    // button is disabled as well.
                    if (!update.supported) {
                        parentCopy("请先更新 App，再下载这版课程。", color = Design.parent)
                    }
                    if (update.notice.isNotEmpty()) parentCopy(update.notice, color = Design.parent)
                    // Only a confirmation marked useInlineFallback is drawn inline here, with
                    // buttons that confirm it or cancel it.
                    update.confirmation?.takeIf { it.useInlineFallback }?.let { pending ->
                        parentCopy(pending.title, 17f, Design.parentInk, true)
                        parentCopy(pending.message)
                        parentAction(pending.button, primary = true) { update.confirm(pending) }
                        parentAction("取消") { update.cancelConfirmation(pending) }
                    }
                }
            }
            View {
                attr {
                    padding(24f)
                    backgroundColor(Design.parentPaper)
                }
                // The spinner and progress text appear only while the update is working.
                if (update.working) {
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            marginBottom(12f)
                        }
                        ActivityIndicator {
                            attr {
                                size(18f, 18f)
                                isGrayStyle(true)
                                marginRight(8f)
                            }
                        }
                        parentCopy(update.progress, 13f)
                    }
                }
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    courseUpdateButton("取消", true, false) { update.close() }
                    View { attr { width(12f) } }
                    // The label reads "升级" when the entry's version is above enrolledVersion, and
                    // "更新今日题目" otherwise. The button is enabled only when the update is supported,
                    // no work is running, no confirmation is pending and canChange is true.
                    courseUpdateButton(
                        if (entry.optInt("version") > entry.optInt("enrolledVersion")) "升级"
                        else "更新今日题目",
                        update.supported && !update.working && update.confirmation == null &&
                            m.parentLibrary.canChange,
                        true,
                    ) { update.prepare() }
                }
            }
        }
    }
}

/**
 * When enabled is false, the button is shown at 0.45 opacity, and its label doubles as the
 * accessibility text.
 */
private fun ViewContainer<*, *>.courseUpdateButton(
    title: String,
    enabled: Boolean,
    primary: Boolean,
    action: () -> Unit,
) {
    View {
        attr {
            flex(1f)
            minHeight(48f)
            borderRadius(24f)
            backgroundColor(if (primary) Design.parent else Design.parentMint)
            allCenter()
            opacity(if (enabled) 1f else 0.45f)
            accessibility(title)
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                color(if (primary) Color.WHITE else Design.parentInk)
            }
        }
        // A disabled button still receives the click, but the guard drops it without calling
        // action.
        event { click { if (enabled) action() } }
    }
}
