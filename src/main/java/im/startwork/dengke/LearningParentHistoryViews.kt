/*
 * Draws the parent-facing learning history screen from the `learningHistory` state held by a
 * `LearningController`. `renderParentHistory` picks one of two layouts from `history.page`: an
 * overview page with a clickable summary card and a per-day timeline, or a statistics page with
 * period tabs, a period navigator, a summary card, distribution, a suggestion and notes. Both
 * layouts read a statistics `JSONObject` whose `totals`, `period` and `activeDays` fields feed
 * `parentStatisticsHero` and `parentHistoryMetric`. Taps call back into the history state
 * (`choose`, `step`, `currentPeriod`, `toggleNotes`, `refresh`, `overview`, `byCourse`), and the
 * screen is rebuilt from the updated fields.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Builds the deep-coloured summary card in one of two layouts. With `dark` it shows a header row
 * with a details link, a large App-time figure, a learning-time and answer-count row, and a time
 * bar. Without `dark` it shows `titleText`, a large App-time figure and a row of two or three
 * metric columns. A missing `totals` object falls back to `obj()`, so every `opt` read below
 * returns its default instead of failing.
 */
private fun ViewContainer<*, *>.parentStatisticsHero(
    data: JSONObject,
    dark: Boolean = false,
    titleText: String = "App 使用",
) {
    val totals = data.optJSONObject("totals") ?: obj()
    // Learning time is taken only when `hasUsage` is true. For example, `{hasUsage:false,
    // learningMilliseconds:0}` yields null rather than 0, so "nothing recorded" stays distinct
    // from a zero duration when it reaches `parentDuration`.
    val learningMilliseconds = if (totals.optBoolean("hasUsage"))
        totals.optLong("learningMilliseconds")
    else null
    val learningTime = parentDuration(learningMilliseconds)
    // `appMilliseconds` goes through `toString().toLongOrNull()`, so a JSON number and a numeric
    // string parse alike (both 5400000 and "5400000" give 5400000L). A missing key or non-numeric
    // text gives null.
    val appTime = parentDuration(totals.opt("appMilliseconds")?.toString()?.toLongOrNull())
    View {
        attr {
            padding(20f)
            borderRadius(28f)
            backgroundColor(Design.parentDeep)
            // The dark variant sits below the page title, so it gets a slightly larger top gap (20
            // versus 16).
            marginTop(if (dark) 20f else 16f)
            marginBottom(0f)
        }
        // Every dark-only child has its own `if (dark)` guard. Their order here (header, App
        // metric, metric row, time bar) is the order in which they stack inside the card.
        if (dark) View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                marginBottom(12f)
            }
            Text {
                attr {
                    text("今日学习概览")
                    fontSize(13f)
                    color(Color(0xA6FFFFFF))
                    fontWeightBold()
                    flex(1f)
                }
            }
            Text {
                attr {
                    text("查看详情")
                    fontSize(13f)
                    color(Color(0xCCFFFFFF))
                    fontWeightBold()
                    marginRight(4f)
                }
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                16f,
                Color(0xCCFFFFFF),
            )
        }
        // A value size of 34 makes App time the headline figure; the other metrics keep the
        // default of 18.
        if (dark) parentHistoryMetric("App 使用", appTime, 34f)
        if (dark) View {
            attr {
                flexDirectionRow()
                marginTop(12f)
            }
            parentHistoryMetric("学习用时", learningTime)
            parentHistoryMetric("累计作答", "${totals.optInt("answerCount")} 题次")
        }
        // The time bar receives the whole `totals` object, not the values derived above.
        if (dark) parentTimeBar(totals, dark = true)
        // The light layout is used on the statistics page, where the period tabs and navigator
        // above already give context, so a caption replaces the header row.
        if (!dark) {
            courseText(titleText, 13f, Color(0xA6FFFFFF), "SemiBold")
            View {
                attr { marginTop(4f) }
                courseText(appTime, 40f, Color.WHITE, "ExtraBold")
            }
            View {
                attr {
                    flexDirectionRow()
                    backgroundColor(Color(0x1AFFFFFF))
                    borderRadius(16f)
                    paddingTop(12f)
                    paddingBottom(12f)
                    marginTop(20f)
                }
                View {
                    attr {
                        flex(1f)
                        paddingLeft(16f)
                        paddingRight(16f)
                    }
                    // For the day period the label reads "其中学习用时", which presents learning time as
                    // a part of the App time shown above it. For week and month it is plain
                    // "学习用时".
                    val label = if (data.optString("period") == "day") "其中学习用时" else "学习用时"
                    parentHistoryMetric(label, learningTime)
                }
                View {
                    attr {
                        width(1f)
                        alignSelfStretch()
                        backgroundColor(Color(0x26FFFFFF))
                    }
                }
                View {
                    attr {
                        flex(1f)
                        paddingLeft(16f)
                        paddingRight(16f)
                    }
                    parentHistoryMetric("累计作答", "${totals.optInt("answerCount")} 题次")
                }
                // The divider and the learning-days column share the `period != "day"` condition.
                // A day therefore shows two equal columns, and a week or month shows three, such
                // as learning time, answers and days.
                if (data.optString("period") != "day") View {
                    attr {
                        width(1f)
                        alignSelfStretch()
                        backgroundColor(Color(0x26FFFFFF))
                    }
                }
                if (data.optString("period") != "day") View {
                    attr {
                        flex(1f)
                        paddingLeft(16f)
                        paddingRight(16f)
                    }
                    parentHistoryMetric("学习天数", "${data.optInt("activeDays")} 天")
                }
            }
        }
    }
}

/**
 * Stacks a small translucent caption over a bold white value. The outer `flex(1f)` makes sibling
 * metrics in a row share its width equally, so three metrics each take a third.
 */
private fun ViewContainer<*, *>.parentHistoryMetric(
    titleText: String,
    value: String,
    valueSize: Float = 18f,
) {
    View {
        attr { flex(1f) }
        Text {
            attr {
                text(titleText)
                fontSize(12f)
                fontFamily("PlusJakartaSans-Regular")
                color(Color(0x99FFFFFF))
                marginBottom(2f)
            }
        }
        Text {
            attr {
                text(value)
                fontSize(valueSize)
                fontFamily("PlusJakartaSans-ExtraBold")
                fontWeightBold()
                color(Color.WHITE)
            }
        }
    }
}


/**
 * Entry point of the screen. Shared status rows (loading text, notice, retry, empty-period
 * message) and the activity-dependent sections are rendered after the page-specific header, so
 * their order on screen follows the order of the code below.
 */
internal fun ViewContainer<*, *>.renderParentHistory(m: LearningController) {
    val history = m.learningHistory
    val statistics = history.statistics
    // Any page value other than "parentStatistics" gets the overview layout.
    if (history.page != "parentStatistics") {
        parentTitle("学习记录")
        // The summary card appears only once statistics have loaded. The click is attached to the
        // wrapping `View`, so a tap anywhere on the card calls `history.overview()`.
        statistics?.let { summary ->
            View {
                parentStatisticsHero(summary, dark = true)
                event { click { history.overview() } }
            }
        }
    } else {
        View {
            attr {
                flexDirectionRow()
                backgroundColor(Color.WHITE)
                padding(4f)
                borderRadius(22f)
                marginTop(16f)
            }
            // Each tab pairs a period key with its label. The tab whose key equals
            // `history.period` gets the deep background and white text; the others stay
            // transparent with soft text.
            listOf("day" to "今天", "week" to "本周", "month" to "本月").forEach { item ->
                View {
                    attr {
                        flex(1f)
                        height(38f)
                        borderRadius(19f)
                        backgroundColor(
                            if (history.period == item.first) Design.parentDeep
                            else Color.TRANSPARENT
                        )
                        allCenter()
                    }
                    uiText(
                        item.second,
                        14f,
                        if (history.period == item.first) Color.WHITE else Design.parentSoft,
                        bold = true,
                    )
                    // The period key itself ("day", "week" or "month") is handed to `choose`.
                    event { click { history.choose(item.first) } }
                }
            }
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                height(64f)
                marginTop(8f)
            }
            View {
                attr {
                    size(44f, 44f)
                    allCenter()
                    // Only the opacity reflects `canPrevious` (0.25 when false). The click handler
                    // below is attached in either case and calls `step(-1)`.
                    opacity(if (history.canPrevious) 1f else 0.25f)
                    accessibility("上一个周期")
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABn0lEQVR4nO3awU2CQRTE8Z0KxA7oTKwArUDpACsQSqMC6QDnhZMJH4/L7s6L808m7/47bhbN3c1ASQZKMlCSgZIMlGSgJAMlGSjJQEkGSjJQkoGSDJRkoKQyQJfLZcXzwW3atQOAd96uVQL65tm0v30R6Y23WyWAFnCiM4GeebslD3QHJzoBWLeOgZMtwYl2AD5bx2SBHsA5Ati0zkkCqeBEckBKOJEUkBpOJAOkiBNJAKniRNOBlHGiqUDqONE0oAo40RSgKjjRcKBKONFQoGo40TCgijjREKCqOFF3IOLsebbcUkeI4kQjgH54VtytjhDGiUYAnXmeuFvFw/srr2zgukagPc+WW0oaCVz3iHRorb1wS8kigRtSVSRww6qIBG5o1ZDADa8SErgpVUECN60KSOCmpo4EbnrKSOAkUkUCJ5MiEjip1JDAyaWEBE4yFSRwsj2A5D+KCZL/KEZ3kE4A1q1j4Eq0gLTDf/2jeCsi7Xk27dq+N05UCmhGBkoyUJKBkgyUZKAkAyUZKMlASQZKMlCSgZIMlGSgJAMl/QLNltJJTmgA/AAAAABJRU5ErkJggg==",
                    20f,
                    Design.parent,
                )
                event { click { history.step(-1) } }
            }
            View {
                attr {
                    flex(1f)
                    alignItemsCenter()
                }
                // `history.bounds` is read as the start day of the shown period. The month title
                // uses its year and month, and the day title reuses its year.
                val interval = ParentDay.parse(history.bounds)
                val intervalTitle = if (history.period == "month") {
                    "${interval?.year} 年 ${interval?.month} 月"
                } else if (history.period == "week") {
                    // The week's last day is found by shifting `bounds` forward one week with
                    // `parentPeriodShift` and then stepping back one day. The title therefore
                    // spans from the start day to the day before the next week begins.
                    val end = ParentDay.parse(parentPeriodShift("week", history.bounds, 1) ?: "")?.shift(-1)
                    "${parentShortDate(history.bounds)} – ${parentShortDate(end.toString())}"
                } else {
                    // For a day, the year fragment "<year>年" is removed from `historyDayTitle` and
                    // " · " is collapsed to a space. The year is then appended at the end as "
                    // <year> 年", so it appears exactly once.
                    historyDayTitle(history.day, history.today)
                        .replace("${interval?.year}年", "")
                        .replace(" · ", " ") + "  ${interval?.year} 年"
                }
                uiText(intervalTitle, 15f, Design.parentInk, bold = true)
                // The "回到…" link appears only when the shown period does not start at the current
                // period's start, computed by `parentPeriodStart` from `today`. Its label and
                // accessibility text both follow the period: 今天, 本周 or 本月.
                if (history.bounds != parentPeriodStart(history.period, history.today)) View {
                    attr {
                        minHeight(28f)
                        justifyContentCenter()
                        accessibility("回到${if (history.period == "day") "今天" else if (history.period == "week") "本周" else "本月"}")
                    }
                    uiText(
                        "回到${if (history.period == "day") "今天" else if (history.period == "week") "本周" else "本月"}",
                        12f,
                        Design.parent,
                        bold = true,
                    )
                    event { click { history.currentPeriod() } }
                } else if (history.period != "day") {
                    uiText(if (history.period == "week") "本周" else "本月", 12f, Design.parentFaint)
                }
            }
            View {
                attr {
                    size(44f, 44f)
                    allCenter()
                    opacity(if (history.canNext) 1f else 0.25f)
                    accessibility("下一个周期")
                }
                symbol(
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                    20f,
                    Design.parent,
                )
                event { click { history.step(1) } }
            }
        }
        // On the statistics page the card needs at least one active day. Week and month titles are
        // prefixed with `parentPeriodLabel`.
        if (statistics != null && statistics.optInt("activeDays") > 0) {
            parentStatisticsHero(
                statistics,
                titleText = if (history.period == "day") "App 使用"
                else "${parentPeriodLabel(history.period, history.day, history.today)} App 使用",
            )
        }
        // The daily trend is only meaningful across several days, so it is skipped for the day
        // period and for periods without activity.
        if (history.period != "day" && statistics != null && statistics.optInt("activeDays") > 0) {
            parentDailyTrend(history)
        }
    }
    // The loading text, the notice and the retry action below apply to both pages.
    if (history.loading) {
        parentCopy("正在读取学习记录…")
    }
    if (history.notice.isNotEmpty()) {
        parentCopy(history.notice, color = Design.parent)
    }
    // Retry is offered only when no statistics are present and no load is in progress, so it does
    // not appear while a request is still pending.
    if (statistics == null && !history.loading) {
        parentAction("重新读取") { history.refresh() }
    }
    // Loaded statistics with zero active days mean the chosen period is empty, so a bold
    // empty-state line replaces the distribution and suggestion sections.
    if (history.page == "parentStatistics" && statistics != null && statistics.optInt("activeDays") == 0 && !history.loading) {
        parentCopy(
            if (history.page == "parentStatistics") "这个周期没有学习记录" else "今天还没有学习记录",
            size = 16f,
            color = Design.parentInk,
            bold = true,
        )
    }
    // Every section in this block needs at least one active day. `totals` again falls back to
    // `obj()` when it is missing.
    if (statistics != null && statistics.optInt("activeDays") > 0) {
        val totals = statistics.optJSONObject("totals") ?: obj()
        if (history.page == "parentStatistics") {
            parentStatisticsSection(
                if (history.period == "day") "学习时间分布"
                else "${parentPeriodLabel(history.period, history.day, history.today)}时间分布"
            )
            parentTimeDistribution(totals)
        }
        // The day suggestion comes from the timeline for that day. Week and month suggestions are
        // built from the period, the day, today and the active-day count.
        if (history.page == "parentStatistics") {
            parentSuggestionCard(
                if (history.period == "day") history.timeline.suggestion(history.day)
                else parentPeriodSuggestion(history.period, history.day, history.today, statistics.optInt("activeDays"))
            )
        }
        // Daily summaries come from `history.value`, with an empty list when it is absent. Only
        // days with courses in the timeline are kept, and they are sorted descending by their
        // `day` string before each is drawn with `parentTimelineDay`.
        if (history.page == "parentStatistics") {
            (history.value?.objects("dailySummaries") ?: emptyList())
                .filter { history.timeline.courses(it.optString("day")).isNotEmpty() }
                .sortedByDescending { it.optString("day") }
                .forEach { parentTimelineDay(m, it.optString("day")) }
        }
    }
    // The notes toggle is reserved for the statistics page. Its accessibility text carries the
    // expanded or collapsed state, and its icon switches with `notesOpen`.
    if (history.page == "parentStatistics") {
        View {
            attr {
                flexDirectionRow()
                allCenter()
                minHeight(44f)
                marginTop(24f)
                accessibility("统计口径说明，${if (history.notesOpen) "已展开" else "已折叠"}")
            }
            uiText("统计口径说明", 13f, Design.parentSoft, bold = true)
            symbol(
                if (history.notesOpen) {
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACHElEQVR4nO3Q7W0bMRCE4Z0K4nSQzsJU4KSCJB3IFZAszRXYHcgj2AT8RY98H6RgzAMs9o90t/ci7EMOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4EDCRQQ6Ho9XXH85KR4VAH+4p7uUQJkrxUunSL+4pwJnqk6cZnokcKYRcZqpkcCZ4sw4zbRI4Az3yTjNlEjgDLUwTjM8EjjDnBGnck5+cnqGRgJniHPiAEhB/G2JC4kEzu74wZkrRV/FU5yG/ynxAZHA2RU/NHOl6Kt4Fafhf0tMjgTObviBmStFX0UnTsNnlJgYCZxd8MMyV4q+ChGn4bNKTIoEzub4QZkrRV/FmXEaPrPEhEjgbIofkrlS9FV8Mk7DZ5cYHAmczfADMleKvoqFcRq+o8TASOBsgodnrhR9FSvjNHxXiUGRwFmNB2euFH0VG8Vp+M4SAyKBswoPzVwp+io2jtPw3SV2jgTOYjzwwHXN6anYKU7DG0p8HOmGN/zmXmRtoDuuK857KnaO0/COEv1I97zjO/ciawPdc33jvFYxKE7DW0q8H+kWwI9YCJzFeNSB65rzXMXgOA3vKfE20n8A/2KhVYFOeNQpUopHhzXHbGHre1YH+uocSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEB+fAyUlIRhc6AAAAAElFTkSuQmCC"
                } else {
                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                },
                16f,
                Design.parentSoft,
            )
            event { click { history.toggleNotes() } }
        }
        // The panel is built only while `notesOpen` is true. It lists fixed explanations of how
        // time, days and answers are counted, each drawn at size 12.5.
        if (history.notesOpen) parentPanel {
            View {
                attr { padding(16f) }
                listOf(
                    "按上海日期累计孩子端前台时间，不含后台和家长模式。多设备分别累计；停留时间不等于专注程度。",
                    "本周从周一算起，本月为当月 1 日起；学习天数只统计有记录的日子。",
                    "作答含自由练习和补答，同一道题再次提交会再次计数。",
                    "练一练含查看反馈的时间，挑战含本轮作答时的前台停留。",
                    "旧版仅记录提交前的答题用时，无法补算完整时长；周月用时仅汇总已记录的部分，暂无记录不等于零。",
                ).forEach { note ->
                    parentCopy(note, size = 12.5f)
                }
            }
        }
    }
    // The overview page lists every timeline day, and shows an empty state only when there are no
    // days and the timeline is not loading. The by-course action appears only when `m.catalog` has
    // entries.
    if (history.page != "parentStatistics") {
        val timeline = history.timeline
        timeline.days.forEach { parentTimelineDay(m, it) }
        if (timeline.days.isEmpty() && !timeline.loading) {
            parentCopy("还没有学习记录", size = 17f, color = Design.parentInk, bold = true)
            parentCopy("看学习内容、练习和挑战的记录会按课程显示在这里。")
        }
        parentTimelineStatus(m)
        if (m.catalog.isNotEmpty()) {
            parentAction("按课程查看记录") { timeline.byCourse() }
        }
    }
}

/**
 * Draws a padded, rounded card with an icon column and a text column that fills the rest of the
 * width. The single colour constant `icon` tints the symbol, the "学习建议" heading and the body
 * `value`, so changing it recolours all three together.
 */
private fun ViewContainer<*, *>.parentSuggestionCard(value: String) {
    val icon = Color(0xFF6B4700)
    View {
        attr {
            flexDirectionRow()
            alignItemsFlexStart()
            padding(16f)
            borderRadius(22f)
            backgroundColor(Design.sunSoft)
            marginTop(24f)
        }
        View {
            attr {
                marginRight(12f)
                marginTop(2f)
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAFBElEQVR4nO2Y7VXbSBiF33+glApiVxBRAXIF2BWsqQBTwdoVrKlg2QoQFWAqwKnAcgWICrzPHJPdnESDpfkCEj3n3HP5gWfuXKTxDCoDrzIUdIR3U9B+vz/D/kNVH7A3R1FyXsqYvCiX16lFpDJ6i9IUJYFSMuxPNBMR87MLDboRkaWqmp+jE72gl2Iu0RxlKAQNWqHr2EVFLYhyCuweZSgGtYhMKWmDRyFaQZQzE5G/UQouVPVGIhClIMr5C5ujlKwo6QoPSvCCKGeFXaKu3KENMnzzAhmMn6OuXFPSHA9G0IIoZybdXqsdMgtZs6AGt8KYGVYKTwj6jI5xoQFfN0VBYCEF9ohe4xnNXRfAHDM5FHWCbDRorIE27iAFETzDtsi4ja9oQvBaPGCuXDg0oi/IRi0ip8zV4F6EKmghh0OgjQdkyvEObGC+DKvQGbKxVNWFeKLIi5ewW2S8DfPklIRt8GC8zLsW+5PUoJF6zhuioBV2idp4RgUha4kAc+dy+OY7QW1cM/ccdyZEQU9Yhtq4UMcNuSvMPxP7N2fD/J9wZ7wKIlwph6tEGztVzSUB5KjFfgQ4JccGd0KRMwRbYZeojSnBKjw65Jhgt6iNa3LMcSd8C9piubTziWANHh1yZNgTamNDjlPcCUXOEGyPtXFHqAmeDKKsxfK1TxbndTp/0ECoPdbGUgOcQfpAlIVYzmJkcV6n8wcJVIp9g17qOyoITsmzwXsTq6Cxqq4lIeSZYLeojbE65olV0JRAFZ4M8kywd1VQgT2iNpb6u79iBkLtsTb+UdWZJIQoK+wS/QRZnNfp/EEDoRrsBP1ITaYRngyybLFcWiCLYk44f9BAqAo7R22M1fG97ws5cjn8R6GNO3JMcCd8C5qJ/aLodYLtAznusVLauSLHCnfCt6AMe0I2vMJ1gQwzsf+RDCP1+HeLV0EGAt6IyB/IxpSAFR4c5i6wR2TjQVVL8SBEQRlWS/tmbWjQWB2/Zm0wb4HdowzZGKnH02PwLshA2IXYzyCGDRproNs982XYPSqQjWvmm+NeBCnIQOgN9gXZqAg8xb1hrltsgmx8RSXzNbgXIQvKsA36jGxcEXqFO8M8C3n9aX1GBfPUEoBgBRkIX2Brse9HhrE6no8Yv5TDq2XDlGOenA0ehKAFGVjEBLtFNu5YgPmd3jC2KacUO1PGrvBgBC/IwEIW8vprMNKerwBj5mI/LRuuGHOFByVKQQYWVGHnqI2l9rztM95C7KXfMd4ED07MgnKx/8VrFjTCO8N4Zqxc2hlpzyeyK4qiwaIqzPYUjbXjZs04pdg352hPjyF2QSb4LWpjrGEKmjJOhUchakEGFlfLz2ejnarm0oNQ4/RFUVRYWIFV6NvidmjCwjZ4Z0KN0xdFSWCBpQALWosHocbpSrKCPipDQUcYCjrCUNARkhXE5nqGBYNN+gGLjqKoUEyBmcNiLmGp5XBI3ODRUBQVCtpiucShpqARHg1F0aCcUuxXhFCMNeKZaCjoCFELMlBSLf9fD0KzU9VcIqIoKhRUYBUKXdIO/Xp3sVBQzFoSkKygj8pQ0BGGgo4wFHSENymIDfsM6w0b8wOWFEXJoJgC87mX1ZLg/vU9ipJBQVssFz9qChrhSVCUBMopJdy1Y6y/2jloKKgDlFSL/5Vjp6q5JEJRMiiowCrkWtIORb9/fY+i5FBUKQ5QzFoS8yYFfSSGgo7wL3hK9FiFJvcqAAAAAElFTkSuQmCC",
                20f,
                icon,
            )
        }
        View {
            attr { flex(1f) }
            Text {
                attr {
                    text("学习建议")
                    fontFamily("PlusJakartaSans-ExtraBold")
                    fontSize(13f)
                    fontWeightBold()
                    color(icon)
                }
            }
            Text {
                attr {
                    text(value)
                    fontFamily("PlusJakartaSans-Regular")
                    fontSize(14f)
                    lineSpacing(5f)
                    color(icon)
                    marginTop(4f)
                }
            }
        }
    }
}
