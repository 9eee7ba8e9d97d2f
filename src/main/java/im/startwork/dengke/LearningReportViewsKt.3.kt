package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import kotlin.math.max

private fun ViewContainer<*, *>.reportStatistic(
    parts: List<Pair<String, String>>,
    label: String,
    large: Boolean,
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
