/*
 * Builds the parent-facing learning statistics widgets with Kuikly views: a proportional time bar,
 * a section heading, a per-category time table and a daily trend chart. The bar and the table both
 * read totals through parentTimeSegments. Both colour each category by its position in that list
 * via timeColor, so a category keeps one colour across bar, legend and table. The trend chart
 * reads its days, metric, selection and period from a LearningParentHistory. It writes back only
 * through trendMetric, trendSelect and trendOpen when tapped.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Maps a category's list position to its colour; positions 0 and 1 switch to lighter variants on
 * dark backgrounds, and any position past 2 gets a faint fallback.
 */
private fun timeColor(index: Int, dark: Boolean) = when (index) {
    0 -> if (dark) Color(0xFF8FB0FF) else Design.sky
    1 -> if (dark) Design.parentMint else Design.parent
    2 -> Design.sun
    else -> if (dark) Color(0x59FFFFFF) else Design.parentFaint
}

/**
 * Draws nothing when every category is zero or missing; with dark set it adds a top margin and a
 * wrapping legend below the bar.
 */
fun ViewContainer<*, *>.parentTimeBar(totals: JSONObject, dark: Boolean = false) {
    // withIndex keeps each category's position from before filtering, so colours stay tied to
    // categories: if the first category is empty, the second still gets colour 1.
    val segments = parentTimeSegments(totals).withIndex()
        .filter { (_, segment) -> (segment.milliseconds ?: 0L) > 0L }
    if (segments.isEmpty()) return
    View {
        attr { marginTop(if (dark) 20f else 0f) }
        View {
            attr { flexDirectionRow(); height(10f); borderRadius(5f); overflow(true) }
            segments.forEachIndexed { index, segment ->
                View {
                    attr {
                        // Flex grows with the raw milliseconds, so 60000 and 30000 split the width
                        // 2:1; the 6-point minimum keeps a tiny share visible. The filter above
                        // already excluded null, so the assertion holds.
                        flex(segment.value.milliseconds!!.toFloat()); minWidth(6f); height(10f); borderRadius(5f)
                        backgroundColor(timeColor(segment.index, dark))
                        // This index counts only kept segments, so the 2-point gap falls between
                        // visible pieces and never before the first.
                        if (index > 0) marginLeft(2f)
                    }
                }
            }
        }
        // Each legend entry is a dot in the bar colour plus title and formatted duration, wrapping
        // onto new lines when the row fills.
        if (dark) View {
            attr { flexDirectionRow(); flexWrapWrap(); marginTop(10f) }
            segments.forEach { segment ->
                View {
                    attr { flexDirectionRow(); alignItemsCenter(); marginRight(16f); marginBottom(4f) }
                    View { attr { size(8f, 8f); borderRadius(4f); backgroundColor(timeColor(segment.index, true)); marginRight(6f) } }
                    Text {
                        attr {
                            text("${segment.value.title} ${parentDuration(segment.value.milliseconds)}")
                            fontSize(12f); fontFamily("PlusJakartaSans-Regular"); color(Color(0xBFFFFFFF))
                        }
                    }
                }
            }
        }
    }
}

fun ViewContainer<*, *>.parentStatisticsSection(title: String) {
    Text {
        attr {
            text(title); fontSize(13f); fontFamily("PlusJakartaSans-Bold"); fontWeightBold()
            color(Design.parentSoft); marginLeft(4f); marginTop(32f); marginBottom(10f)
        }
    }
}

/**
 * Unlike the bar, lists every category, dimming empty ones instead of hiding them.
 */
fun ViewContainer<*, *>.parentTimeDistribution(totals: JSONObject) {
    val segments = parentTimeSegments(totals)
    parentPanel {
        View {
            attr { padding(16f) }
            View { attr { marginBottom(16f) }; parentTimeBar(totals) }
            segments.forEachIndexed { index, segment ->
                val recorded = (segment.milliseconds ?: 0L) > 0L
                View {
                    attr {
                        flexDirectionRow(); alignItemsCenter()
                        // Padding centres the dividers between rows: the first row has no top
                        // padding, and position 3 has no bottom padding and no divider after it.
                        paddingTop(if (index == 0) 0f else 12f)
                        paddingBottom(if (index != 3) 12f else 0f)
                        accessibility("${segment.title}，${parentDuration(segment.milliseconds)}，${parentTimePercent(segment, segments)}")
                    }
                    View {
                        attr {
                            // Picked by unfiltered position, so the dot matches the bar segment of
                            // the same category.
                            size(10f, 10f); borderRadius(5f); backgroundColor(timeColor(index, false))
                            opacity(if (recorded) 1f else 0.3f); marginRight(12f)
                        }
                    }
                    Text {
                        attr {
                            text(segment.title); fontSize(15f); fontFamily("PlusJakartaSans-SemiBold")
                            fontWeightBold(); color(if (recorded) Design.parentInk else Design.parentFaint); flex(1f)
                        }
                    }
                    Text {
                        attr {
                            text(parentDuration(segment.milliseconds)); fontSize(15f)
                            fontFamily(if (recorded) "PlusJakartaSans-Bold" else "PlusJakartaSans-Regular")
                            color(if (recorded) Design.parentInk else Design.parentFaint)
                            if (recorded) fontWeightBold()
                        }
                    }
                    Text {
                        attr {
                            // The full list is passed so the percentage can be relative to all
                            // categories; the fixed 40-point width keeps this column aligned.
                            text(parentTimePercent(segment, segments)); fontSize(12f)
                            fontFamily("PlusJakartaSans-Regular"); color(Design.parentFaint)
                            width(40f); textAlignRight()
                        }
                    }
                }
                if (index < 3) View {
                    attr { height(1f); backgroundColor(Design.parentMintSoft) }
                }
            }
        }
    }
}

/**
 * Returns early with no days; metric is the toggle index handed to amount and description, and a
 * month period tightens spacing and thins the labels.
 */
fun ViewContainer<*, *>.parentDailyTrend(history: LearningParentHistory) {
    val days = history.trendDays
    if (days.isEmpty()) return
    val metric = history.trendMetric
    val selected = history.trendSelection
    val month = history.period == "month"
    // Floored at 1 so the height division below cannot divide by zero when every amount is 0.
    val max = days.maxOf { it.amount(metric) }.coerceAtLeast(1L)
    val chartHeight = 112f
    View {
        attr { marginTop(24f) }
        View {
            attr { flexDirectionRow(); alignItemsCenter(); marginLeft(4f); marginRight(4f); marginBottom(10f) }
            Text {
                attr {
                    text("每日趋势"); fontSize(13f); fontFamily("PlusJakartaSans-Bold")
                    fontWeightBold(); color(Design.parentSoft); flex(1f)
                }
            }
            View {
                attr { flexDirectionRow(); borderRadius(20f); padding(2f); backgroundColor(Color.WHITE) }
                // The pill's position doubles as the metric value, so tapping the second pill
                // calls trendMetric(1).
                listOf("使用时长", "作答题次").forEachIndexed { index, label ->
                    View {
                        attr {
                            paddingLeft(12f); paddingRight(12f); minHeight(28f); borderRadius(14f); allCenter()
                            backgroundColor(if (metric == index) Design.parentDeep else Color.TRANSPARENT)
                            accessibility(label)
                        }
                        uiText(this, label, 12f, if (metric == index) Color.WHITE else Design.parentSoft, true)
                        event { click { history.trendMetric(index) } }
                    }
                }
            }
        }
        parentPanel {
            View {
                attr { padding(16f) }
                val selectedDay = days.firstOrNull { it.day == selected }
                // Day keys are compared as strings, so this relies on them sorting
                // chronologically; a later day, an unrecorded one, or a selection absent from days
                // cannot be opened.
                val openable = selectedDay?.recorded == true && selected <= history.today
                View {
                    attr { flexDirectionRow(); minHeight(20f); alignItemsCenter() }
                    Text {
                        attr {
                            text(parentShortDate(selected)); fontSize(13f); fontFamily("PlusJakartaSans-Bold")
                            fontWeightBold(); color(Design.parentSoft); flex(1f)
                        }
                    }
                    View {
                        attr {
                            minHeight(32f); justifyContentCenter()
                            accessibility(if (openable) "查看这天" else selectedDay?.description(metric, history.today).orEmpty())
                        }
                        // The open hint is appended only when a tap will act; the click handler
                        // checks the same flag.
                        val label = (selectedDay?.description(metric, history.today).orEmpty()) +
                            (if (openable) " · 查看这天" else "")
                        uiText(this, label, 13f, if (openable) Design.parent else Design.parentFaint, openable)
                        event {
                            click {
                                if (openable) {
                                    history.trendOpen()
                                }
                            }
                        }
                    }
                }
                View {
                    attr { flexDirectionRow(); height(chartHeight); marginTop(12f) }
                    days.forEachIndexed { index, day ->
                        View {
                            attr {
                                flex(1f); height(chartHeight); justifyContentFlexEnd()
                                if (index > 0) marginLeft(if (month) 3f else 8f)
                                accessibility("${parentShortDate(day.day)}，${day.description(metric, history.today)}")
                            }
                            val amount = day.amount(metric)
                            // Height is the day's share of the largest day over 112 points: max
                            // 3600000 and amount 900000 give 0.25 × 112 = 28, while amount 10000
                            // gives about 0.3 and is raised to 6. Zero days get a 4-point stub.
                            val barHeight = if (amount > 0L) {
                                ((amount.toDouble() / max) * chartHeight).toFloat().coerceAtLeast(6f)
                            } else 4f
                            View {
                                attr {
                                    height(barHeight); borderRadius(if (month) 3f else 6f)
                                    backgroundColor(
                                        if (amount > 0) {
                                            if (day.day == selected) Design.parentDeep else Color(0x733D4BA0)
                                        } else Design.parentPaper
                                    )
                                    opacity(if (day.day > history.today) 0.6f else 1f)
                                }
                            }
                            // A tap anywhere in the column selects the day, not just on the bar.
                            event { click { history.trendSelect(day.day) } }
                        }
                    }
                }
                View {
                    attr { flexDirectionRow(); marginTop(8f) }
                    days.forEachIndexed { index, day ->
                        val date = day.day.takeLast(2).toIntOrNull() ?: 0
                        // Month view labels only the 1st and multiples of 5 to avoid crowding
                        // narrow columns.
                        val label = if (month) {
                            if (date == 1 || date % 5 == 0) date.toString() else ""
                        } else {
                            // The list starts at Monday, so a learningWeekday result of n picks
                            // entry n − 1; null falls back to the first entry.
                            listOf("一", "二", "三", "四", "五", "六", "日")[(learningWeekday(day.day) ?: 1) - 1]
                        }
                        View {
                            attr {
                                flex(1f); height(16f); if (index > 0) marginLeft(if (month) 3f else 8f)
                            }
                            Text {
                                attr {
                                    // The -6 insets let a label extend 6 points past each side of
                                    // its column, so two-digit numbers fit narrow month columns.
                                    positionAbsolute(); left(-6f); right(-6f); text(label); lines(1); fontSize(11f)
                                    fontFamily(
                                        if (day.day == history.today) {
                                            "PlusJakartaSans-ExtraBold"
                                        } else {
                                            "PlusJakartaSans-Regular"
                                        }
                                    )
                                    textAlignCenter()
                                    color(if (day.day == history.today) Design.parentInk else Design.parentFaint)
                                    if (day.day == history.today) {
                                        fontWeightBold()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats a day key as month and date in Chinese, returning the key unchanged when ParentDay.parse
 * gives null.
 */
fun parentShortDate(day: String): String = ParentDay.parse(day)?.let {
    "${it.month}月${it.date}日"
} ?: day
