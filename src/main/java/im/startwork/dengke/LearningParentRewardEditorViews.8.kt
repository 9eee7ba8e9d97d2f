/*
 * Builds the parent-side reward editor views: a confirmation panel for a just-added reward and the
 * bottom action bar for the reward setup pages. The panel reads the reward's completion object and
 * the shared state JSON, and turns them into a status line and summary rows. The action bar works
 * out whether its button is enabled, and which label and action it has, from the current parent
 * page and the reward flags.
 */
package im.startwork.dengke

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.AccessibilityRole
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Checks run in a fixed order: a paused TV limit comes first, then whether TV control is ready.
 * Any reward with no positive tvMinutes always gets the "can redeem now" message.
 */
fun parentRewardCompletionMessage(offer: JSONObject, state: JSONObject?): String {
    // A TV reward whose daily limit is zero cannot be redeemed for now
    if (offer.optLong("tvMinutes") > 0L && state?.optJSONObject("tvDaily")?.optLong("dailyMinutes") == 0L) {
        return "已保存到奖励页，电视兑换已暂停。"
    }
    if (offer.optLong("tvMinutes") > 0L) {
        // A null state, or no tvControl object, counts as not ready, so the message says the
        // reward is saved and waits for the TV.
        if (state?.optJSONObject("tvControl")?.optBoolean("ready") == true) {
            return "学员现在可以在奖励页兑换了。"
        }
        return "已保存到奖励页，电视可用后即可兑换。"
    }
    return "学员现在可以在奖励页兑换了。"
}

/**
 * Draws nothing unless a completion object is present, so it is safe to call on every render.
 */
private fun ViewContainer<*, *>.editorCompletion(r: LearningParentRewards) {
    val completion = r.completion ?: return
    View {
        attr {
            marginTop(24f); alignItemsCenter()
        }
        View {
            attr {
                size(64f, 64f); borderRadius(32f); backgroundColor(Design.sun); allCenter()
            }
            symbol(
                "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEgAAABICAYAAABV7bNHAAACSUlEQVR4nO3YwXHbMBCF4d0KolQYpAInFdjpQKkAQIW2K5DfG11sj8GFRIAE6P1ndvYiEcR3pIq3mAMZOZCRAxk5kJEDGTmQkQMZOZCRAxk5kJEDGTmQkQMZOZDRtwC6XC4nrEdMkGtJVf9im30XoIgV5GP/gfQHe7HDAxVw2AuAfmIvdmigBRz2CqAT9mKHBTJw2D9VfRKjQwJV4GRVDVLR4YBa4rBDAbXGYYcB6oHDDgHUC4dND9QTh00N1BuHTQu0BQ6bEmgrHDYd0JY4bCqgrXHYNEB74LApgPbCYVVAeEF+FnjEBLlW/UVubTg7YgUpl7UTDqsFOmM9YN5HpN/Y3cK5u+IwxZjhRZ+xTpjPdUPCmbvjMMWY4WVfsH5gvqo5Es4bAocpxgwvfMZ6wJRqhoSzhsFhiqkKL55E5Bem1GoknBGxgpTLuiEOU0x1uECSTkh4dsQKUi7rxjhMMTeFiyRpjIRnRqwg5bLugMMUc3O4UJJGSHhWxApSLutOOEwxd4WLJVmJhGdErCDlsu6IwxRzd7hgkjuR8N+IFaRc1p1xmGJWhYsmuREJ/4lYQcplHQCHKWZ1uHCSSiT8NmIFKZd1EBymmCbh4kkMJLkWpFzWgXBYMyBWgbRU1sFwWFMgdidS1gFxWHMgdiNS1kFxWBcgVomUdWAc1g2IGUhZB8dhXYFYASnrBDisOxADEr8nBbl2Bs6TTNImQDPnQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGDmTkQEYOZORARg5k5EBGb31aBVgVXaP3AAAAAElFTkSuQmCC",
                32f, Design.parentDeep
            )
        }
        View {
            attr {
                marginTop(20f)
            }
            Text {
                attr {
                    text("已添加「" + completion.optString("title") + "」")
                    fontSize(24f); fontWeight800(); textAlignCenter(); color(Design.parentInk)
                }
            }
        }
        View {
            attr {
                marginTop(6f)
            }
            // The status line comes from the same state object the panel reads, so it stays in
            // step with the daily-limit row below.
            systemText(parentRewardCompletionMessage(completion, r.state), 14f, Design.parentSoft)
        }
        View {
            attr {
                alignSelfStretch(); marginTop(24f)
            }
            editorGroup {
                editorFieldRow("名称") {
                    systemText(completion.optString("title"), 15f, Design.parentInk)
                }
                editorDivider()
                editorFieldRow("每份奖励") {
                    // When rewardUnitMinutes is positive, a cost of 10 and a unit of 30 reads "10
                    // 积分 = 30 分钟". Otherwise the text comes from parentRewardExchange.
                    systemText(
                        if (rewardUnitMinutes(completion) > 0L)
                            completion.optLong("cost").toString() + " 积分 = " + rewardUnitMinutes(completion) + " 分钟"
                        else
                            parentRewardExchange(completion),
                        15f, Design.parentSoft
                    )
                }
                if (completion.optLong("tvMinutes") > 0L) {
                    editorDivider()
                    editorFieldRow("每日时长上限") {
                        // A missing state or tvDaily object shows "0 分钟", not an empty value.
                        val dailyMinutes = r.state?.optJSONObject("tvDaily")?.optLong("dailyMinutes") ?: 0L
                        systemText("$dailyMinutes 分钟", 15f, Design.parentSoft)
                    }
                }
                editorDivider()
                editorFieldRow("兑换方式") {
                    systemText(
                        when (parentRewardKind(completion)) {
                            "switch" -> "输入兑换码"
                            "offline" -> "家长兑现"
                            else -> "自动"
                        },
                        15f, Design.parentSoft
                    )
                }
            }
        }
    }
}

fun ViewContainer<*, *>.renderParentRewardActions(m: LearningController) {
    val rewards = m.parentRewards; val page = m.parent.page
    // && binds before ||, so the bar is hidden off these four pages, or when an app-kind reward
    // has its app lock disabled.
    if (page !in listOf("rewardEditor", "rewardRouter", "rewardConnection", "rewardDone") || rewards.kind == "app" && !rewards.appLock.enabled) return
    val parentContentViewport = parentContentViewport(m, pager.pageData.pageViewWidth)
    View {
        attr {
            alignSelfStretch(); alignItemsCenter(); backgroundColor(Design.parentPaper)
            paddingTop(16f); paddingBottom(16f)
        }
        View {
            attr {
                // The content is capped at 720 and then inset by 40. A 1000-wide viewport gives
                // 680, and a 360-wide one gives 320.
                width(parentContentViewport.coerceAtMost(720f) - 40f)
            }
            // The back step appears only while creating, never on the done page, and never when
            // the flow came from a hook device.
            val showBack = rewards.creating && page != "rewardDone" && !rewards.fromHookDevice
            if (showBack) View {
                attr {
                    // Lowering the opacity only changes how the button looks. The click handler
                    // below still calls previous().
                    minHeight(44f); marginBottom(10f); allCenter(); opacity(if (rewards.canManage) 1f else 0.45f)
                    accessibility("上一步"); accessibilityRole(AccessibilityRole.BUTTON)
                }
                systemText("上一步", 14f, Design.parent, weight = 600)
                event { click { rewards.previous() } }
            }
            // An open picker always disables the button. Otherwise each page has its own gate: a
            // connection, a netController, a completion, or canSave() on the editor page.
            val canSave = rewards.canManage && rewards.picker == null && when (page) {
                "rewardConnection" -> rewards.connected
                "rewardRouter" -> rewards.netController != null
                "rewardDone" -> rewards.completion != null
                else -> rewards.canSave()
            }
            // The order of branches matters: loading overrides every page label, and "完成设置" is
            // used only on the editor page during creation.
            val label = when {
                rewards.loading -> "正在刷新…"
                page == "rewardRouter" || page == "rewardConnection" -> "下一步"
                page == "rewardDone" -> "完成"
                rewards.creating -> "完成设置"
                else -> "保存修改"
            }
            View {
                attr {
                    minHeight(54f); borderRadius(16f)
                    // A disabled button gets a translucent fill instead of the deep parent colour.
                    // Its label also switches to the faint colour.
                    backgroundColor(if (canSave) Design.parentDeep else Color(0x1A20254FL))
                    flexDirectionRow(); allCenter(); accessibility(label)
                    accessibilityRole(AccessibilityRole.BUTTON)
                }
                if (rewards.loading) ActivityIndicator {
                    attr {
                        size(18f, 18f); marginRight(8f); isGrayStyle(false)
                    }
                }
                systemText(label, 16f, if (canSave) Color.WHITE else Design.parentFaint, true)
                event {
                    click {
                        // The button does nothing when disabled. Otherwise the keyboard is
                        // dismissed before the step runs: router and connection advance with
                        // next(), done calls finish(), and the editor page saves.
                        if (canSave) {
                            m.dismissParentKeyboard()
                            when (page) {
                                "rewardRouter" -> rewards.next()
                                "rewardConnection" -> rewards.next()
                                "rewardDone" -> rewards.finish()
                                else -> rewards.save()
                            }
                        }
                    }
                }
            }
        }
    }
}
