/*
 * Builds the repeated-mistakes section of a learning report as Kuikly views from a report JSON
 * object. reportRepeated reads the "repeatedMistakes" array and writes a heading and a summary. It
 * then draws one card per mistake listing its attempts, and each attempt gets a label from
 * reportActivityTitle. Expansion state belongs to the caller: the expanded set is passed in, and
 * taps only call toggle with "mistakes" or "attempts:<index>". What is shown therefore changes
 * only when a different set is passed. In sharing mode everything is shown and no toggles are
 * drawn.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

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
