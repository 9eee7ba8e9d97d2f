package im.startwork.dengke

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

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
                reportStatistic(staySeconds?.let { periodDurationParts(it) } ?: listOf("" to ""), "")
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
