/*
 * Builds the scrolling learning-report page in a Kuikly container. It shows either the report
 * history list or one day's report, which has a date header, notices, a membership banner and the
 * report body. A share bar is added below the list on the main report screen. All data comes from
 * the controller's reports object, and the changing parts are rebuilt through vbind blocks keyed
 * on the version callback, so the view only updates when that counter changes. The scroll position
 * is saved per identity key and restored once after the first layout. Pull-to-refresh and retry
 * both call reports.refresh, but only while this screen is still the one showing.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.event.renderViewDidRemoved
import com.tencent.kuikly.core.timer.setTimeout
import kotlin.math.abs
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import kotlin.math.max

const val REPORT_SHARE_MAX_WIDTH = 590f

const val REPORT_SHARE_SCRIM_ALPHA = 61

/**
 * Lays out the report list for the given screen key. "reportHistory" shows the list of past
 * reports, "reportShare" turns pull-to-refresh off, and "report" adds the share bar. Any other key
 * renders a single day's report. Calling version() only records a dependency for the vbind blocks.
 * refreshView receives the Refresh header after it has been attached to the list.
 */
fun ViewContainer<*, *>.renderReportLayout(
    m: LearningController,
    screen: String,
    version: () -> Int,
    refreshView: (RefreshView) -> Unit
) {
    val width = pager.pageData.pageViewWidth
    // 768 points is the wide-layout breakpoint, which renderReportContent also uses below.
    val horizontalPadding = if (width >= 768f) 32f else 20f
    // For a 375-wide page the history column is 335 and the day column is 375 - 40 = 335. For a
    // 1200-wide page the history column is capped at 560 and the day column is 1080 - 64 = 1016.
    val reportWidth = when {
        screen == "reportHistory" -> (width - 40f).coerceAtMost(560f)
        else -> width.coerceAtMost(1_080f) - horizontalPadding * 2
    }
    val reports = m.reports
    // The key includes the owner, the screen and either "list" or the report day. Each day's
    // report and each owner's history list therefore keep their own scroll offset, and switching
    // days gives a fresh key.
    val identity = "${m.rewardOwner}|$screen|${if (screen == "reportHistory") "list" else reports.day}"
    // Read once when the layout is built. The restore step applies it after layout, because
    // setting an offset before the content has a size would have nothing to scroll.
    val appliedOffset = reports.scrollOffset(identity)
    // Stays false until the saved offset has been applied. Scroll events are not saved before
    // then.
    var didAdoptOffset = false
    // Only a live report screen outside the parent trial tracks whether it is still the active screen.
    val isActive: (() -> Boolean)? = if (screen == "reportShare" || m.isParentTrial) null else {
        { version(); m.screen == screen }
    }

    learningRefreshList(m, available = isActive) { attachRefresh ->
        attr { flex(1f) }
        event {
            scroll {
                // Early scroll events from the first layout report offset zero. Events can also
                // arrive after another screen has taken over. Saving either of these would
                // overwrite the stored offset, so both conditions are required.
                if (didAdoptOffset && m.screen == screen) reports.rememberScroll(identity, it.offsetY)
            }
        }
        Refresh {
            // The header is attached to the list first, then handed to the caller, so the caller
            // always gets a view that is already linked.
            attachRefresh(this)
            refreshView(this)
            attr {
                height(52f)
                allCenter()
                // The share screen is a static preview, so pulling is disabled there while the
                // header stays in place.
                setRefreshEnable(m.screen != "reportShare")
            }
            // reportPullRefreshBusy decides when the header shows as busy. The callback checks the
            // current screen again, so a pull that finishes after leaving the report does not
            // reload it.
            renderLearningRefreshHeader(true, { m.reportPullRefreshBusy(screen) }) {
                if (m.screen == screen) reports.refresh()
            }
        }
        View {
            // This wrapper spans the full page width. Its first layoutFrameDidChange marks the
            // point where the content has a size and can be scrolled.
            attr { width(width) }
            event {
                layoutFrameDidChange {
                    // Restore the saved scroll position once, after the first layout.
                    if (!didAdoptOffset) {
                        // Jumps without animation to the offset captured at build time. The flag
                        // makes sure later layout changes, such as an expanding section, never
                        // jump the list back.
                        this@learningRefreshList.setContentOffset(0f, appliedOffset, false)
                        didAdoptOffset = true
                    }
                }
            }
            View {
                attr {
                    width(reportWidth)
                    alignSelfCenter()
                    paddingTop(24f)
                    paddingBottom(24f)
                }
                // Everything below is rebuilt whenever version() changes, so each read of reports
                // here reflects the latest state.
                vbind({ version() }) {
                    if (screen == "reportHistory") {
                        reportHistory(reports, reportWidth)
                    } else {
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                marginBottom(24f)
                            }
                            View {
                                attr { flex(1f) }
                                systemText(
                                    if (reports.day == reports.today) "今日报告" else "往期报告",
                                    12f,
                                    Design.parentSoft
                                )
                                View {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsCenter()
                                        marginTop(6f)
                                        flexWrapWrap()
                                    }
                                    courseText(reportDayLabel(reports.day), 26f, Design.parentInk, "Bold")
                                    View {
                                        attr { marginLeft(8f) }
                                        systemText(
                                            listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
                                                .getOrNull((learningWeekday(reports.day) ?: 0) - 1).orEmpty(),
                                            15f,
                                            Design.parentSoft
                                        )
                                    }
                                }
                            }
                            // The history shortcut is hidden when reports.fixed is set, which pins
                            // the page to this one report.
                            if (!reports.fixed) reportButton("往期报告", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD+UlEQVR4nO2ci20TURBF51WQpQIoIVSAqYCkAkwFhApIOjAVABXgDjAV4BKggmwqMGdkIW3sebav7ZUymz3SaNCId5J7xUdICcVGdjIWtIexoD30UtBqtWpYn5mprflWSvnEPgt9+7v0VdCM9ZHp8oUQN+yT6dvfpa+C7lkN06UlwAv2yfTt79JXQSvWFgQ4y8dD36u/y9mFDp9/rwHQ9+rvcnahw+ffawD0vfq7SEI+r4mZvWEmZnbJNEwGWmbJLMzsVyllYQdyUEEU07C+MlfMEJgzH0opLXsnewuinEvWD+aVDYs/ZnZNSUt2lcJUoZyG9Zt5ZcPkj5m9pqSWHVKYKhT0g3XFDJk5BV2zQ6oFUc7EzH4yz4G3pfIH966Cbm39751NHpgbxptv2VvwdsXagp9f/XgK6GU/T6ZmNmMumE3uSim3FrBLuLD1X+mbXCObs6vwdsXagnfVj6eA/ig/z6a2/tt4k1+llIkFVIXI7lkN8whE1Tf/4e2KtQVP9749BPRH+XnmeTzXJi1PX7C3qAqRHfVJODxtWRdMlweeNuyTOcXPWylXeHTwSKIuPJ2xPjJd7krl97nKKX7eSrnCo4NHEm3Ccw8xtTUznt3aGTnWzzspV3h08EiiLBBLyhUeHTySKAvEknKFRwePJMoCsaRc4dHBI4myQCwpV3h08EiiLBBLyhUeHTySKAvEknKFRwdPKBoq9BN2ER4d+hkLgvDo0M9YEIRHh37GgiA8OvQzFgTh0aGfsSAIjw79hAXhqb7JALGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08LeuCeQSe6punDpka1j2zSfWr9KthkS3syG9meaqQaWpn/GaWW4u/HaplpraW+o9TQJ73rBnTMJvclcpX6u8qaGLjN9TVC3Ioac56xwyZ76WUqVXYV1DDWjIvmSHyl7mkoJYdUpidUNIla84MraS/zBXlLNlVCrMXSmpY32w4v92+MzeU07J3UpiDoaiJrf9bionxS5O5YDLwwCyZhTEUs7ADkQp6jowF7WEsaA//AHz3KmfEfLLyAAAAAElFTkSuQmCC", true) { reports.showHistory() }
                        }
                        // A non-empty notice shows a row with its text and a retry button that
                        // runs the same refresh as pulling.
                        if (reports.notice.isNotEmpty()) {
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    marginBottom(24f)
                                }
                                View {
                                    attr { flex(1f) }
                                    systemText(reports.notice, 13f, Design.parentSoft)
                                }
                                reportButton("重试") { reports.refresh() }
                            }
                        }
                        val report = reports.report
                        if (report != null) {
                            // With a null envelope optString is never reached, and null is not in
                            // the list, so no banner shows. "generating" and "failed" each get
                            // their own message above the previous report.
                            if (reports.envelope?.optString("state") in listOf("generating", "failed")) {
                                View {
                                    attr { marginBottom(24f) }
                                    systemText(
                                        if (reports.envelope?.optString("state") == "generating") "正在更新报告，先展示上一份" else "新报告暂未生成，先展示上一份。",
                                        15f,
                                        Design.parentSoft
                                    )
                                }
                            }
                            // The whole card carries one accessibility label joining the title and
                            // the explanation, so a screen reader reads it as a single item.
                            if (showsReportMembershipNotice(report)) {
                                View {
                                    attr {
                                        padding(14f)
                                        borderRadius(12f)
                                        backgroundColor(Design.sunSoft)
                                        marginBottom(24f)
                                        accessibility("当前查看的是简版日报" + "。" + "会员日报会结合答题过程，指出需要巩固的内容，并给出复习建议。")
                                    }
                                    View {
                                        attr {
                                            flexDirectionRow()
                                            alignItemsCenter()
                                        }
                                        symbol(
                                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHDklEQVR4nO2agXHaShRF31YQuYIvKrBcwZcrsFNBcAVABYEKLCqIqMC4gsgVICoIHViugH82C3wQu5KAFZCMz8yda0+svW8vQkh2lHxSyWdBNXwWVMPZC1oul6GIPKAAaWIx6O8jpMlRgTSZGPT3r0qphZyRsxREKRH2DcXyfwnHkqNMRCZKKf11q7RWEKWEIvIdPaIAtUGBpmikWjqzvBdEMQH2jLpyXlIRGVBUgXvDW0GrYnqojwJ0CQqUoLGvorwURDldMWdNgK6BAg0oKZUTObkgytHF9NEhzFEmZiOZGAo2lON6zQgLkCYW83UsIrfoEIasOcKPRqGjYBN66B/oETXhFWXCRZWhF3IEZIZi8mIxtwpNmKIndeRb7qiCVoO+oAjVMUH9Ywd0wQwBlqBvqI4cfWWGhRyIQgfBYBH2EwWoignSp/hCWoR5QjFFPaAqCnSvVm/jpijUmNUwMxQgF3Okz5hMzgizxWKKukUuCnTHbAtpSOOCGCDA9JkTIRdv6JEBCvzsrGacon+Rixzdq4YzKtQIwl+wR+RiopTqyhXArKlUX5umzPoVr6VRQQQmWA+5eFIe7jl8wsxdMZ+yLkZKqaHUUFtQg6AndWXlrPExe2VBBATYL6TdxkRdydvKBXtIxf12K1BHVVyP6goainkit/GmlIrlD4B9ZOK+cI9UxVvNWRCLBtgvpL3MHMUsXOBXz2ovmdhvAQrUUY69VBWUivvUvFce73PICrDvqCuGVMwrW+BeICMWc5tiY6IclwprQSwWijl7bEyUY7FjIS/BemibMTl93BvkTLEHZKOjLDeQroJScZ89HWVZ6BTIe8cCtE1Bzg3uDXJCOfCFdxVkG1gzUZZFToW8AvuCtvkgK8C9QlYq9hff+oLsFcQCETZDNm5YpMC9QmaC9dA2Y7L6uFfICrB3ZOOOzBzfYCsowXqozCsHP+KtsMrtiiEV85uAAvcOWVPsAZUZk9nHN9gKmmERKjPg4AT/42GPfewZlcnZ4x2+YacgDgzFfRHrKM8X50txyD7LBbmanXNQhP81sNccu0VlBuw1wX9TLmgo5oatzJiD+vhfA3tNsB4qM1Jbjx5NCxpwkF7wr6FiryNVUVAm9oe6e+Xx0eIaYK+x2B893tTWQ/hVFERugH1HXTGk5A3w1iAzliMKmmERKtNRW1d235CbYD20zZjMPt4KZEbYDJXZ+agvF7TE9uCAnZ/zDbHvWIC2KYi9wVuD3Nr9br7Q8PO1B7QBsVebu/lCw88vROQfVKaj2n2LLbE9yNyZzydERtgMlZkTq//tNzsDcFAml7lIL7E9yNyZzydExnLERTqTz4LeVEVBCdZDZQYcpP+tFchdYnuQuTOfT4gcirm1KDNSFTeKQ7EfNOagPt4K5C6xPcjcmc8nRCaY7WQYqYqC+tgzKpNz0B3eCuReoqAZFqEyA2IT/Dc7A3BQKA1/DeATcpfYHuTtzOcL4kJpuM+9ATg4x25RmZ1mfULmEtuDvL35fEBcH3tGZeZERviGvQE4OMF6qMwrBz/i3iHz3AVNsQdUZkxkH9+wNwAHR9gM2bhhgQL3CplnK4ioAHtHNu6IzPEN1gFYpMC+oDIT1c6ffc5ZUCr2P/t8EBfgO1gHqFhE01FbFzEfkFdg5RfEOvApkBOK++I8UZYX31VQKAcudArkJVgPbTNSW/cjPiDnBXtENjrK8sJbC9KwWCrus+heeX70IC/BumJIWH8oHmH9WOyPFpqJcrzoVQUF2EL2T31Nju5VCxfsNljtRZcToTIfKHTtxVmQhoWHYn/00GQseo9fPezjJxaLnZGqOFsVcsLCAbYQ+1mkSVn8Cb9a2MMPrCt2Ks8ejUKVENCVE/8j5KVoMPtXZp/iTmoL0hCUYD3k4kldWUnM3JXqckaq4q21plFBGgKn2ANykRL4hF8cZtXFdMXNRDk+tcoo1AhCAywT+4PsmkzMaVvgZ2c14wuKxc0cxU1nbFyQhgFCMR/xX5AL/e8DBsjkjDBbLOYJPUIuPlDEbAtpyEEFaRhED5BJdUmaKdJFLaRFmCcUU8wjqkKXo8+cHG/MwQVpVkNN0S2qIxVTVIF7gxkC7Bl1pZ450uUU+EEcVZBmNWAq1RfubaYoE/N7pYUcAZmhmLxY6s+YNRPUJ7PAD0ahk2DoBOuhQ8hRJvx5GWVi+GATOa7XjLAvSBOL+bN0LFw/0CGMVIOP8ipOLkjDhrrCAyZab+rSfKAu5Uzxk/BSkIaSAqy/0qWK0sUkWpRT4CfjraA1q6IS9A2dkwnq+ypmjUKtQFGhiAzFXEzbOqP0GTNFQ4pZSAu0VtA2lBVhXTEX2lt0CnOUCZ+glJLjrXKWgrahrFDMWRUgTSwG/f26PF1CgTSZGPT3U0pZyBk5e0F/Gp8F1fBZUA3/AUmk/mcL29z8AAAAAElFTkSuQmCC",
                                            15f,
                                            Design.sunInk
                                        )
                                        systemText("当前查看的是简版日报", 15f, Design.sunInk, true).attr {
                                            marginLeft(6f)
                                            flex(1f)
                                        }
                                    }
                                    systemText(
                                        "会员日报会结合答题过程，指出需要巩固的内容，并给出复习建议。",
                                        13f,
                                        Design.sunInk
                                    ).attr { marginTop(4f) }
                                }
                            }
                            // The callback lets the content toggle sections through reports. The
                            // vbind above redraws the content once the version counter advances.
                            renderReportContent(
                                report,
                                width >= 768f,
                                reportWidth,
                                reports.expanded,
                                { reports.toggle(it) },
                                rewards = reports.rewardFigures
                            )
                        } else {
                            // Without a report, reportState draws the status area. The centered
                            // history button below follows the same fixed rule as the header
                            // button.
                            reportState(reports)
                            if (!reports.fixed) {
                                View {
                                    attr {
                                        width(reportWidth)
                                        alignItemsCenter()
                                    }
                                    reportButton("往期报告", null, true) { reports.showHistory() }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The share bar sits outside the scrolling list, so it stays fixed under the report while the
    // list scrolls.
    if (screen == "report") {
        // The key folds version() into a boolean, so the bar is only rebuilt when that condition
        // may have changed. The block then checks the condition again to decide whether to draw.
        vbind({ version(); reports.report != null && m.appConfiguration.reportSharingEnabled }) {
            if (reports.report != null && m.appConfiguration.reportSharingEnabled) {
                View {
                    attr {
                        minHeight(80f)
                        paddingTop(12f)
                        paddingBottom(12f)
                        paddingLeft(20f)
                        paddingRight(20f)
                        alignItemsCenter()
                    }
                    View {
                        attr {
                            // The button is 40 narrower than the page and capped at 420: 375 gives
                            // 335, while 1024 gives 420.
                            width((width - 40f).coerceAtMost(420f))
                            minHeight(56f)
                            borderRadius(18f)
                            backgroundColor(Design.parentDeep)
                            allCenter()
                            accessibilityRole(AccessibilityRole.BUTTON)
                            accessibility("分享学习报告")
                        }
                        View {
                            attr {
                                flexDirectionRow()
                                allCenter()
                            }
                            symbol(
                                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACyUlEQVR4nO2ZwXHTUBRF36OBiA7Yswk0AKkAkwFhApIOjAVABXgDjAV4BKggmwqMGdkIW3sebav7ZUymz3SaNCId5J7xUdICcVGdjIWtIexoD30UtBqtWpYn5mprflWSvnEPgt9+7v0VdCM9ZHp8oUQN+yT6dvfpa+C7lkN06UlwAv2yfTt79JXQSvWFgQ4y8dD36u/y9mFDp9/rwHQ9+rvcnahw+ffawD0vfq7SEI+r4mZvWEmZnbJNEwGWmbJLMzsVyllYQdyUEEU07C+MlfMEJgzH0opLXsnewuinEvWD+aVDYs/ZnZNSUt2lcJUoZyG9Zt5ZcPkj5m9pqSWHVKYKhT0g3XFDJk5BV2zQ6oFUc7EzH4yz4G3pfIH966Cbm39751NHpgbxptv2VvwdsXagp9f/XgK6GU/T6ZmNmMumE3uSim3FrBLuLD1X+mbXCObs6vwdsXagnfVj6eA/ig/z6a2/tt4k1+llIkFVIXI7lkN8whE1Tf/4e2KtQVP9749BPRH+XnmeTzXJi1PX7C3qAqRHfVJODxtWRdMlweeNuyTOcXPWylXeHTwSKIuPJ2xPjJd7krl97nKKX7eSrnCo4NHEm3Ccw8xtTUznt3aGTnWzzspV3h08EiiLBBLyhUeHTySKAvEknKFRwePJMoCsaRc4dHBI4myQCwpV3h08EiiLBBLyhUeHTySKAvEknKFRwdPKBoq9BN2ER4d+hkLgvDo0M9YEIRHh37GgiA8OvQzFgTh0aGfsSAIjw79hAXhqb7JALGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08kigLxJJyhUcHjyTKArGkXOHRwSOJskAsKVd4dPBIoiwQS8oVHh08LeuCeQSe6punDpka1j2zSfWr9KthkS3syG9meaqQaWpn/GaWW4u/HaplpraW+o9TQJ73rBnTMJvclcpX6u8qaGLjN9TVC3Ioac56xwyZ76WUqVXYV1DDWjIvmSHyl7mkoJYdUpidUNIla84MraS/zBXlLNlVCrMXSmpY32w4v92+MzeU07J3UpiDoaiJrf9bionxS5O5YDLwwCyZhTEUs7ADkQp6jowF7WEsaA//AHz3KmfEfLLyAAAAAElFTkSuQmCC",
                                17f,
                                Color.WHITE
                            )
                            View {
                                attr { width(8f) }
                            }
                            systemText("分享学习报告", 17f, Color.WHITE, true)
                        }
                        // Tapping anywhere on the rounded button asks reports to open the share
                        // view.
                        event { click { reports.openShare() } }
                    }
                }
            }
        }
    }
}

/*
 * Builds the learning-report views in the Kuikly declarative tree: a list of recent daily reports,
 * a share sheet, and a layer drawn only so it can be captured as an image. The share sheet and the
 * image layer read their state from LearningController and LearningReports. Parts that must update
 * are wrapped in vbind or closures that call version(). The image layer waits for its layout, asks
 * the reports object to start a capture for the request it was rendered with, and after a delay
 * turns itself into an image file. If the view is removed first, the request is marked as failed.
 */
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
        reports.loadHistory(more = false)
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
                reportHistoryRow(day, day.optString("day") == reports.latestNewDay, width.coerceAtMost(560f))
                event { click { reports.showDay(day.optString("day")) } }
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

/**
 * The report history list: one row per listed day, the newest unseen day marked, each opening its
 * day; then the loading line, a notice with a retry, the empty text, or a button for older days.
 */
private fun ViewContainer<*, *>.reportHistory(reports: LearningReports, width: Float) {
    View {
        attr { width(width) }
        systemText("往期报告", 24f, Design.parentInk, medium = true)
        reports.items.forEach { day ->
            View {
                attr {
                    marginTop(12f)
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                reportCard {
                    reportHistoryRow(day, day.optString("day") == reports.latestNewDay, width - 40f)
                }
                event { click { reports.showDay(day.optString("day")) } }
            }
        }
        when {
            reports.historyLoading -> View {
                attr {
                    minHeight(44f)
                    marginTop(12f)
                    allCenter()
                }
                systemText("正在读取往期报告…", 15f, Design.parentSoft)
            }
            reports.historyNotice.isNotEmpty() -> View {
                attr { marginTop(12f) }
                systemText(reports.historyNotice, 15f, Design.parentSoft)
                reportButton("重试") { reports.loadHistory(more = false) }
            }
            reports.historyLoaded && reports.items.isEmpty() -> View {
                attr { marginTop(12f) }
                systemText("还没有已生成的学习报告。", 15f, Design.parentSoft)
            }
            reports.next.isNotEmpty() -> View {
                attr { marginTop(12f); alignItemsCenter() }
                reportButton("更早的报告", ghost = true) { reports.loadHistory(more = true) }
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
    val sheetWidth = viewportWidth.coerceAtMost(if (desktop) REPORT_SHARE_MAX_WIDTH else 720f)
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
                        ReportShareTarget.CopyLink -> reports.copyLink()
                        ReportShareTarget.WeChatLink -> reports.copyLink(true, target.scene)
                        ReportShareTarget.SaveImage -> reports.saveImage()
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
                            onReportImageResult(r, request, imageWidth, target, result)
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

/**
 * The period report drawn for its long image: a banner with the period and its dates, the totals,
 * the points or rewards section, the courses when the report carries them, and the share footer.
 */
private fun ViewContainer<*, *>.renderPeriodCard(report: JSONObject, preset: PeriodPreset, width: Float, name: String?) {
    val points = report.optString("focus") == "points"
    val periodName = if (preset == PeriodPreset.CUSTOM) "" else preset.title
    val title = (name?.let { "${it}的" } ?: "") + periodName + if (points) "积分报告" else "学习报告"
    View {
        attr { width(width) }
        reportBanner(title, "${reportDayLabel(report.optString("from"))} 至 ${reportDayLabel(report.optString("until"))}", null)
        gap(12f)
        val totals = report.optJSONObject("totals")
        val section = report.optJSONObject(if (points) "points" else "rewards")
        reportCard {
            View {
                attr { flexDirectionRow() }
                reportStatistic(listOf("${totals?.optInt("activeDays") ?: 0}" to "天"), "学习天数", true)
                if (section != null) {
                    View { attr { width(8f) } }
                    reportStatistic(listOf("${section.optInt("earned")}" to "分"), "获得积分", true)
                }
            }
        }
        val redeemed = section?.let { objects(it, "redeemed") }.orEmpty()
        if (redeemed.isNotEmpty()) {
            gap(12f)
            reportCard {
                systemText("兑换的奖励", 17f, Design.parentInk, true)
                redeemed.forEach { item ->
                    View {
                        attr { marginTop(8f) }
                        systemText(item.optString("title"), 15f, Design.parentSoft)
                    }
                }
            }
        }
        val courses = objects(report, "courses")
        if (courses.isNotEmpty()) {
            gap(12f)
            reportCard {
                systemText("课程学习", 17f, Design.parentInk, true)
                courses.forEach { course ->
                    View {
                        attr { marginTop(8f) }
                        systemText(course.optString("title"), 15f, Design.parentSoft)
                    }
                }
            }
        }
        gap(24f)
        reportShareFooter()
    }
}

/*
 * Builds the share part of a learning report: a branded footer card with a QR image and an
 * optional note, and a share panel driven by the state of `LearningReports`. The panel only reads
 * that state and sends actions back through `toggleDailyName` and `makeImage`. The image area
 * shows one of three states: the finished preview, a spinner while work is in progress, or a retry
 * button. `onReportImageResult` routes a capture result into `imageCaptured` or `imageFailed` on
 * the same reports object.
 */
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

/**
 * The share sheet's switch that puts the child's name in the report title; without a known name
 * the row says that the name is still to be filled in. A tap hands on to onToggle while enabled.
 */
private fun ViewContainer<*, *>.reportNameToggle(
    childName: String?,
    dailyName: String?,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    val on = dailyName != null
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(52f)
            opacity(if (enabled) 1f else 0.45f)
            accessibility("显示学员名字")
            accessibilityRole(AccessibilityRole.CHECKBOX)
        }
        View {
            attr { flex(1f) }
            systemText("显示学员名字", 15f, Design.parentInk, true)
            systemText(childName ?: "还没有填写学员名字", 12f, Design.parentSoft)
        }
        View {
            attr {
                size(22f, 22f)
                borderRadius(6f)
                allCenter()
                backgroundColor(if (on) Design.parent else Design.parentLine)
            }
            if (on) systemText("✓", 14f, Color.WHITE, true)
        }
        event { click { if (enabled) onToggle() } }
    }
}

// This file holds one part of the learning report views: the summary card and its
// helpers. Members declared in other parts that this code calls are listed below.
//
// private fun ViewContainer<*, *>.gap(value: Float)
// fun ViewContainer<*, *>.reportCard(color: Color? = null, function: ViewContainer<*, *>.() -> Unit)
// private fun ViewContainer<*, *>.reportStatistic(parts: List<Pair<String, String>>, label: String, large: Boolean = false)
// fun ViewContainer<*, *>.reportDonut(size: Float, lineWidth: Float, track: Color, parts: List<Pair<Int, Color>>, total: Int)
// private fun reportActivityStarted(activity: JSONObject): Boolean
// private fun reportTimeOnTop(report: JSONObject): Boolean
// private fun ViewContainer<*, *>.reportTimeHero(usage: JSONObject, stacked: Boolean)
// fun ViewContainer<*, *>.reportTakeaway(point: JSONObject)
// private fun ViewContainer<*, *>.disclosure(label: String, key: String, expanded: Set<String>, toggle: (String) -> Unit, sharing: Boolean, content: ViewContainer<*, *>.() -> Unit)

private fun ViewContainer<*, *>.reportSummary(report: JSONObject, width: Float, expanded: Set<String>, onToggleFeedback: (String) -> Unit, sharing: Boolean, rewards: LearningRewardFigures?) {
    reportCard {
        val metrics = report.optJSONObject("metrics") ?: obj()
        val answers = metrics.optInt("answers")
        val right = metrics.optInt("right")
        val usage = report.optJSONObject("usage")
        val staySeconds = usage?.takeIf { it.optBoolean("known") }?.optInt("learningSeconds") ?: report.optInt("staySeconds").takeIf { it > 0 }
        val activities = objects(report, "activities")
        val started = activities.filter { reportActivityStarted(it) }
        val courses = started.map { it.optString("courseTitle") }.distinct().size
        systemText(listOfNotNull(
            reportCoverage(report).takeIf(String::isNotEmpty),
            report.optJSONObject("completion")?.let { completion ->
                when {
                    completion.optBoolean("closed") -> ""
                    completion.optBoolean("partial") -> ""
                    else -> ""
                }
            }
        ).joinToString(""), 12f, Design.parentSoft)
        gap(16f)
        val systemScale = if (sharing) 1f else ((pager as? LearningPage)?.systemFontScale?.toFloat() ?: 1f).coerceAtLeast(1f)
        val verticalFacts = width < 360f || systemScale >= 1.35f
        if (usage != null && reportTimeOnTop(report)) {
            reportTimeHero(usage, verticalFacts)
            gap(14f)
            val rating = reportPercent(metrics.optDouble("rate"))
            val storedRating = answers > 0 && systemScale >= 1.35f && width < 460f
            if (storedRating) {
                View {
                    attr { flexDirectionRow(); alignSelfStretch() }
                    reportStatistic(listOf(rating to ""), "", large = true)
                }
                gap(8f)
            }
            View {
                attr { flexDirectionRow(); alignSelfStretch() }
                if (answers > 0 && !storedRating) {
                    reportStatistic(listOf(rating to ""), "", large = true)
                    View { attr { width(8f) } }
                }
                reportStatistic(listOf("$answers" to ""), "")
                View { attr { width(8f) } }
                if (activities.isEmpty()) reportStatistic(listOf("$right" to ""), "")
                else reportStatistic(listOf("$courses" to ""), "")
            }
        } else View {
            attr { alignItemsCenter(); if (!verticalFacts) flexDirectionRow() }
            if (answers > 0) {
                val rating = reportPercent(metrics.optDouble("rate"))
                val ringSize = (84f * systemScale).coerceAtMost((width - 32f).coerceAtLeast(84f))
                View {
                    attr { size(ringSize, ringSize); allCenter(); accessibility("$rating") }
                    reportDonut(ringSize, 9f, Design.parentMintSoft, listOf(right to Design.parent), answers)
                    Text {
                        attr {
                            text(rating); width(ringSize - 20f); textAlignCenter(); lines(1)
                            fontSize(16f); fontFamily("PlusJakartaSans-Bold"); fontWeightBold(); color(Design.parentInk)
                        }
                    }
                    systemText("", 10f, Design.parentSoft).attr { width(ringSize - 20f); textAlignCenter() }
                }
                if (verticalFacts) gap(12f) else View { attr { width(14f) } }
            }
            View {
                attr { flexDirectionRow(); if (verticalFacts) alignSelfStretch() else flex(1f) }
                reportStatistic(staySeconds?.let { periodDurationParts(it.toLong()) } ?: listOf("" to ""), "")
                View { attr { width(8f) } }
                reportStatistic(listOf("$answers" to ""), "")
                View { attr { width(8f) } }
                if (activities.isEmpty()) reportStatistic(listOf("$right" to ""), "")
                else reportStatistic(listOf("$courses" to ""), "")
            }
        }
        rewards?.let {
            gap(16f)
            View {
                attr { flexDirectionRow(); alignSelfStretch() }
                reportStatistic(listOf("${it.earnedPoints}" to ""), "")
                View { attr { width(8f) } }
                reportStatistic(it.exchangeParts, it.exchangeLabel)
            }
        }
        gap(16f)
        val insights = objects(report, "insights").filter { it.optString("title").isNotBlank() }
        val headline = reportSummaryText(report.optString("headline"))
        if (insights.size >= 2) {
            systemText("", 12f, Design.parent, true)
            insights.forEach { insight -> gap(8f); reportTakeaway(insight) }
            disclosure("", "summary", expanded, onToggleFeedback, sharing) { systemText(headline, 14f, Design.parentSoft).attr { accessibility(headline) } }
        } else {
            systemText("", 12f, Design.parent, true)
            val sentences = headline.split(*charArrayOf())
                .map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.size > 1 } ?: listOf(headline)
            sentences.forEach { sentence ->
                gap(8f)
                View {
                    attr { flexDirectionRow(); alignItemsFlexStart(); accessibility(sentence) }
                    View { attr { size(5f, 5f); borderRadius(2.5f); backgroundColor(Design.parent); marginTop(8f); marginRight(8f) } }
                    systemText(sentence, 15f, Design.parentInk).attr { flex(1f) }
                }
            }
        }
        gap(16f)
        systemText("正确率含速通和重复作答，首次作答见各项能力。", 12f, Design.parentFaint)
    }
}

/*
 * Builds Kuikly view trees for a learning report from JSON objects: a study-time card, a takeaway
 * row with a tone-colored tag, a proportional bar and a collapsible section. Every builder is an
 * extension on ViewContainer, so it adds its children to whichever container calls it, and reads
 * every field through opt lookups. The study-time card uses one clamped palette-index rule for
 * both its donut and its legend, so each slice matches its swatch. The collapsible section keeps
 * no state of its own: the caller owns the set of expanded keys and rebuilds after a toggle.
 */
/**
 * Chooses one of three bodies from the usage object. With no usage object, it shows total stay
 * time plus the timeline entries. With usage.known true, it shows a donut and a legend. Otherwise
 * it shows a notice that no synced record exists. The stayNote line is added after every branch.
 */
private fun ViewContainer<*, *>.reportUsage(report: JSONObject) =
    reportCard {
        systemText("学习用时", 17f, Design.parentInk, true)
        gap(14f)
        val usage = report.optJSONObject("usage")
        if (usage == null) {
            systemText(
                "学习页面累计停留 ${reportDuration(report.optInt("staySeconds"))}",
                15f,
                Design.parent,
                true,
            )
            // Each timeline entry gets a 10-point gap before it, so the first entry is also
            // separated from the stay line; an empty timeline adds nothing.
            report.objects("timeline").forEach { point ->
                gap(10f)
                systemText(point.optString("range"), 13f, Design.parent, true)
                systemText(point.optString("what"), 14f, Design.parentSoft)
            }
        } else if (usage.optBoolean("known")) {
            val parts = reportTimeParts(usage)
            val palette = reportTimePalette
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                View {
                    attr {
                        size(104f, 104f)
                        allCenter()
                        marginRight(16f)
                    }
                    // Each slice pairs its seconds with a palette color, and indexes past the end
                    // of the palette reuse the last color. With a three-color palette, parts 0 to
                    // 4 take colors 0, 1, 2, 2, 2. The total is the sum of the same parts the
                    // legend lists.
                    reportDonut(
                        size = 104f,
                        lineWidth = 12f,
                        track = Design.parentPaper,
                        parts = parts.mapIndexed { index, part ->
                            part.second to palette[index.coerceAtMost(palette.lastIndex)]
                        },
                        total = parts.sumOf { it.second },
                    )
                    // The center label reads learningSeconds directly rather than the summed
                    // parts, so the two figures can differ if the source data does.
                    systemText(
                        reportDuration(usage.optInt("learningSeconds")),
                        13f,
                        Design.parentInk,
                        true,
                    )
                    systemText("共学习", 10f, Design.parentSoft)
                }
                View {
                    attr { flex(1f) }
                    // Legend rows follow the order of parts and use the same clamped palette index
                    // as the donut, which keeps each swatch matched to its slice.
                    parts.forEachIndexed { index, (label, seconds) ->
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                marginBottom(6f)
                            }
                            View {
                                attr {
                                    size(9f, 9f)
                                    borderRadius(3f)
                                    backgroundColor(
                                        palette[
                                            index.coerceAtMost(palette.lastIndex),
                                        ],
                                    )
                                    marginRight(6f)
                                }
                            }
                            // Flex 1 lets the label take the remaining width, which pushes the
                            // duration to the end of the row.
                            systemText(label, 12f, Design.parentInk).attr {
                                flex(1f)
                                marginRight(4f)
                            }
                            systemText(reportDuration(seconds), 12f, Design.parentInk, true)
                        }
                    }
                }
            }
            // This is tested with is Number rather than optInt, so a missing or non-numeric
            // appSeconds hides the line instead of showing a zero duration.
            if (usage.opt("appSeconds") is Number) {
                gap(12f)
                systemText(
                    "App 当天共打开 ${reportDuration(usage.optInt("appSeconds"))}，已包含学习时间。",
                    12f,
                    Design.parentSoft,
                )
            }
        } else {
            systemText(
                "学习用时暂无已同步记录，不能据此判断没有学习。",
                15f,
                Design.parentInk,
            )
        }
        gap(12f)
        systemText(report.optString("stayNote"), 12f, Design.parentFaint)
    }

/**
 * Renders one takeaway as a pill-shaped tag followed by a title that fills the remaining width.
 * The flexStart alignment keeps the tag at the top when the title wraps onto several lines.
 */
fun ViewContainer<*, *>.reportTakeaway(point: JSONObject) =
    View {
        val tag = point.optString("tag")
        val title = point.optString("title")
        attr {
            flexDirectionRow()
            alignItemsFlexStart()
            // Blank parts are dropped before joining, so an empty tag yields just the title, with
            // no leading separator.
            accessibility(listOf(tag, title).filter(String::isNotBlank).joinToString("，"))
        }
        val color = reportInsightColor(point)
        View {
            attr {
                borderRadius(12f)
                // The pill background is the tone color at 10% opacity, while the tag text uses
                // the full color.
                backgroundColor(color.opacity(0.1f))
                paddingLeft(9f)
                paddingRight(9f)
                paddingTop(3f)
                paddingBottom(3f)
                marginRight(8f)
            }
            systemText(tag, 12f, color, true)
        }
        systemText(title, 15f, Design.parentInk, true).attr {
            flex(1f)
        }
    }

/**
 * Only "sky" and "coral" map to their own colors; any other tone, including a missing one, falls
 * back to Design.parent.
 */
private fun reportInsightColor(insight: JSONObject): Color =
    when (insight.optString("tone")) {
        "sky" -> Design.sky
        "coral" -> Design.coral
        else -> Design.parent
    }

/**
 * Returns the percentage of right answers. For example, 7 right out of a total of 20 gives 7.0 /
 * 20 * 100 = 35.0, since right is converted to Double before dividing.
 */
private fun abilityRate(ability: JSONObject): Double =
    ability.optInt("right").toDouble() / ability.optInt("total") * 100.0

/**
 * Draws a 7-point track in which the filled part and an empty spacer share the row by flex weights
 * ratio and 1 - ratio. The value is clamped to 0..1 first, so 0.3 gives weights 0.3 and 0.7, 1.4
 * fills the whole track, and -0.2 leaves it empty.
 */
private fun ViewContainer<*, *>.reportBar(value: Double, fill: Color) {
    val ratio = value.coerceIn(0.0, 1.0).toFloat()
    View {
        attr {
            height(7f)
            flexDirectionRow()
            borderRadius(4f)
            backgroundColor(Design.parentPaper)
        }
        View {
            attr {
                flex(ratio)
                height(7f)
                borderRadius(4f)
                backgroundColor(fill)
            }
        }
        View { attr { flex(1f - ratio) } }
    }
}

private fun ViewContainer<*, *>.disclosure(
    label: String,
    key: String,
    expanded: Set<String>,
    toggle: (String) -> Unit,
    sharing: Boolean = false,
    content: ViewContainer<*, *>.() -> Unit,
) {
    // 分享时直接展开内容，不显示折叠行。
    if (sharing) return content()
    // Whether the section is open comes only from the caller's set. Toggle just receives the key,
    // so the caller must update expanded and rebuild for the header and content to change.
    val isExpanded = expanded.contains(key)
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            // The 44-point minimum height keeps the tap target full-size even though the label is
            // only 12 points.
            minHeight(44f)
            accessibilityRole(AccessibilityRole.BUTTON)
            // The spoken label appends the current state, so screen readers announce whether the
            // section is open.
            accessibility(label + "，" + (if (isExpanded) "已展开" else "已收起"))
        }
        View {
            attr { flex(1f) }
            systemText(label, 12f, Design.parentSoft, true)
        }
        // The icon is one of two embedded images, chosen by the same isExpanded flag that controls
        // the content.
        symbol(
            if (isExpanded) {
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACHElEQVR4nO3Q7W0bMRCE4Z0K4nSQzsJU4KSCJB3IFZAszRXYHcgj2AT8RY98H6RgzAMs9o90t/ci7EMOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCQ6Ho9XXH85KR4VAH+4p7uUQJkrxUunSL+4pwJnqk6cZnokcKYRcZqpkcCZ4sw4zbRI4Az3yTjNlEjgDLUwTjM8EjjDnBGnck5+cnqGRgJniHPiAEhB/G2JC4kEzu74wZkrRV/FU5yG/ylxAZHA2RU/NHOl6Kt4Fafhf0tMjgTObviBmStFX0UnTsNnlJgYCZxd8MMyV4q+ChGn4bNKTIoEzub4QZkrRV/FmXEaPrPEhEjgbIofkrlS9FV8Mk7DZ5cYHAmczfADMleKvoqFcRq+o8TASOBsgodnrhR9FSvjNHxXiUGRwFmNB2euFH0VG8Vp+M4SAyKBswoPzVwp+io2jtPw3SV2jgTOYjzwwHXN6anYKU7DG0p8HOmGN/zmXmRtoDuuK857KnaO0/COEv1I97zjO/ciawPdc33jvFYxKE7DW0q8H+kWwI9YCJzFeNSB65rzXMXgOA3vKfE20n8A/2KhVYFOeNQpUopHhzXHbGHre1YH+uocSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEB+fAyUlIRhc6AAAAAElFTkSuQmCC"
            } else {
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
            },
            14f,
            Design.parentSoft,
        )
        event { click { toggle(key) } }
    }
    // The content is added to the calling container after the header row, not inside the clickable
    // row, so taps on the content do not toggle the section.
    if (isExpanded) content()
}

/*
 * Builds the right-hand column of a learning report from one JSON report object. It renders up to
 * three sections in order: a card of numbered action steps with an optional goal box, a heading
 * followed by one card per insight, and a hand-off to reportRepeated when a repeatedMistakes array
 * is present. The expanded set, the toggle callback and the sharing flag are not read here; they
 * are passed unchanged to every disclosure and to reportRepeated, so all collapsible panels share
 * one expansion state. reportInsightHeader fills in the header row that each insight card creates.
 */
// The right-hand report column: the action steps, the key insights with their evidence,
// and the repeated mistakes.
private fun ViewContainer<*, *>.reportRight(r: JSONObject, expanded: Set<String>, toggle: (String) -> Unit, sharing: Boolean) {
    // Steps come from the "actions" array as JSON objects; each one supplies a "title" and a
    // "text".
    val actions = objects(r, "actions")
    val goal = r.optString("goal")
    // The card appears when there is at least one step or a non-blank goal. With no steps and a
    // goal, only the heading and the goal box are drawn. With both empty, no card is drawn and the
    // 24f gap below is skipped as well.
    if (actions.isEmpty().not() || goal.isNotBlank()) {
        reportCard {
            apply {
                systemText(
                    "\u63a5\u4e0b\u6765\u8fd9\u6837\u505a",
                    fontSize = 17f,
                    color = Design.parentInk,
                    bold = true,
                )
                // The index is zero-based and is shown one-based in the badge, so three steps are
                // labelled 1, 2 and 3. Every step, including the first, gets a 14f gap above it,
                // which spaces it from the heading.
                actions.forEachIndexed { index, step ->
                    gap(14f)
                    // alignItemsFlexStart pins the badge to the top of the row, so it stays beside
                    // the title when the step text wraps onto several lines.
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsFlexStart()
                        }
                        // The badge is a 24f square with a 12f radius. Because the radius is half
                        // the side, it draws as a circle, and the 12f right margin separates it
                        // from the text.
                        View {
                            attr {
                                size(24f, 24f)
                                borderRadius(12f)
                                backgroundColor(Design.parentDeep)
                                allCenter()
                                marginRight(12f)
                            }
                            courseText((index + 1).toString(), fontSize = 13f, color = Color.WHITE, weight = "Bold")
                        }
                        // flex(1f) lets the text column take whatever width the 24f badge and 12f
                        // margin leave. Long titles and texts wrap inside that width instead of
                        // pushing the row wider.
                        View {
                            attr {
                                flex(1f)
                            }
                            systemText(
                                step.optString("title"),
                                fontSize = 15f,
                                color = Design.parentInk,
                                bold = true,
                            )
                            gap(3f)
                            systemText(
                                step.optString("text"),
                                fontSize = 15f,
                                color = Design.parentSoft,
                            )
                        }
                    }
                }
                // The goal is tested with isNotBlank, so a goal made only of spaces shows no box,
                // matching the check that decides whether the card exists.
                if (goal.isNotBlank()) {
                    gap(14f)
                    View {
                        attr {
                            backgroundColor(Design.parentMintSoft)
                            padding(12f)
                            borderRadius(14f)
                        }
                        systemText(
                            "\u8fd1\u671f\u76ee\u6807",
                            fontSize = 12f,
                            color = Design.parent,
                            bold = true,
                        )
                        // marginTop is set on the value text rather than added as a gap, which
                        // keeps the label and the goal 3f apart inside the padded box.
                        systemText(
                            goal,
                            fontSize = 15f,
                            color = Design.parentDeep,
                        ).attr {
                            marginTop(3f)
                        }
                    }
                }
            }
        }
        // This spacing belongs to the whole action section and is drawn only when the card itself
        // was drawn.
        gap(24f)
    }
    // The heading is guarded separately from the loop below. An empty insights list therefore
    // draws neither the heading nor any card, and leaves no stray heading.
    val insights = objects(r, "insights")
    if (insights.isEmpty().not()) {
        systemText(
            "\u91cd\u70b9\u53d1\u73b0",
            fontSize = 17f,
            color = Design.parentInk,
            bold = true,
        )
        gap(16f)
    }
    // Each insight becomes its own card. Its position in the list is kept as index because it also
    // names the card's evidence panel.
    insights.forEachIndexed { index, insight ->
        reportCard {
            apply {
                // The color is worked out once per insight and handed to the header, where it
                // fills the sentiment badge.
                val color = reportInsightColor(insight)
                // The new row view is passed explicitly as the view argument, so
                // reportInsightHeader can set that row's layout and add the tag group and badge as
                // its children.
                View {
                    apply {
                        reportInsightHeader(insight, color, this)
                    }
                }
                gap(12f)
                systemText(
                    insight.optString("title"),
                    fontSize = 18f,
                    color = Design.parentInk,
                    bold = true,
                )
                gap(12f)
                systemText(
                    insight.optString("body"),
                    fontSize = 15f,
                    color = Design.parentSoft,
                )
                // Evidence is optional. Without an "evidence" object the card ends after the body
                // text, with no gap or disclosure.
                val evidence = insight.optJSONObject("evidence")
                if (evidence != null) {
                    gap(12f)
                    // Only a "kind" of exactly "question" selects the first label; any other or
                    // missing kind selects the second. The key is built from the position, so the
                    // third insight uses "insight:2". Reordering insights therefore changes which
                    // panel the expanded set treats as open.
                    disclosure(
                        if (evidence.optString("kind") == "question") "\u67e5\u770b\u539f\u9898\u4f50\u8bc1" else "\u67e5\u770b\u6570\u636e\u4f50\u8bc1",
                        "insight:$index",
                        expanded,
                        toggle,
                        sharing,
                    ) {
                        View {
                            attr {
                                padding(12f)
                                borderRadius(14f)
                                backgroundColor(Design.parentPaper)
                            }
                            systemText(
                                evidence.optString("label"),
                                fontSize = 12f,
                                color = Design.parentSoft,
                            )
                            // The stem is checked with isNotEmpty, so a whitespace-only stem still
                            // draws, together with its 10f gap.
                            if (evidence.optString("stem").isNotEmpty()) {
                                gap(10f)
                                systemText(
                                    evidence.optString("stem"),
                                    fontSize = 15f,
                                    color = Design.parentInk,
                                    bold = true,
                                )
                            }
                            // Evidence can hold both "rows" and "items"; when both are present,
                            // all rows are drawn first, then all items, each preceded by a 10f
                            // gap.
                            objects(evidence, "rows").forEach { row ->
                                gap(10f)
                                View {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsFlexStart()
                                    }
                                    // The mark picks both the icon and its color: "right" gives
                                    // the first image in Design.ok, "wrong" gives the second in
                                    // Design.coral, and any other value, including a missing mark,
                                    // falls back to the third image in Design.parentFaint.
                                    val mark = row.optString("mark")
                                    symbol(
                                        if (mark == "right") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHT0lEQVR4nO2ajXHaSheGz6kgSgWfqMByBZ9cgZ0KIioAKghUYFwBUgUhFVylAkMFl1tB5Ap8n7WAi8WukNCPYcbPzDuvPUZnz3m9LJITlU9K+QzoBJ8BnaD3gF5fX30RuUceMoSSY74PkGGFMmRIJcd8/0tVN9IjvQREKAH2HYXyXwjnskKpiCSqar7ulM4CIhRfRH6gB+ShLsjQEs20o53VekAE42GPKJJ+iUVkQlAZ3hqtBbQNZoTGyEMfQYbm6KmtoFoJiHAiyXeNhy6BDE0IKZaGNA6IcEwwY1SHNUolHySVnIyBVripGWAeMoSSfx2KyA2qw5SaM/xsFJ0FQ5imF+gBVeEXSoVDlaY3cgas6Uu+Xij5rUIVlmioZ77lzgpo2+hPFKBTJGh8boMu6MHD5ug7OsUKfaOHjdREUS1oLMD+Qh4qI0Fmi2+kQ+jHlzyoe1RGhu50+zauiqLKbJt5Rh5ysUZmx6TSI/QWSh7UDXKRoVt620hFKgdEAx5mdk6AXPxGDzSQ4b2z7XGJ/o9crNCdVuxRUSVY/Cf2gFwkqhrJBUCvsZSfTUt6/YafpFJALDjHRsjFUFu452gTeo4k/5R1MVPVqZzgZEAVFhrqhYWzo43eSwNiAQ/7Gxm3keiFvK1cMEMs7rdbhgZach6dCmgq+RO5jd+qGsoVwBypuA/umZa81ZwBUdTD/kbGi6xRSOEMv3i2s6RivwXI0EAds5QFFIt7a95pz/c5TWGeUPLbFBuJOo4Ka0AU8yXfPTYSdRS7dJhrid0jGwO13EC6AorFvXsGail0DTCXLzV/8a6A/mAeKpKopcg1wWyx2H/5GbN9xd9xFBAFAuwZ2fhKkQy/WpjPw/4gG7fMt8L32AKaYyNU5BcXP+BXDzMusXtU5IkZx/geW0DPWICKTLh4jn8I9OVhP1AkOTH9TPDaUGuMPaIiK2re4nveBcSFvrgPsYF+4OFMbwsskvc80ZMZthbU8qXinMWAzGK2ZNdcFOAfAn0tsEiOyejrK14baq6wG1RkQs05/kYxoKnk27jIExeN8d6hpwUWiZ1/VNWXM6DuHBuhIjM9ePRQtIeLpmIPaMJFpmCv0M8Ci8TNTA+GqQO1p2KfdaYHNYsBpWJ/qLvTnh8t6GWBReIm0Qb3ZNQPxf7o8VsPHsI7D4iaHvYDRZITU2uCO+GaBRaJm0QbhGNgjVDOCOgZC1CRgR6c7HWg5hwboUNi6g3xI3j9AovETaINwzGwToA9oyIr6t/ibyjaw0Wv2BFc8O51daDkH8xDRWLKDvE9vHaBReIm0RbC2cF6r9gRrKHYG/svDLz+5AV1oWSGfUE2YkoPcfO6BRaJm0RbDMfAmq/YEayj2Bv7Lwy8fiMi/0NFBtruW+yQWHIicZNo++EE2DMqsmYt87M3igGl0vIhbaBuLPYn6Cok2nI4BnoK5YxDOpUOAjJQO5b6ISXaQTgG+gnljIDm2AgVmXCR+VkjqB9L9ZAS7SgcA71MJb/9KDLTkhvFqdgveuKiMd4Y1ojldEiJdhiOgT7mmG0zzLQkoDH2iIq8uzdoCuvE4g4p0Y7DMdDDMxagIhPWn+NvFAPypeKfAZrCWrEch5RoP+H4UnHOdwEZuHiF3aAi75JtA9Yy9SLJmVN/Kj3AumPsERVZ00OA77EFNMdGqMgvLn7Arx5mXGL3qMgTM47xPbaAAuwZ2fhKgQy/WpjPw/4gG7fMt8L3HAVkoEiGfUFFEu3hjOgSZovl+OwzvDCbh7/DFVAs9iKGgR4cYtcEc/niPpwTtfzyXQH5UrPQNcBcP7EHZGOgll+8NSADxWJx76I7bfjo0TfME4r90cKQqOOXXhaQh23Efhat0J1eyYG9ncWEE6AiL8h3zeIMyEDhqdgfPQwpRe/wi4c5/sJCsTPTkvsvRU4o7GEbse8iQ0zxIX6xMMMCi8RO6e4xKCqFBSJp+B8hP4oKvX+j9yXu5GRABhaaYyPkYqgXFhI9R1IezkxL3lo7KgVkYMEldo9cxCw4xD8cejXBROImUcenVhFFlWBRD0vF/iC7I5V822Z472x7/IlCcbNGYdUeKwdkoAFf8o/4L8iF+fmEBlLpEXoLJX9CD5CLFxTQ20YqUisgA42YBlIpD8mwRCaojXQI/fiSB/OAyjDhmJ2zwitTOyDDtqklukGniCUPKsNbgx487BFFcpo1MuFkeC3OCsiwbTCW8oP7kCVKJf+70kbOgDV9ydcL5fSO2ZGgMWtmeG0UNYKm59gI1WGFUhHJUCo5Lwyxwk3NAPuCDKHk/3QdCucHqsNMK3yUl9E4IAMDRcKfTNFuqI/mBUWEs8Qb0UpABkLysPFWHxWUCWZuRDgZ3pjWAtqxDWqOvqM+SdC4rWB2KOoEgvJFZCr5YdrVjjI7ZommBLORDugsoEMIK8AiyQ/aG9SENUqFT1BCWeGd0ktAhxCWL/mu8pAhlBzz/S48E0KGDKnkmO+XhLKRHuk9oGvjM6ATfAZ0gn8BDc//Z72fQ6QAAAAASUVORK5CYII=" else if (mark == "wrong") "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC" else "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGOUlEQVR4nO2bjXXaSBSF36sgSgUrKrBcwYoKTCoIrgCoYKECyxUEKrBcQeQKLCoIHUSuwPtNBCzIM/rhz4jlO+eeC8do5r3LaCQ5jsqVUq4BVXANqIKTB/T+/u6LyB3ykCGUHPM+QIYUZciQSI55/6yqCzkhJwmIUALsOwrlvxB2JUWJiMxU1bw+KkcLiFB8EfkH9ZCHjkGGYjTRI62sgwdEMB72gPpyWqYiMiKoDD8YBwtoGcwADZGHPoMMRejxUEEdJCDC6Uu+ajx0DmRoREhT2ZO9AyIcE8wQNWGOEskbSSQno6EUN2MGmIcMoeSvQxG5QU0YM+YE3xlFO0ETpugfqIfq8IwSYVOl6IXsAHP6ks8XSn6rUIcY3euOp9xOAS0LfUIBqmKGhrsW6IIaPCxC31EVKfpGDQtpiKJGUFiA/UQeKmOGzBJfyBGhHl/yoO5QGRnq6vI0roui2iyLeUUecjFHZsUkckKoLZQ8qBvkIkO31LaQmtQOiAI8zKycALl4QT0KyPCTs6wxRn8jFynqas0aFdWCyZ+wHnIxU9W+nAHUOpXyvSmm1m94JbUCYsIIGyAX93qAe45DQs19ya+yLiaqOpYKKgOqMdG9nlk4Kw5Re2lATOBhv5BxGzM9k9PKBT1MxX26ZaijJftRVUBjyZ/IbbyoaigtgD4ScW/cEy051ZwBMaiH/ULGi8xRyMAZfvYse0nEfguQoY46eikLaCrupdnVE9/n7Av9hJLfptiYqWOrsAbEYL7kq8fGTB2DnTv0FWN3yEZHLTeQroCm4l49HbUM1Aboy5eGX7wroN+Yh4rM1DJIm6C3qdi//IzevuJbfAiIAQLsFdn4yiAZ3lroz8N+Ixu39Jfia2wBRdgAFXnm4B7eeugxxu5QkUd6HOJrbAG9YgEqMuLgCG899DjEHlCRlB5v8TVbAXGgL+5NrKMt3ZyLNOmzGJAr2TkHBfjFQK8pdoOKjOg1wv9QDGgs9keLRw4a4hcDvUbYABWZ6MajR92ARhxkBrwYSnqdaElAidgf6rraskeLKug1FPujx4tuPIRfA/rIi5YE9IoFqEhHN3b2S4BeTZ+m3yJbl/piQO/YBzhg63OXAu1W9rt+YeDzlQdcErRb2e/6hYHPL0TkL1Sko/+fU2xOr+ZnfygGlMh1k37Rkk06kWtAL1oSUIQNUJERB5mfXQz0OpYdbhTHYj/okYOG+MVArxFmWwwTLQloiD2gIlv3BpcAvb5iASoyotcI/0MxIF9q/hqgzTTpcysgAwen2A0qspVsm6HHIfaAiszpMcDX2AKKsAEq8szBPbz10GOM3aEij/Q4xNfYAgqwV2TjKwNkeGuhPw/7jWzc0l+Kr/kQkIFBMuwLKjLTy/1nnzd68/AtXAFNxT6IoaMbm1iboC9f3JvzTC1fvisgXxoO1Abo6wnrIRsdtXzx1oAMDDYV9yrqassePegnFPujhWGmji+9LCAPW4h9L0pRV1uyYS97MeEEqMgb8l29OAMyMPBY7I8ehoRBu/jZQx8/sVDsTHTj0aKIIicM7GELsa8iw5TB7/GzhR5+YH2xU7p6DIpKYYK+7PmHkJ9Fjdq/UXuMO6kMyMBEETZALu71zEKi5r6UhzPRklNrRa2ADEwYY3fIxZQJ7/FPh1pNMH1xM1PHVauIolowqYclYn+QXZFIvmwz/OQsa3xCobiZo7BujbUDMlCAL/kl/gtyYX4+ooBETgi1hZI/oQfIxRsKqG0hNWkUkIFCTAGJlIdkiJEJaiFHhHp8yYPpoTJMOGblpHhtGgdkWBYVoxtUxVTyoDL8YFCDhz2gvlQzRyacDG/ETgEZlgVOpXzj3iRGieS/V1rIDjCnL/l8oVSvmBUzNGTODG+Mor2g6AgboCakKBGRDCWS80YTKW7GDLAvyBBK/he3obB/oCZMtMalvIy9AzLQUF/y/+23auqzeUN9wonxvThIQAZC8rDhUp8VlAkmMiKcDN+bgwW0YhlUhL6jUzJDw0MFs0LRUSAoX0TGkm+mx1pRZsXEaEwwCzkCRwtoE8IKsL7kG+0N2oc5SoQrKKGk+FE5SUCbEJYv+arykCGUHPN+FZ4JIUOGRHLM+5hQFnJCTh5Q27gGVME1oAr+Bc3gkGcFq4TSAAAAAElFTkSuQmCC",
                                        fontSize = 16f,
                                        color = if (mark == "right") Design.ok else if (mark == "wrong") Design.coral else Design.parentFaint,
                                    )
                                    // The 8f left margin separates the 16f icon from the text, and
                                    // flex(1f) lets text and note wrap in the remaining width.
                                    View {
                                        attr {
                                            marginLeft(8f)
                                            flex(1f)
                                        }
                                        systemText(
                                            row.optString("text"),
                                            fontSize = 15f,
                                            color = Design.parentInk,
                                        )
                                        // The note line is drawn even when "note" is empty, so
                                        // every row still has the 3f gap and an empty second line.
                                        gap(3f)
                                        systemText(
                                            row.optString("note"),
                                            fontSize = 12f,
                                            color = Design.parentSoft,
                                        )
                                    }
                                }
                            }
                            objects(evidence, "items").forEach { item ->
                                gap(10f)
                                // Key and value are joined with three spaces into one line, so k
                                // "Accuracy" and v "80%" show as "Accuracy   80%". A missing key
                                // or value leaves only the other part and the spaces.
                                systemText(
                                    item.optString("k") + "   " + item.optString("v"),
                                    fontSize = 15f,
                                    color = Design.parentInk,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Every insight card is followed by 16f, including the last, which also spaces it from the
        // repeated-mistakes section.
        gap(16f)
    }
    // Only the presence of the repeatedMistakes array is tested. reportRepeated receives the whole
    // report together with the shared expansion state, so an empty array still reaches it.
    val repeated = r.optJSONArray("repeatedMistakes")
    if (repeated != null) {
        reportRepeated(r, expanded, toggle, sharing)
    }
}

/** The header row of an insight card: a wrapping tag pair, then the sentiment badge. */
private fun ViewContainer<*, *>.reportInsightHeader(insight: JSONObject, color: Color, view: com.tencent.kuikly.core.views.DivView) {
    // The row is allowed to wrap, and justifyContentSpaceBetween keeps the tag group at the left
    // and the badge at the right. On a narrow card the badge moves onto its own line, and its 8f
    // left margin still applies.
    view.attr {
        flexDirectionRow()
        alignItemsCenter()
        justifyContentSpaceBetween()
        flexWrapWrap()
    }
    // The tag group wraps by itself as well, so a long area name can push the second tag onto
    // another line without squeezing the badge.
    view.View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            flexWrapWrap()
        }
        reportTag(insight.optString("area"))
        // The first tag shows the raw "area" string; the second shows whatever reportTagLabel
        // derives from the same insight.
        reportTag(reportTagLabel(insight))
    }
    // The badge has a fixed height of 24f and an 8f radius, and its width comes from the 9f
    // padding on each side plus its content. The fill color is the one worked out by
    // reportInsightColor for this insight.
    view.View {
        attr {
            backgroundColor(color)
            borderRadius(8f)
            height(24f)
            paddingLeft(9f)
            paddingRight(9f)
            allCenter()
            marginLeft(8f)
            accessibility(reportTagLabel(insight))
        }
        systemText(if (reportSentiment(insight)) "+" else "−", 12f, Color.WHITE, true)
    }
}

/** A tag pill of an insight card's header: the text in the parent colour on its pale fill. */
private fun ViewContainer<*, *>.reportTag(text: String) {
    if (text.isEmpty()) return
    View {
        attr {
            marginRight(6f)
            paddingLeft(8f)
            paddingRight(8f)
            paddingTop(3f)
            paddingBottom(3f)
            borderRadius(8f)
            backgroundColor(Design.parentMintSoft)
        }
        systemText(text, 12f, Design.parent, true)
    }
}

/** Whether an insight reads as good news: every tone but "coral", which asks for attention. */
private fun reportSentiment(insight: JSONObject): Boolean = insight.optString("tone") != "coral"

/** The second tag of an insight card, named by the insight's tone. */
private fun reportTagLabel(insight: JSONObject): String = when (insight.optString("tone")) {
    "coral" -> "需要关注"
    "sky" -> "值得留意"
    else -> "表现不错"
}

/*
 * Builds the repeated-mistakes section of a learning report as Kuikly views from a report JSON
 * object. reportRepeated reads the "repeatedMistakes" array and writes a heading and a summary. It
 * then draws one card per mistake listing its attempts, and each attempt gets a label from
 * reportActivityTitle. Expansion state belongs to the caller: the expanded set is passed in, and
 * taps only call toggle with "mistakes" or "attempts:<index>". What is shown therefore changes
 * only when a different set is passed. In sharing mode everything is shown and no toggles are
 * drawn.
 */
// Tinted tag pill showing the mistake's "tag" text in the given color.
private fun DivView.reportMistakeRightAnswer(
    mistake: JSONObject,
    color: Color,
) {
    // alignSelfFlexStart keeps the pill as wide as its text instead of stretching it, and the fill
    // is the same color at 10% opacity.
    attr {
        alignSelfFlexStart()
        paddingLeft(10f)
        paddingRight(10f)
        paddingTop(5f)
        paddingBottom(5f)
        borderRadius(16f)
        backgroundColor(color.opacity(0.1f))
    }
    systemText(mistake.optString("tag"), 12f, color, true)
}

private fun ViewContainer<*, *>.reportRepeated(
    report: JSONObject,
    expanded: Set<String>,
    toggle: (String) -> Unit,
    sharing: Boolean,
) {
    val mistakes = report.objects("repeatedMistakes")
    // A templateVersion of 5 or more selects the same-question wording for both the heading and
    // the note. A missing value reads as 0 through optInt, which gives the
    // grouped-by-knowledge-point wording.
    val strictIntervalRule = report.optInt("templateVersion") >= 5
    // A mistake counts as corrected only when its last attempt is correct. A mistake with no
    // attempts yields null and is not counted. For example, 5 mistakes with 3 ending correct give
    // "3 项后来答对，2 项尚无后续答对记录".
    val corrected = mistakes.count { it.objects("attempts").lastOrNull()?.optBoolean("correct") == true }
    gap(8f)
    systemText(
        "${if (strictIntervalRule) "当日连续错题" else "同类题连续出错"}   ${mistakes.size} 项",
        17f,
        Design.parentInk,
        true,
    )
    gap(12f)
    systemText(
        "${if (strictIntervalRule) "同一道题连续错至少 2 次。" else "按同一知识点与能力归组，可能包含不同题目，不代表同一道题反复做错。"}" +
            "$corrected 项后来答对，${mistakes.size - corrected} 项尚无后续答对记录；后来答对不等于长期掌握。",
        12f,
        Design.parentSoft,
    )
    gap(16f)

    // The loop and button below still run after this card, but with zero mistakes they draw
    // nothing.
    if (mistakes.isEmpty()) {
        reportCard {
            systemText("本次统计范围内，没有连续答错两次及以上的记录。", 15f, Design.parentSoft)
        }
    }

    // When collapsed, only the first two mistakes are drawn. Sharing mode or the "mistakes" key
    // shows all of them. For example, 5 mistakes collapsed give 2 cards and a button reading "展开其余
    // 3 项错题".
    mistakes.take(if (sharing || expanded.contains("mistakes")) mistakes.size else 2)
        .forEachIndexed { index, mistake ->
        val attempts = mistake.objects("attempts")
        // The key is built from the mistake's position in this list, so it follows whichever
        // mistake sits at that index in the report passed in.
        val attemptsKey = "attempts:$index"
        reportCard {
            systemText("最多连续错 ${mistake.optInt("longestWrongStreak")} 次", 12f, Design.coral, true)
            gap(6f)
            systemText(
                if (attempts.lastOrNull()?.optBoolean("correct") == true) "后来答对了" else "仍然答错",
                12f,
                if (attempts.lastOrNull()?.optBoolean("correct") == true) Design.ok else Design.coral,
                true,
            )
            gap(12f)
            systemText(mistake.optString("title"), 17f, Design.parentInk, true)
            gap(12f)
            systemText(mistake.optString("courseTitle"), 12f, Design.parentSoft)
            // Sharing mode or an expanded key shows every attempt index in order. Otherwise the
            // subset comes from reportAttemptIndices.
            val visibleAttempts = if (sharing || expanded.contains(attemptsKey)) {
                attempts.indices.toList()
            } else {
                reportAttemptIndices(attempts)
            }
            visibleAttempts.forEach { attemptIndex ->
                val attempt = attempts[attemptIndex]
                gap(12f)
                View {
                    attr {
                        padding(12f)
                        borderRadius(14f)
                        backgroundColor(
                            if (attempt.optBoolean("correct")) Design.okTint else Design.coralSoft,
                        )
                    }
                // attemptIndex + 1 numbers attempts from 1 by their position in the full list, so
                // the numbers stay the same when the collapsed view skips some attempts.
                systemText(
                    "第 ${attemptIndex + 1} 次 · ${reportActivityTitle(attempt)}   ${reportTime(attempt.optString("at"), true)}",
                    12f,
                    Design.parentSoft,
                    true,
                )
                // The prompt is shown only when it differs from the card title, so it is not
                // repeated.
                if (attempt.optString("prompt") != mistake.optString("title")) {
                    gap(6f)
                    systemText(attempt.optString("prompt"), 15f, Design.parentInk)
                }
                gap(6f)
                systemText(
                    if (attempt.opt("responseText") is String) {
                        attempt.optString("responseText").ifEmpty { "未作答" }
                    } else {
                        "当时答案未记录"
                    },
                    15f,
                    if (attempt.optBoolean("correct")) Design.ok else Design.coral,
                    true,
                )
                gap(6f)
                systemText("当时正确答案：${attempt.optString("correctText")}", 15f, Design.parent)
                if (attempt.optString("explanation").isNotEmpty()) {
                    gap(6f)
                    systemText(attempt.optString("explanation"), 12f, Design.parentSoft)
                }
                }
            }
            // The attempts toggle appears only outside sharing mode and only when there are more
            // than two attempts.
            if (!sharing && attempts.size > 2) {
                val attemptsAction = if (expanded.contains(attemptsKey)) {
                    "收起作答记录"
                } else {
                    "查看全部 ${attempts.size} 次作答"
                }
                View {
                    attr {
                        minHeight(44f)
                        justifyContentCenter()
                        accessibility(attemptsAction)
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    // The label is hidden from accessibility because the container View already
                    // carries the same text as its label with a button role, so the text is
                    // exposed once.
                    systemText(attemptsAction, 12f, Design.parent, true).attr {
                        setProp("dengkeAccessibilityHidden", true)
                    }
                    event { click { toggle(attemptsKey) } }
                }
            }
        }
        gap(16f)
    }
    // This threshold matches the two-card limit used when mistakes are collapsed.
    if (!sharing && mistakes.size > 2) {
        reportButton(
            if (expanded.contains("mistakes")) {
                "收起更多错题"
            } else {
                "展开其余 ${mistakes.size - 2} 项错题"
            },
        ) {
            toggle("mistakes")
        }
    }
}

/**
 * isMakeup takes priority over kind. An unknown or missing kind falls through to "挑战".
 */
private fun reportActivityTitle(activity: JSONObject): String {
    if (activity.optBoolean("isMakeup")) return "补答"
    return when (activity.optString("kind")) {
        "practice" -> "自由练习"
        "review" -> "复习"
        "speedrun" -> "速通"
        else -> "挑战"
    }
}

/*
 * Builds the placeholder card for a learning report that has no renderable content yet. It reads
 * the optional state in the report envelope and picks a title and a detail line from independent
 * `when` chains, so each text can depend on a different mix of state, envelope presence, notice,
 * `fixed` and the day. The texts sit beside an icon inside a centred `reportCard`, and the icon
 * changes only for the failed state.
 */
// Placeholder card shown while a report is loading, generating, failed or not renderable.
private fun ViewContainer<*, *>.reportState(report: LearningReports) {
    // `value` is null whenever the envelope is null, so none of the state branches can match then
    // and only the envelope-null branches decide the text.
    val value = report.envelope?.optString("state")
    // Branch order matters: a known state always wins over the day checks. With no envelope, an
    // empty notice reads as still loading, while a non-empty notice means the read failed.
    val title = when {
        value == "generating" -> "正在整理学习报告"
        value == "failed" -> "报告暂时未能生成"
        value == "ready" -> "请更新 App 查看这份报告"
        report.envelope == null && report.notice.isEmpty() -> "正在读取报告…"
        report.envelope == null -> "暂时无法读取报告"
        // Reached only when an envelope exists with a state other than generating, failed or ready
        // (or no state). For example, `day == today` shows "today's report isn't out yet"; any
        // other day shows "no report for this day yet".
        report.day == report.today -> "今天的报告还没出来"
        else -> "这一天还没有报告"
    }
    // Unlike the title chain, "ready" is tested first and the envelope-null-with-notice case comes
    // before generating and failed. These can't conflict, because `value` is null whenever the
    // envelope is null.
    val detail = when {
        value == "ready" -> "这份报告使用了更新的格式。"
        report.envelope == null && report.notice.isNotEmpty() -> "可以先查看已保存的往期报告。"
        value == "generating" -> "整理完成后会在这里显示，可以先查看往期报告。"
        value == "failed" -> "学习记录已保留，稍后会自动重试。"
        // With no envelope and an empty notice, `fixed` decides between "reading this day's
        // records" and a pointer to past reports shown below.
        report.envelope == null && report.fixed -> "正在读取这一天的学习记录。"
        report.envelope == null -> "往期报告会在下方显示。"
        // `fixed` is checked only after the state and envelope cases, so a fixed day with a
        // generating or failed state still gets the state-specific text.
        report.fixed -> "可以返回报告列表选择其他日期。"
        // Needs a `generation` object whose `enabled` is exactly true. A missing object or a false
        // value yields null or false, so it falls through to the generic else text.
        report.envelope?.optJSONObject("generation")?.optBoolean("enabled") == true -> "完成今日安排后自动生成；未全部完成的学习会在次日整理。"
        else -> "整理完成后会在这里显示，先看看往期报告吧。"
    }
    View {
        // Caps the card at 560 wide and centres it on its cross axis, so it stays narrow on wide
        // screens.
        attr { maxWidth(560f); alignSelfCenter() }
        reportCard {
            View {
                // The row aligns to the top, so the icon stays level with the title when the
                // detail wraps onto several lines.
                attr { flexDirectionRow(); alignItemsFlexStart() }
                View {
                    // A fixed 32 by 32 slot with its content centred keeps the text column's left
                    // edge the same for both icons.
                    attr { size(32f, 32f); allCenter(); marginRight(14f) }
                    // Only the failed state gets the first image; generating, ready, loading and
                    // every other case share the second one.
                    symbol(
                        if (value == "failed") {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGCElEQVR4nO2ajXXaSBSF36vAcgXBFUSuIKKC4AqCKwAqiKgguIKICoIrsGhgIyqItoLIDSz7TWTveqUZ/YD42+g75557juxevhvO/eRRwJbpaeSPqAa+oBq6AOqoQ+ohj6gGpwBbbdbD/uMxpITqeoM34uXuh/RQHICyTE/95EhQRkyxJKTsP4jflQUWWGQBTZBb3mgySneCmr52Ac0QoHsx+pFa1VN5cBUBfQT89BbMpq6xmvhfHPuBI1FZCCHIRaRuarGciAUWWHALVaCZpznvMKpJphQygEfilhEZrSW4J3iHJYhWwfEKZ+wUEQGchoiya+oVDpCkRWG3WIlWLx0Di/1sCfko1OToXtVXeF7Uxr2FYbeYiVY+D/n8DIfe0IeasqfKBaRVHI3mP0twV9resgQiMhA8g3+CjVlSr0HfC8UWaHJLVaCRf85h5eMReQrasIGRUIglEjw1rBeIHlQRu9QHRFr3eM7o8gKzWyxEiz46xwOf8XGUs8ahZwWS4ewfihcJajuqkrQUFUzvDWKrNDAFrNxjb6hQKrZIHOZx3IgaNHDpi+6Qi4S+rjFW7NLQAnyURXmlrvAjwKt+tgKvUMuInq6x1uhyAqLbrG2PKMRjcRyZGjXw2IReY9ctH7jugxog0w4qZwQ2o5E5BNycUePK7wRXQW0RFMWzvCTQ+uRuEMyPd7SayoNUGSFRbZYE5aqOpYzg/YTzPXrttSGPXcRUB0ZMhvkDD8atO9hCXqHbJiryByv5BgBvfJAQ1P8aDCCj8VifwSI6WeIV6LICsW7DiijoWv8qDBGKPkXfzaGWnPHrQroL8x5fAeeacbDjwpzmDVT2fEqUmSFwn9gt6gr5qoayglgllDcV9GNVtzRnAEZKGxC8lHl62p4RguaCOWEMEsq9g37XlUjcbDP4BcFAS2wCSrySEAj3MrvFFAg+fdWJQjImYPzwP8RQsqwK1TkjoxWeInfLaBI7B9B5urYI3+3gEKx383m2gf0K6BA7PvQWlUDseAMiGIe9hmNJSeiyAy/WJgpkA4DWmAT9JYHCk3xi4SZfOw7KpIw1y1eoiqgn5iH3pJR6Bq/WJhri5VgLmsW1h8aqNOq0KXAWK3msv7QQJ1U7I/mN1rx2eWcYSYf+46KbJjJHCtRFVAs+b+sFBlqzVcE5wozBdLhJh1LH1BlQAtsgorMKGaOXRzMFEr+6FJkrm0fFCuKLbXhF97nBjNF0tVHDYqNsG+oyMXe6pnpJ+ahInfMtMJLOAMyUHCL2Rjqhe1DjBKIff8RZnHm4DxgoKhJ9SMq8kDNKX4xMMsCm6Aij8wywq3UBTQW+///pBS9wS8GZvmBDaTMve76lStFByJiCtuYq2NjOzeYIxT7DcdwoxUPvpUBGSgei/15KEM3eiZ/j3dB/x72AxkvslbH888rTQIKxLG5wVzP/Cqi/1DcV89Qa242tQEZWCQW91U01AZ/4z4F9O1j35GNtdZcPYamAVUtlAp/YGSxDD8b6NnDfiDjNkzPCV5Jo4AMLBiJ/SnUkLDYLX420K95Q31kY6kNPw20CWggBIGukI2IRe/xk0OvX7Gx2HlGPr2m0gBFjWHhEfYNuThpSPTnYV/QWNzc0eMKb4SiVtDEFDNNuEjQUI+8J9GXhz0hH7mY0dcCb0zrgAw0E4l7PzKkkr9TCX5w6MfHnpCHXCy14b7zlp0CMtBUgr1HLjK0QA80luGdQw8eNkGhVLOhBx9vzT4BeVgs1SEZMrSgwTneGaz/GZsiD1WxQQHrZ3hrFO0FjUZS/ev2Sir5f8OvaHaNt4a1PmCjFw2knqXu8Gv1FkV7Q+NT7AtqSoZWKJX8KjQ8M0yCm3o+doUMgYgMJA/FQ02ZUW+B74WiTmCoERbJv4Odimc0JpwVvjedBWQgpIHkG+YndAqWKCScVDpCUecQlI8t0Ad0DNZoSjAJ3imKDgZBBcI7KocLao3MFRPLgVB0cAhqIPlmO0If0T48ohWKCSaVA3OUgIoQ2AjzkSGQHA+9R4YNypAhlpyEQFb4UTlJQJdEH1ANfUA19AHV0AdUQx9QDX8DGg9TZ498sf0AAAAASUVORK5CYII="
                        } else {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAHd0lEQVR4nO2aj1XiShTG71SwsYIXKjBW8GIFshUsVgBU8KACYwUbKhAr2FiBUMHSgbGCvN9sgIVkJv8T9Bx/53zn06Nz752PMBBUyReFfAVUwldAJQweUJIkrojcIQdpfEnR33tIs0Ex0kSSor9/VkrtZEAGCYhQPOwH8uVvCE3ZoEhEVkop/XWv9BYQobgi8h8aIwf1QYzWaKl6urI6D4hgHOwBTWRYQhGZE1SMd0ZnAe2DmaIZctAliFGAHrsKqpOACGci6VXjoI9AjOaEFEpLWgdEODqYGarDFkWSbiSSlJgNbXBd08McpPEl/doXkWtUhwU1l3hjFGoEm9BD/0RjVIVnFAmHKkPvpAH0dCXt50v6VqEKa3SvGj7lGgW0H/QJeaiMFZo1HdAGMzhYgH6gMjboOzPspCYK1YLBPOwXclARK6Qv8Z30CPO4kgZ1h4qI0a3aP42rolBl9sO8IgfZ2CJ9xUQyIMzmSxrUNbIRoxtm20lFKgfEAA6mrxwP2XhBYwaI8cHZz7hG/yIbG3SrKs6oUCVo/oSNkY2VUmoiDaC2g/2HJpISUmuON4J6oRSfTWvqf8dLqRQQDQNsimzcqxbvOSz1H6k5wxtBzYmkr7I2lkqphZRQGlCFRveqRTgaerxhDjolpu4V3hjqTqTl7IUB0UAP/RtpN7FSDZ9Wp9AnwXJQu3C+KlA6FPvTLUYjVXAeFQ5A8YWkZ4OJF6WULx1AnwTLQf3C+apC+UjsB/dSFTzVrANQ1MF+I+1ZtsincIy3hl4JloP61vnqQHkHi8T8FiBGI2XZi3UAioZivzRvVYfvc+iVYDnoYZ2vLrTwJX2bYmKlLEeFcQCKuZJePSZWylKsKfRLsBz0Mc7XFNqssTtkYqQMbyCNA1AoFPvVM1KGQm2gX4LloI9xvqbQxpWaD7xxAAq9YQ7KslKGIm2hX4LloJdxvjbQKhTzg298W5EbgAIe9opMXFEkxjuFngmWg165+dpCKwd7QyZuaLnBj+QGoECATVGWZxaP8c6h52ABaWi3xu5QlkdazvAjuQFY/Ip5KMucxQHeOfQcOqAZ9oCybGh5gx85G4CFrtgPsZHq+HA+QN8Ey0G/s/m6gnauVNzn2QAstCW7ZZGH9wJ9EywHPc/m6xJabrBrlGVO2wD/w9kALFqI+dbikUUzvBfom2A56Hk2X5fQMsCmKMtSndx6nA3AooWYA5qzSBfsBfomWA56ns3XJbRciHmvS1UQUCTmm7pb1eGtRRb6JlgOep7N1yW09MV86/GiTm7CzwZgUSRfAb2ogoBeMQ9lGamTk71r6JtgJkJJL/mddAwt9T71frOcvdRnAzIOyoKz3+sa2hr7nhBKD0HR1tiXPsf9Hr/Q8PulC/qAtjH2DZURSodB0bd0v8cvNPz+TkT+QVlGqqOhTNA3wKaoKqG0DIqeHvaKsmypq3/2h2xAkVzgkNbQO8CmqA6hNAyKfr40OKQjuVBAGvq7wp+rxfxxRBEB883xytDLlwYB2R7FOYv0zwaBOVypH9RSnbzBK4MeC2nwRnEh5kWPLJrhg8I8rlQPKmbGK7wS1A4w08WwVAUBzbAHlGXDohv8IjCXK+VBvTOjg1eCmq+Yh7LMqRPgf8gG5ErFjwEuwX6+hZiDemS+GV7Kvs5vZGKkTvZ5FpCGxRvsGmWZszDALw4zupIGNUaagNkWUhHWz7AHlGVLHQ8/YgoowKYoyzOLx/inhz2usTuU5ZE9zvAjpoA87BWZuKJAjH9a2J+DvSETN+xvgx/JBaShSIx9Q1lWqoc/+wwJewvFfIa9szcHP8MWUCjmIpqROjnEPhPsyxX74bxShgffFpArNQt9BtjXEzZGJkbK8MAbA9JQLBT7VXSrBrj16BL244v51kKzUpYHvSggB9uJ+SzaoFv1SQ7s/V50OB7K8o5c216sAWkovBDzrYcmougt/uFhH78wX8wsVcF7KIWsUNjBdmK+ijQhxe/xDwt7+IlNxEzh1aNRqBAaTKTlP0Jeigqzf2f2NW6lNCANjQJsimzcqw8WEjNPpDicpSp4ah2oFJCGhmvsDtkIaXiPXxxm1cFMxM5KWV61sihUCZo6WCTmG9kDkaSXbYwPzn7GJ+SLnS3yq85YOSANA7iSvsR/Qzb0z+cMEMmAMJsv6R26h2y8I4/ZdlKRWgFpGEQPEElxSJo10kHtpEeYx5U0mDEqQoejr5wNXpnaAWn2Q63RNSojlDSoGO8MZnCwBzSRcrZIhxPjtWgUkGY/YCjFB/cpaxRJ+rnSThpAT1fSfr6UXzEHVmhGzxivjUKtYOgAm6I6bFAkfNCOIkl5ZxMbXNf0sG9I40v6H7e+cH6gOixVhZfyIloHpGFDE+FjT3TY1KV5RxPCWeOt6CQgDSE52GyvSwWlgwm0CCfGW9NZQAf2QQXoBxqSFZp1FcwBhXqBoFz5+5eHvq4ofcWs0YJgdtIDvQV0CmF52ETSg/YatWGLIuEVlFA2eK8MEtAphOVKelU5SONLiv7+EJ4OIUaaSFL092tC2cmADB7QZ+MroBK+Airhf79iG3aQmhTZAAAAAElFTkSuQmCC"
                        },
                        23f
                    )
                }
                View {
                    // `flex(1f)` lets the text column take all the width left beside the icon, so
                    // long titles and details wrap instead of overflowing.
                    attr { flex(1f) }
                    systemText(title, 17f, Design.parentInk, true)
                    gap(6f)
                    // The detail is set smaller (15 vs 17) in the softer colour and sits 6 below
                    // the title.
                    systemText(detail, 15f, Design.parentSoft)
                }
            }
        }
    }
}

/*
 * Builds the learning-report screen from a report JSONObject, using Kuikly view-DSL extensions on
 * ViewContainer. renderReportContent is the public entry point. It picks a two-column or stacked
 * layout from the wide flag, hands each section to reportSummary, reportDetails and reportRight,
 * and adds footer notes unless sharing. The expanded set and toggle callback pass through
 * unchanged to those sections, so the caller owns expansion state. The private helpers supply a
 * history row, fixed-height spacers, a padded card and a button.
 */
/**
 * Lays out one history entry as a title plus an optional badge, measuring both texts to choose
 * between a row and a column; the title is capped at the same width either way.
 */
private fun ViewContainer<*, *>.reportHistoryRow(
    row: JSONObject,
    latest: Boolean,
    width: Float,
) {
    View {
        var title: TextView? = null
        var newest: TextView? = null
        var latestBadge: DivView? = null
        // Leaves 128 for the rest of the row, with a floor of 80: width 300 gives 172, and width
        // 150 gives 22, which is raised to 80.
        val detailWidth = (width - 128f).coerceAtLeast(80f)
        attr {
            flexDirectionRow()
            alignItemsCenter()
        }
        Text {
            title = this
            attr {
                // Every hyphen in the day string becomes a slash before the fixed suffix is
                // appended.
                text("${row.optString("day").replace("-", "/")} · 学习报告")
                fontSize(17f)
                fontWeightBold()
                color(Design.parentInk)
            }
        }
        if (latest) {
            View {
                latestBadge = this
                attr {
                    marginLeft(8f)
                    paddingLeft(8f)
                    paddingRight(8f)
                    paddingTop(3f)
                    paddingBottom(3f)
                    borderRadius(20f)
                    backgroundColor(Design.parentMintSoft)
                }
                Text {
                    newest = this
                    attr {
                        text("最新")
                        fontSize(12f)
                        fontWeightMedium()
                        color(Design.parent)
                    }
                }
            }
        }
        // Measuring against a huge bound gives the natural, unwrapped width; this runs before
        // maxWidth is set on the title below, so the cap does not shrink the measurement.
        val titleWidth = title?.shadow?.calculateRenderViewSize(100000f, 100000f)?.width
        val badgeWidth = newest?.shadow?.calculateRenderViewSize(100000f, 100000f)?.width
        // 标题与“最新”标签放不下一行时改为竖排
        if (
            latest &&
            (
                titleWidth == null ||
                    badgeWidth == null ||
                    titleWidth + 8f + badgeWidth + 16f > detailWidth
                )
        ) {
            // The 8 and 16 match the badge's left margin and its horizontal padding, since only
            // the inner text was measured; a title of 120 and a badge of 24 need 168, which fits
            // within 172 and keeps the row. A failed measurement also forces the column.
            attr {
                flexDirectionColumn()
                alignItemsFlexStart()
            }
            // In the column the badge sits under the title, so its side margin is swapped for a
            // top gap.
            latestBadge?.attr {
                marginLeft(0f)
                marginTop(6f)
            }
        }
        title?.attr {
            maxWidth(detailWidth)
        }
    }
}

/**
 * Empty spacer whose only attribute is its height.
 */
private fun ViewContainer<*, *>.gap(height: Float) {
    View {
        attr {
            height(height)
        }
    }
}

/**
 * Wraps content in a padded, rounded container whose background defaults to white.
 */
private fun ViewContainer<*, *>.reportCard(
    background: Color = Color.WHITE,
    content: ViewContainer<*, *>.() -> Unit,
) {
    View {
        attr {
            padding(20f)
            borderRadius(24f)
            this.backgroundColor(background)
        }
        content()
    }
}

private fun ViewContainer<*, *>.reportButton(
    title: String,
    icon: String? = null,
    ghost: Boolean = false,
    onClick: () -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(44f)
            // Ghost buttons get horizontal padding and a white rounded fill, and use the ink
            // colour for icon and label instead of the accent colour.
            if (ghost) {
                paddingLeft(14f)
                paddingRight(14f)
                borderRadius(24f)
                backgroundColor(Color.WHITE)
            }
            accessibilityRole(AccessibilityRole.BUTTON)
            // The title doubles as the accessibility label.
            accessibility(title)
        }
        if (icon != null) {
            symbol(icon, 16f, if (ghost) Design.parentInk else Design.parent)
            // A fixed 6-wide spacer separates icon and label and exists only when an icon is
            // given.
            View {
                attr {
                    width(6f)
                }
            }
        }
        systemText(title, 15f, if (ghost) Design.parentInk else Design.parent, true)
        event {
            click {
                onClick()
            }
        }
    }
}

// 宽屏双栏（左概览与明细，右侧内容），窄屏竖排。
fun ViewContainer<*, *>.renderReportContent(
    report: JSONObject,
    wide: Boolean,
    width: Float,
    expanded: Set<String>,
    toggle: (String) -> Unit,
    sharing: Boolean = false,
    rewards: LearningRewardFigures? = null,
) {
    // Splits the width minus a 24 gutter into 5/12 and 7/12 columns; width 984 gives 400 on the
    // left and 560 on the right.
    val leftWidth = (width - 24f) * 5f / 12f
    if (wide) {
        View {
            attr {
                flexDirectionRow()
                alignItemsFlexStart()
            }
            View {
                attr {
                    width(leftWidth)
                }
                // Only the summary receives the column width; details and the right-hand content
                // size themselves inside their column.
                reportSummary(report, leftWidth, expanded, toggle, sharing, rewards)
                gap(16f)
                reportDetails(report, expanded, toggle, sharing)
            }
            View {
                attr {
                    width(24f)
                }
            }
            View {
                attr {
                    width((width - 24f) * 7f / 12f)
                }
                reportRight(report, expanded, toggle, sharing)
            }
        }
    } else {
        // The narrow order places the right-column content between summary and details.
        reportSummary(report, width, expanded, toggle, sharing, rewards)
        gap(24f)
        reportRight(report, expanded, toggle, sharing)
        gap(24f)
        reportDetails(report, expanded, toggle, sharing)
    }
    // Footer notes are left out when sharing.
    if (!sharing) {
        gap(24f)
        View {
            attr {
                alignItemsCenter()
            }
            // A missing source or metrics object counts as not AI and zero answers, so the AI
            // label needs both kind "ai" and a positive answer count.
            val isAI = report.optJSONObject("source")?.optString("kind") == "ai"
            systemText(
                if (isAI) {
                    if ((report.optJSONObject("metrics")?.optInt("answers") ?: 0) > 0) {
                        "兑兑题 · AI 学习日报"
                    } else {
                        "兑兑题 · 根据已同步学习记录整理"
                    }
                } else {
                    "兑兑题 · 根据已同步学习记录整理"
                },
                12f,
                Design.parentFaint,
            ).attr {
                textAlignCenter()
            }
            gap(24f)
            systemText(
                "答题次数包含重复练习；各项能力按标注范围统计。",
                12f,
                Design.parentFaint,
            ).attr {
                textAlignCenter()
            }
            val stayNote = report.optString("stayNote")
            // The time note appears only when reportTimeOnTop returns true and the note is
            // non-empty.
            if (reportTimeOnTop(report) && stayNote.isNotEmpty()) {
                gap(24f)
                systemText(
                    "学习用时：$stayNote",
                    12f,
                    Design.parentFaint,
                ).attr {
                    textAlignCenter()
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.reportStatistic(
    parts: List<Pair<String, String>>,
    label: String,
    large: Boolean = false,
) {
    val spokenValue = parts.joinToString(" ") { (value, unit) ->
        if (unit.isEmpty()) value else "$value $unit"
    }
    View {
        attr {
            flex(1f)
            borderRadius(12f)
            backgroundColor(Design.parentMintSoft.opacity(0.7f))
            padding(8f)
            alignItemsCenter()
            accessibility("$label $spokenValue")
        }
        View {
            attr {
                minHeight(26f)
                justifyContentCenter()
                alignSelfStretch()
            }
            RichText {
                attr {
                    fontSize(20f)
                    fontFamily("PlusJakartaSans-Bold")
                    color(Design.parentInk)
                    textAlignCenter()
                }
                parts.forEachIndexed { index, (value, unit) ->
                    Span {
                        text(if (index == 0) value else " $value")
                        fontWeightBold()
                        if (unit.isEmpty() && !large) fontSize(15f)
                    }
                    if (unit.isNotEmpty()) {
                        Span {
                            text(" $unit");
                            fontSize(11f);
                            fontWeight600();
                            color(Design.parentSoft)
                        }
                    }
                }
            }
        }
        systemText(label, 11f, Design.parentSoft).attr { textAlignCenter(); marginTop(2f) }
    }
}

fun ViewContainer<*, *>.reportDonut(
    size: Float,
    lineWidth: Float,
    track: Color,
    parts: List<Pair<Int, Color>>,
    total: Int,
) {
    val center = size / 2f
    val radius = center - lineWidth / 2f
    Canvas({
        attr { positionAbsolute(); size(size, size); touchEnable(false) }
    }) { context, _, _ ->
        context.lineWidth(lineWidth)
        context.beginPath()
        context.arc(center, center, radius, 0f, Math.PI.toFloat() * 2f, false)
        context.strokeStyle(track)
        context.stroke()
        var start = -Math.PI.toFloat() / 2f
        parts.forEach { (count, color) ->
            val progress = (count.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f)
            val rawEnd = start + progress * Math.PI.toFloat() * 2f
            if (rawEnd > start) {
                context.beginPath()
                // Leave a small gap between neighbouring parts.
                val gap = 0.006f * Math.PI.toFloat() * 2f
                val end = if (parts.size > 1) (rawEnd - gap).coerceAtLeast(start) else rawEnd
                context.arc(center, center, radius, start, end, false)
                // A single part is drawn with round ends.
                if (parts.size == 1) context.lineCapRound()
                context.strokeStyle(color)
                context.stroke()
            }
            start = rawEnd
        }
    }
}

private fun reportActivityStarted(activity: JSONObject) = activity.optInt("answered") > 0 || activity.optBoolean("complete")

private fun ViewContainer<*, *>.reportDetails(
    report: JSONObject,
    expanded: Set<String>,
    toggle: (String) -> Unit,
    sharing: Boolean,
) {
    systemText("", 17f, Design.parentInk, bold = true)
    val abilities = report.objects("abilities").filter { it.optInt("total") > 0 }
    val scale = ((pager as? LearningPage)?.systemFontScale?.toFloat() ?: 1f).coerceAtLeast(1f)
    val valueWidth = max(80f, scale * 64f)
    if (abilities.isNotEmpty()) {
        gap(16f)
        reportCard {
            systemText("", 17f, Design.parentInk, bold = true)
            val stableLow = abilities.filter { it.optInt("total") >= 5 }
                .minOfOrNull(::abilityRate)
            val scopes = abilities.map { it.optString("scope") }
                .filter { it.isNotBlank() }
                .distinct()
            abilities.forEach { ability ->
                val total = ability.optInt("total")
                val right = ability.optInt("right")
                val rate = abilityRate(ability)
                val insufficient = total < 3
                val color = when {
                    insufficient -> Design.parentInk.opacity(0.2f)
                    rate >= 80.0 -> Design.ok
                    else -> Design.coral
                }
                val name = ability.optString("name")
                val fraction = "$right/$total"
                val marker = when {
                    insufficient -> ""
                    total >= 5 && rate < 80.0 && rate == stableLow -> ""
                    else -> ""
                }
                val percent = reportPercent(rate).takeIf { !insufficient }.orEmpty()
                gap(14f)
                View {
                    attr {
                        flexDirectionRow()
                        alignItemsCenter()
                        accessibility(listOf(name, percent, fraction, marker).filter { it.isNotEmpty() }.joinToString(""))
                    }
                    View {
                        attr { width(78f); marginRight(10f); alignItemsFlexStart() }
                        systemText(name, 14f, Design.parentInk, bold = true)
                        if (marker.isNotEmpty()) {
                            View {
                                attr {
                                    paddingLeft(6f); paddingRight(6f); paddingTop(1f); paddingBottom(1f); marginTop(2f)
                                    borderRadius(12f)
                                    backgroundColor(if (insufficient) Design.parentPaper else Design.coralSoft)
                                }
                                systemText(marker, 10f, if (insufficient) Design.parentSoft else Design.coral, bold = true)
                            }
                        }
                    }
                    View { attr { flex(1f) }; reportBar(rate / 100.0, color) }
                    View { attr { width(valueWidth); marginLeft(8f); alignItemsFlexEnd() }
                        if (percent.isNotEmpty()) {
                            Text {
                                attr {
                                    text(percent)
                                    width(valueWidth)
                                    textAlignRight()
                                    lines(1)
                                    fontSize(15f); fontFamily("PlusJakartaSans-Bold"); fontWeightBold()
                                    color(color)
                                }
                            }
                        }
                        systemText(fraction, 11f, Design.parentSoft)
                    }
                }
                if (scopes.size > 1) {
                    systemText(ability.optString("scope"), 11f, Design.parentSoft).attr { marginTop(6f) }
                }
            }
            gap(14f)
            val suffix = scopes.singleOrNull()?.trimEnd(*charArrayOf())?.let { "$it" }.orEmpty()
            systemText("${suffix}少于 3 题的项目只列题数；少于 5 题的结果先作参考。", 12f, Design.parentFaint)
        }
    }
    val activities = report.objects("activities")
    if (activities.isNotEmpty()) {
        gap(16f)
        reportActivities(activities, expanded, toggle, sharing)
    }

    if (!reportTimeOnTop(report)) {
        gap(16f)
        reportUsage(report)
    }
}

/*
 * Builds two pieces of a learning report from JSON records: a card showing how far each course
 * activity has been completed, and a time section with a donut chart beside a legend.
 * reportTimeParts decides the time slices. reportTimeOnTop uses it to decide whether the time
 * section appears, and reportTimeHero uses it to draw the section. The donut and the legend both
 * pick colours by slice index from reportTimePalette, so the two stay matched.
 */
/**
 * Renders the completion card. Activities are split into started and not started, and the started
 * ones are grouped under their course title. When sharing is true, the expandable list of
 * not-started items becomes a plain count.
 */
private fun ViewContainer<*, *>.reportActivities(
    activities: List<JSONObject>,
    expanded: Set<String>,
    toggle: (String) -> Unit,
    sharing: Boolean
) {
    reportCard {
            systemText("课程完成情况", 17f, Design.parentInk, true)
            // partition and groupBy both keep input order, so courses appear in the order their
            // first started activity appears.
            val (started, notStarted) = activities.partition(::reportActivityStarted)
            started.groupBy { it.optString("courseTitle") }.forEach { (course, items) ->
                gap(14f)
                systemText(course, 13f, Design.parentSoft, true)
                items.forEach { activity ->
                    gap(8f)
                    View {
                        attr { flexDirectionRow(); alignItemsCenter() }
                        // The round suffix is added only when "round" is a number. A missing or
                        // non-numeric value adds nothing.
                        val round = if (activity.opt("round") is Number) " · 第 ${activity.optInt("round")} 轮" else ""
                        systemText(activity.optString("title") + round, 14f, Design.parentInk).attr { flex(1f); marginRight(8f) }
                        val answered = activity.optInt("answered")
                        // With a numeric total, answered 3 and total 5 show "3/5". Without one,
                        // only "3" is shown.
                        val count = if (activity.opt("total") is Number) "$answered/${activity.optInt("total")}" else answered.toString()
                        systemText(count, 14f, Design.parentSoft).attr { marginRight(8f) }
                        val complete = activity.optBoolean("complete")
                        val color = if (complete) Design.ok else Design.coral
                        View {
                            attr {
                                borderRadius(12f)
                                backgroundColor(color.opacity(.1f))
                                paddingLeft(8f); paddingRight(8f); paddingTop(2f); paddingBottom(2f)
                            }
                            // "complete" takes precedence. Otherwise firstComplete picks between
                            // the two unfinished labels, which share the coral colour.
                            systemText(
                                if (complete) "已完成" else if (activity.optBoolean("firstComplete")) "补答未完成" else "未完成",
                                12f,
                                color,
                                true
                            )
                        }
                    }
                }
            }
            if (notStarted.isNotEmpty()) {
                val text = "另有 ${notStarted.size} 项没有作答"
                // In sharing mode there is no expand control, so only the summary line is shown.
                if (sharing) {
                    systemText(text, 12f, Design.parentSoft).attr { marginTop(12f) }
                } else disclosure(text, "idle", expanded, toggle) {
                    notStarted.forEach { systemText("${it.optString("courseTitle")} · ${it.optString("title")} · 未开始", 12f, Design.parentSoft).attr { marginBottom(6f) } }
                }
            }
            gap(12f)
            systemText("数字为已作答题数／总题数；速通完成不代表课程的其他挑战完成。", 12f, Design.parentFaint)
    }
}

/**
 * The getter builds a new six-colour list on every access. Callers clamp indexes to lastIndex, so
 * slices past the sixth reuse parentFaint.
 */
private val reportTimePalette: List<Color>
    get() = listOf(
        Design.parent, Design.sun, Design.sky,
        Design.parent.opacity(.45f), Design.coral.opacity(.7f), Design.parentFaint
    )

// Named groups with time first; otherwise the per-mode totals. Longest first.
private fun reportTimeParts(usage: JSONObject): List<Pair<String, Int>> {
    // Named groups with a blank name or no positive seconds are dropped. If none remain, the three
    // per-mode totals are used instead, and zero totals are dropped too.
    val breakdown = usage.objects("groups").map { it.optString("name") to it.optInt("seconds") }
        .filter { it.first.isNotBlank() && it.second > 0 }
        .ifEmpty {
            listOf("学一学" to usage.optInt("studySeconds"), "自由练习" to usage.optInt("practiceSeconds"), "挑战" to usage.optInt("challengeSeconds"))
                .filter { it.second > 0 }
        }
    return breakdown.sortedByDescending { it.second }
}

/**
 * True only when usage exists, "known" is true and at least one positive slice exists. Any null
 * along the chain yields false.
 */
private fun reportTimeOnTop(report: JSONObject): Boolean = report.optJSONObject("usage")?.takeIf { it.optBoolean("known") }?.let { reportTimeParts(it) }?.isNotEmpty() == true

private fun ViewContainer<*, *>.reportTimeHero(usage: JSONObject, stacked: Boolean) {
    val breakdown = reportTimeParts(usage)
    // The centre label comes from learningSeconds rather than the sum of the slices, so the two
    // can differ.
    val total = reportDuration(usage.optInt("learningSeconds"))
    View {
        // When stacked, the donut sits above the legend. Otherwise the two sit side by side in a
        // row.
        attr { alignSelfStretch(); if (!stacked) flexDirectionRow(); alignItemsCenter() }
        View {
            attr {
                size(112f, 112f); allCenter()
                if (stacked) marginBottom(12f) else marginRight(16f)
                accessibility("共学习 $total")
            }
            // The donut receives each slice's seconds and colour plus the sum of the slices. A
            // seventh slice at index 6 clamps to 5 and gets parentFaint.
            reportDonut(112f, 13f, Design.parentPaper, breakdown.mapIndexed { i, (_, seconds) -> seconds to reportTimePalette[minOf(i, reportTimePalette.lastIndex)] }, breakdown.sumOf { it.second })
            systemText("共学习", 10f, Design.parentSoft)
            systemText(total, 15f, Design.parentInk, true)
        }
        View {
            attr { if (stacked) alignSelfStretch() else flex(1f) }
            breakdown.forEachIndexed { index, (name, seconds) ->
                val length = reportDuration(seconds)
                View {
                    attr { flexDirectionRow(); alignItemsCenter(); marginBottom(7f); accessibility("$name $length") }
                    View { attr { size(9f, 9f); borderRadius(3f); backgroundColor(reportTimePalette[minOf(index, reportTimePalette.lastIndex)]); marginRight(6f) } }
                    systemText(name, 12f, Design.parentInk).attr { flex(1f); marginRight(4f) }
                    systemText(length, 12f, Design.parentInk, true)
                }
            }
            // The app-open line appears only when appSeconds is a number.
            if (usage.opt("appSeconds") is Number) systemText("App 共打开 ${reportDuration(usage.optInt("appSeconds"))}，含学习时间", 11f, Design.parentSoft).attr { marginTop(2f) }
        }
    }
}

/*
 * Small parts of the report share sheet and the report image: the header bar colour, its done
 * button, the row of share targets, the note after a copied link, and the banner at the top of a
 * daily report image.
 */
private val REPORT_SHARE_BAR = Color(0xFFF7F5EF)

private fun ViewContainer<*, *>.reportShareDoneButton(action: () -> Unit) {
    View {
        attr {
            width(64f)
            height(44f)
            allCenter()
            accessibility("完成")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        systemText("完成", 16f, Design.parent, medium = true)
        event { click { action() } }
    }
}

/**
 * One button per share target; each button rebinds on its own enabled check, which reads the
 * caller's version, and a disabled target ignores taps.
 */
private fun ViewContainer<*, *>.reportShareTargets(
    enabled: (ReportShareTarget) -> Boolean,
    onSelect: (ReportShareTarget) -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            flexWrapWrap()
            justifyContentCenter()
            padding(top = 12f, left = 16f, bottom = 12f, right = 16f)
            backgroundColor(REPORT_SHARE_BAR)
        }
        ReportShareTarget.values().forEach { target ->
            vbind({ enabled(target) }) {
                val on = enabled(target)
                View {
                    attr {
                        minWidth(72f)
                        height(44f)
                        margin(4f)
                        padding(left = 12f, right = 12f)
                        allCenter()
                        borderRadius(22f)
                        backgroundColor(Color.WHITE)
                        opacity(if (on) 1f else 0.4f)
                        accessibility(target.title)
                        accessibilityRole(AccessibilityRole.BUTTON)
                        setProp("dengkeAccessibilityDisabled", !on)
                    }
                    systemText(target.title, 14f, Design.parentInk)
                    event { click { if (enabled(target)) onSelect(target) } }
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.reportLinkCopiedNotice(copied: () -> Boolean) {
    vbind(copied) {
        if (copied()) {
            View {
                attr { padding(12f); alignItemsCenter() }
                systemText("链接已复制", 14f, Design.parentSoft)
            }
        }
    }
}

/**
 * The title and subtitle of a report image, with the weekday on the right when it is known.
 */
private fun ViewContainer<*, *>.reportBanner(title: String, subtitle: String, weekday: String?) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
        }
        View {
            attr { flex(1f) }
            systemText(title, 24f, Design.parentInk, medium = true)
            View { attr { marginTop(4f) }; systemText(subtitle, 14f, Design.parentSoft) }
        }
        if (weekday != null) systemText(weekday, 16f, Design.parent, medium = true)
    }
}
