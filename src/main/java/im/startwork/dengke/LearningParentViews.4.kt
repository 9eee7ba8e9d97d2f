/*
 * Builds the parents' family-points panel from a LearningFamilyPointHistory: a balance card with a
 * top-up action, a pages summary, an explanation that can be expanded, a list of transaction and
 * scan records, and status hints. Every branch reads the history's wallet, entries, nextCursor,
 * loading, showsDetails and error fields. User actions go back through the history's
 * toggleDetails, more and refresh methods, or through the caller's topUp callback. The wallet JSON
 * decides the layout: enabled shows the full panel, present but disabled shows a short notice, and
 * null shows only the loading or error hints.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ImageSpan
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Extension on any container, so the caller decides where the panel sits. topUp is only invoked
 * from the top-up button's click handler; this function holds no state of its own.
 */
private fun ViewContainer<*, *>.renderFamilyPointHistory(
    history: LearningFamilyPointHistory,
    topUp: () -> Unit,
) {
    val wallet = history.wallet
    // The full panel needs both a wallet and its "enabled" flag. A disabled wallet falls to the
    // else-if notice below, and a null wallet renders nothing here.
    if (wallet != null && wallet.optBoolean("enabled")) {
        View {
            attr {
                marginTop(8f)
                borderRadius(22f)
                backgroundColor(Color.WHITE)
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                    padding(16f)
                }
                View {
                    attr {
                        flex(1f)
                        // The label and the balance are merged into one accessibility string so a
                        // screen reader reads them as a single phrase rather than as separate text
                        // nodes.
                        accessibility("可用余额 ${wallet.optLong("balance")} 兑兑点")
                    }
                    uiText("可用余额", 12.5f, Design.parentSoft)
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsFlexEnd()
                            marginTop(4f)
                        }
                        // The balance is shown as the whole number from optLong, with the unit
                        // text placed beside it.
                        uiText(wallet.optLong("balance").toString(), 32f, Design.parentInk, true)
                        Text {
                            attr {
                                text("点")
                                fontSize(15f)
                                fontWeightSemiBold()
                                color(Design.parentSoft)
                                marginLeft(4f)
                                marginBottom(4f)
                            }
                        }
                    }
                }
                View {
                    attr {
                        minHeight(44f)
                        marginLeft(12f)
                        paddingLeft(14f)
                        paddingRight(16f)
                        flexDirectionRow()
                        alignItemsCenter()
                        borderRadius(22f)
                        backgroundColor(Design.parentDeep)
                        accessibility("充值兑兑点")
                        accessibilityRole(AccessibilityRole.BUTTON)
                    }
                    symbol(
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==",
                        16f,
                        Color.WHITE,
                    )
                    Text {
                        attr {
                            text("充值")
                            fontSize(14f)
                            fontWeightSemiBold()
                            color(Color.WHITE)
                            marginLeft(4f)
                        }
                    }
                    // The click is attached to the whole pill, so tapping the icon or the label
                    // both call the caller's topUp.
                    event {
                        click {
                            topUp()
                        }
                    }
                }
            }
            pointRowDivider()
            // Combines the monthly free pages and the purchased pages that remain into one line
            // passed to the card below.
            val pointsSummary = "本月赠送还剩 ${wallet.optInt("monthlyPagesRemaining")} 页 · 已购还剩 ${wallet.optInt("purchasedPagesRemaining")} 页"
            val packPoints = wallet.optInt("packPoints")
            val packPages = wallet.optInt("packPages")
            // The exchange rate is quoted only when both numbers are positive. For example,
            // packPoints 5 and packPages 100 give the sentence with 5 and 100; if either is 0 the
            // generic wording is used.
            val packHint = if (packPoints > 0 && packPages > 0) {
                "页数不足时，$packPoints 点可换 $packPages 页。"
            } else {
                "页数不足时，可用兑兑点购买。"
            }
            // Empty unless the wallet reports "scanning"; the empty string is passed through to
            // the card unchanged.
            val scanText = if (wallet.optBoolean("scanning")) {
                "正在识别资料，结算后会显示扫描记录。"
            } else {
                ""
            }
            renderFamilyPointHistoryCard(packHint, scanText, pointsSummary)
        }
        View {
            attr {
                marginTop(10f)
                paddingLeft(4f)
                paddingRight(4f)
            }
            // One flag drives the toggle word, the arrow image and whether the bullet list below
            // is rendered, so these three always agree.
            val toggleLabel = if (history.showsDetails) "收起" else "了解更多"
            RichText {
                attr {
                    minHeight(32f)
                    fontSize(12.5f)
                    lineSpacing(3f)
                    color(Design.parentSoft)
                    // The accessibility text repeats the explanation with the toggle word in
                    // front, so the button announces its action first.
                    accessibility("$toggleLabel，兑兑点是全家共用的付费点数，1 点对应 1 元，可用于扫描学习资料和购买课程。")
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                Span {
                    text("兑兑点是全家共用的付费点数，1 点对应 1 元，可用于扫描学习资料和购买课程。")
                }
                Span {
                    text(" $toggleLabel ")
                    fontWeight600()
                    color(Design.parent)
                }
                ImageSpan {
                    src(
                        if (history.showsDetails) {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACHElEQVR4nO3Q7W0bMRCE4Z0K4nSQzsJU4KSCJB3IFZAszRXYHcgj2AT8RY98H6RgzAMs9o90t/ci7EMOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4ECCAwkOJDiQ4EDCRQQ6Ho9XXH85KR4VAH+4p7uUQJkrxUunSL+4pwJnqk6cZnokcKYRcZqpkcCZ4sw4zbRI4Az3yTjNlEjgDLUwTjM8EjjDnBGnck5+cnqGRgJniHPiAEhB/G2JC4kEzu74wZkrRV/FU5yG/ynxAZHA2RU/NHOl6Kt4Fafhf0tMjgTObviBmStFX0UnTsNnlJgYCZxd8MMyV4q+ChGn4bNKTIoEzub4QZkrRV/FmXEaPrPEhEjgbIofkrlS9FV8Mk7DZ5cYHAmczfADMleKvoqFcRq+o8TASOBsgodnrhR9FSvjNHxXiUGRwFmNB2euFH0VG8Vp+M4SAyKBswoPzVwp+io2jtPw3SV2jgTOYjzwwHXN6anYKU7DG0p8HOmGN/zmXmRtoDuuK857KnaO0/COEv1I97zjO/ciawPdc33jvFYxKE7DW0q8H+kWwI9YCJzFeNSB65rzXMXgOA3vKfE20n8A/2KhVYFOeNQpUopHhzXHbGHre1YH+uocSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEB+fAyUlIRhc6AAAAAElFTkSuQmCC"
                        } else {
                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACK0lEQVR4nO3YwXHUQBCF4X4RYDIgM4YIDBFgMjARzExoRIAzMK9rL0B59q0lzWgP76vq6otXav1HI+wqBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgYVeg19fXB67vnBIXDcA37lPMuGdvoGeuR87f8qgv3MvxnspV4l8/ec9X7k3A2YwH/eZ64PxveSTe8lac9MJbPnJvAs5mPOqF6wPnLcsi8Y5RnPQLwKfYCJzNeNgz1yNnZHok3nAtTvoB4Ck2AmcXHtgi4jNnZFokvrtylRjrAErsAM5uPLTF4kh8Z+UqMdaxM04C5xA8uMWiSHxX5Sox1nFAnATOYXh4i8mR+I7KVWKs46A4CZxD8QNaTIrEZ1euEmMdB8ZJ4ByOH9Li4Eh8ZuUqMdZxcJwEzhT8oBYHReKzKleJsY4JcRI40/DDWuyMxGdUrhJjHZPiJHCm4ge22BiJv61cJcY6JsZJ4EzHD23xzkj8TeUqMdYxOU4CZwl+cIsbI/FvK1eJsY4FcRI4y/DDW4hIcVFirGNRnLQ0ULoh0jUdC+Ok5YHSxkgdi+OkUwKld0bqOCFOOi1QujFSx0lx0qmBkojUcWKcdHqgNIjUcXKcdBeBEiPlv29LXDwzzlPcgbsJdK8cSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYEEBxIcSHAgwYGEP3T7yUmzxGZpAAAAAElFTkSuQmCC"
                        },
                    )
                    size(10f, 10f)
                    tintColor(Design.parent)
                }
                // The click sits on the whole rich text, not just the toggle span, so tapping
                // anywhere in the sentence flips showsDetails.
                event {
                    click {
                        history.toggleDetails()
                    }
                }
            }
            // The bullet rows exist only while expanded; collapsing removes them instead of hiding
            // them.
            if (history.showsDetails) {
                listOf(
                    "在 App 里充值，到账后全家共用。",
                    "扫描学习资料时，先用本月赠送的页数，再用已购页数。已购页数可以留到下个月用。",
                    "购买课程：“选择课程”里标有点数的课程可以用兑兑点买，买一次，家里的学员都能安排学习。",
                    "以后还会支持更多用途。",
                    "学员的学习积分是另一回事：靠学习获得，用来兑换奖励，和兑兑点分开记。",
                ).forEach { line ->
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsFlexStart()
                            marginTop(6f)
                        }
                        View {
                            attr {
                                size(4f, 4f)
                                borderRadius(2f)
                                backgroundColor(Design.parentFaint)
                                marginTop(7f)
                                marginRight(8f)
                            }
                        }
                        Text {
                            attr {
                                text(line)
                                fontSize(12.5f)
                                lineSpacing(3f)
                                color(Design.parentSoft)
                                flex(1f)
                            }
                        }
                    }
                }
            }
        }
        View {
            attr {
                marginTop(28f)
                marginBottom(10f)
                marginLeft(4f)
            }
            uiText("交易与扫描记录", 13f, Design.parentSoft, true)
        }
        View {
            attr {
                borderRadius(22f)
                backgroundColor(Color.WHITE)
            }
            // The empty message appears only once loading has finished, so an in-flight first load
            // does not flash "no records".
            if (history.entries.isEmpty() && !history.loading) {
                View {
                    attr {
                        padding(28f)
                        allCenter()
                    }
                    uiText("还没有交易或扫描记录", 14f, Design.parentSoft)
                }
            }
            history.entries.forEachIndexed { index, value ->
                val entry = value as JSONObject
                // A divider goes before every row except the first, which gives n-1 dividers for n
                // rows.
                if (index > 0) pointRowDivider()
                val kind = entry.optString("kind")
                // The label is chosen by "kind". A course purchase uses its title when it is not
                // blank (title X gives 购买《X》) and otherwise the generic course label; unknown
                // kinds fall back to the generic transaction label.
                val label = when (kind) {
                    "course" -> entry.optString("courseTitle").takeIf { it.isNotBlank() }?.let { "购买《$it》" } ?: "购买课程"
                    "scan" -> "购买扫描包"
                    "scan_usage" -> "扫描学习资料"
                    "alipay_topup" -> "支付宝充值"
                    "wechat_topup" -> "微信支付充值"
                    "apple_topup" -> "Apple 内购充值"
                    "topup_refund" -> "充值退款"
                    "gift_revoke" -> "赠送撤回"
                    "gift" -> "赠送兑兑点"
                    "topup" -> "充值兑兑点"
                    else -> "兑兑点交易"
                }
                // These kinds subtract points. "scan_usage" is deliberately not in the set,
                // because it is shown with its own zero-point text.
                val debits = setOf("scan", "course", "topup_refund", "gift_revoke")
                val isDebit = kind in debits
                // Only numeric values are used, and a trailing ".0" is stripped. 12 and 12.0 both
                // give "12", 12.5 stays "12.5", and a missing or non-numeric value becomes an
                // empty string.
                val points = entry.opt("points")?.let { (it as? Number)?.toString()?.removeSuffix(".0") }.orEmpty()
                // Order matters: scan_usage is checked before the empty test, so it always shows
                // zero points. Other rows with no points show nothing, debits get a minus sign and
                // everything else gets a plus.
                val pointDelta = when {
                    kind == "scan_usage" -> "扣 0 点"
                    points.isEmpty() -> ""
                    isDebit -> "−$points 点"
                    else -> "+$points 点"
                }
                // Colour follows the same split. Scan usage is muted, debits use the ink colour,
                // and credits use the accent colour.
                val pointColor = when {
                    kind == "scan_usage" -> Design.parentSoft
                    isDebit -> Design.parentInk
                    else -> Design.parent
                }
                // Only page counts above zero are kept. For example, monthly 2 and purchased 5
                // give "赠送 2 页 · 已购 5 页", monthly 3 and purchased 0 give just "赠送 3 页", and both
                // zero give "" so the line is skipped.
                val pageParts = listOf(
                    "赠送" to entry.optInt("monthlyPagesUsed"),
                    "已购" to entry.optInt("purchasedPagesUsed"),
                ).filter { it.second > 0 }.joinToString(" · ") { (name, pages) -> "$name $pages 页" }
                // The "at" value is passed to rewardLocalTime; if that returns an empty string,
                // the time line is skipped below.
                val time = rewardLocalTime(entry.optString("at"))
                // A refund note appears only for "full" or "partial"; any other value adds
                // nothing.
                val refund = when (entry.optString("refund")) {
                    "full" -> "已退款"
                    "partial" -> "部分退款"
                    else -> ""
                }
                View {
                    attr {
                        flexDirectionRow()
                        paddingLeft(16f)
                        paddingRight(16f)
                        paddingTop(10f)
                        paddingBottom(10f)
                        minHeight(56f)
                        alignItemsFlexStart()
                        // Empty pieces are dropped before joining with a comma, so the spoken row
                        // has no blank gaps.
                        accessibility(listOf(label, pageParts, time, pointDelta, refund).filter { it.isNotEmpty() }.joinToString("，"))
                    }
                    View {
                        attr {
                            flex(1f)
                            marginRight(12f)
                        }
                        uiText(label, 15f, Design.parentInk, true)
                        if (pageParts.isNotEmpty()) {
                            uiText(pageParts, 12f, Design.parentSoft)
                        }
                        if (time.isNotEmpty()) {
                            uiText(time, 12f, Design.parentSoft)
                        }
                    }
                    View {
                        attr {
                            alignItemsFlexEnd()
                        }
                        if (pointDelta.isNotEmpty()) {
                            uiText(pointDelta, 15f, pointColor, true)
                        }
                        if (refund.isNotEmpty()) {
                            uiText(refund, 12f, Design.parentSoft)
                        }
                    }
                }
            }
            // The "more" row is present only while a next cursor exists; an empty cursor means the
            // list is complete.
            if (history.nextCursor.isNotEmpty()) {
                pointRowDivider(0f)
                View {
                    attr {
                        minHeight(48f)
                        allCenter()
                        accessibility(if (history.loading) "正在读取…" else "查看更多")
                        // While a load is running, the row loses its button role and click
                        // handler, so taps cannot start a second more() call.
                        if (!history.loading) {
                            accessibilityRole(AccessibilityRole.BUTTON)
                        }
                    }
                    uiText(if (history.loading) "正在读取…" else "查看更多", 14f, if (history.loading) Design.parentFaint else Design.parent, true)
                    if (!history.loading) {
                        event {
                            click {
                                history.more()
                            }
                        }
                    }
                }
            }
        }
    } else if (wallet != null) {
        parentHint("兑兑点暂未开放。")
    }
    // This hint covers only the first load, before any wallet has arrived; later loads are
    // signalled by the "more" row instead.
    if (wallet == null && history.loading) {
        parentHint("正在读取兑兑点…")
    }
    // The error hint is independent of the wallet branches, so it appears in every state. The
    // retry button receives !history.loading as its second argument and calls refresh.
    if (history.error.isNotEmpty()) {
        parentHint(history.error, error = true)
        parentButton("重新读取", !history.loading) {
            history.refresh()
        }
    }
}
