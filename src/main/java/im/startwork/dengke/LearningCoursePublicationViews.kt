/*
 * The sheet on the parent page "parentCoursePublish": it sums up the draft that is about to be
 * published, asks the parent to confirm that it has been tried and checked, and publishes it. All
 * state lives in the parent library's author (publishReviewed, publishing, publishConflict,
 * published, notice); every action passes the identity the sheet was drawn for, so a sheet left
 * from an older surface does nothing.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.View

/**
 * Draws a full-page modal over the parent page. It sums up the author's draft, asks for a review
 * tick before publishing, and turns into a done state once a publication result exists. The widths
 * are computed once from the page width, but the header, the body and the publishing overlay each
 * sit in their own vbind on version. Each time version changes, those three parts read the author
 * state again. While author.publishing is true, a blocking loader covers the sheet.
 */
internal fun ViewContainer<*, *>.renderCoursePublicationSheet(
    m: LearningController,
    identity: String,
    version: () -> Int,
) {
    val author = m.parentLibrary.author
    val page = pager.pageData
    // The sheet keeps 8 on each side and is capped at 640. A 400-wide page gives a sheet of 384
    // with an inset of 8, and a 1000-wide page gives 640 with an inset of 180.
    val sheetWidth = (page.pageViewWidth - 16f).coerceAtMost(640f)
    val sheetInset = (page.pageViewWidth - sheetWidth) / 2f
    View {
        attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f) }
        View {
            attr {
                positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f)
                backgroundColor(Color(0x66000000))
            }
            // Swallows taps so they don't reach the page behind the sheet.
            event { click { } }
        }
        View {
            attr {
                positionAbsolute()
                left(sheetInset)
                right(sheetInset)
                top(24f)
                bottom(8f)
                borderRadius(32f)
                overflow(true)
                backgroundColor(Design.parentPaper)
            }
            // The header sits in its own vbind so the close label's colour follows
            // author.publishing.
            vbind(version) {
                View {
                    attr { height(52f); paddingLeft(12f); paddingRight(12f); flexDirectionRow(); alignItemsCenter() }
                    View {
                        attr {
                            width(64f); height(44f); allCenter()
                            accessibility("关闭发布")
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                        // Only the colour changes while publishing; the tap is not gated here and
                        // always reaches closePublication.
                        uiText("关闭", 16f, if (author.publishing) Design.parentFaint else Design.parent)
                        event { click { author.closePublication(identity) } }
                    }
                    View {
                        attr { flex(1f); allCenter() }
                        uiText("发布课程", 17f, Design.parentInk, true)
                    }
                    // This empty box is as wide as the close button, which keeps the title centred
                    // in the row.
                    View { attr { width(64f) } }
                }
            }
            List {
                attr { flex(1f) }
                View {
                    attr { width(sheetWidth); alignItemsCenter() }
                    View {
                        attr {
                            // The text column leaves 20 on each side of the sheet and is capped at
                            // 520, so a 384 sheet gives a 344 column.
                            width((sheetWidth - 40f).coerceAtMost(520f))
                            paddingTop(12f)
                            paddingBottom(24f)
                        }
                        vbind(version) {
                            val draft = author.draft
                            val course = draft?.optJSONObject("course")
                            val published = author.published
                            // A non-null published result replaces the summary, checkbox and
                            // publish button with the done message. The title falls back to the
                            // draft's course title when the result has none.
                            if (published != null) {
                                parentCopy("已发布", 22f, Design.parentInk, true)
                                parentCopy(
                                    "《${published.optString("title").ifEmpty { course?.optString("title").orEmpty() }}》第 ${published.optInt("version")} 版已发布，学员下载后即可学习。",
                                    15f,
                                )
                                // The done tap opens the course only if the sheet's identity still
                                // matches the author's current surface.
                                parentAction("完成", !author.publishing, primary = true) {
                                    if (author.surfaceCurrent(identity)) author.openPublishedCourse()
                                }
                            } else {
                                parentCopy(course?.optString("title").orEmpty(), 22f, Design.parentInk, true)
                                if (course != null) {
                                    val lessons = course.objects("lessons")
                                    // Practice questions count alongside each lesson's questions.
                                    // Two lessons with 3+2 and 4+0 questions show 9 题.
                                    val questions = lessons.sumOf { it.objects("questions").size + it.practiceQuestions().size }
                                    parentCopy("${lessons.size} 课 · $questions 题 · ${course.objects("studyItems").size} 项学习内容", 14f)
                                }
                                if (author.publicationVersionChanged) {
                                    parentCopy("课程已有更新版本，请先读取最新课程并合并修改，再发布。", 13f, Design.coral)
                                }
                                parentCopy("发布后只有你的家庭可以看到这门课程。发布前请试做每一课，确认题目和答案无误。", 13f)
                                // The checkbox accepts taps only when nothing is loading or
                                // publishing and there is neither a conflict nor a newer version.
                                val reviewEnabled = !author.publishing && !author.loading && !author.publishConflict &&
                                    !author.publicationVersionChanged
                                View {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsCenter()
                                        minHeight(48f)
                                        marginTop(8f)
                                        // A disabled checkbox is dimmed to 0.45 and stays visible,
                                        // but its tap does nothing.
                                        opacity(if (reviewEnabled) 1f else 0.45f)
                                        accessibility("我已试做并核对课程内容")
                                        accessibilityRole(AccessibilityRole.CHECKBOX)
                                    }
                                    View {
                                        attr {
                                            size(22f, 22f)
                                            borderRadius(6f)
                                            allCenter()
                                            backgroundColor(if (author.publishReviewed) Design.parent else Color.WHITE)
                                        }
                                        if (author.publishReviewed) uiText("✓", 14f, Color.WHITE, true)
                                    }
                                    View { attr { width(10f) } }
                                    uiText("我已试做并核对课程内容", 15f, Design.parentInk)
                                    event {
                                        // Each tap sends the negation of the current value, so
                                        // repeated taps toggle publishReviewed on the author.
                                        click { if (reviewEnabled) author.reviewPublication(!author.publishReviewed, identity) }
                                    }
                                }
                                if (author.notice.isNotEmpty()) parentCopy(author.notice, 13f, Design.coral)
                                // Publishing needs every checkbox condition plus publishReviewed.
                                // A conflict or version change that arrives after the tick
                                // therefore disables the button even though the tick stays drawn.
                                parentAction(
                                    if (author.publishing) "正在发布…" else "发布",
                                    author.publishReviewed && !author.publishing && !author.loading &&
                                        !author.publishConflict && !author.publicationVersionChanged,
                                    primary = true,
                                ) { author.publish(identity) }
                            }
                        }
                    }
                }
            }
            // The overlay has its own vbind so it appears and disappears with author.publishing.
            // It is given a check that stays true only while this identity's surface is current
            // and publishing is still under way.
            vbind(version) {
                if (author.publishing) {
                    renderBlockingLoading("正在发布课程…") { author.surfaceCurrent(identity) && author.publishing }
                }
            }
        }
    }
}
