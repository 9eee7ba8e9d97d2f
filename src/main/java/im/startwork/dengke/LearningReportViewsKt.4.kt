/*
 * Builds two pieces of a learning report from JSON records: a card showing how far each course
 * activity has been completed, and a time section with a donut chart beside a legend.
 * reportTimeParts decides the time slices. reportTimeOnTop uses it to decide whether the time
 * section appears, and reportTimeHero uses it to draw the section. The donut and the legend both
 * pick colours by slice index from reportTimePalette, so the two stay matched.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.View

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
