/*
 * Builds the learning-report views in the Kuikly declarative tree: a list of recent daily reports,
 * a share sheet, and a layer drawn only so it can be captured as an image. The share sheet and the
 * image layer read their state from LearningController and LearningReports. Parts that must update
 * are wrapped in vbind or closures that call version(). The image layer waits for its layout, asks
 * the reports object to start a capture for the request it was rendered with, and after a delay
 * turns itself into an image file. If the view is removed first, the request is marked as failed.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

/**
 * Does nothing unless the given screen is still the controller's current one, so a late notice for
 * a screen the user has left is dropped. The history screen loads the next page without resetting,
 * the report screen refreshes, and any other screen is ignored.
 */
private fun reportScreenChanged(screen: String, controller: LearningController, reports: LearningReports) {
    if (screen != controller.screen) {
        return
    }
    if (screen == "reportHistory") {
        reports.loadHistory(reset = false)
    } else if (screen == "report") {
        reports.refresh()
    }
}

/**
 * The section is at most 560 wide. Each recent day becomes a row that opens that day by its "day"
 * string. Below the rows, at most one status line is shown.
 */
private fun ViewContainer<*, *>.renderRecentReportsSection(reports: LearningReports, width: Float) {
    View {
        attr {
            width(width.coerceAtMost(560f))
            alignSelfCenter()
            marginTop(24f)
        }
        systemText("最近 10 天的报告", 17f, Design.parentInk, medium = true)
        reports.recent.forEach { day ->
            View {
                attr { marginTop(12f) }
                reportHistoryRow(day) { reports.showDay(day.optString("day")) }
            }
        }
        when {
            // The branch order picks the status line. The loading text shows only while nothing is
            // listed yet. A notice with a retry button shows even when rows exist. The empty text
            // shows only when there is no notice and loading has finished or the list is not
            // empty.
            reports.recentLoading && reports.recent.isEmpty() -> View {
                attr {
                    minHeight(44f)
                    allCenter()
                }
                systemText("正在读取往期报告…", 15f, Design.parentSoft)
            }

            reports.recentNotice.isNotEmpty() -> View {
                attr { marginTop(12f) }
                systemText(reports.recentNotice, 15f, Design.parentSoft)
                reportButton("重试") { reports.loadRecent() }
            }

            reports.recent.isEmpty() -> View {
                attr { marginTop(12f) }
                systemText(
                    "最近 10 天还没有已生成的报告，可从右上角查看更早的报告。",
                    15f,
                    Design.parentSoft,
                )
            }
        }
    }
}

fun ViewContainer<*, *>.renderReportShareSheet(m: LearningController, version: () -> Int) {
    val viewportWidth = pager.pageData.pageViewWidth
    val viewportHeight = pager.pageData.pageViewHeight
    // For example, on a 1024 by 900 page the layout counts as desktop, so the sheet is 590 wide,
    // each side inset is 217, and top and bottom are both 125. On a 390-wide phone the sheet is
    // 390 wide, the top inset is 24 and the bottom is 0, so the sheet sits at the bottom.
    val desktop = viewportWidth >= 768f
    val sheetWidth = viewportWidth.coerceAtMost(if (desktop) 590f else 720f)
    val sideInset = (viewportWidth - sheetWidth) / 2f
    val topInset = if (desktop) ((viewportHeight - 650f) / 2f).coerceAtLeast(24f) else 24f
    // The owner and report are captured at render time, and current() compares the live state
    // against them; the report is compared by identity.
    val owner = m.rewardOwner
    val shared = m.reports.imageReport
    // The sheet may only close itself while it is still showing the report it was opened for.
    fun current(): Boolean = m.screen == "reportShare" &&
        m.rewardOwner == owner &&
        m.reports.imageReport === shared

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
                backgroundColor(Color(0x3D000000))
            }
            event {
                // This click handler does nothing, so tapping the dimmed backdrop never closes the
                // sheet.
                click { }
            }
        }
        View {
            attr {
                positionAbsolute()
                left(sideInset)
                right(sideInset)
                top(topInset)
                bottom(if (desktop) topInset else 0f)
                borderRadius(24f)
                overflow(true)
                backgroundColor(Design.parentPaper)
            }
            View {
                // These hold the pan's start point and belong to this header only.
                var startX = 0f
                var startY = 0f
                attr {
                    minHeight(56f)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                    backgroundColor(REPORT_SHARE_BAR)
                }
                View { attr { width(64f) } }
                systemText("分享报告", 17f, Design.parentInk, medium = true).attr {
                    flex(1f)
                    textAlignCenter()
                }
                reportShareDoneButton {
                    if (current()) {
                        m.back()
                    }
                }
                event {
                    // A mostly vertical downward swipe on the header closes the sheet.
                    pan { event ->
                        if (event.state == "start") {
                            startX = event.pageX
                            startY = event.pageY
                        }
                        // For example, a pan from (100,200) to (130,300) has a drop of 100, which
                        // is over 72 and over 30×1.5=45, so the sheet closes. A pan to (200,290)
                        // drops 90, but 90 is less than 100×1.5=150, so it does not close.
                        if (
                            event.state == "end" &&
                            event.pageY - startY > 72f &&
                            event.pageY - startY > abs(event.pageX - startX) * 1.5f &&
                            current()
                        ) {
                            m.back()
                        }
                    }
                }
            }
            List {
                attr {
                    flex(1f)
                }
                View {
                    attr {
                        width(sheetWidth)
                        paddingTop(24f)
                        paddingBottom(24f)
                    }
                    // The share content is rebuilt whenever version() changes.
                    vbind({ version() }) {
                        reportShare(m.reports, sheetWidth)
                    }
                }
            }
            val reports = m.reports
            // version() is called only to read it; its result is discarded. Every target is
            // disabled while a share is in progress. Targets that need an image also stay disabled
            // until imageID is not empty.
            reportShareTargets(
                enabled = { target ->
                    version()
                    !reports.sharingWorking &&
                        (!target.needsImage || reports.imageID.isNotEmpty())
                },
                onSelect = { target ->
                    when (target) {
                        ShareTarget.CopyLink -> reports.copyLink()
                        ShareTarget.WeChatLink -> reports.copyLink(true, target.scene)
                        ShareTarget.SaveImage -> reports.saveImage()
                        else -> reports.saveImage(true, target.scene)
                    }
                },
            )
            // As above, version() is read before linkCopied.
            reportLinkCopiedNotice { version(); reports.linkCopied }
        }
    }
}

fun ViewContainer<*, *>.renderReportImageLayer(r: LearningReports) {
    val periodCapture = r.periodImage
    // A period capture takes precedence over imageReport. The layer renders nothing when neither
    // exists or when no image is being made.
    val value = periodCapture?.first ?: r.imageReport ?: return
    if (!r.imageWorking) {
        return
    }
    // The request is captured once, so all later callbacks act for the request this layer was
    // rendered for.
    val request = r.imageRequest
    // The width is fixed, so the content area is 393 − 2×20 = 353.
    val imageWidth = 393f
    val imagePadding = 20f
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(imageWidth)
            paddingLeft(imagePadding)
            paddingRight(imagePadding)
            paddingTop(64f)
            paddingBottom(36f)
            backgroundColor(Design.parentPaper)
            touchEnable(false)
            setProp("dengkeAccessibilityHidden", true)
        }
        if (periodCapture != null) {
            renderPeriodCard(
                value,
                periodCapture.second,
                imageWidth - 2 * imagePadding,
                r.period.shownName,
            )
        } else {
            val day = value.optString("day")
            // A dailyName of "A" gives "A的学习日报"; a null dailyName gives "学习日报".
            val imageTitle = "${r.dailyName?.plus("的") ?: ""}学习日报"
            val imageSubtitle = reportDayLabel(day) + if (r.guestExample) " · 体验家庭示例" else ""
            // The weekday number indexes the seven characters from 1, so 1 gives 一 and 7 gives 日.
            reportBanner(imageTitle, imageSubtitle, learningWeekday(day)?.let { "星期" + "一二三四五六日"[it - 1] })
            gap(12f)
            renderReportContent(value, false, imageWidth - 2 * imagePadding, emptySet(), {}, true, r.imageRewards)
            gap(24f)
            reportShareFooter()
        }
        event {
            layoutFrameDidChange { frame ->
                if (!r.beginImageCapture(request)) {
                    return@layoutFrameDidChange
                }
                val target = reportImagePlan(imageWidth, frame.height, pager.pageData.density)
                if (target == null) {
                    r.imageFailed(request)
                    return@layoutFrameDidChange
                }
                // After the 400 ms wait the request is checked again, so a request that was
                // replaced in the meantime is not captured.
                setTimeout(pagerId, 400) {
                    if (r.imageCurrent(request)) {
                        toImage(DeclarativeBaseView.ImageType.FILE, target.sampleSize) { result ->
                            renderReportImageCaptured(r, request, imageWidth, target, result)
                        }
                    }
                }
            }
            // Removing the view before the capture finishes reports this request as failed.
            renderViewDidRemoved {
                r.imageFailed(request)
            }
        }
    }
}
