/*
 * Builds the reward points ledger view tree on a ViewContainer, in a child palette or, with
 * canManage, a parent palette where rows tied to an order can be opened. renderRewardLedger reads
 * controller.rewards once per render and draws a totals banner, a headline with time-range chips,
 * and a card holding period metrics, kind chips, entries grouped by day, a paging footer, and
 * loading and failure states. Each tap first calls renderRewardLedgerAllowed, and the deferred
 * page load calls renderRewardLedgerCurrent. Both compare the owner and ledgerQuery captured at
 * render time with the controller's current values, so views built for an older state do nothing.
 * Private helpers draw the chips, links, spinners and auto-shrinking amounts.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.base.event.didAppear
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

/**
 * Renders the reward ledger.  [canManage] switches to the parent palette and
 * lets manageable rows open their order.
 */
fun ViewContainer<*, *>.renderRewardLedger(controller: LearningController, canManage: Boolean = false) {
    // The ledger, owner and ledgerQuery are captured once here. Closures below compare them with
    // the live controller later, so a tap on a view built for an older query or owner is ignored.
    val rewards = controller.rewards
    val ledger = rewards.ledger
    val owner = controller.rewardOwner
    val ledgerQuery = rewards.ledgerQuery
    val screenWidth = pager.pageData.pageViewWidth
    // 768 points is the breakpoint between compact and regular spacing throughout this function.
    val regular = screenWidth >= 768f
    val compactHorizontalPadding = if (regular) 32f else 20f
    // Content width shared by both modes. Example: a 400-point screen is not regular, so padding
    // is 20 and the width is 400 − 40 = 360. A 1000-point screen is clamped to 720 with padding
    // 32, giving 656.
    val compactColumnWidth = screenWidth.coerceAtMost(720f) - 2f * compactHorizontalPadding
    // In manage mode the column itself is narrowed to the compact width. Otherwise it spans the
    // clamped screen, and the side padding set below trims the inside to the same compact width,
    // so the width math further down can use compactColumnWidth in both cases.
    val columnWidth = if (canManage) compactColumnWidth else screenWidth.coerceAtMost(720f)
    View {
        attr {
            width(columnWidth)
            alignSelfCenter()
            if (!canManage) {
                paddingLeft(compactHorizontalPadding)
                paddingRight(compactHorizontalPadding)
            }
            paddingTop(if (regular) 24f else 12f)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsStretch()
                paddingTop(20f)
                paddingBottom(20f)
                borderRadius(24f)
                // Totals banner; only its background differs between the two palettes.
                backgroundColor(if (canManage) Design.parentDeep else Design.deep)
            }
            // Draws two equal columns, earned total first and spent total second. The thin divider
            // is inserted only before the second column, so it sits between them and never at an
            // edge.
            repeat(2) { index ->
                if (index == 1) {
                    View {
                        attr {
                            width(1f)
                            height(44f)
                            alignSelfCenter()
                            backgroundColor(Color(0x26FFFFFF))
                        }
                    }
                }
                View {
                    attr {
                        flex(1f)
                        paddingLeft(20f)
                        paddingRight(20f)
                    }
                    systemText(
                        if (index == 0) "累计获得" else "已兑换消耗",
                        12f,
                        Color(0x99FFFFFFL)
                    )
                    View {
                        attr {
                            marginTop(2f)
                        }
                        // Totals come from the loaded ledger, else from rewards.state, else a
                        // dash. The width cap follows the banner layout: with 360 points of
                        // content, (360 − 1 for the divider) / 2 − 40 for the column's side
                        // padding = 139.5.
                        ledgerAmount(
                            this,
                            (ledger ?: rewards.state)?.let {
                                // The second column prefixes a minus sign character rather than a
                                // hyphen, matching the other negative amounts in this view.
                                val sign = if (index == 0) "+" else "−"
                                sign + it.optLong(if (index == 0) "earnedPoints" else "spentPoints")
                            } ?: "—",
                            26f,
                            Color.WHITE,
                            (compactColumnWidth - 1f) / 2f - 40f
                        )
                    }
                }
            }
        }

        View {
            attr {
                flexDirectionRow()
                // Children align to the bottom edge, so on a single row the chip group lines up
                // with the lower period text rather than the title.
                alignItemsFlexEnd()
                paddingLeft(4f)
                paddingRight(4f)
                marginTop(24f)
                marginBottom(10f)
            }
            // These references are filled while the children are built so the row can be measured
            // right after, in the same build pass.
            var titleText: TextView? = null
            var periodText: TextView? = null
            var filters: DivView? = null
            // Only non-null chip labels are collected; the width check below requires all three to
            // be present.
            val filterViews = mutableListOf<TextView>()
            View {
                attr {
                    flex(1f)
                    marginRight(8f)
                }
                titleText = systemText("积分账单", 13f, if (canManage) Design.parentSoft else Design.soft, true)
                Text {
                    periodText = this
                    attr {
                        // The server time is passed as empty text until a ledger is loaded, so the
                        // period line can be drawn before the first load finishes.
                        text(rewardLedgerPeriod(rewards.range, ledger?.optString("serverTime").orEmpty()))
                        fontSize(11f)
                        color(if (canManage) Design.parentFaint else Design.faint)
                        marginTop(4f)
                    }
                }
            }
            View {
                filters = this
                attr {
                    flexDirectionRow()
                    padding(2f)
                    borderRadius(24f)
                    backgroundColor(Color.WHITE)
                    accessibility("账单时间范围")
                }
                // Range chips in fixed order; the selected one is the chip whose key equals
                // rewards.range. A tap changes the filter only if renderRewardLedgerAllowed still
                // passes at tap time.
                for ((range, label) in listOf("week" to "本周", "month" to "本月", "all" to "全部")) {
                    ledgerChip(
                        this,
                        label,
                        rewards.range == range,
                        12f,
                        12f,
                        4f,
                        if (canManage) Design.parent else Design.forest,
                        Color.TRANSPARENT,
                        if (canManage) Design.parentSoft else Design.soft
                    ) {
                        if (renderRewardLedgerAllowed(canManage, controller, owner, rewards, ledgerQuery)) {
                            rewards.setLedgerFilter(range)
                        }
                    }?.let { filterViews += it }
                }
            }
            // Measure both headline controls; when they cannot share a line,
            // put the filter group on a second line.
            val controlsWidth = compactColumnWidth
            // Widest of the period and title texts, measured without constraint. It is null unless
            // both texts exist and both measurements succeed.
            val leadingWidth = listOf(periodText, titleText)
                .mapNotNull { it?.shadow?.calculateRenderViewSize(100000f, 100000f)?.width }
                .takeIf { it.size == 2 }?.maxOrNull()
            // Sum of the three chip labels plus 76: each chip adds 2 × 12 horizontal padding (72
            // for three) and the white group adds 2 × 2. Example: labels 24 points wide each give
            // 72 + 76 = 148.
            val filterWidth = filterViews.mapNotNull {
                it.shadow?.calculateRenderViewSize(100000f, 100000f)?.width
            }.takeIf { it.size == 3 }?.let { it.sum() + 76f }
            // The row stays single only when both measurements exist and leading + filters + 16
            // fits the compact width minus this row's 4 + 4 padding. With 360 content, a 60-point
            // title and 148 of chips: 60 + 148 + 16 = 224 ≤ 352, so one row is kept. Any missing
            // measurement forces the stacked layout.
            if (leadingWidth == null || filterWidth == null || leadingWidth + filterWidth + 16f > controlsWidth - 8f) {
                attr {
                    flexDirectionColumn()
                    alignItemsFlexStart()
                }
                // The top margin is applied only in the stacked layout, where the chips fall below
                // the title.
                filters?.attr {
                    marginTop(10f)
                }
            }
        }

        // The card body depends on whether a ledger exists. The failure notice at its end is
        // independent, so a failed refresh with an older ledger shows both the old entries and the
        // notice.
        View {
            attr {
                padding(if (regular) 20f else 16f)
                borderRadius(22f)
                backgroundColor(Color.WHITE)
            }
            if (ledger != null) {
                View {
                    attr {
                        flexDirectionRow()
                    }
                    val earned = ledger.optLong("rangeEarnedPoints")
                    val spent = ledger.optLong("rangeSpentPoints")
                    // Net may be negative, so its sign is chosen separately and only the absolute
                    // value is printed. Example: earned 30 and spent 50 give −20, shown as a minus
                    // sign followed by 20.
                    val net = earned - spent
                    val cardWidth = compactColumnWidth
                    // Width cap per metric card: compact width minus the card's padding on both
                    // sides minus the two 8-point gaps, split three ways. On a compact 360 layout:
                    // (360 − 32 − 16) / 3 = 104.
                    val summaryCardWidth = (cardWidth - 2f * (if (regular) 20f else 16f) - 16f) / 3f
                    listOf(
                        Triple("获得", "+$earned", if (canManage) Design.parent else Design.forest),
                        Triple("消耗", "−$spent", Design.coral),
                        Triple("净增", (if (net < 0) "−" else "+") + kotlin.math.abs(net), if (canManage) Design.parentInk else Design.ink)
                    ).forEachIndexed { index, metric ->
                        View {
                            attr {
                                flex(1f)
                                // Gaps go only between cards, 16 points in total for three, which
                                // the width formula above already subtracts.
                                if (index > 0) marginLeft(8f)
                                paddingTop(10f)
                                paddingBottom(10f)
                                borderRadius(16f)
                                backgroundColor(if (canManage) Design.parentPaper else Design.paper)
                                alignItemsCenter()
                                accessibility("${metric.first} ${metric.second}")
                            }
                            systemText(metric.first, 12f, if (canManage) Design.parentFaint else Design.faint)
                            ledgerAmount(this, metric.second, 20f, metric.third, summaryCardWidth)
                        }
                    }
                }
                View {
                    attr {
                        flexDirectionRow()
                        marginTop(16f)
                        accessibility("账单类型")
                    }
                    // Kind chips. A tap passes only the kind, by named argument, to
                    // setLedgerFilter.
                    listOf("all" to "全部", "earn" to "获得", "spend" to "消耗").forEachIndexed { index, filter ->
                        View {
                            attr {
                                if (index > 0) marginLeft(8f)
                            }
                            ledgerChip(
                                this,
                                filter.second,
                                rewards.kind == filter.first,
                                13f,
                                14f,
                                6f,
                                if (canManage) Design.parentDeep else Design.deep,
                                if (canManage) Design.parentPaper else Design.paper,
                                if (canManage) Design.parentSoft else Design.soft
                            ) {
                                if (renderRewardLedgerAllowed(canManage, controller, owner, rewards, ledgerQuery)) {
                                    rewards.setLedgerFilter(newKind = filter.first)
                                }
                            }
                        }
                    }
                }
                // Entries are grouped by their day string, and groups are ordered by that string
                // descending, a plain text comparison. Within a day, entries keep the order in
                // which they were received.
                val groups = objects(ledger, "entries").groupBy { it.optString("day") }.toList().sortedByDescending { it.first }
                // An empty entries list shows only the empty message; the paging footer is built
                // only in the non-empty branch.
                if (groups.isEmpty()) {
                    View {
                        attr {
                            paddingTop(32f)
                            paddingBottom(32f)
                            allCenter()
                        }
                        systemText("这段时间还没有记录", 13f, if (canManage) Design.parentFaint else Design.faint)
                    }
                } else {
                    for ((day, entries) in groups) {
                        View {
                            attr {
                                marginTop(16f)
                            }
                            systemText(
                                rewardLedgerDay(day, ledger.optString("serverTime")),
                                12f,
                                if (canManage) Design.parentFaint else Design.faint,
                                true
                            )
                            View {
                                attr {
                                    marginTop(4f)
                                }
                                // Separators go only between rows, never before the first row of a
                                // day.
                                entries.forEachIndexed { index, entry ->
                                    if (index > 0) View {
                                        attr {
                                            height(1f)
                                            backgroundColor(Design.line)
                                        }
                                    }
                                    View {
                                        attr {
                                            flexDirectionRow()
                                            alignItemsCenter()
                                            paddingTop(12f)
                                            paddingBottom(12f)
                                            // The spoken label joins the title, detail and signed
                                            // points using the same helpers as the visible texts,
                                            // so both stay in step.
                                            accessibility(
                                                entry.optString("title") + "，" + rewardLedgerDetail(entry) + "，" + rewardLedgerPoints(entry)
                                            )
                                            // Only manageable rows act as buttons.
                                            if (canManage && rewardLedgerManageable(entry)) {
                                                accessibilityRole(AccessibilityRole.BUTTON)
                                            }
                                        }
                                        // Any kind other than earn is styled as spending: a
                                        // different icon, tile colour and points colour.
                                        val earned = entry.optString("kind") == "earn"
                                        View {
                                            attr {
                                                size(40f, 40f)
                                                borderRadius(12f)
                                                backgroundColor(
                                                    if (earned) Design.sunSoft else if (canManage) Design.parentMintSoft else Design.mintSoft
                                                )
                                                allCenter()
                                                marginRight(12f)
                                            }
                                            // Earned rows use the fixed embedded image; all other
                                            // rows use whatever rewardIcon returns for the entry.
                                            symbol(
                                                this,
                                                if (earned) "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEL0lEQVR4nO2a4XWiaBSG761g2QoGOyAVjKkgbgUTKxg7GKxgTQUrFaypYLWCuBWoFQxTgfPcoJnEUYEPBBSec97z/iJ8PLkH9BOVjrN0glLoBKXQCEHb7XZAPZC+JMxF5FlVZ3St1C4IOQH1Qg6Jyb2qLunaqFUQcnxJ5HjkGDG5Q9JaaqJuQVMR+ULOEanqo9REbYKQ44vIimShpzVNUZ2CppI+PXsirWmKahGEHF+yT8+eP5Fk96RKqUtQKCLfSB7GqhpKxVQuCDketSLWeYhJTyueojoEhZJ/evaMteIpqlQQcjxqRaxdiElPK5yiqgWF4j49e8Za4RRVJgg5HrUi1kWISU8rmqIqBYVSfHr2jLWiKapEEHI8akWsyyAmPa1giqoSFEp507NnrBVM0cUFIcejVsS6TGLS0wtP0UUF7eT8RwJyCZbkXi8oqVRBCPFF5BPpi4gvIgPikUsSkxlZS7ITudESv/krycU7CQHxSF+SDkiTWJKYzCXpJdloTnknBe1EfCa+JBfvS9K3wJKs5Vcv9IQ4JR9ATEB9IwPSJmZkrAd74B8EIcejbI/Yl3aylmQPPKZfUfIGgibUV9JmnhA0ol85FDSX5L7TZhaq2pcdh4K+Ux5pM2sE9ehXlLyBoLUkj/A28z+CAvqVQ0F9ST75tpl7VZ3Ljg+CDCRNqK+kjTwhZ0S/8ZsgA0lTyf6b1a0Q6ZHf3o4KMlomKdIjcoyTgoyWSIr0hBzjrCDjxiVFekaOkSrIuFFJv92Qj5FJkIGkRxH5h9wCQ1WdSgYyCzJuRNJQM8oxcgkyrlzSUHPIMXILMq5U0lBzyjGcBBlXJmmoDnIMZ0EGkuwp8DdpMkN1lGMUEmQgaS7N3UNa6Lu9HRfKEBRKsofdRMZa8NfXTlAKZQiaSnM/ZUea8lUijTIEzaW7B50GQVuqsSCo0DUWOhg3viRvbjSZnp741TQLRQX1pfl72Pf6bo85L0UFhdLcJ9iesRZ4khUVNKMeSJOJtMCTrKigFyogTWaJoDvaiaKCtlTjQZDzdTofiBubHJuga+AOR0s6N0UEDah/yTXwF4JmdG6KCAql+U+wPWN1fJIVEWT/kQdSBhsSSvKWlzEgoZT3IsUzguxv5kaJEwh6oQJShA0JWfxUjsA5HkVkQv4gRXB+kilxgsVvKVd+ELvwCQuP6ZNwGo8a7eIsivM4XavTQQYLdxGUWcwhnM6jRrvkFsX5nK7V6SCDBecV9ERC1hnTznBaj5qQLyQznNfpWp0OMljoXLLtA0UkZH1rKRHO7wt/V7KJWqjjvpASJ1igRy3JJ3KMiJQu5hDW4UsyUQ/kGBsSsI6Yzo0SZ1hcQE3IZ7LnmUxY0FwqhLX0Jbk/vRe1ICPWsqSdUFIYFueLiC/JG6JrqZGy16Kk4wydoBQ6QSl0glLoBKXwE6YbiViYNQjrAAAAAElFTkSuQmCC" else rewardIcon(entry),
                                                20f,
                                                if (earned) Design.sun else if (canManage) Design.parent else Design.forest
                                            )
                                        }
                                        View {
                                            attr {
                                                flex(1f)
                                                marginRight(12f)
                                            }
                                            systemText(entry.optString("title"), 15f, if (canManage) Design.parentInk else Design.ink, weight = 600)
                                            View {
                                                attr {
                                                    marginTop(2f)
                                                }
                                                systemText(rewardLedgerDetail(entry), 12f, if (canManage) Design.parentFaint else Design.faint)
                                            }
                                            // Order extras are optional and independent. A
                                            // switchCode object adds a monospace line with its
                                            // code and minutes, and an appTime object adds a
                                            // device line, so either, both or neither may show.
                                            entry.optJSONObject("order")?.let { order ->
                                                order.optJSONObject("switchCode")?.let { code ->
                                                    Text {
                                                        attr {
                                                            text("Switch：" + code.optString("code") + " · " + code.optLong("minutes") + " 分钟")
                                                            fontSize(17f)
                                                            fontFamily("monospace")
                                                            color(if (canManage) Design.parentInk else Design.ink)
                                                            marginTop(2f)
                                                        }
                                                    }
                                                }
                                                order.optJSONObject("appTime")?.let { credit ->
                                                    View {
                                                        attr {
                                                            flexDirectionRow()
                                                            alignItemsCenter()
                                                            marginTop(5f)
                                                        }
                                                        symbol(
                                                            this,
                                                            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAD9UlEQVR4nO2c4U1UYRBF56uAZwVaAlbgWoFQgWsF0oHYwVqBWIHbgUsFbglQAY8K1jPZP49HBO7jjsuaPclkTLz5znVUiAnY4sCDHA70CIcDPYLlQJvNZhYR75hZRBwzHbMLembNrCLisrW2imfyrANxmI71nTlhXiJL5lNrrWdPYvKBOM4x6yfzJl42VxFxypHWbJnGyHCcjvWbeRP7wVVEvOVIPVuiMTIc6CfrhNknlhzolC0hH4jjzCLiF7OPvG/iB+4pBzqPiC/MmFvmjMnfqZ69E+g3j4gFc8SM+dpaOw+BKQdaxfZT+phT5Ev2zqHjPLafXcdcttZmITDlQDesjrkDYvmtKuiY/bLnmJ6ar9hPRv5FId+w7oFYfqsSalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaekrhBK9FXA01LT2lcILXIq6GmpaeUjjBaxFXQ01LTymc4LWIq6GmpacUTvBaxNVQ09JTCid4LeJqqGnpKYUTvBZxNdS09JTCCV6LuBpqWnpK4QSvRVwNNS09pXCC1yKuhpqWnlI4wWsRV0NNS08pnOC1iKuhpqWnFE7wWsTVUNPSUwoneC3iaqhp6SmFE7wWcTXUtPSUwglei7gaalp6SuEEr0VcDTUtPaVwgtciroaalp5SOMFrEVdDTUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8FnE11LT0lMIJXou4GmpaekrhBK9FXA01LT2lcILXIq6GmpaeUjjBaxFXQ01LTymc4LWIq6GmpacUTvBaxNVQ09JTCid4LeJqqGnpKYUTvBbxEJ7Mr2v+wsxjy0Vsvyq+Z0+CNzese/Cm1FMKJ3gt4iE8uWB9ZoZ848kz9iR409JTCid4LeIhPHnD6pgh8lfFD+FNS08pnOC1iIfwZM86Yobc8mTHngRvWnpK4QSvRTyEJxesz8yQbzx5xp4Eb1p6SuEEr0U8hmcXrHlsuYiIc57s2ZPgPUtPKZzgtYiroaalpxRO8FrE1VDT0lMKJ3gt4mqoaekphRO8+XHhiLkDXvmtKujYsW6YMbfUzJ97MvIvCvkqDt+S+XeQn8f2nwVjemYe2xL5451Av4+sBdMxY762f/BNvbM4fFv4w3CkJesDs0/8aK3NQ2TqgTrWmnnN7APXzDEH6tkSjZkERzpmLZmXfqRr5oTjrNkyjZkMR+pYF/Fy/7r9YM44Ts+eRGOeDYeaxfY/V5oFf5SZI2YX3DJrZhUMh1nFM7Ec6H/mcKBHOBzoEf4AOgAmZxOCKEQAAAAASUVORK5CYII=",
                                                            12f,
                                                            if (canManage) Design.parent else Design.forest
                                                        )
                                                        View {
                                                            attr {
                                                                marginLeft(4f)
                                                                flex(1f)
                                                            }
                                                            systemText("使用设备：" + credit.optString("deviceName"), 12f, if (canManage) Design.parent else Design.forest, weight = 500)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Points colour: zero points use the faint tone whatever
                                        // the kind. Otherwise earned rows use the palette accent
                                        // and all others coral.
                                        systemText(
                                            rewardLedgerPoints(entry),
                                            16f,
                                            if (entry.optLong("points") == 0L) (if (canManage) Design.parentFaint else Design.faint) else if (earned) (if (canManage) Design.parent else Design.forest) else Design.coral,
                                            weight = 800
                                        )
                                        // The chevron and tap handler use the same condition that
                                        // gives the row its button role above, so only rows
                                        // announced as buttons respond.
                                        if (canManage && rewardLedgerManageable(entry)) {
                                            View {
                                                attr {
                                                    marginLeft(8f)
                                                }
                                                symbol(
                                                    this,
                                                    "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABrklEQVR4nO3a0U1CURCE4TMViB3YmVgBWoHYwbUCuaVZAXSAs8EHQoDh5Zw7m+yfTPb9e1606m4FJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpIVECiAhJ1BzoejyueT27dTu0AfPCmaATQxLPhzgukN177wHWNQHueFXdZCiRwXSPQgeeJu5Y9EriuEWji2XC3skYC1z0i7Vprr9ytbJHADSkrErhhZUQCN7RsSOCGlwkJ3CJlQQK3WBmQwC2aOxK4xXNGAmeRKxI4mxyRwFnlhgTOLickcJa5IIGz7QGkbyK983bLGigSSAcCPfN2KwPQD8+6Xe8XwEvrGDjbBE70BWDbOmYL9ADODGDdOmcJ5IIT2QE54URWQG44kQ2QI05kAeSKEy0O5IwTLQrkjhMtBpQBJ1oEKAtONBwoE040FCgbTjQMKCNONAQoK07UHYg4E8+9B6oZpjjRCKA9z4q71gxjnGgE0IHnibtshjlONAJo4tlw581IgBN1B4r+kdbt1EScbUvSEKDMFZCogEQFJCogUQGJCkhUQKICEhWQqIBEBSQqIFEBiQpI9AcWndJJIyel1wAAAABJRU5ErkJggg==",
                                                    16f,
                                                    if (canManage) Design.parentFaint else Design.faint
                                                )
                                            }
                                            event {
                                                click {
                                                    // Access is re-checked at click time;
                                                    // the rendered row may be stale.
                                                    if (renderRewardLedgerAllowed(canManage, controller, owner, rewards, ledgerQuery)) {
                                                        // Requires the entry to carry an order object. Its
                                                        // id is read at tap time and passed with true as the
                                                        // second argument.
                                                        controller.parentRewards.openOrder(entry.optJSONObject("order")!!.optString("id"), true)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    View {
                        attr {
                            marginTop(16f)
                            minHeight(44f)
                            allCenter()
                        }
                        // A non-empty cursor other than the literal text null means more pages
                        // exist. Otherwise the end-of-list note replaces the footer controls.
                        val nextCursor = ledger.optString("nextCursor")
                        if (nextCursor.isNotEmpty() && nextCursor != "null") {
                            when {
                                // While a page loads, only the spinner shows. Otherwise there is a
                                // failure line when the last page load failed, and a link whose
                                // label switches to retry in that case.
                                rewards.moreLoading -> ledgerProgress(this, "正在加载…", if (canManage) Design.parentSoft else Design.soft)
                                else -> {
                                    if (rewards.moreFailed) View {
                                        attr {
                                            marginBottom(8f)
                                        }
                                        systemText("未能加载更多记录", 13f, if (canManage) Design.parentSoft else Design.soft)
                                    }
                                    ledgerLink(this, if (rewards.moreFailed) "重新加载" else "加载更多", if (canManage) Design.parent else Design.forest) {
                                        // loadLedger(true) requests the next page; the retry link
                                        // at the bottom of the card calls it without arguments.
                                        if (renderRewardLedgerAllowed(canManage, controller, owner, rewards, ledgerQuery)) rewards.loadLedger(true)
                                    }
                                }
                            }
                            // When the footer appears, load the next page on
                            // the following tick if the same ledger is still shown.
                            event {
                                // Attached only when a next cursor exists. The deferred check uses
                                // renderRewardLedgerCurrent without the parent permission test,
                                // then hands loadVisibleLedgerPage the same ledger object this
                                // footer was built from.
                                didAppear {
                                    setTimeout(pagerId, 0) {
                                        if (
                                            renderRewardLedgerCurrent(controller, owner, rewards, ledgerQuery, canManage)
                                        ) rewards.loadVisibleLedgerPage(ledger)
                                    }
                                }
                            }
                        } else View {
                            attr {
                                paddingTop(12f)
                                paddingBottom(12f)
                            }
                            systemText("已显示全部记录", 12f, if (canManage) Design.parentFaint else Design.faint)
                        }
                    }
                }
                // Shown only for a positive pending adjustment; zero or negative values add
                // nothing.
                if (ledger.optLong("adjustmentPoints") > 0) {
                    View {
                        attr {
                            marginTop(16f)
                        }
                        systemText("挑战重置后有 " + ledger.optLong("adjustmentPoints") + " 积分待抵扣，之后获得的积分会先抵扣。", 12f, if (canManage) Design.parentSoft else Design.soft)
                    }
                }
            } else if (rewards.ledgerLoading) View {
                attr {
                    paddingTop(32f)
                    paddingBottom(32f)
                }
                ledgerProgress(this, "正在查看账单…", if (canManage) Design.parentSoft else Design.soft)
            }
            // The message depends on whether an older ledger is still on screen. The retry link is
            // dimmed and ignores taps while a load is in flight.
            if (rewards.ledgerFailed) View {
                attr {
                    paddingTop(24f)
                    paddingBottom(24f)
                    alignItemsCenter()
                }
                systemText(if (ledger == null) "暂时无法读取积分账单" else "账单未更新，正在显示上次的记录", 13f, if (canManage) Design.parentSoft else Design.soft)
                View {
                    attr {
                        marginTop(12f)
                    }
                    ledgerLink(
                        this,
                        "重新查看",
                        if (canManage) Design.parent else Design.forest,
                        !rewards.ledgerLoading,
                        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAGL0lEQVR4nO2ai1HjSBRF39sE0ESwIgI0EYwcAZ4IxkRgEwEmghERIEeAJwLsCEZEgIgAEYH29ApqvVK3Pv7JHnyqbl2qbXffvpZlIVA5UcupoAZOBTVwKqiBU0ENnApqoJeC8jy/xAJkCKXAQwEypFLIkKAMpSLyS1XNz2vD2h52g0ZSEDPnNW5lLwURyheRb2j4rk1IUCwiS1U1P3eCLBE2RqvcMdcEr7DTgggTSvFuhbIbUinKMhvM8EbI9Ip5aJWM13/BK+ykIEKEsttiymRowiZneC1ky7EKvFaxCtbBdWFtX4piRtIPqYhM2esMt0LGHKvAaxSrYB1cB9YdYvfIQ32ToIFaPnbkzLEKPNfahXWwK6w5xiLUljc0R6mILKQgI2OCm/kCzEOGUER8Kfxv1JYMDfR9zg+YO8cq8DzFKlgHu8B699hImnlBcyOyLGQNWCvAQinWu0BtuFLVWN5hjhyrwHMUq2AdbAPreNgjClAd5miJWH8qW4T1Q+F8I8XlQxMx61/h5nU5VoHHFatgHWyCNTzsEQXIxb/FGLF2hu8EsoTCGqjpiIrJccXzc36uwGPWLqyDTbDGPTYSNy9oyJoJvhfINMF+ojpiceQmq2IVrIN1tAjyhELWy/C9QrZQOMehM9QJ8lq7sA66IMAQe0AuZqo6kh4hoy9FSReoNeS2dmEdtPG+8G/kIRsz7bmcD8hqMkboB2oF2a1dWAdtsGgs7gWfmD/AD4qGzP+D/NYurINlWCiU4lvLxgsKmD/D9wJ5POwGjcR9RHeC/IpVsA6WIdAjFkqVNxQyd4LvDfJE2BhtDfZg7cI6uAphQnEfPbe65QvANpDpFfPQ1mAf1i6sg6sQxpQTShVz9PjMm+F7hUxmzTO0LXL28RdeobYggvgi8oxs3GoPR4+BXBE2RttiwV4GeAVFTggykuIWRpkXVfWlR8hmShrJZkdSjpbqKMegyAkh5tglKnPHpBP8j6epINOwjYGuecvi2HAWRDdD7AGVeaMcD/8U1BU0leJirMxMVUfySVinoFvt6durD+oKWoj9bt1AP8n5x/DpCmJf5vx5g0ZSELOfa9xKXUHPmC9VvjJhgh8l7CvCxmiVO/Y0wSsossJEOVaBiZyvOQbY1ivmoVUytvUFr+DcLBP9qQV12pd10MA8qdj/UHeuqqkcIewpwH6jMk/syTxWoa6ghfxhJ2n2FIr91s1SVUOxcCqoYKlrFBRhY1TmmsnMY0cHe5pK8RVf5lYdF791BU3FPtlMj/RXDfYUi/0m/q2uUdAQe0BlnF+Jhw57esU8VOY7e5rjFZwFGZgwx2wM9MjOQ2wlFPv5R9iLswfnAwYmNa1eojJ3zDnBjwb2EmFjVOYXexniVpoKGon9lmvKpOf40cBenjFfqlzpyv8PlVHkhEl9OcCb9l1hH1Oxf+EYzrXmwre2IAOTL8R+PZShc+3hzz5dIL+HPSPjZZbquP75oE1BoThObnCrB34UkX8q7qNnoA1fNo0FGVhkIe6jaKAHevuD3AH2G9lYasPRY2hbUN1CqRT3iDL8YCCzhz0j4zZM5gSvpVVBBhaMxX4VakhY7Ct+MJDXvKEBsjHTlr8NdCnIF4pAZ8hGzKJXeO+Q9R4biZ03FJA1lRYoag0LD7EH5KLXksjnYT/RSNx8J+Mcb4WiThBigpkQLhI00D2fk8jlYY8oQC6uyRXhrelckIEwsbjPR4ZUincqwXcOeQLsEXnIxUxbnndWWasgA6ES7AK5yFCE7giW4VuHDB42RlOp54kMAd6ZTQrysIXUl2TIUETAW3xrsP4NNkEequMJhayf4Z1RtBEEjaX+4/ZBKsX/L88Ju8Q7w1rfsOG7fGlmpmt8rFZRtDEEn2A/UVsyNEepFEeh4Y3NJLiZL8DOkCEUEV+KUjzUlmvmi/CNULQV2NQQi+W/jfXFGxpRzhzfmK0VZKAkX4oT5g/UBzM0pZxUtoSirUNRARahb2gfLNGEYhJ8qyjaGRQVCu+o7K6oJTJHzEJ2hKKdQ1G+FCfbIbpEm/ALzdGCYlLZMXspqAyFDbEAGUIp8NAFMjyhDBkWUpBQyBzfK70UdEycCmrgVFADp4IaOBXUwKmgBv4BEsFTZyx7Ul8AAAAASUVORK5CYII="
                    ) {
                        // Retry calls loadLedger with no arguments, unlike the paging footer,
                        // which passes true.
                        if (renderRewardLedgerAllowed(canManage, controller, owner, rewards, ledgerQuery)) rewards.loadLedger()
                    }
                }
            }
        }
    }
}

// True while the same owner, query and ledger screen are still shown.
private fun renderRewardLedgerCurrent(
    controller: LearningController,
    owner: String,
    rewards: LearningRewards,
    ledgerQuery: String,
    canManage: Boolean
) = controller.rewardOwner == owner && rewards.ledgerQuery == ledgerQuery && if (canManage) controller.screen == "parent" &&
    controller.parent.page == "parentRewardLedger" && controller.parent.gate.isEmpty() else controller.screen == "rewardLedger"

/**
 * Adds a permission check on top of renderRewardLedgerCurrent: in manage mode
 * controller.parent.allowed() must also pass, while in the child view being current is enough.
 * Every tap handler in renderRewardLedger goes through this check.
 */
private fun renderRewardLedgerAllowed(
    canManage: Boolean,
    controller: LearningController,
    owner: String,
    rewards: LearningRewards,
    ledgerQuery: String
) = renderRewardLedgerCurrent(controller, owner, rewards, ledgerQuery, canManage) &&
    (!canManage || controller.parent.allowed())

/**
 * Draws one pill and returns its label so the caller can measure it. Selected chips use
 * activeBackground with white text. The font weight is 700 for 12-point chips (the range filters)
 * and 600 for other sizes, and a selected marker is appended to the accessibility label.
 */
private fun ledgerChip(
    container: ViewContainer<*, *>,
    title: String,
    selected: Boolean,
    size: Float,
    horizontal: Float,
    vertical: Float,
    activeBackground: Color,
    unselectedBackground: Color,
    unselectedText: Color,
    action: () -> Unit
): TextView? {
    var label: TextView? = null
    container.View {
        attr {
            paddingLeft(horizontal)
            paddingRight(horizontal)
            paddingTop(vertical)
            paddingBottom(vertical)
            borderRadius(24f)
            backgroundColor(if (selected) activeBackground else unselectedBackground)
            accessibility(title + if (selected) "，已选中" else "")
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        label = systemText(title, size, if (selected) Color.WHITE else unselectedText, weight = if (size == 12f) 700 else 600)
        event {
            click {
                action()
            }
        }
    }
    return label
}

/**
 * Centred row holding a small grey activity indicator followed by a 13-point caption. It serves
 * both the first ledger load and page loads.
 */
private fun ledgerProgress(container: ViewContainer<*, *>, title: String, color: Color) {
    container.View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
        }
        ActivityIndicator {
            attr {
                size(16f, 16f)
                isGrayStyle(true)
                marginRight(8f)
            }
        }
        systemText(title, 13f, color)
    }
}

/**
 * Tappable text with an optional leading icon. When enabled is false it is drawn at 45% opacity
 * and its click does nothing, but it keeps its button role.
 */
private fun ledgerLink(
    container: ViewContainer<*, *>,
    title: String,
    tint: Color,
    enabled: Boolean = true,
    icon: String? = null,
    action: () -> Unit
) {
    container.View {
        attr {
            flexDirectionRow()
            minHeight(28f)
            allCenter()
            opacity(if (enabled) 1f else 0.45f)
            accessibility(title)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        if (icon != null) {
            View {
                attr {
                    marginRight(4f)
                }
                symbol(this, icon, 13f, tint)
            }
        }
        systemText(title, 13f, tint, weight = 600)
        event {
            click {
                if (enabled) action()
            }
        }
    }
}

/**
 * Single-line bold amount whose width is capped at maximumWidth; a negative cap is raised to 0.
 */
private fun ledgerAmount(
    container: ViewContainer<*, *>,
    value: String,
    size: Float,
    tint: Color,
    maximumWidth: Float
) {
    container.Text {
        attr {
            text(value)
            fontSize(size)
            fontWeight800()
            color(tint)
            lines(1)
            maxWidth(maximumWidth.coerceAtLeast(0f))
        }
        // Keep the requested size when it fits; otherwise shrink the font
        // (down to half) so the measured text fits the available width.
        val measuredWidth = shadow?.calculateRenderViewSize(100000f, 100000f)?.width
        // Scales the font by maximumWidth / measured width, clamped to between 0.5 and 1. Example:
        // size 26, cap 139.5 and a measured width of 200 give about 0.70, or about 18.1 points. A
        // measured width of 400 gives 0.35, clamped to 0.5, or 13 points. A missing or zero
        // measurement keeps the requested size.
        if (measuredWidth != null && measuredWidth > 0f) attr {
            fontSize(size * (maximumWidth / measuredWidth).coerceIn(0.5f, 1f))
        }
    }
}
