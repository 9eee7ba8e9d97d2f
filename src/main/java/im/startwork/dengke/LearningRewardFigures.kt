/*
 * Summarizes one day's reward activity as three counts (points earned, minutes redeemed and other
 * rewards) and turns them into short Chinese display strings. today builds the counts from the
 * state's orders, and read rebuilds them from a stored object with the same field names. Both
 * return null when every count is zero. exchangeParts decides how the redemption is shown, and
 * exchangeValue and quietLine are built from it.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

data class LearningRewardFigures(
    val earnedPoints: Int,
    val redeemedMinutes: Int,
    val otherRewards: Int,
) {
    val hasAny: Boolean
        get() = earnedPoints > 0 || redeemedMinutes > 0 || otherRewards > 0

    /**
     * trimEnd drops the trailing space when the unit is empty, so the fallback part gives "还没换"
     * rather than "还没换 ".
     */
    val exchangeValue: String
        get() = exchangeParts.joinToString(" ") { "${it.first} ${it.second}".trimEnd() }

    val exchangeLabel: String
        get() = if (redeemedMinutes <= 0 && otherRewards > 0) "换了奖励" else "换走时间"

    val exchangeParts: List<Pair<String, String>>
        get() = when {
            // Redemptions of 60 minutes or more are split into hours and leftover minutes: 135
            // gives 2 小时 15 分, while 120 gives only 2 小时.
            redeemedMinutes >= 60 -> buildList {
                add((redeemedMinutes / 60).toString() to "小时")
                if (redeemedMinutes % 60 > 0) add((redeemedMinutes % 60).toString() to "分")
            }
            redeemedMinutes > 0 -> listOf(redeemedMinutes.toString() to "分钟")
            // Minutes take precedence, so other rewards are shown only when no minutes were
            // redeemed.
            otherRewards > 0 -> listOf(otherRewards.toString() to "份")
            else -> listOf("还没换" to "")
        }

    /**
     * Only the nonzero parts are joined with " · ", and the result is empty when all three counts
     * are zero.
     */
    val quietLine: String
        get() = listOf(
            "得到 $earnedPoints 分".takeIf { earnedPoints > 0 },
            "换走 $exchangeValue".takeIf { redeemedMinutes > 0 },
            "换了 $otherRewards 份奖励".takeIf { otherRewards > 0 },
        ).filterNotNull().joinToString(" · ")

    companion object {
        fun today(points: Int, state: JSONObject, day: String): LearningRewardFigures? {
            var minutes = 0
            var other = 0
            for (order in state.objects("orders")) {
                // Cancelled orders and orders whose createdAt falls on another day are skipped.
                if (order.optString("status") == "cancelled" ||
                    shanghaiDay(order.optString("createdAt")) != day
                ) continue
                // Minutes come from the first reward kind that carries them, falling back to TV minutes.
                val orderMinutes = listOf("switchCode", "appTime", "netTime", "hook")
                    .mapNotNull { order.optJSONObject(it)?.opt("minutes")?.toString()?.toIntOrNull() }
                    .firstOrNull()
                    ?: order.optInt("tvMinutes")
                // An order without positive minutes counts as other rewards, using its quantity,
                // which defaults to 1.
                if (orderMinutes > 0) minutes += orderMinutes
                else other += order.optInt("quantity", 1)
            }
            val figures = LearningRewardFigures(points, minutes, other)
            // Points alone are enough to return figures.
            return figures.takeIf { it.hasAny }
        }

        fun read(value: JSONObject?): LearningRewardFigures? {
            if (value == null) return null
            return LearningRewardFigures(
                value.optInt("earnedPoints"),
                value.optInt("redeemedMinutes"),
                value.optInt("otherRewards"),
            ).takeIf { it.hasAny }
        }
    }
}
