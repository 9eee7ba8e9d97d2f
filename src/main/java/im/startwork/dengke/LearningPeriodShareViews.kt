/*
 * The period report sheet that the reward ledger and the learning-data home open from their
 * header's share button: pick a period (a preset, or a custom range from a month calendar), choose
 * what the report includes, then copy or share a link to it or save or share it as an image;
 * links already made can be revoked. All state is in the reports' period model, whose actions
 * check again that the sheet is still visible and idle.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.View

/** The header button that opens the period sheet; without a title it shows the word 分享. */
internal fun ViewContainer<*, *>.periodShareButton(label: String, title: String = "", action: () -> Unit) {
    // Draws a tap target at least 52 wide and 44 high; `label` is only the accessibility text,
    // while `title` is what shows, falling back to 分享 when it is empty.
    View {
        attr {
            minWidth(52f)
            height(44f)
            paddingLeft(8f)
            paddingRight(8f)
            allCenter()
            accessibility(label)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        uiText(title.ifEmpty { "分享" }, 15f, Design.forest, true)
        event { click { action() } }
    }
}

/**
 * Draws a dimmed full-page overlay with a sheet that rises from the bottom. Only the inner content
 * is rebuilt when `version` changes; the frame, scrim and close bar stay as they are.
 */
internal fun ViewContainer<*, *>.renderPeriodShareSheet(reports: LearningReports, version: () -> Int) {
    val period = reports.period
    val page = pager.pageData
    // Caps the sheet at 640 wide and centres it with equal insets. On an 800-wide page, sheetWidth
    // is 640 and each inset is 80. On a 390-wide page, the sheet fills the width and the inset is
    // 0.
    val sheetWidth = page.pageViewWidth.coerceAtMost(640f)
    val sheetInset = (page.pageViewWidth - sheetWidth) / 2f
    View {
        attr { positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f) }
        View {
            attr {
                positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f)
                backgroundColor(Color(0x66000000))
            }
            // Tapping the dimmed backdrop dismisses the sheet, but only while no link revocation
            // is running.
            event { click { if (!period.revoking) period.back() } }
        }
        View {
            attr {
                positionAbsolute()
                left(sheetInset)
                right(sheetInset)
                // The sheet starts 12% down the page, but never closer than 24 to the top. A page
                // 800 high starts it at 96; a page 150 high gives 18, which is raised to 24.
                top((page.pageViewHeight * 0.12f).coerceAtLeast(24f))
                bottom(0f)
                borderRadius(24f)
                overflow(true)
                backgroundColor(Design.paper)
            }
            View {
                attr { height(52f); paddingLeft(12f); paddingRight(12f); flexDirectionRow(); alignItemsCenter() }
                View {
                    attr {
                        width(64f); height(44f); allCenter()
                        accessibility("关闭")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    uiText("关闭", 16f, Design.forest)
                    event { click { period.back() } }
                }
                View {
                    attr { flex(1f); allCenter() }
                    uiText("分享学习报告", 17f, Design.ink, true)
                }
                // An empty 64-wide box that mirrors the close button's width, so the title stays
                // centred in the bar.
                View { attr { width(64f) } }
            }
            List {
                attr { flex(1f) }
                View {
                    attr { width(sheetWidth); alignItemsCenter() }
                    View {
                        attr {
                            // Content is 40 narrower than the sheet and at most 520 wide. A 640
                            // sheet gives 600, capped to 520; a 390 sheet gives 350.
                            width((sheetWidth - 40f).coerceAtMost(520f))
                            paddingTop(8f)
                            paddingBottom(32f)
                        }
                        vbind(version) { renderPeriodShareContent(reports) }
                    }
                }
            }
        }
    }
}

/**
 * `idle` means no link copy and no image save or share is in progress. Most controls need it, and
 * some also wait for loading or revocation to finish.
 */
private fun ViewContainer<*, *>.renderPeriodShareContent(reports: LearningReports) {
    val period = reports.period
    val idle = !period.copying && !reports.sharingWorking
    // The period presets, one chip each.
    View {
        attr { flexDirectionRow(); flexWrapWrap() }
        PeriodPreset.values().forEach { preset ->
            periodChip(preset.title, preset == period.preset, idle && period.today.isNotEmpty()) { period.setPreset(preset) }
        }
    }
    val range = period.range
    if (range != null) {
        View {
            attr { flexDirectionRow(); alignItemsCenter(); marginTop(8f) }
            // In custom mode, the two ends are chips that open the calendar for the start (true)
            // or the end (false). The nullable `choosingStart` is compared to true or false, so
            // null highlights neither chip.
            if (period.preset == PeriodPreset.CUSTOM) {
                periodChip(range.from, period.choosingStart == true, idle) { period.showCalendar(true) }
                uiText("至", 14f, Design.soft)
                View { attr { width(8f) } }
                periodChip(range.until, period.choosingStart == false, idle) { period.showCalendar(false) }
            } else {
                uiText("${range.from} 至 ${range.until}", 14f, Design.soft)
            }
        }
    }
    // The calendar appears only while a month is set on the period model. Closing it or choosing a
    // date is left to that model.
    period.calendarMonth?.let { month -> renderPeriodCalendar(reports, month) }
    // What the report includes.
    if (period.points) periodToggle("包含积分与奖励", period.includeRewards, idle) { period.toggleRewards() }
    periodToggle("包含课程学习情况", period.includeCourses, idle && !period.revoking) { period.toggleCourses() }
    periodToggle("显示学员名字", period.shownName != null, idle && !period.loading && !period.revoking) { period.toggleName() }
    val report = period.report
    // The branches are checked in order: a running read shows a notice, no report shows nothing, a
    // report with no data shows a notice, and only a report with data gets the copy and share
    // buttons.
    when {
        period.loading -> uiText("正在读取报告…", 14f, Design.soft)
        report == null -> Unit
        !periodReportHasData(report) -> uiText("这段时间还没有学习记录。", 14f, Design.soft)
        else -> {
            val ready = idle && !period.loading && !period.revoking
            View {
                attr { marginTop(12f) }
                periodButton(if (period.copied) "已复制链接" else "复制链接", ready, primary = true) { period.copyLink() }
                periodButton("分享链接", ready) { period.copyLink(share = true) }
                periodButton("保存为图片", ready) { reports.savePeriodImage() }
                periodButton("分享图片", ready) { reports.savePeriodImage(share = true) }
            }
        }
    }
    if (period.message.isNotEmpty()) uiText(period.message, 13f, Design.coral)
    if (reports.shareNotice.isNotEmpty()) uiText(reports.shareNotice, 13f, Design.coral)
    // Revocation takes two steps. askRevoke shows a confirmation, and from there revokeLinks or
    // cancelRevoke finishes it; both stay disabled while revoking is underway.
    if (period.activeLinks > 0) {
        View {
            attr { marginTop(16f) }
            uiText("已分享的链接：${period.activeLinks} 个", 14f, Design.soft)
            if (period.confirmingRevoke) {
                uiText("撤回后，之前分享的链接都打不开了。", 13f, Design.soft)
                periodButton(if (period.revoking) "正在撤回…" else "撤回全部链接", !period.revoking, primary = true) { period.revokeLinks() }
                periodButton("取消", !period.revoking) { period.cancelRevoke() }
            } else {
                periodButton("撤回已分享的链接", idle && !period.loading) { period.askRevoke() }
            }
        }
    }
}

/** One month of the custom-range calendar, with the month switch and a tap target per day. */
private fun ViewContainer<*, *>.renderPeriodCalendar(reports: LearningReports, month: ParentDay) {
    // Draws one month of days, each with its date, starting from the ParentDay passed in, so no
    // blank cells are added before it.
    val period = reports.period
    View {
        attr { marginTop(8f); padding(12f); borderRadius(16f); backgroundColor(Color.WHITE) }
        View {
            attr { flexDirectionRow(); alignItemsCenter() }
            // The month arrows are always enabled, whatever the sheet's busy state.
            periodChip("‹", false, true) { period.shiftCalendar(-1) }
            View {
                attr { flex(1f); allCenter() }
                uiText("${month.year} 年 ${month.month} 月", 15f, Design.ink, true)
            }
            periodChip("›", false, true) { period.shiftCalendar(1) }
        }
        View {
            attr { flexDirectionRow(); flexWrapWrap(); marginTop(8f) }
            var day: ParentDay? = month
            // Moves on with shift(1) and stops once shift gives null or a day's month differs from
            // the shown month's.
            while (day != null && day.month == month.month) {
                val current = day
                // A day counts as chosen when its string form equals the range's `from` or
                // `until`. The middle days of a range are not highlighted.
                val chosen = period.range?.let { current.toString() == it.from || current.toString() == it.until } == true
                // Days are compared with today as strings. A day whose string sorts after
                // `period.today` is dimmed to 0.35 and ignores taps.
                val open = current.toString() <= period.today
                View {
                    attr {
                        size(40f, 40f)
                        allCenter()
                        borderRadius(20f)
                        backgroundColor(if (chosen) Design.forest else Color.WHITE)
                        opacity(if (open) 1f else 0.35f)
                        accessibility(current.toString())
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    uiText(current.date.toString(), 14f, if (chosen) Color.WHITE else Design.ink)
                    event { click { if (open) period.chooseDate(current) } }
                }
                day = current.shift(1)
            }
        }
        periodButton("取消", true) { period.closeCalendar() }
    }
}

/**
 * Draws a rounded pill. The click handler checks `enabled` again, so a dimmed chip does nothing
 * when tapped rather than only looking disabled.
 */
private fun ViewContainer<*, *>.periodChip(title: String, selected: Boolean, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            minHeight(36f)
            paddingLeft(14f)
            paddingRight(14f)
            marginRight(8f)
            marginBottom(8f)
            borderRadius(18f)
            allCenter()
            backgroundColor(if (selected) Design.forest else Design.mint)
            opacity(if (enabled) 1f else 0.45f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        uiText(title, 14f, if (selected) Color.WHITE else Design.deep, selected)
        event { click { if (enabled) action() } }
    }
}

/**
 * The whole row is the tap target and is announced as a checkbox. The box shows a tick only when
 * `on`.
 */
private fun ViewContainer<*, *>.periodToggle(title: String, on: Boolean, enabled: Boolean, action: () -> Unit) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            minHeight(44f)
            opacity(if (enabled) 1f else 0.45f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.CHECKBOX)
        }
        View {
            attr {
                size(22f, 22f)
                borderRadius(6f)
                allCenter()
                backgroundColor(if (on) Design.forest else Design.line)
            }
            if (on) uiText("✓", 14f, Color.WHITE, true)
        }
        View { attr { width(10f) } }
        uiText(title, 15f, Design.ink)
        event { click { if (enabled) action() } }
    }
}

/**
 * A full-width rounded button; `primary` switches between a filled style and a white one. A
 * disabled button keeps its layout, is dimmed to 0.45 and ignores taps.
 */
private fun ViewContainer<*, *>.periodButton(title: String, enabled: Boolean, primary: Boolean = false, action: () -> Unit) {
    View {
        attr {
            minHeight(48f)
            marginTop(10f)
            borderRadius(22f)
            allCenter()
            backgroundColor(if (primary) Design.forest else Color.WHITE)
            opacity(if (enabled) 1f else 0.45f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        uiText(title, 15f, if (primary) Color.WHITE else Design.forest, true)
        event { click { if (enabled) action() } }
    }
}
