/*
 * Builds the share part of a learning report: a branded footer card with a QR image and an
 * optional note, and a share panel driven by the state of `LearningReports`. The panel only reads
 * that state and sends actions back through `toggleDailyName` and `makeImage`. The image area
 * shows one of three states: the finished preview, a spinner while work is in progress, or a retry
 * button. `onReportImageResult` routes a capture result into `imageCaptured` or `imageFailed` on
 * the same reports object.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

// Capture callback: code 0 carries the image data, anything else counts as a failure.
private fun onReportImageResult(reports: LearningReports, index: Int, width: Float, plan: ReportImagePlan, result: JSONObject?) {
    // A null result goes to the failure branch, as does any code other than 0.
    if (result != null && result.optInt("code") == 0) {
        // Stores the image data under its index, along with the width passed to the capture and
        // the height taken from the plan.
        reports.imageCaptured(index, result.optString("data"), width, plan.height)
    } else {
        reports.imageFailed(index)
    }
}

/**
 * The card has a text column that takes the free space via flex 1, and a fixed QR column on the
 * right.
 */
fun ViewContainer<*, *>.reportShareFooter(note: String? = null) {
    View {
        attr {
            alignItemsCenter()
            flexDirectionRow()
            backgroundColor(Color.WHITE)
            borderRadius(18f)
            paddingLeft(16f)
            paddingRight(16f)
            paddingTop(12f)
            paddingBottom(12f)
        }
        View {
            attr {
                flex(1f)
                marginRight(14f)
            }
            systemText("兑兑题 App", 16f, Design.parent, true)
            systemText("quiz-app.example", 12f, Design.parent, weight = 600).attr { marginTop(2f) }
            systemText("用答对的题，换想玩的时间。", 15f, Design.parentInk, weight = 600).attr { marginTop(6f) }
            systemText("搭配路由器，锁定家里的电视或平板，孩子做题解锁上网。", 12f, Design.parentSoft)
                .attr { marginTop(2f) }
        }
        View {
            attr {
                alignItemsCenter()
                accessibility("官网二维码，quiz-app.example")
            }
            Image {
                attr {
                    size(60f, 60f)
                    resizeContain()
                    src("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAARgAAAEYAQAAAACv9dQhAAAA8UlEQVRo3u2WwRKDQAhD8/8/TaclZHG1emsPBB3U3eclE2ARzwEzZsyYMfMnBhmfr/dzrZjpGcE7rnYnM6kg5WsrZjoTtBrMXGsYwKPOIxlmQB77VqcjGfVwXTd9fh6zghbb1qYz1Z2SWBlmMuPIlsnCjKxF1digSkczqSFfUZMN+sFMrBNAqA5xqNDpjIoNqkj05emMNNQhsjUpM81U2o/zGXswgyZaDbhtDg5mKsACRNSUM1Oe4nST1bB2zZTTQIeVnma0204BVNTMiTlONzMbkzeqWZk5dSFQupxxZrYezsqrQWcm832YMWPGjJnfMy8DT+2OmUjn7QAAAABJRU5ErkJggg==")
                }
            }
            systemText("扫码进官网", 10f, Design.parentSoft).attr { marginTop(3f) }
        }
    }
    // The caption is added below the card only when a note is given.
    if (note != null) {
        systemText(note, 11f, Design.parentSoft).attr {
            marginTop(8f)
            textAlignCenter()
        }
    }
}

private fun ViewContainer<*, *>.reportShare(reports: LearningReports, sheetWidth: Float) {
    // The sheet width is capped at 560 and then loses 48 for margins; for example, 400 gives 352
    // and 800 gives 512.
    val contentWidth = sheetWidth.coerceAtMost(560f) - 48f
    View {
        attr {
            alignItemsCenter()
            width(contentWidth)
            alignSelfCenter()
        }
        systemText("把学习进步分享给家人", 20f, Design.parentInk, true)
        gap(20f)
        systemText(
            reportDayLabel(reports.imageReport?.optString("day").orEmpty()) + " · 完整报告长图",
            15f,
            Design.parentSoft,
        )
        gap(20f)
        View {
            attr {
                backgroundColor(Color.WHITE)
                borderRadius(14f)
                paddingLeft(16f)
                paddingRight(16f)
                alignSelfStretch()
            }
            // The toggle's callback only asks the reports object to flip the name setting, and the
            // view rebuilds from the new state.
            reportNameToggle(reports.currentChildName, reports.dailyName, reports.dailyNameToggleEnabled) {
                reports.toggleDailyName()
            }
        }
        gap(20f)
        // A ready image takes priority over the working flag, and the retry button appears only
        // when neither holds.
        if (reports.imageSource.isNotEmpty()) {
            // The preview width is at most 320, and its height follows the ratio; for example, a
            // content width of 352 and a ratio of 3 give 320 by 960.
            val imageWidth = contentWidth.coerceAtMost(320f)
            Image {
                attr {
                    src(reports.imageSource)
                    width(imageWidth)
                    height(imageWidth * reports.imageRatio)
                    resizeContain()
                    borderRadius(12f)
                    border(Border(1f, BorderStyle.SOLID, Design.parentLine))
                    accessibility("完整学习报告长图预览")
                }
            }
        } else if (reports.imageWorking) {
            View {
                attr {
                    alignItemsCenter()
                    padding(40f)
                }
                ActivityIndicator {
                    attr { isGrayStyle(true) }
                }
                gap(10f)
                systemText("正在制作长图…", 15f, Design.parentSoft)
            }
        } else {
            reportButton("重新制作长图") { reports.makeImage() }
        }
        gap(20f)
        // The guest example gets a shorter hint, and real reports mention the 30-day link and that
        // family members need no login.
        systemText(
            if (reports.guestExample) "家人打开链接就能看到这份体验家庭示例。" else "链接可直接打开，有效期 30 天。家人无需登录，即可查看报告、原题和答题情况。",
            12f,
            Design.parentSoft,
        )
        // The inline notice appears only when a share alert exists and asks for the inline
        // fallback, so a null alert shows nothing.
        if (reports.shareAlert?.useInlineFallback == true) {
            gap(20f)
            systemText(reports.shareNotice, 15f, Design.parentSoft)
        }
        // The busy line is added after any notice, so both can show at once.
        if (reports.shareBusy) {
            gap(20f)
            systemText("正在处理…", 15f, Design.parentSoft)
        }
    }
}
