/*
 * Builds the learning-data screens from a LearningController's state and returns nothing: a home
 * layout (week bar chart, today's summary, latest report, recent course records) when m.screen is
 * "learningDataHome", and otherwise a list of day cards followed by status lines and load, retry
 * and by-course links. Three public helpers do the arithmetic: content width, minute labels and
 * the "nothing learned today" test. The private builders dataCard, dataLink, dataHeading and
 * dataMetric give the shared card, tappable row, heading row and metric column that the section
 * builders assemble. State is read only at render time, and every tap just calls back into the
 * controller, so no state lives in this code.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.roundToLong

/**
 * Caps the page width at 784, then subtracts horizontal insets of 32 per side when the uncapped
 * width is at least 768, or 20 per side below that, and never returns less than 0. Examples: 1000
 * gives 784 - 64 = 720, 375 gives 375 - 40 = 335, and 30 gives -10, which is clamped to 0.
 */
fun learningDataContentWidth(width: Float): Float {
    val safeWidth = width.coerceAtMost(784f)
    val pageInset = if (width >= 768f) 32f * 2 else 20f * 2
    return (safeWidth - pageInset).coerceAtLeast(0f)
}

/**
 * Under one minute, including zero or negative input, it returns the phrase "不到 1" instead of
 * rounding down to 0. Otherwise it divides by 60,000 as a Double and rounds to the nearest whole
 * minute, with ties going up. For example, 90,000 ms gives 1.5, shown as "2", and 149,999 ms gives
 * 2.49998, shown as "2".
 */
fun learningWeekMinutes(ms: Long): String =
    if (ms < 60_000L) "不到 1" else (ms / 60_000.0).roundToLong().toString()

/**
 * Counts as a quiet day only when no answers are recorded and either usage is not flagged or
 * learning time is zero. Because optLong and optBoolean read missing keys as 0 and false, an empty
 * totals object is quiet. For example, answerCount 0, hasUsage true and learningMilliseconds
 * 120000 gives false.
 */
fun learningDataQuietToday(totals: JSONObject): Boolean =
    totals.optLong("answerCount") == 0L &&
        (!totals.optBoolean("hasUsage") ||
            totals.optLong("learningMilliseconds") == 0L)

/**
 * Wraps content in a white card with a 24 corner radius and a 12 bottom margin. content runs
 * inside the View builder, so whatever it creates becomes a child of the card and gets no padding
 * from here.
 */
private fun ViewContainer<*, *>.dataCard(content: ViewContainer<*, *>.() -> Unit) {
    View {
        attr {
            borderRadius(24f)
            backgroundColor(Color.WHITE)
            marginBottom(12f)
        }
        content()
    }
}

/**
 * A tappable row: the title takes all free width in tint, and the arrow image (a data URI, shown
 * at 16) sits at the right in the same tint. height is only a minimum, so larger system text can
 * make the row taller.
 */
private fun ViewContainer<*, *>.dataLink(
    title: String,
    tint: Color = Design.parent,
    height: Float = 50f,
    arrow: String = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAB8ElEQVR4nO3YwW0TYRCG4X+gALsPTtABlbBUYFFBKGE7IO6EDuBEG3YFOO8oOUSRnbFX8s430rzSp7laj/f02+jerYGCGiiogYIaKKiBghooqIGCGiiogYIaKKiBgiSATqfTlvPApvHco5n94KanAjRzdux1jvSdm5qx9AA6cLbsbelIxtID6MjZsHOlIhlLD6CZs2OXSkMyJhFIj2OMb+xSKUjGZFJEMiaVGpIxuZSQjEmmgmRMNgUkY9JlIxmTLxPJWImykIyVKQPJWKnWRjJWrjWRjJVsLSRjZVsDyVjp7o1krHz3RDJ2U/yYLeeBTeP8M6lq/0D6xL2pJUAz573XP+X+gPSFe3VLgA6cLavYCaAP3KtbAnTkbFjF/gP0kXt1S4Bmzo5V7DdAX7lXZ+zmXpCmUetL+gvOZ+5NLQJSiz/sF2cal9ub2TQWVB7onjheaaB743hlgdbA8UoCrYXjlQNaE8crBbQ2jlcGKAPHKwGUhePJA2XieNJA2TieLJACjicJpILjyQEp4XhSQGo4ngyQIo4nAQSOP8Dt2KX2loDjqQAdOFt2rr0l4XgqQEfOhr1tb4k4ngrQzNmx1+0tGceTAPJekKbx3AzOzyGQDJBqDRTUQEENFNRAQQ0U1EBBDRTUQEENFNRAQQ0U9ARtXfBJNd+6OwAAAABJRU5ErkJggg==",
    action: () -> Unit,
) {
    View {
        attr {
            minHeight(height)
            flexDirectionRow()
            alignItemsCenter()
            // The whole row is announced as one button named by the title, so the title Text and
            // the arrow are not read separately.
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                fontWeight600()
                color(tint)
                flex(1f)
                marginRight(8f)
            }
        }
        symbol(arrow, 16f, tint)
        // The click handler sits on the outer row, so a tap anywhere on the title or the arrow
        // runs action.
        event { click { action() } }
    }
}

/**
 * A heading row: a bold title that takes the remaining width, then the trailing text when there is
 * any, then the "最新" pill when latest is true, in that order.
 */
private fun ViewContainer<*, *>.dataHeading(
    title: String,
    trailing: String = "",
    latest: Boolean = false,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginBottom(14f)
        }
        Text {
            attr {
                text(title)
                fontSize(17f)
                fontWeight700()
                color(Design.parentInk)
                flex(1f)
                marginRight(8f)
            }
        }
        // An empty trailing string creates no view at all, so the pill (if any) sits right next to
        // the title's reserved space.
        if (trailing.isNotEmpty()) {
            systemText(
                trailing,
                12f,
                Design.parentSoft
            )
        }
        if (latest) {
            View {
                attr {
                    marginLeft(8f)
                    paddingLeft(8f)
                    paddingRight(8f)
                    paddingTop(3f)
                    paddingBottom(3f)
                    borderRadius(12f)
                    backgroundColor(Design.parentMintSoft)
                }
                systemText("最新", 12f, Design.parent, bold = true)
            }
        }
    }
}

/**
 * Draws this week's bar chart and returns without drawing anything when the week list is empty.
 * Days whose milliseconds is null are dropped from the list, so its size is the count of days with
 * a record and its sum is the week's total.
 */
private fun ViewContainer<*, *>.dataWeek(m: LearningController) {
    val history = m.learningData.history
    val week = history.week
    if (week.isEmpty()) return
    val milliseconds = week.mapNotNull { it.milliseconds }
    // The largest value is raised to at least 1 so the bar-height division below can never divide
    // by zero. For example, [0, 0] gives a max of 1, and an all-null week also falls back to 1.
    val maxMilliseconds = milliseconds.maxOrNull()?.coerceAtLeast(1L) ?: 1L
    val weekdays = listOf("一", "二", "三", "四", "五", "六", "日")
    val totalText = learningWeekMinutes(milliseconds.sum())
    val trackHeight = 48f
    // Subtracts 40 for the 20 padding on each side of the card and keeps at least 1, so the
    // summary's maxWidth is never zero or negative on a very narrow page.
    val availableSummaryWidth =
        (learningDataContentWidth(getPager().pageData.pageViewWidth) - 40f).coerceAtLeast(1f)
    dataCard {
        View {
            attr {
                padding(20f)
                // The summary is read aloud as one sentence from this label rather than as the
                // separate RichText spans below it.
                accessibility("本周，学习 ${milliseconds.size} 天，共 $totalText 分钟")
            }
            View {
                attr {
                    flexDirectionRow()
                    // Wrapping lets the summary drop under the "本周" title when both don't fit on
                    // one line.
                    flexWrapWrap()
                    justifyContentSpaceBetween()
                    alignItemsCenter()
                    marginBottom(12f)
                }
                Text {
                    attr {
                        text("本周")
                        fontSize(15f)
                        fontWeight800()
                        color(Design.parentInk)
                        marginRight(8f)
                    }
                }
                RichText {
                    attr {
                        maxWidth(availableSummaryWidth)
                        fontSize(12.5f)
                        color(Design.parentSoft)
                    }
                    Span { text("学习 ") }
                    Span {
                        text(milliseconds.size.toString())
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                    Span { text(" 天 · 共 ") }
                    Span {
                        text(totalText)
                        fontWeightBold()
                        color(Design.parentInk)
                    }
                    Span { text(" 分钟") }
                }
            }
            View {
                attr { flexDirectionRow() }
                // weekdays[index] needs the week to have at most seven entries, with the first one
                // labelled Monday. The index also decides which columns get the 6 left gap.
                week.forEachIndexed { index, day ->
                    View {
                        // isFuture relies on the > ordering between day values and history.today.
                        // Future days get a faint label and an empty spoken duration.
                        val isToday = day.day == history.today
                        val isFuture = day.day > history.today
                        attr {
                            flex(1f)
                            if (index > 0) marginLeft(6f)
                            // 今天之后的日子不读“没有学习”
                            val duration =
                                day.milliseconds?.let { "学习 ${learningWeekMinutes(it)} 分钟" }
                                    ?: if (isFuture) "" else "没有学习"
                            // With a record of 90,000 ms this reads "周一学习 2 分钟". A past Monday
                            // with no record reads "周一没有学习", and a future day reads just its
                            // weekday.
                            accessibility("周${weekdays[index]}$duration")
                        }
                        // The grey track is a fixed 48 high, and flex-end alignment makes the
                        // inner bar grow up from the bottom.
                        View {
                            attr {
                                height(trackHeight)
                                borderRadius(8f)
                                backgroundColor(Design.parentPaper.opacity(0.7f))
                                justifyContentFlexEnd()
                            }
                            // A bar is drawn only for non-null durations. A recorded 0 still gets
                            // the minimum-height bar, while a null day shows an empty track.
                            day.milliseconds?.let { duration ->
                                View {
                                    attr {
                                        // Height is the day's share of the week's maximum times
                                        // 48, with a floor of 6.72 so short sessions stay visible.
                                        // For example, 1,800,000 ms against a 3,600,000 ms maximum
                                        // gives 24, and 60,000 ms against the same maximum gives
                                        // 0.8, which is raised to 6.72.
                                        val computedHeight =
                                            (duration * trackHeight / maxMilliseconds)
                                                .coerceAtLeast(6.72f)
                                        height(computedHeight)
                                        borderRadius(8f)
                                        // Today's bar uses full brand colour; every other recorded
                                        // day uses 35% opacity of the same colour.
                                        backgroundColor(
                                            if (isToday) {
                                                Design.parent
                                            } else {
                                                Design.parent.opacity(0.35f)
                                            }
                                        )
                                    }
                                }
                            }
                        }
                        View {
                            attr {
                                alignItemsCenter()
                                marginTop(6f)
                            }
                            // Today is labelled "今天" in bold brand colour; future days are faint,
                            // and past days use the soft colour.
                            systemText(
                                if (isToday) "今天" else weekdays[index],
                                11.5f,
                                when {
                                    isToday -> Design.parent
                                    isFuture -> Design.parentFaint
                                    else -> Design.parentSoft
                                },
                                bold = isToday
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A metric column for the dark today card: a translucent white title over a white ExtraBold value.
 * The weight is the column's flex share, letting a caller widen one metric relative to its
 * siblings in the same row.
 */
private fun ViewContainer<*, *>.dataMetric(
    title: String,
    value: String,
    size: Float = 18f,
    weight: Float = 1f,
) {
    View {
        attr { flex(weight) }
        courseText(title, 12f, Color(0xCCFFFFFFL))
        View {
            attr { marginTop(4f) }
            courseText(value, size, Color.WHITE, "ExtraBold")
        }
    }
}

/**
 * Has three states: totals missing gives a placeholder card, a quiet day gives a white prompt
 * card, and otherwise a dark summary card. Both the prompt and summary cards call usage() on tap.
 * The placeholder returns early; the other two are followed by history.notice when it is not
 * empty.
 */
private fun ViewContainer<*, *>.dataToday(m: LearningController, wide: Boolean) {
    val history = m.learningData.history
    // totals is null when statistics is null or has no "totals" object, which selects the
    // placeholder below.
    val totals = history.statistics?.optJSONObject("totals")
    val rewards = history.rewards
    if (totals == null) {
        // 今日数据还没到时，卡片里显示说明或读取提示
        dataCard {
            View {
                attr { padding(20f) }
                systemText(
                    history.notice.ifEmpty { "正在读取今日概览…" },
                    15f,
                    Design.parentSoft
                )
            }
        }
        // Returning here skips the notice line at the end, because the placeholder text already
        // shows history.notice when there is one.
        return
    }
    if (learningDataQuietToday(totals)) {
        dataCard {
            View {
                // With rewards, the line is "今天" followed by rewards.quietLine; without rewards, a
                // fixed hint about finishing a course is shown instead.
                val quietLine = rewards?.let { "今天${it.quietLine}" } ?: "学完一门课，这里会显示用时和作答"
                attr {
                    padding(20f)
                    flexDirectionRow()
                    alignItemsCenter()
                    // The card is announced as a single button whose label joins the heading, the
                    // quiet line and "使用详情".
                    accessibility("今天还没开始学习，$quietLine，使用详情")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                View {
                    attr {
                        flex(1f)
                        marginRight(8f)
                    }
                    systemText("今天还没开始学习", 15f, Design.parentInk, weight = 800)
                    View {
                        attr { marginTop(2f) }
                        systemText(quietLine, 13f, Design.parentSoft)
                    }
                }
                systemText("使用详情", 13f, Design.parent, weight = 600)
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    12f,
                    Design.parent
                )
                // Tapping anywhere on the quiet card opens the usage details, the same target as
                // the dark summary card.
                event { click { m.learningData.usage() } }
            }
        }
    } else {
        // This card is not built with dataCard. It sets its own dark background, 28 radius and 12
        // bottom margin, with 28 padding on wide pages and 20 on narrow ones.
        View {
            // The points and exchange figures join the spoken label only when rewards exist;
            // otherwise the suffix is empty.
            val rewardText = rewards?.let {
                "，得到积分 ${it.earnedPoints} 分，${it.exchangeLabel} ${it.exchangeValue}"
            } ?: ""
            attr {
                padding(if (wide) 28f else 20f)
                borderRadius(28f)
                backgroundColor(Design.parentDeep)
                marginBottom(12f)
                accessibility("今日概览$rewardText，使用详情")
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    marginBottom(12f)
                }
                Text {
                    attr {
                        text("今日概览")
                        fontSize(13f)
                        color(Color(0xCCFFFFFFL))
                        flex(1f)
                    }
                }
                courseText("使用详情", 13f, Color(0xCCFFFFFFL), "SemiBold")
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    16f,
                    Color(0xCCFFFFFFL)
                )
            }
            // appMilliseconds goes through opt and a cast to Number, so a missing or non-numeric
            // value reaches parentDuration as null rather than 0. Learning time is likewise null
            // when hasUsage is false.
            val appDuration = parentDuration((totals.opt("appMilliseconds") as? Number)?.toLong())
            val learningDuration = parentDuration(
                if (totals.optBoolean("hasUsage")) totals.optLong("learningMilliseconds") else null
            )
            // Wide pages put every metric in one row, and App usage gets weight 1.65 when the two
            // reward columns are added, or 1 without them. Narrow pages show App usage alone, then
            // learning time and answers in a row, then rewards in their own row.
            if (wide) {
                View {
                    attr { flexDirectionRow() }
                    dataMetric("App 使用", appDuration, 34f, if (rewards != null) 1.65f else 1f)
                    dataMetric("其中学习用时", learningDuration)
                    dataMetric("累计作答", "${totals.optLong("answerCount")} 题次")
                    if (rewards != null) {
                        dataRewardMetrics(rewards)
                    }
                }
            } else {
                dataMetric("App 使用", appDuration, 34f)
                View {
                    attr {
                        flexDirectionRow()
                        marginTop(12f)
                    }
                    dataMetric("其中学习用时", learningDuration)
                    dataMetric("累计作答", "${totals.optLong("answerCount")} 题次")
                }
                if (rewards != null) {
                    View {
                        attr {
                            flexDirectionRow()
                            marginTop(12f)
                        }
                        dataRewardMetrics(rewards)
                    }
                }
            }
            // App 使用中不属于学习的部分
            val otherUsage = (totals.opt("appMilliseconds") as? Number)?.let {
                // This subtracts learningMilliseconds even when hasUsage is false, because optLong
                // reads a missing key as 0.
                it.toLong() - totals.optLong("learningMilliseconds")
            }
            // The line is shown only for a positive remainder. For example, 600,000 ms of app use
            // minus 420,000 ms of learning leaves 180,000 ms. An equal or larger learning time, or
            // a missing app time, hides the line.
            if (otherUsage != null && otherUsage > 0L) {
                View {
                    attr { marginTop(16f) }
                    courseText("浏览等其他使用 ${parentDuration(otherUsage)}", 12f, Color(0xBFFFFFFFL))
                }
            }
            // A tap anywhere on the dark card opens the usage details.
            event { click { m.learningData.usage() } }
        }
    }
    // The notice line follows the quiet or summary card; the placeholder path has already returned
    // before reaching this.
    if (history.notice.isNotEmpty()) {
        View {
            attr { marginBottom(12f) }
            systemText(history.notice, 12f, Design.parentSoft)
        }
    }
}

/**
 * Adds two metric columns straight into the caller's row, so they share flex space with the
 * metrics already there.
 */
private fun ViewContainer<*, *>.dataRewardMetrics(rewards: LearningRewardFigures) {
    dataMetric("得到积分", "${rewards.earnedPoints} 分")
    dataMetric(rewards.exchangeLabel, rewards.exchangeValue)
}

/**
 * Shows the newest report: latest is the first entry of reports.items, and overviewReport supplies
 * its insights, next actions and answer metrics. It shows either takeaways or a summary, an
 * optional next step, and two links, or a loading or empty message when there is no report.
 */
private fun ViewContainer<*, *>.dataLatestReport(m: LearningController) {
    val reports = m.reports
    val latest = reports.items.firstOrNull()
    val report = reports.overviewReport
    // The two links stack vertically only when the system font scale is at least 1.35 and the page
    // is under 480 wide. A pager that is not a LearningPage counts as scale 1.0. For example,
    // scale 1.5 at width 390 stacks, but scale 1.5 at width 800 stays in one row.
    val stackAction = ((getPager() as? LearningPage)?.systemFontScale ?: 1.0) >= 1.35 &&
        getPager().pageData.pageViewWidth < 480f
    dataCard {
        View {
            attr {
                paddingLeft(20f)
                paddingRight(20f)
                paddingTop(20f)
                paddingBottom(20f)
            }
            if (latest != null) {
                val day = latest.optString("day")
                // The "最新" pill appears only when reports.latestNewDay matches the latest report's
                // day.
                dataHeading(
                    "最近学习表现",
                    trailing = reportRelativeDayLabel(day, reports.today),
                    latest = reports.latestNewDay == day
                )
                // Keeps at most three insights with non-blank titles; a null report gives an empty
                // list.
                val takeaways = report?.let { objects(it, "insights") }.orEmpty()
                    .filter { it.optString("title").isNotBlank() }
                    .take(3)
                View {
                    attr { marginBottom(14f) }
                    // Two or more takeaways are listed with 10-high gaps. With zero or one, the
                    // icon-and-summary layout is used instead, so a single takeaway is never shown
                    // on its own.
                    if (takeaways.size >= 2) {
                        takeaways.forEachIndexed { index, takeaway ->
                            if (index > 0) View { attr { height(10f) } }
                            reportTakeaway(takeaway)
                        }
                    } else {
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsFlexStart()
                            }
                            View {
                                attr {
                                    size(38f, 44f)
                                    borderRadius(12f)
                                    backgroundColor(Design.parentMintSoft)
                                    allCenter()
                                    marginRight(12f)
                                }
                                symbol(
                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFRklEQVR4nO2cgW0bRxBFZyvQqQK5BHUQpgIrFZipgFIFojqgKsipArOD0BVELbgCHSvYvAEj4Mw9cnYnd+TK5gM+fgDPzv8ayJAUGw5y4SiXAxlcDmTgPlCMcSYiv6GZiNyiBp2KDrUhhAd8UooPxGEa7C90h86NHulPfDICyobj3GJf0Seph0mPFFAWHKfB/kGfpD4mO1JAWXCgr9gdqpVJjhSQCceZicjfqHZGP1JAJhxoKSKPaJ8tukdrinX4qJAbsVJGPVJAJvTcyO5L+j5/UGaNTwK5ERviBX1BhxjtSAGZ0PMNa9APUCLrvRdyI5ZAbOCXWjnBkQIyoUzEEiiQ9d4LsUdz+eVWJj5SQCYUiVgC4VnvvRBr5jLSyoRHCsiEEhFLIDjrvRdis3IZa2WiIwVkQoGIJRCa9d4Lsdm5jLYywZECMiE8YgkEZr33QmxRLuOtjHykgEwIjlgCYVnvvRBbnMuTVkY8UkAmhEYsgaCs916I7bAr9APEHs3lXSsjHSkgEwIjlkBI1nsvxG7E+Q0qb1s5fqRndtzjR8n6AAmLWAIBWe+9ELuU4R9xOjQXkW/hyI84vG/l8JE63l7jR8n6AAmKWAIBWe+9EDuTCX9Ipr7Z3xxQKBqxBPZnvf8/EL3GPqPRob7Z3xxQKHnOAzXYK7pBo0J9s785oFAyYgnsH3zPeIM9orkM/JD7Hx1qWfGAH4V9t9ga3aDRIHuwfx9zQKFgxBLYP/ie8RW2QDlkfTVhZ4O1MuJvN3IH+/cxBxTKlR7oDdMPKIesrybvsHsmuz9qmsnuj5uukAtyB/v3MQcUSpUeqMNyi29Z0+CTQZ+i/n3MAYX9RQGMr7AFyuEphLCUCaFPUf8+5oDC/uIAnuiR5nL4M2mLVqxYysTQpbj/O+aAwn53QA1Q393fHFDY7w6oAeq7+5sDCvvdATVAfXd/c0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/UUBjDfYI5rL9N9Rd6ilygM+CH0ilsCbwf59zAGF/UUBjK+wBTolz9S5xxPoU9S/jzmgsL8ogPE3rEGnpKPONZ5An6L+fcwBhf1FAYx32BU6JVvqNHgCfYr69zEHFPYXBTC+whbolDyFAz9u0Keofx9zQGF/cQBP9Ehzmf4zaYtWVFnKAehS3P8dc0BhvzugBqjv7m8OKOx3B9QA9d39zQGF/e6AGqC+u785oLDfHVAD1Hf3NwcU9rsDaoD67v7mgMJ+d0ANUN/d3xxQ2F9hyZdr9me9Pyd0b7A3tM/Bbyz7ZH2AhGzE+Tfezw3d57L7hxD2+RZCmIlB7oGWsvvpfJ8OzWUXpv9dFfT+gq1Qg/Z5Cke+uXwn90AzmfBvvJ+J30MIGzHIOpDCkdbYZ/Qz8BJCmEsGJQdqsFd0gz4y39EtB+pwk4Cy4Ui32Bp91CN9R3cc5xXPIqAiOFKDtfLxfru9oHuO0+HZBOSCQ81k97fdZ8KnLLpCNaH/G+QVbQRxmI04cB/oV+FyIIPLgQz+BQIal2cb0fTjAAAAAElFTkSuQmCC",
                                    22f,
                                    Design.parent
                                )
                            }
                            // The overview report's headline wins when its summary text is
                            // non-blank; otherwise the latest item's headline is used, and only an
                            // empty result falls back to the default prompt.
                            val summary = report?.let { reportSummaryText(it.optString("headline")) }
                                ?.takeIf { it.isNotBlank() }
                                ?: reportSummaryText(latest.optString("headline"))
                                    .ifEmpty { "查看这一天的学习情况" }
                            systemText(summary, 15f, Design.parentInk)
                                .attr { flex(1f) }
                        }
                    }
                }
                // A missing metrics object or answers key gives 0, and then no next step is
                // offered.
                val answers = report?.optJSONObject("metrics")?.optLong("answers") ?: 0L
                // The next step is the first of the report's actions and appears only when the
                // report counted at least one answer.
                val action = if (answers > 0L) {
                    report?.let { objects(it, "actions") }?.firstOrNull()
                } else {
                    null
                }
                if (action != null) {
                    View {
                        attr { marginBottom(14f) }
                        systemText(
                            "接下来 · ${action.optString("title")}",
                            12f,
                            Design.parent,
                            weight = 600
                        )
                        View {
                            attr { marginTop(5f) }
                            systemText(
                                action.optString("text"),
                                15f,
                                Design.parentSoft
                            )
                        }
                    }
                }
                // Without stacking, the two links sit at opposite ends of one row; when stacked,
                // each takes its own line.
                View {
                    attr {
                        if (!stackAction) {
                            flexDirectionRow()
                            justifyContentSpaceBetween()
                        }
                    }
                    View {
                        dataLink(
                            "查看完整报告",
                            Design.parent,
                            44f,
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAC/UlEQVR4nO2Z0W0bMRBEuWnAqiUNhR2ohCQdqAOCFSWd2KmAeYvYgGGaXkk358jGPoAYA74b3rzkz1aSN0lBASkoIAUFpKCAFBSQggJSUEAKCkhBASkoIAUFpKCAFBSQggJSUEAKCkhBATJBY4wD8Z1TSyn+8/9gcH6b2VdSglLQiThyboFfKklKQffEgXMLDAR9ITejFPRA3HFuAgRJtklKHASdiCPnJsCPZJuk5IlHSbXcwP8k/Ei2SUreC/4BGlHLGeBHsk1S8h5cIsfBj2SbpGRvLpXj4EeyTVKyJ9fIcfAj2SYp2Ysz5HTON84EfozYjKRkD86RY2aV5wY/T/A7yTZJiRo2N6KWNd2QU4BnBzHB7yXbJCVK2NuIWtZ0e5Tj8PwgJnhGsk1SooKtjahlTbdnchzeGcQEz0m2SUoUsLMRtazp9kKOw3uDmOBZyTZJyVbY2Iha1nR7RY7Du4OY4HnJNknJFtjXiFrWdFvIcXh/EBO8I9kmKbkWtjWiljXd3pDj0DGICd6TbJOUXAO7GlHLmm6BHIeeQUzwrmSbpORS2NSIWtZ0O0OOQ9cgJnhfsk1ScgnsaUQta7qdKcehbxATdEi2SUrOhS2NqGVNtwvkOHQOYoIeyTZJyTmwoxG1rOl2oRyH3kFM0CXZJimJYEMjalnT7Qo5Dt2DmKBPsk1S8hZ8fyNqWdPtSjkO/YOYoFOyTVKygm9vRC1rum2Q43DHICbolWyTlLwG392IWtZ02yjH4Z5BTNAt2SYpeQnf3Iha1nQTyHG4axAT9Eu2SUqew/c2opY13URyHO4bxAR3SLZJSp7gWxtRy5puQjkOdw5ignsk2yQlDt/pf1U9clZ0E8txuPfDCLonDpzX6LaDHId7P4ygB+KO85JuO8lxFvf+4c4DuRmloBNx5Dyn245ynMW9P83sRxEgE+Q8fmwt/zipPjJiz3ulgj4jKSggBQWkoIAUFJCCAlJQQAoKSEEBKSggBQWkoIAUFJCCAlJQQAoKSEEBKSjgLwIbFVjO7DK6AAAAAElFTkSuQmCC"
                        ) {
                            // Opens the report for the same day that the heading describes.
                            reports.showDay(latest.optString("day"))
                        }
                    }
                    View {
                        dataLink(
                            "往期报告",
                            Design.parent,
                            44f,
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg=="
                        ) {
                            m.learningData.all()
                        }
                    }
                }
            } else {
                // With no report, a loading line shows while history is loading, or while it is
                // not yet loaded and there is no notice. Otherwise it shows the notice, or a hint
                // when that is also empty.
                dataHeading("最近学习表现")
                systemText(
                    if (reports.historyLoading || (!reports.historyLoaded && reports.historyNotice.isEmpty())) {
                        "正在读取学习报告…"
                    } else {
                        reports.historyNotice.ifEmpty { "还没有已生成的学习报告，先看看学习记录吧。" }
                    },
                    15f,
                    Design.parentSoft
                )
            }
            // The history notice is preferred over the overview notice. It is drawn only when a
            // report exists, because the empty branch above already shows historyNotice.
            val notice = reports.historyNotice.ifEmpty { reports.overviewNotice }
            if (latest != null && notice.isNotEmpty()) {
                systemText(notice, 12f, Design.parentSoft)
            }
        }
    }
}

/**
 * Lists course rows for one day. In compact mode it takes the first two from recordedCourses;
 * otherwise it takes every entry from courses.
 */
private fun ViewContainer<*, *>.dataCourseRows(
    m: LearningController,
    day: String,
    compact: Boolean,
) {
    val timeline = m.learningData.history.timeline
    val courses = if (compact) {
        // 摘要里只列出前两门有记录的课程
        timeline.recordedCourses(day).take(2)
    } else {
        timeline.courses(day)
    }
    // There is no early return; the loop below simply draws nothing for an empty list, so only
    // this message appears.
    if (courses.isEmpty()) {
        View {
            attr {
                paddingTop(12f)
                paddingBottom(16f)
            }
            systemText(
                if (timeline.loading) "正在读取课程记录…" else "这天暂无课程明细",
                15f,
                Design.parentSoft
            )
        }
    }
    // A 1-high divider comes before every row except the first, so no divider sits at the top or
    // bottom of the list.
    courses.forEachIndexed { index, course ->
        if (index > 0) {
            View {
                attr {
                    height(1f)
                    backgroundColor(Design.parentPaper)
                }
            }
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                minHeight(76f)
                paddingTop(12f); paddingBottom(12f)
                // Each row is announced as a button named by the course title, and the same title
                // is also shown in the row.
                accessibility(timeline.title(course.courseID))
                accessibilityRole(AccessibilityRole.BUTTON)
            }
            View {
                attr {
                    size(44f, 44f)
                    borderRadius(12f)
                    backgroundColor(Design.parentMint)
                    allCenter()
                    marginRight(12f)
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFxklEQVR4nO2asW7bVhSG/wN0D/cO5RtYeYKQU5cCcZ/A7NQxytQOBaw8QZWhU4dKTxBl7NLQQPfIT1Bq6UzvBdzv+pK240gieU1KDsAP+HAAh7zn3N/klRLENLKXMaAGxoAaGANqYAyogTGgBsaAGhgDamAMqIExoAbGgBp4MgFdX1+/oNxiZheUo2N4NAgllnSOpxjhfUpc4RszK3QkjhIQwSTywSRqRy4fVK4Dc9CACOaMMsUJhrDGOUEtqQfBcFAIJaLUwcTqh0IEhUszK6mDYTgIBBPrLpgIh6DEOS5toHOq94CqYM4x02FZyJ9ThXqkt4AIJpEPJlEYF+ieBscUX2AIuXxQuXrA8FEQzBnFbWiCISxxxoYK3YN1Y/Fz+dc0hFw8Vazr1g/GsDMMH1Hc4FOM1Z0rnKPbQKE90CuWf12n+Ay7UsgH/Z5eJbUThq2phq2DibArG5yjC6aktobeESWT7/0NdqXEOb7t0tuwEYaL5c+XTGFcovv+slAPME8mH9QJhrCQP6cKNbA3IAZJ5INJFMYFzhgk1wBU880UfqCv0D1RuXZg+BlV43NMFMYSXTCFDgDzxqKf/OsfQi7/ROV6gOEn0CyT9Ad25QrnuKBRoSPA7LH8q5cp7ED/wR4cA58ERINTyjvswgbn6IIpqUeHfUSUKWbqfqB/zz5W1BsMb2Hhj5QJtuESezt4h4I9ZfKvX9ug/mVPX1NvuA2IhWJJ/2ATFzhjkVxfEOwvEXOr3YH+nP2tqZ8ElEj6gLtYogum0BcM+5xQpniGu3jNPufUTgEtREj2hT05D2GfsfwndKbdbA0oVrtXLNeOj8SnDPtLJL3CU2zi84AcLLKmnGAbCvlXbkl9srCnM8oUJ9iW1KoHwPAWFjulvMMuFPKv31sWLalHh31ElDqYWN1JbVtADhbPFPZF8T/8C39k8UJHgNljSb/id/gVhpLaroAcNJpQ5vgCQ1jIP1Fr6uAwb6zmg7cLqe0LqIbGifxj+hJDyDXggV7N54JJ1C+pVTPvDaiGQWJJM/n3OoRC3E/TJfXRMI+bw/3iJhiCm+Nv/B23kVqXgGoYLKJMK59hVwr5V3dpHQ/0qncdTKzuXOFC9Kd3wXqJdn/vSy0koBoWjyg/408YQolzXBrDag/0inUXTIQh/Ia/0Kuk3sC6iYYKyNHQoAsL+XOq0D1YP5Y/XzI9ntSqDdewfqLd86dWXf8UAqrJ5cNyZOr34E2t2nBNw/ypVdcPFdCf+C0ekn09U6s2XNMwf2rV9UMFlOIap5UhB3ob3ME7x4WkWHvmsWrDNU3zW3W9YRBtG3BdRMnkg/oG+2CDc1zQp6S6PolazFPT9nrDINo2uA/3ZPJBnWAIl+g+phd6AGsn6jBP2+sPGlBNde9M7f8qc4GzFmt+wG2k9uDettcbBtG2wT5YIxYbl/83mmd4nytcoQumUAOslajDPG2vHyqgN2Y2UwdYb0KJ0FFy/5raGu6fyX9v2kZq1YZruD7R7vlTq64PDshBk2vKNkp8TpNCB4AxJpSPuBXm2LpP7iv0+QfHxsxiVRgGQ4OS8gy34f5sRrO31MFghleUme6evodszCzWFrh3QllhHdIGT7l+Tb3BMBgazLT7sa7JxcexAv/7yTboG1FeYqbmb9yv6Tun7oT1EgHX5XrAowJysHihu9/APkpcORnkPbUz9HKhnGKmdmzMLNYjMHwUDD2h5Nr9qm2jxDU6Cnkd9c8m6IjldbifRdiWK0wIaE0NxvDRBIY0JL2E4+glIEcV0grbvG5DssHTPsJxGPYGIUWUKZ7jMXiDc8Ipqb1g2DsEFct/9J7i0K+de51WOCOYQj0zSEA1BBVRMnlPsE8ucSEkmJI6CIMGdJ8qrETeCcZqf15tsJD/lMuFQ4ZyH8OjQnATSoTbKAliTT0aRw/oqTMG1MAYUANjQA2MATUwBtTAGFADY0ANjAE1MAbUwBhQA/8D6k1PZxdkqaUAAAAASUVORK5CYII=",
                    20f,
                    Design.parent
                )
            }
            View {
                attr {
                    flex(1f)
                    marginRight(12f)
                }
                systemText(
                    timeline.title(course.courseID),
                    15f,
                    Design.parentInk,
                    bold = true
                )
                View {
                    attr { marginTop(5f) }
                    systemText(
                        course.subtitle,
                        12f,
                        Design.parentSoft
                    )
                }
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                14f,
                Design.parentFaint
            )
            // A tap opens that course's record for the given day, passing both the course id and
            // the day.
            event { click { m.learningData.course(course.courseID, day) } }
        }
    }
}

/**
 * Chooses the layout from m.screen. Wide mode starts at 768, the same point at which
 * learningDataContentWidth switches to the larger insets.
 */
fun ViewContainer<*, *>.renderLearningData(m: LearningController) {
    val data = m.learningData
    val timeline = data.history.timeline
    val wide = getPager().pageData.pageViewWidth >= 768f
    // Home order is the week chart, today, the latest report, then recent records. The return
    // keeps the list layout below from drawing on this screen.
    if (m.screen == "learningDataHome") {
        dataWeek(m)
        dataToday(m, wide)
        dataLatestReport(m)

        dataCard {
            View {
                attr {
                    paddingLeft(20f)
                    paddingRight(20f)
                    paddingTop(20f)
                }
                // When there is no recent day, the heading has no trailing text and a loading or
                // empty message replaces the course rows.
                val recentDay = data.recentDay
                dataHeading(
                    "最近学习记录",
                    recentDay?.let { historyDayTitle(it, data.history.today) } ?: ""
                )
                if (recentDay != null) {
                    // Compact mode limits the summary card to two recorded courses.
                    dataCourseRows(m, recentDay, true)
                } else {
                    View {
                        attr { paddingBottom(20f) }
                        systemText(
                            if (timeline.loading) "正在读取学习记录…" else "还没有课程学习记录",
                            15f,
                            Design.parentSoft
                        )
                    }
                }
                if (timeline.notice.isNotEmpty()) {
                    systemText(timeline.notice, 12f, Design.parentSoft)
                }
                View {
                    attr {
                        height(1f)
                        backgroundColor(Design.parentPaper)
                    }
                }
                // Only the action is given, so the link uses the default brand colour, the default
                // 50 minimum height and the default arrow.
                dataLink("所有记录与报告", action = { data.all() })
            }
        }
        return
    }

    // One card per day. Course rows are drawn only for days in timeline.rootDays, and the report
    // shown is the first item whose day string matches.
    data.days.forEach { day ->
        dataCard {
            View {
                attr { padding(20f) }
                dataHeading(
                    historyDayTitle(day, data.history.today),
                    if (m.reports.latestNewDay == day) "最新报告" else ""
                )
                if (timeline.rootDays.contains(day)) {
                    dataCourseRows(m, day, false)
                }
                val report = m.reports.items.firstOrNull { it.optString("day") == day }
                if (report != null) {
                    View {
                        attr {
                            height(1f)
                            backgroundColor(Design.parentPaper)
                        }
                    }
                    if (report.optString("headline").isNotEmpty()) {
                        View {
                            attr { marginTop(12f) }
                            systemText(
                                reportSummaryText(report.optString("headline")),
                                13f,
                                Design.parentSoft
                            )
                        }
                    }
                    dataLink("学习报告", action = { m.reports.showDay(day) })
                }
            }
        }
    }
    // The "no records" text needs no days, no loading and no notices, so a failure or an
    // unfinished load is never shown as an empty history.
    if (data.days.isEmpty() && !data.loading && timeline.notice.isEmpty() &&
        m.reports.historyNotice.isEmpty()
    ) {
        systemText(
            "还没有学习记录与报告",
            15f,
            Design.parentSoft
        )
    }
    if (timeline.notice.isNotEmpty()) {
        systemText(timeline.notice, 13f, Design.parentSoft)
    }
    if (m.reports.historyNotice.isNotEmpty()) {
        systemText(m.reports.historyNotice, 13f, Design.parentSoft)
    }
    if (data.loading) {
        systemText("正在读取学习记录与报告…", 13f, Design.parentSoft)
    }
    // The link appears when either source has more to load or either source has a notice. Any
    // notice turns it into "重试加载", which calls refresh(); otherwise it is "更早的记录与报告", which calls
    // more().
    if (timeline.hasMore || m.reports.next.isNotEmpty() ||
        timeline.notice.isNotEmpty() || m.reports.historyNotice.isNotEmpty()
    ) {
        dataLink(
            if (timeline.notice.isNotEmpty() || m.reports.historyNotice.isNotEmpty()) {
                "重试加载"
            } else {
                "更早的记录与报告"
            },
            action = {
                if (timeline.notice.isNotEmpty() || m.reports.historyNotice.isNotEmpty()) {
                    data.refresh()
                } else {
                    data.more()
                }
            })
    }
    // The by-course link is offered only when the catalog has at least one entry.
    if (m.catalog.isNotEmpty()) {
        dataCard {
            View {
                attr {
                    paddingLeft(20f)
                    paddingRight(20f)
                }
                dataLink(
                    "按课程查看记录",
                    action = { data.byCourse() })
            }
        }
    }
}
