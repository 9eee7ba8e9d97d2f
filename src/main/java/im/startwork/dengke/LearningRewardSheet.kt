/*
 * Builds the exchange sheet for one reward offer and places it as a full-screen overlay. The
 * layers are a dimmed backdrop, a centred card with a scrolling body, a fixed footer and a drag
 * handle. Quantity, limits, terms and the points balance are read from `m.rewards`. Local
 * `RewardSheetState` holds only keyboard focus and the offline acknowledgement. Parts that change
 * are wrapped in `vbind(version)`, so they rebuild whenever the caller's `version()` value
 * changes. Every handler checks `current()` first, so a sheet that is no longer active ignores
 * input. The one `Input` is kept in `input` so other handlers can blur it or overwrite its text.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

/**
 * Renders a single centred text line stretched to the container width, optionally bold, tinted
 * `Design.ink` unless told otherwise.
 */
private fun ViewContainer<*, *>.exchangeText(
    value: String,
    size: Float,
    tint: Color = Design.ink,
    bold: Boolean = false
) {
    Text {
        attr {
            text(value)
            fontSize(size)
            color(tint)
            textAlignCenter()
            alignSelfStretch()
            if (bold) {
                fontWeightBold()
            }
        }
    }
}

/**
 * `current` gates every interaction, `version` is the value the `vbind` blocks watch, and
 * `quantityChanged` is called after a typed quantity edit and after toggling the offline
 * acknowledgement.
 */
fun ViewContainer<*, *>.renderRewardExchangeSheet(
    m: LearningController,
    offer: JSONObject,
    current: () -> Boolean,
    version: () -> Int,
    quantityChanged: () -> Unit
) {
    val rewards = m.rewards
    val pageWidth = pager.pageData.pageViewWidth
    // The sheet is capped at 720 and its content column at 440, and the leftover width becomes
    // equal side padding. For example, a 1000-wide page gives a 720 sheet, 140 padding on each
    // side and 440 content. A 375-wide page gives 375, 0 and 375.
    val sheetWidth = pageWidth.coerceAtMost(720f)
    val contentWidth = sheetWidth.coerceAtMost(440f)
    val sidePadding = (pageWidth - sheetWidth) / 2f
    // Pages at least 768 wide float the sheet 32 from both top and bottom. Narrower pages use a 24
    // top inset and no bottom inset, so the sheet reaches the bottom edge.
    val topInset = if (pageWidth >= 768f) 32f else 24f
    val bottomInset = if (pageWidth >= 768f) 32f else 0f
    // Created once per call, so focus and the offline acknowledgement reset whenever the sheet is
    // rendered again.
    val state = RewardSheetState()
    // Stays null until the quantity `Input` is built, and stays null for good when quantities are
    // not supported. Every `input?.` call is then a no-op.
    var input: InputView? = null
    val offline = parentRewardKind(offer) == "offline"
    // Closing only blurs the field and asks `rewards` to cancel the confirmation. Removing the
    // overlay is left to whatever watches that state.
    fun close() {
        if (!current()) return
        input?.blur()
        rewards.cancelConfirmation()
    }
    View {
        attr {
            positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f)
        }
        // The backdrop's empty click handler absorbs taps so they do not reach the page
        // underneath. Tapping the backdrop does not close the sheet.
        View {
            attr {
                positionAbsolute(); left(0f); right(0f); top(0f); bottom(0f)
                backgroundColor(Color(0x66000000))
            }
            event { click { } }
        }
        View {
            attr {
                positionAbsolute(); left(sidePadding); right(sidePadding); top(topInset); bottom(bottomInset)
                borderRadius(32f); overflow(true); backgroundColor(Design.paper)
            }
            // The list takes the remaining height with `flex(1f)`, which keeps the footer and the
            // drag handle fixed while the body scrolls.
            List {
                attr { flex(1f) }
                View {
                    attr { width(sheetWidth) }
                    View {
                        attr { width(contentWidth); alignSelfCenter(); paddingLeft(24f); paddingRight(24f); paddingTop(20f); paddingBottom(20f) }
                        View {
                            attr { flexDirectionRow(); alignItemsCenter(); marginBottom(16f) }
                            View {
                                attr { size(44f, 44f); borderRadius(16f); backgroundColor(Design.mint); allCenter(); marginRight(12f) }
                                symbol(this, rewardIcon(offer), 22f, Design.forest)
                            }
                            Text {
                                attr { text("兑换${offer.optString("title")}"); flex(1f); fontSize(18f); fontWeight800(); color(Design.ink); marginRight(12f) }
                            }
                            // A 44×44 round close button, which uses the same `close()` path as
                            // the drag gesture.
                            View {
                                attr { size(44f, 44f); borderRadius(22f); backgroundColor(Color.WHITE); allCenter(); accessibility("关闭"); accessibilityRole(AccessibilityRole.BUTTON) }
                                symbol(this, "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAADG0lEQVR4nO3awVEcMRBG4f4jMM6AzJAjwI7AJgMcgaTQiMBkgJ8K5MIYbS8zkmbLpa+qqy+7M9K77GVly0krkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHrkBPT09XrO9MsGdJ0jf2IUacZ2+ge9Yt81o51Bf2dJwnsoL97Sfn+creRMxmHOgX64p5a3okzvJenOKRs3xmbyJmMw71yPrEvGdaJM7RilM8SLq2jcRsxsHuWbdMy/BInOFUnOJO0g/bSMwuHDCZ2Q3TMiwS746sYG1ZUrAdxOzGQZNNjsQ7IytYW9bOOIWYLjhwskmReFdkBWvL6hCnENMNB082OBLviKxgbVmd4hRiuuICyQZF4tmRFawtq2OcQkx3XCRZ50g8M7KCtWV1jlOIGYILJesUiWdFVrC2rAFxCjHDcLFkOyPxjMgK1pY1KE4hZigumGxjJL4bWcHasgbGKcQMx0WTfTAS34msYG1Zg+MUYqbgwsnOjMRnIytYW9aEOIWYabh4MieSPQvWljUpTjE1UHFGpFOyJsYppgcqNkbKmhynOCRQ8cFIWQfEKQ4LVJwZKeugOMXRgSIr2Gl/ft2OIOYQZ8apDoskZroPxqkOiSRmqo1xqumRxExzRpzMFDdMy9RIYqY4J45efq34bLILiSRmOC4cWcHasl7iVHwn2QVEEjMUF42sYG1Zb+JUfDfZwZHEDMMFIytYW1YjTsUzkh0YScwQXCyygrVlOXEqnpXsoEhiuuNCkRWsLevMOBXPTHZAJDFdcZHICtaW9cE4Fc9ONjmSmG64QGQFa8vaGKfiHckmRhLTBQePrGBtWTvjVLwr2aRIYnbjwJEVrC2rU5yKdyabEEnMLhw0soK1ZXWOU/HuZIMjidmMA3p/oMoaFKfiDMlOR7rI/ygWWYPjVJwjWTvSRf5HMWtSnIqzJHs/0oOka9tIzGYc6p51y7yWNTlOxXmS/RvpTgf/R7FECvbsfs9heuh9nt2B/ncrkGMFcqxAjhXIsQI5ViDHCuRYgRwrkGMFcqxAjhXIsQI5ViDHb1O6dFgRpJaNAAAAAElFTkSuQmCC", 16f, Design.forest)
                                event { click { close() } }
                            }
                        }
                        View {
                            attr { padding(20f); borderRadius(24f); backgroundColor(Color.WHITE) }
                            // Shows the per-unit cost in points, suffixed with minutes when
                            // `rewardUnitMinutes(offer)` is positive and with "per time"
                            // otherwise.
                            exchangeText("每份 ${offer.optLong("cost")} 积分${if (rewardUnitMinutes(offer) > 0) " / ${rewardUnitMinutes(offer)} 分钟" else " / 次"}", 13f, Design.soft, true)
                            // The quantity controls appear only when `rewards.state` has
                            // `supportsRewardQuantities` set. This check runs once at build time,
                            // outside any `vbind`.
                            rewards.state?.takeIf { it.optBoolean("supportsRewardQuantities") }?.let {
                                View { attr { height(8f) } }
                                exchangeText("兑换份数", 13f, Design.soft, true)
                                View {
                                    // The stepper row is `contentWidth - 88` wide, capped at 278.
                                    // For example, a content width of 440 gives 352, which is
                                    // capped to 278, and 320 gives 232.
                                    attr { width((contentWidth - 88f).coerceAtMost(278f)); alignSelfCenter(); flexDirectionRow(); alignItemsCenter(); justifyContentCenter(); marginTop(8f); marginBottom(8f) }
                                    // Rebuilt on every version change because `enabled` is
                                    // captured when the button is built. The minus button is
                                    // enabled only while the quantity is above 1.
                                    vbind(version) {
                                        rewardQuantityButton("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABCUlEQVR4nO3Swa3CMBQFUbuCn98hHQAVAB2EDuiQUEG4kVgzsXcWc6Sn6/XItegrAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDAQMBAwEDgeZA67pOmUvuUErZ3iNYco9a6znbpCfQnDnmRnRPpFN2t55Az8yUG9GSQP/Z3XoCLZm/3IheCTRld+sJNGeOuRHdaq3X0qA50OYT6VDG+Umv3NwaZ9MV6JcYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIGAgYCBgIvAFrYiBJVzaUMQAAAABJRU5ErkJggg==", "减少一份", current() && rewards.quantity > 1) {
                                            // `current()` is re-checked here because `enabled` was
                                            // computed at build time and the sheet may have gone
                                            // stale since.
                                            if (current()) rewards.adjustQuantity(-1)
                                        }
                                    }
                                    // Last quantity text written to the input, so external changes can be told apart from typing.
                                    var shownText = rewards.quantityText
                                    Input {
                                        input = this
                                        attr {
                                            // The field width is `contentWidth - 226`, clamped to
                                            // 0..140. For example, 440 gives 140 and 320 gives 94.
                                            width((contentWidth - 226f).coerceIn(0f, 140f)); height(52f); marginLeft(12f); marginRight(12f)
                                            // Text longer than six characters drops from size 40
                                            // to size 26 so it fits the fixed field. The same rule
                                            // is reapplied in the sync block below.
                                            text(rewards.quantityText); placeholder("份数"); fontSize(if (rewards.quantityText.length > 6) 26f else 40f); setProp("fontWeight", "800")
                                            color(Design.ink); textAlignCenter(); keyboardTypeNumber(); editable(current()); accessibility("本次兑换份数")
                                        }
                                        event {
                                            // Focus is mirrored into `state.focused`, which shows
                                            // or hides the "done" bar under the list.
                                            inputFocus { state.focused = true }; inputBlur { state.focused = false }
                                            textDidChange {
                                                if (!current()) return@textDidChange
                                                // `editQuantity` may normalise what was typed, so
                                                // `quantityText` can differ from `it.text`. The
                                                // field is rewritten only when they differ.
                                                // `shownText` is updated first so the version-bound
                                                // sync block does not push the same text again.
                                                rewards.editQuantity(it.text, false)
                                                shownText = rewards.quantityText
                                                if (it.text != shownText) setText(shownText)
                                                quantityChanged()
                                            }
                                        }
                                    }
                                    Text { attr { text("份"); width(14f); fontSize(14f); fontWeightBold(); color(Design.ink); marginRight(12f) } }
                                    vbind(version) {
                                        // The plus button is enabled only while the quantity is
                                        // below `rewards.maximum`, and its action re-checks
                                        // `current()` for the same reason as the minus button.
                                        rewardQuantityButton("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAABnElEQVR4nO3ZwW3CQBRFUU8FcTp0Bw4VEDpwOqBDTAXOtWCBYun9zAg0Y/Su9PW2zlFWQ+qczEBBBgoyUJCBggwUZKAgAwUZKMhAQQYKMlBQE0DLsvTMkRu6W+eU0oGtXitAEzNyj/2A9MVWrRWgC9Nzj80AfbJVawVoYTYBVP37qn/AGj4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPgZS4WMgFT4GUuFjIBU+BlLhYyAVPu8DxN+yPo0euaHbPpO22syd8T6wWZUATczI7bHsHwJKgC5Mz+2x7B8CSoBm5oPbY1eAevbflQBNzMjtsVNK6bvLKBto7Y40dPv5T7pyUy7OWhHQswN8YTbxB1X/vuofsIaPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPgYSIWPgVT4GEiFj4FU+BhIhY+BVPjMzN/n2+wH9lfUCtDEjNxjp1TwhvzsmgBauyMN3a2iB/ZX1AxQqxkoyEBBBgoyUJCBggwUZKAgAwUZKMhAQQYK+gWhh85JjzurMQAAAABJRU5ErkJggg==", "增加一份", current() && rewards.quantity < rewards.maximum) {
                                            if (current()) rewards.adjustQuantity(1)
                                        }
                                    }
                                    // Pushes quantity changes that did not come from typing, such
                                    // as the stepper or "all", into the `Input`. It also refreshes
                                    // font size and editability, because the `Input` attributes
                                    // are otherwise set only once when it is built.
                                    vbind(version) {
                                        val changed = rewards.quantityText
                                        if (shownText != changed) {
                                            shownText = changed
                                            input?.setText(changed)
                                        }
                                        input?.attr {
                                            fontSize(if (changed.length > 6) 26f else 40f)
                                            editable(current())
                                        }
                                    }
                                }
                                // The "all available" button and the hint below it are rebuilt
                                // together on each version change, so both reflect the current
                                // maximum.
                                vbind(version) {
                                    View {
                                        attr { minHeight(44f); allCenter(); opacity(if (rewards.maximum > 0) 1f else 0.45f); accessibility("全部可兑（${rewards.maximum} 份）"); accessibilityRole(AccessibilityRole.BUTTON) }
                                        exchangeText("全部可兑（${rewards.maximum} 份）", 14f, Design.forest, true)
                                        event {
                                            click {
                                                // Does nothing when the maximum is zero or less.
                                                // Otherwise it blurs the field and lets
                                                // `allQuantities()` set the quantity to the full
                                                // amount.
                                                if (!current() || rewards.maximum <= 0) return@click
                                                input?.blur()
                                                rewards.allQuantities()
                                            }
                                        }
                                    }
                                    // With a maximum of 0, the reasons are checked in a fixed
                                    // order: not enough points, then a device limit per exchange
                                    // when the offer has a `hook`, then today's remaining
                                    // allowance. For example, 30 available points against a cost
                                    // of 50 reports not enough points. A missing state counts as 0
                                    // points.
                                    val hint = if (rewards.maximum == 0L) {
                                        when {
                                            (rewards.state?.optLong("availablePoints") ?: 0L) < offer.optLong("cost") -> "积分还不够兑换一份"
                                            offer.optJSONObject("hook") != null -> "一份已超过设备一次能兑的上限"
                                            else -> "今天的剩余额度不足一份"
                                        }
                                    } else if (rewards.quantity in 1L..rewards.maximum) {
                                        "最多可兑 ${rewards.maximum} 份"
                                    } else {
                                        "请选择 1～${rewards.maximum} 份"
                                    }
                                    exchangeText(hint, 12f, Design.soft)
                                }
                            }
                            vbind(version) {
                                val t = rewards.getTerms()
                                // Shows a dash until `rewards.terms` is available.
                                val amount = t?.minutes?.toString() ?: "—"
                                // The first matching offer field decides the product line, in this
                                // order: `switchTime`, `appTime`, `netTime`, `hook` with unit
                                // minutes, positive `tvMinutes`. Otherwise it falls back to the
                                // count and title, with a dash for a quantity of 0.
                                val product = when {
                                    offer.optJSONObject("switchTime") != null -> "$amount 分钟 Switch 时间"
                                    offer.optJSONObject("appTime") != null -> "$amount 分钟 App 时间 · 确认后开始计时"
                                    offer.optJSONObject("netTime") != null -> "$amount 分钟上网时间"
                                    offer.optJSONObject("hook") != null && rewardUnitMinutes(offer) > 0 -> "$amount 分钟 · ${offer.optString("title")}"
                                    offer.optLong("tvMinutes") > 0 -> "$amount 分钟电视时间"
                                    else -> "${rewards.quantity.takeIf { it > 0 } ?: "—"} 份 · ${offer.optString("title")}"
                                }
                                View { attr { height(8f) } }
                                exchangeText(product, 16f, Design.forest, true)
                                View { attr { height(8f) } }
                                exchangeText("共用 ${t?.cost ?: "—"} 积分", 18f, bold = true)
                                // The line for today's redeemed, limit and remaining minutes
                                // appears only when the offer uses the daily allowance and the
                                // state carries a `tvDaily` object.
                                if (rewardUsesDailyAllowance(offer)) {
                                    rewards.state?.optJSONObject("tvDaily")?.let {
                                        View { attr { height(8f) } }
                                        exchangeText("今日已兑 ${it.optLong("redeemedMinutes")} 分钟 · 上限 ${it.optLong("dailyMinutes")} 分钟 · 剩余 ${it.optLong("remainingMinutes")} 分钟", 12f, Design.soft)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Bound to `state.focused` rather than `version`, so the "done" bar appears and
            // disappears with focus alone. Tapping "done" blurs the field.
            vbind({ state.focused }) {
                if (state.focused) {
                    View {
                        attr { height(44f); minHeight(44f); alignItemsFlexEnd(); justifyContentCenter(); paddingRight(24f); backgroundColor(Color.WHITE) }
                        View {
                            attr { minHeight(44f); minWidth(44f); allCenter(); accessibility("完成"); accessibilityRole(AccessibilityRole.BUTTON) }
                            exchangeText("完成", 15f, Design.forest, true)
                            event { click { if (current()) input?.blur() } }
                        }
                    }
                }
            }
            // The footer sits outside the scrolling list, so the balance and confirm button stay
            // visible at all times.
            View {
                attr { width(contentWidth); alignSelfCenter(); paddingLeft(24f); paddingRight(24f); paddingTop(12f); paddingBottom(16f) }
                vbind(version) {
                    val available = rewards.state?.optLong("availablePoints")
                    val terms = rewards.getTerms()
                    // The range `1..maximum` is empty when the maximum is 0, so `valid` is then
                    // false. `valid` also requires terms to be present.
                    val valid = rewards.quantity in 1L..rewards.maximum && terms != null
                    val availableText = "可用 ${available ?: "—"}"
                    // `terms!!` relies on `valid` already requiring non-null terms. For example,
                    // 120 available points with a cost of 50 shows 70. Without a balance or a
                    // valid quantity, a dash is shown instead.
                    val remaining: Any = if (available != null && valid) available - terms!!.cost else "—"
                    val remainingText = "兑换后剩余 $remaining"
                    View {
                        attr {
                            // Both balances share one row only when there is room for them.
                            if (contentWidth >= 360f && availableText.length + remainingText.length < 32) {
                                flexDirectionRow()
                                justifyContentSpaceBetween()
                            }
                            // With no room for a shared row, the row settings are not applied, so
                            // the two balances stack vertically in the default direction.
                            marginBottom(12f)
                        }
                        View {
                            attr { flexDirectionRow(); alignItemsCenter(); minHeight(20f) }
                            symbol(this, "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAAEL0lEQVR4nO2a4XWiaBSG761g2QoGOyAVjKkgbgUTKxg7GKxgTQUrFaypYLWCuBWoFQxTgfPcoJnEUYEPBBSec97z/iJ8PLkH9BOVjrN0glLoBKXQCEHb7XZAPZC+JMxF5FlVZ3St1C4IOQH1Qg6Jyb2qLunaqFUQcnxJ5HjkGDG5Q9JaaqJuQVMR+ULOEanqo9REbYKQ44vIimShpzVNUZ2CppI+PXsirWmKahGEHF+yT8+eP5Fk96RKqUtQKCLfSB7GqhpKxVQuCDketSLWeYhJTyueojoEhZJ/evaMteIpqlQQcjxqRaxdiElPK5yiqgWF4j49e8Za4RRVJgg5HrUi1kWISU8rmqIqBYVSfHr2jLWiKapEEHI8akWsyyAmPa1giqoSFEp507NnrBVM0cUFIcejVsS6TGLS0wtP0UUF7eT8RwJyCZbkXi8oqVRBCPFF5BPpi4gvIgPikUsSkxlZS7ITudESv/krycU7CQHxSF+SDkiTWJKYzCXpJdloTnknBe1EfCa+JBfvS9K3wJKs5Vcv9IQ4JR9ATEB9IwPSJmZkrAd74B8EIcejbI/Yl3aylmQPPKZfUfIGgibUV9JmnhA0ol85FDSX5L7TZhaq2pcdh4K+Ux5pM2sE9ehXlLyBoLUkj/A28z+CAvqVQ0F9ST75tpl7VZ3Ljg+CDCRNqK+kjTwhZ0S/8ZsgA0lTyf6b1a0Q6ZHf3o4KMlomKdIjcoyTgoyWSIr0hBzjrCDjxiVFekaOkSrIuFFJv92Qj5FJkIGkRxH5h9wCQ1WdSgYyCzJuRNJQM8oxcgkyrlzSUHPIMXILMq5U0lBzyjGcBBlXJmmoDnIMZ0EGkuwp8DdpMkN1lGMUEmQgaS7N3UNa6Lu9HRfKEBRKsofdRMZa8NfXTlAKZQiaSnM/ZUea8lUijTIEzaW7B50GQVuqsSCo0DUWOhg3viRvbjSZnp741TQLRQX1pfl72Pf6bo85L0UFhdLcJ9iesRZ4khUVNKMeSJOJtMCTrKigFyogTWaJoDvaiaKCtlTjQZDzdTofiBubHJuga+AOR0s6N0UEDah/yTXwF4JmdG6KCAql+U+wPWN1fJIVEWT/kQdSBhsSSvKWlzEgoZT3IsUzguxv5kaJEwh6oQJShA0JWfxUjsA5HkVkQv4gRXB+kilxgsVvKVd+ELvwCQuP6ZNwGo8a7eIsivM4XavTQQYLdxGUWcwhnM6jRrvkFsX5nK7V6SCDBecV9ERC1hnTznBaj5qQLyQznNfpWp0OMljoXLLtA0UkZH1rKRHO7wt/V7KJWqjjvpASJ1igRy3JJ3KMiJQu5hDW4UsyUQ/kGBsSsI6Yzo0SZ1hcQE3IZ7LnmUxY0FwqhLX0Jbk/vRe1ICPWsqSdUFIYFueLiC/JG6JrqZGy16Kk4wydoBQ6QSl0glLoBKXwE6YbiViYNQjrAAAAAElFTkSuQmCC", 13f, Design.sun)
                            Text { attr { text(availableText); marginLeft(4f); fontSize(13f); color(Design.soft) } }
                        }
                        Text { attr { text(remainingText); fontSize(13f); color(Design.soft); minHeight(20f) } }
                    }
                    // Only offline rewards show an acknowledgement row, and the sheet cannot be
                    // confirmed until it is accepted.
                    if (offline) {
                        View {
                            // The whole row is the tap target and reports the checked state
                            // through `dengkeAccessibilityChecked`. The text and the `Switch`,
                            // which ignores touch, are hidden from accessibility.
                            val accepted = state.acceptsOfflineReward
                            attr {
                                minHeight(52f); flexDirectionRow(); alignItemsCenter()
                                accessibility("我知道了，这份奖励由家长线下兑现。")
                                setProp("dengkeAccessibilityChecked", accepted)
                            }
                            Text {
                                attr {
                                    flex(1f); marginRight(8f); text("我知道了，这份奖励由家长线下兑现。"); fontSize(14f); color(Design.ink)
                                    setProp("dengkeAccessibilityHidden", true)
                                }
                            }
                            Switch {
                                attr {
                                    isOn(accepted); onColor(Design.forest); touchEnable(false)
                                    setProp("dengkeAccessibilityHidden", true)
                                }
                            }
                            event {
                                click {
                                    if (current()) {
                                        // Flipping the flag does not redraw anything by itself.
                                        // The row shows the new value once this version-bound
                                        // block rebuilds, and `quantityChanged()` is called right
                                        // after the flip.
                                        state.acceptsOfflineReward = !state.acceptsOfflineReward
                                        quantityChanged()
                                    }
                                }
                            }
                        }
                    }
                    // Confirming requires an active sheet, `rewards.canConfirm()`, and, for
                    // offline rewards, the acknowledgement.
                    val canConfirm = current() && rewards.canConfirm() && (!offline || state.acceptsOfflineReward)
                    // "Not enough points" takes priority over the cost label. For example, 30
                    // available with a cost of 50 shows that label even when the quantity looks
                    // valid. Without valid terms the label falls back to a plain "confirm
                    // exchange".
                    val label = when {
                        available != null && available < offer.optLong("cost") -> "积分不足"
                        valid -> "用 ${terms!!.cost} 积分兑换"
                        else -> "确认兑换"
                    }
                    View {
                        attr {
                            minHeight(48f); paddingLeft(12f); paddingRight(12f); borderRadius(16f)
                            backgroundColor(if (canConfirm) Design.sun else Design.paper)
                            allCenter(); accessibility(label); accessibilityRole(AccessibilityRole.BUTTON)
                            // When disabled, the button gets only the paper background, faint text
                            // and the custom disabled flag. No click handler is attached.
                            setProp("dengkeAccessibilityDisabled", !canConfirm)
                        }
                        exchangeText(label, 15f, if (canConfirm) Design.deep else Design.faint, true)
                        if (canConfirm) {
                            event {
                                click {
                                    // Every condition is re-evaluated at tap time, because the
                                    // ones captured at build time may be stale by then.
                                    if (current() && rewards.canConfirm() && (!offline || state.acceptsOfflineReward)) {
                                        input?.blur()
                                        // The field is blurred before `confirm()` is called.
                                        rewards.confirm()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A 20-high strip across the top of the card. It holds the grab bar and receives the
            // pan gesture.
            View {
                var startX = 0f
                var startY = 0f
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    top(0f)
                    height(20f)
                    allCenter()
                }
                View {
                    attr { size(36f, 5f); borderRadius(3f); backgroundColor(Design.faint) }
                }
                event {
                    // A mostly vertical downward drag on the handle closes the sheet.
                    pan { gesture ->
                        if (gesture.state == "start") {
                            // The start position is recorded only on the "start" state, and the
                            // "end" state measures the drag against it.
                            startX = gesture.pageX
                            startY = gesture.pageY
                        }
                        // The sheet closes only if the drag moved more than 72 down and the
                        // vertical move exceeds 1.5 times the horizontal one. For example, dy 100
                        // with dx 50 needs more than 75 and closes. dy 100 with dx 70 needs more
                        // than 105 and does not.
                        if (gesture.state == "end" && gesture.pageY - startY > 72f &&
                            gesture.pageY - startY > abs(gesture.pageX - startX) * 1.5f
                        ) {
                            close()
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 44×44 round icon button. When disabled it is dimmed to 0.45 and taps are ignored. `enabled` is
 * fixed when the button is built, so callers rebuild the button inside `vbind` to refresh it.
 */
private fun ViewContainer<*, *>.rewardQuantityButton(
    icon: String,
    description: String,
    enabled: Boolean,
    action: () -> Unit
) {
    View {
        attr {
            size(44f, 44f)
            borderRadius(22f)
            backgroundColor(Design.mintSoft)
            opacity(if (enabled) 1f else 0.45f)
            allCenter()
            accessibility(description)
            accessibilityRole(AccessibilityRole.BUTTON)
        }
        symbol(this, icon, 18f, Design.forest)
        event { click { if (enabled) action() } }
    }
}
