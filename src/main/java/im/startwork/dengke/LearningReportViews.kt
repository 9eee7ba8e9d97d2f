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

    learningRefreshList(m, isActive = isActive) { attachRefresh ->
        attr { flex(1f) }
        event {
            scroll {
                // Early scroll events from the first layout report offset zero. Events can also
                // arrive after another screen has taken over. Saving either of these would
                // overwrite the stored offset, so both conditions are required.
                if (didAdoptOffset && m.screen == screen) reports.setScrollOffset(identity, it.offsetY)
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
            renderLearningRefreshHeader(true, { reportPullRefreshBusy(m, screen) }) {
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
                                { reports.toggleExpanded(it) },
                                figures = reports.rewardFigures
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
