/*
 * Turns a membership status object (its children, seats, trial and offers) into the Chinese
 * labels, summaries and card texts a parent screen shows. Date helpers map ISO instants to
 * Shanghai calendar days. The per-child line, the summary and the solo card all reuse the same
 * trial checks, seat counts and renewal test, so changing one of those helpers changes every label
 * built on it. Offer helpers name and describe purchasable plans from their day count, and a price
 * helper formats amounts given in fen.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private const val androidRewardNotice = "受安卓系统限制，开通会员后，兑兑题也无法锁定这台设备上的其他 App。搭配兑兑题路由器，孩子可以用积分兑换联网设备的上网时间。也可以由家长设置线下奖励，孩子兑换后由家长兑现。"

/**
 * Accepts the literal prefix DDT followed by exactly 32 lowercase hex characters.
 */
internal val membershipOrderID = Regex("DDT[a-f0-9]{32}")

fun membershipDayText(instant: String): String? {
    // Returns null when the instant cannot be mapped to a Shanghai day or parsed, so callers drop
    // the date text.
    val value = shanghaiDay(instant)?.let(ParentDay::parse) ?: return null
    // 以 16:00Z（上海零点）结尾的时刻按前一个上海日历日显示。
    val listedDay = if (Regex("""T16:00:00(?:\.0+)?Z$""").containsMatchIn(instant)) {
        // If shifting back a day fails, the unshifted day is kept rather than losing the date.
        value.shift(-1) ?: value
    } else {
        value
    }
    return "${listedDay.year}年${listedDay.month}月${listedDay.date}日"
}

// 只有进行中的试用才返回距离结束日的天数（1 到 91 天内）。
fun membershipTrialDaysLeft(status: JSONObject, today: String): Int? {
    val trial = status.optJSONObject("trial") ?: return null
    if (!trial.optBoolean("active")) return null
    val endDay = shanghaiDay(trial.optString("endsAt"))?.let(ParentDay::parse) ?: return null
    val todayDay = ParentDay.parse(today) ?: return null
    // Steps forward one day at a time and returns the first offset that lands on the end day. An
    // end day equal to today, in the past, or more than 91 days away yields null; an end two days
    // after today gives 2.
    for (days in 1..91) if (todayDay.shift(days) == endDay) return days
    return null
}

fun membershipCollapsesRenewalOptions(status: JSONObject, today: String): Boolean {
    // The cutoff is Shanghai midnight 15 days after today. Renewal options collapse only when
    // every child is lifetime, or is a member whose memberUntil lies strictly past that moment. No
    // children, or an unparseable today, gives false.
    val cutoffDay = ParentDay.parse(today)?.shift(15) ?: return false
    val cutoffMillis = practiceTimestampMillis("${cutoffDay}T00:00:00+08:00")
    val children = status.objects("children")
    return children.isNotEmpty() && children.all { child ->
        child.optBoolean("lifetime") || (
            child.optString("access") == "member" &&
                practiceTimestampMillis(child.optString("memberUntil")) > cutoffMillis
            )
    }
}

private fun membershipActiveTrial(status: JSONObject, today: String): JSONObject? {
    val trial = status.optJSONObject("trial") ?: return null
    if (!trial.optBoolean("active")) return null
    val endDay = shanghaiDay(trial.optString("endsAt")) ?: return null
    // The trial stays active while today sorts before the end day as a string. An empty today
    // skips the date check and keeps any trial flagged active.
    return trial.takeIf { today.isEmpty() || today < endDay }
}

private fun membershipRenewingSeat(child: JSONObject, status: JSONObject): Boolean =
    child.optString("source") == "subscription" &&
        (status.optJSONObject("seats")?.optBoolean("renewing", true) ?: true)

fun membershipChildLine(child: JSONObject, status: JSONObject, today: String): String {
    if (child.optBoolean("lifetime")) return "终身会员"
    return when (child.optString("access")) {
        "member" -> {
            val day = membershipDayText(child.optString("memberUntil"))
            when {
                // The renewing wording takes priority over the plain member-until wording, with or
                // without a date.
                membershipRenewingSeat(child, status) && day != null -> "按月订阅，本期到 $day"
                membershipRenewingSeat(child, status) -> "按月订阅"
                day != null -> "会员到 $day"
                else -> "会员"
            }
        }
        "trial" -> {
            // 能算出剩余天数时显示天数；试用仍有效时只显示试用中，否则显示未开通。
            membershipTrialDaysLeft(status, today)?.let { "免费试用中，还剩 $it 天" }
                ?: if (membershipActiveTrial(status, today) != null) "免费试用中" else "还没有开通会员"
        }
        "expired" -> "还没有开通会员"
        else -> "现在免费使用"
    }
}

fun membershipSummary(status: JSONObject, today: String): String {
    val children = status.objects("children")
    val activeTrial = membershipActiveTrial(status, today)
    // A child needs a seat when expired, or when listed as trial but no trial is still active.
    val needsSeat = children.count { child ->
        child.optString("access") == "expired" ||
            (child.optString("access") == "trial" && activeTrial == null)
    }
    // Checks run in priority order: unopened children, then unassigned seats that an unseated
    // child could take, then all members, then an active trial, and otherwise the member count or
    // an empty string.
    if (needsSeat > 0) return if (children.size == 1) "未开通" else "$needsSeat 人未开通"
    if (membershipUnassignedSeats(status) > 0 && membershipUnseatedChildren(status).isNotEmpty()) return "有席位待分配"
    val members = children.count { it.optString("access") == "member" }
    if (children.isNotEmpty() && members == children.size) return "已开通"
    if (activeTrial != null && children.any { it.optString("access") == "trial" }) {
        return membershipTrialDaysLeft(status, today)?.let { "试用还剩 $it 天" } ?: "免费试用中"
    }
    return if (members > 0) "$members 人已开通" else ""
}

// 非会员或期限未知时返回 null。
fun membershipTier(child: JSONObject): Triple<String, String, Boolean>? {
    if (child.optString("access") != "member") return null
    // Lifetime is checked before the term switch, so a lifetime flag overrides any term. The third
    // value is false only for monthly terms.
    if (child.optBoolean("lifetime") || child.optString("term") == "lifetime") {
        return Triple("终身会员", "终身", true)
    }
    return when (child.optString("term")) {
        "month", "subscription" -> Triple("月度会员", "月度", false)
        "year" -> Triple("年度会员", "年度", true)
        "threeYear" -> Triple("3 年会员", "3 年", true)
        "fiveYear" -> Triple("5 年会员", "5 年", true)
        else -> null
    }
}

// 会员的年度及多年期限显示具体档次，其余显示通用的创始会员。
fun membershipFounderBadge(child: JSONObject): String? {
    if (!strings(child, "honors").contains("founder")) return null
    return when {
        child.optString("access") == "member" && child.optString("term") == "year" -> "创始年度会员"
        child.optString("access") == "member" && child.optString("term") == "threeYear" -> "创始 3 年会员"
        child.optString("access") == "member" && child.optString("term") == "fiveYear" -> "创始 5 年会员"
        else -> "创始会员"
    }
}

fun membershipSoloCard(
    status: JSONObject,
    today: String,
    requiresCourseMembership: Boolean = false
): Pair<String, String>? {
    val child = status.objects("children").singleOrNull() ?: return null
    // Only a single child with at most one seat in total and no unassigned seats gets a solo card;
    // otherwise the result is null.
    if ((status.optJSONObject("seats")?.optInt("total") ?: 0) > 1 || membershipUnassignedSeats(status) > 0) return null
    if (child.optBoolean("lifetime")) return "终身会员" to "长期有效"
    val unopened = if (requiresCourseMembership) "开通会员后即可进入课程学习" else "开通会员后即可开始计分挑战"
    return when (child.optString("access")) {
        "member" -> (membershipTier(child)?.first ?: "会员已生效") to buildString {
            val day = membershipDayText(child.optString("memberUntil"))
            if (membershipRenewingSeat(child, status)) {
                append(day?.let { "按月订阅，本期到 $it" } ?: "按月订阅")
            } else {
                day?.let { append("会员到 $it") }
            }
        }
        "trial" -> {
            val active = membershipActiveTrial(status, today) != null
            // This returns from the whole function, so an ended trial shows the same unopened card
            // as an expired child.
            if (!active) return "未开通" to unopened
            val left = membershipTrialDaysLeft(status, today)
            val headline = left?.let { "免费试用中，还剩 $it 天" } ?: "免费试用中"
            headline to buildString {
                membershipTrialDetail(status, today)?.let { append(it).append("；") }
                append("到期后开通会员，才能开始新的计分挑战")
            }
        }
        "expired" -> "未开通" to unopened
        else -> "现在免费使用" to ""
    }
}

fun membershipTrialDetail(status: JSONObject, today: String): String? {
    // Detail text appears only when the status is marked required and at least one child is on
    // trial.
    if (!status.optBoolean("required") || status.objects("children").none { it.optString("access") == "trial" }) return null
    val trial = membershipActiveTrial(status, today) ?: return null
    val endsAt = membershipDayText(trial.optString("endsAt")) ?: return null
    return "可以用到 $endsAt"
}

fun membershipUnassignedSeats(status: JSONObject): Int =
    status.optJSONObject("seats")?.optInt("unassigned") ?: 0

// 还不是会员、且带有 childID 的孩子。
fun membershipUnseatedChildren(status: JSONObject): List<JSONObject> =
    status.objects("children").filter { it.optString("access") != "member" && it.optString("childID").isNotEmpty() }

private fun membershipOfferYears(offer: JSONObject): Int? {
    val days = offer.optInt("days")
    // Offers of 1000 days or more are counted in whole years, rounding at about half a year. For
    // example, 1095 days gives (1095+182)/365 = 3 and 1825 gives 5. Shorter offers give null.
    return if (days >= 1000) (days + 182) / 365 else null
}

fun membershipOfferName(offer: JSONObject): String {
    val days = offer.optInt("days")
    // Lifetime is checked before the multi-year case, which is checked before yearly. So 360 to
    // 999 days reads as yearly and 28 to 31 days as monthly.
    return when {
        offer.optBoolean("lifetime") -> "终身"
        membershipOfferYears(offer) != null -> "创始 ${membershipOfferYears(offer)} 年"
        days >= 360 -> "按年"
        days in 28..31 -> "按月"
        else -> "$days 天"
    }
}

fun membershipOfferLine(offer: JSONObject): String {
    val days = offer.optInt("days")
    return when {
        offer.optBoolean("soldOut") -> "已售罄"
        offer.optBoolean("lifetime") -> "一次付清，没有到期时间"
        membershipOfferYears(offer) != null -> buildString {
            append("一次付 ${membershipOfferYears(offer)} 年，到期不自动扣款")
            // A positive remaining count is shown instead of the limited note.
            if (offer.optInt("remaining") > 0) append("，仅剩 ${offer.optInt("remaining")} 份")
            else if (offer.optBoolean("limited")) append("，限量发售")
        }
        days >= 360 -> "一次付一年，到期不自动扣款"
        else -> "一次付 $days 天，到期不自动扣款"
    }
}

fun membershipPrice(fen: Long): String {
    val yuan = fen / 100
    val cents = fen % 100
    // For example, 1999 fen gives ¥19.99, 1505 gives ¥15.05 thanks to the padding, and 1500 drops
    // the decimals to give ¥15.
    return "¥$yuan${if (cents == 0L) "" else ".${cents.toString().padStart(2, '0')}"}"
}

fun monthlyPurchaseLabel(child: JSONObject): String {
    // A missing or non-string memberUntil, like an empty one, selects the first-purchase wording.
    val until = child.opt("memberUntil") as? String
    return if (until.isNullOrEmpty()) "购买 30 天" else "再买 30 天"
}
